/*
 * Constants shared by the card view: the preference key for the chosen image, the card's physical
 * size in inches, the four drawing states, the snap-out ratios and directions, the gallery request
 * code and an accelerometer value.
 */
package jp.galnovo.la.aide.android.snapcard;

public class AppConst{

    public class Pref {
        public static final String CARDIMAGE_URI = "CardImageUri";
    }

    public class Scale {
        public static final float CARD_INCH_X = 2.17f;          // カードの幅     (inch)
        public static final float CARD_INCH_Y = 3.56f;          // カードの高さ   (inch) 
    }

    public class CardStatus {
        public static final int TAPABLE   = 0x00;       // カード描画状態(通常時)
        public static final int SNAPOUT   = 0x01;       // カード描画状態(SnapOut中)
        public static final int INVISIBLE = 0x02;       // カード描画状態(非表示)
        public static final int SNAPIN    = 0x03;       // カード描画状態(SnapIn中) 
    }

    public class SnapOut {
        /**
         * Fraction of the card diagonal a drag must reach before a release throws the card.
         */
        public static final float STARTAVG = 0.15f;

        /**
         * MainView multiplies this by the diagonal, and later by the card width, to get the
         * distance moved per frame.
         */
        public static final float STEPAVG  = 0.2f;

        public static final int   TO_RIGHT = 0x00;
        public static final int   TO_LEFT  = 0x01;
        public static final int   TO_UP    = 0x02;
        public static final int   TO_DOWN  = 0x03;
    }


    public class IntentRequest {
        public static final int GALLERY = 1;
    }

    public class Device {
        public static final float ACCELEROMETER_SENSITIVITY = 2.0f;
    }
}
