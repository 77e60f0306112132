/*
 * Shows one image cropped to the size of a physical card, lets the user drag it, and throws it off
 * screen when it is released far enough away. The state held in cardStatus moves from TAPABLE to
 * SNAPOUT on release, to INVISIBLE once onDraw sees the card off screen, then to SNAPIN through
 * startSnapIn, and back to TAPABLE in onAnimationEnd. The offset pair records the touch-down point
 * and the drag pair records the current point, and onDraw shifts the card from the centre by their
 * difference. AppContainer must hold the display metrics and the content resolver before
 * construction, and loadCardBitmap hands each new card to the snap-in view.
 */
package jp.galnovo.la.aide.android.snapcard;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Listens to its own snap-in animation, so this view and the snap-in view swap visibility when
 * that animation starts and ends.
 */
public class MainView extends View implements
                                   Animation.AnimationListener{
  //----------------------------//
  // 変数                       //
  //----------------------------//
  /** オフセットX座標 */
  private float offsetX = 0; 
  /** オフセットY座標 */
  private float offsetY = 0;
  /** ドラッグX座標 */
  private float dragX = 0;
  /** ドラッグY座標 */
  private float dragY = 0; 
  
  /** カードのステータス */
  private int cardStatus = AppConst.CardStatus.TAPABLE;
  /** カードの幅のpx値 */
  private float cardPixelWidth = 0;
  /** カードの高さのpx値 */
  private float cardPixelHeight = 0;
  /** １辺あたりの中間値 高さ / 幅 */
  private float cardPixelXYAvg = 0;
  /** カードの対角線の長さ（ドラッグ距離計算用） */
  private float cardPixelDiagonal = 0;
  /** SnapOutが開始するまでの距離 */
  private float snapOutStartDistance = 0;
  /** SnapOut中に１フレームで移動する座標 */
  private float snapOutSteps = 0;
  /** SnapOutが発生した方向 */
  private int snapOutDirection = AppConst.SnapOut.TO_RIGHT; 
  
  /** カード表示部 */
  private Bitmap cardBitmap;
  /** カード表示用のペイント */
  private Paint paint;
  
  /** SnapInViewクラス */
  SnapinView snapinView = null;
  
  /** スナップイン用のアニメーション */
  private Animation snapinAnimation = null;
  
  private static final String TAG = "SnapCard_MainView";
  
  
  //-----------------------------//
  // コンストラクタ              //
  //-----------------------------//
  public MainView(Context context, SnapinView snapinView){
    super(context);
    this.snapinView = snapinView;
    // One paint object is reused by every onDraw call.
    this.paint = new Paint();
    this.paint.setAntiAlias(true);
    this.paint.setColor(Color.BLACK);
    this.paint.setStyle(Paint.Style.FILL);
    
    // カードの幅、高さ、対角線のピクセル数を取得
    DisplayMetrics dm = AppContainer.getDisplayMetrics();
    // Pixels are dpi times inches, floored; 160 xdpi gives 347.2, so 347 px.
    this.cardPixelWidth  = (float)Math.floor(dm.xdpi * AppConst.Scale.CARD_INCH_X);
    // Height uses ydpi, so the physical card shape holds even when the horizontal and vertical
    // densities differ.
    this.cardPixelHeight = (float)Math.floor(dm.ydpi * AppConst.Scale.CARD_INCH_Y);
    // This is height over width. For a 347 x 569 px card it is about 1.64, and loadCardBitmap
    // compares it with the image's own ratio.
    this.cardPixelXYAvg = this.cardPixelHeight / this.cardPixelWidth;
    // For 347 x 569 px the diagonal is about 666 px. It sets the scale of the snap-out distances.
    this.cardPixelDiagonal = (float)Math.sqrt( 
                                this.cardPixelWidth * this.cardPixelWidth + 
                                this.cardPixelHeight * this.cardPixelHeight
                             );

    Log.v(TAG, "cardPixelWidth     = " + this.cardPixelWidth);
    Log.v(TAG, "cardPixelHeight    = " + this.cardPixelHeight);
    Log.v(TAG, "cardPixelXYAvg     = " + this.cardPixelXYAvg);
    Log.v(TAG, "cardPixelDiagonal  = " + this.cardPixelDiagonal);
    
    // SnapOut関連の距離を設定
    this.snapOutStartDistance = this.cardPixelDiagonal * AppConst.SnapOut.STARTAVG;
    // With a 666 px diagonal the release threshold is about 100 px and this step about 133 px.
    // startSnapOut replaces the step before any frame moves.
    this.snapOutSteps = this.cardPixelDiagonal * AppConst.SnapOut.STEPAVG;

    Log.v(TAG, "snapOutStartDistance = " + this.snapOutStartDistance);
    Log.v(TAG, "snapOutSteps         = " + this.snapOutSteps);
    
    // 設定されている画像のURIを取得
    String dftFilename = Environment.getExternalStorageDirectory()+"/SnapCard/card.jpg";
    // Fallback when no URI has been saved: a file URI for card.jpg in a SnapCard folder on
    // external storage.
    String dftStringUri = Uri.fromFile(new File(dftFilename)).toString();
    SharedPreferences pref =
            PreferenceManager.getDefaultSharedPreferences(context);
    // A saved URI string takes priority over the default. It is parsed back into a Uri below.
    String cardImageUriStr = pref.getString(AppConst.Pref.CARDIMAGE_URI, dftStringUri);
    Uri cardImageUri = Uri.parse(cardImageUriStr);
    
    // カード画像と画像座標オフセットを設定
    loadCardBitmap(cardImageUri);
    
    // アニメーションを作成
    this.snapinAnimation = AnimationUtils.loadAnimation(context, R.anim.snapin);
    // Registering here lets onAnimationStart and onAnimationEnd swap the views. The animation is
    // loaded once and reused for every snap-in.
    this.snapinAnimation.setAnimationListener(this);
  }

  
  
  
  
  /**
   * カード表示用画像をロードします。
   * 画像が取得できない場合はデフォルト画像を使用します。
   * 
   * @param   cardImageUri   カードの画像uri
   */
  public void loadCardBitmap(Uri cardImageUri){
    // 不要な画像をメモリから消す  
    if(this.cardBitmap != null){
      // Frees the previous card's pixels before a new image is decoded. cardBitmap stays null
      // until it is reassigned below.
      this.cardBitmap.recycle();
      this.cardBitmap = null;
    }
    
    // 画像を取得
    Bitmap orgCardImage = null;
    // A null URI skips decoding and goes straight to the bundled default image.
    if(cardImageUri != null){
      try{
        // 画像のサイズのみを取得
        BitmapFactory.Options option = new BitmapFactory.Options();
        // The first pass only fills outWidth and outHeight, without allocating pixels. It uses up
        // the stream, so a second stream is opened for the real decode.
        option.inJustDecodeBounds = true;
        // A missing file makes openInputStream throw FileNotFoundException, an IOException, so the
        // catch below leads to the default image.
        InputStream in = AppContainer.getContentResolver().openInputStream(cardImageUri);
  
        try{
          // The finally block closes the stream even if decoding throws.
          BitmapFactory.decodeStream(in, null, option);
        }finally{
          // 入力ストリームを閉じる
          in.close();
          in = null;
        }
  
        // 画像の縮小率を計算
        int scaleX = (int)Math.floor((double)option.outWidth / this.cardPixelWidth);
        // These are floored ratios of image size to card size. A 2000 x 3000 image on a 347 x 569
        // card gives 5 and 5.
        int scaleY = (int)Math.floor((double)option.outHeight / this.cardPixelHeight);
        
        // カードサイズにダウンスケールした画像を取得する
        option.inJustDecodeBounds = false;
        // The smaller ratio keeps the decoded image no smaller than the card on the axis that
        // limits it, so the scaling below enlarges it little or not at all.
        option.inSampleSize = Math.min(scaleX, scaleY);
        in = AppContainer.getContentResolver().openInputStream(cardImageUri);
        try{
          // decodeStream returns null for data it cannot decode, which also leads to the default
          // image below.
          orgCardImage = BitmapFactory.decodeStream(in, null, option);
        }finally{
          // 入力ストリームを閉じる
          in.close();
          in = null;
        }
        
      }catch(IOException e){
        orgCardImage = null;  // エラー処理を行うので、ファイルが無い時は大したエラー処理はしない
      }
    }
    
    // 画像が取得できなかった場合は、デフォルトの画像を表示する
    if(orgCardImage == null){
      // デフォルト画像を表示
      Toast.makeText(this.getContext(),
                     R.string.message_invarid_image,
                     Toast.LENGTH_LONG).show();
      // The default image then goes through the same scaling and cropping as a user image.
      orgCardImage = BitmapFactory.decodeResource(getResources(), R.drawable.dftcard);
    }
     
    // 取得した画像をスケーリングする
    float orgCardImageWidth = orgCardImage.getWidth();
    float orgCardImageHeight = orgCardImage.getHeight();
    float orgCardImageXYAvg = orgCardImageHeight / orgCardImageWidth;
    float scale;
    // An image relatively taller than the card is fitted to the card width, otherwise to the
    // height. A 500 x 750 image (ratio 1.5) against a 1.64 card takes the else branch, with scale
    // 569 / 750 = 0.759.
    if(this.cardPixelXYAvg <= orgCardImageXYAvg){
      // 画像を縦長に表示する場合（X軸の長さに合わせる） 
      scale = this.cardPixelWidth / orgCardImageWidth;
    }else{
      // 画像を横長に表示する場合（Y軸の長さに合わせる）
      scale = this.cardPixelHeight / orgCardImageHeight;
    }
    Log.v(TAG, "srcWidth  = "+orgCardImageWidth);
    Log.v(TAG, "srcHeight = "+orgCardImageHeight);
    Log.v(TAG, "srcXYAvg  = "+orgCardImageXYAvg);
    Log.v(TAG, "scale     = "+scale);
    // Ceil keeps the fitted side at least card-sized, so the crop stays inside the bitmap. The
    // example becomes 380 x 569.
    Bitmap scaledCardImage = Bitmap.createScaledBitmap(
                                orgCardImage,
                                (int)Math.ceil(orgCardImageWidth * scale),
                                (int)Math.ceil(orgCardImageHeight * scale),
                                true
                             );
    Log.v(TAG, "scaled.getWidth()  = "+scaledCardImage.getWidth());
    Log.v(TAG, "scaled.getHeight() = "+scaledCardImage.getHeight());
    // サイズが同じ場合は同一のBitmapが返るため、その時は解放しない
    if(scaledCardImage != orgCardImage){
      orgCardImage.recycle();
    }
    
    // 画像をトリミングする
    if(this.cardPixelXYAvg <= orgCardImageXYAvg){
      // 画像を縦長に表示する場合 
      this.cardBitmap = Bitmap.createBitmap(
                           scaledCardImage,
                           0,                (int)((scaledCardImage.getHeight() - this.cardPixelHeight) / 2),
                           (int)this.cardPixelWidth,   (int)this.cardPixelHeight
                        );
    }else{
      // 画像を横長に表示する場合 
      this.cardBitmap = Bitmap.createBitmap(
                           scaledCardImage,
                           (int)((scaledCardImage.getWidth() - this.cardPixelWidth) / 2),  0,
                           (int)this.cardPixelWidth,      (int)this.cardPixelHeight
                        );
    }
    // The crop above centres the card on the longer side, so the example starts at x = (380 - 347)
    // / 2 = 16. createBitmap may return its source, so the scaled image is freed only when a
    // separate crop was made.
    if(this.cardBitmap != scaledCardImage){
      scaledCardImage.recycle();
    }
    
    // The snap-in view receives the same cropped bitmap, so both views show the same card.
    this.snapinView.setCardBitmap(this.cardBitmap);
    
    // ドラッグ座標を設定
    resetPosition();
    
    //カードのステータスをTapableに設定
    this.cardStatus = AppConst.CardStatus.TAPABLE;
    
    // 再描画
    invalidate();
  }
  
  
  /**
   * Draws according to cardStatus. While sliding out it also advances the position and asks for
   * another frame, so each draw moves the card one step.
   */
  @Override
  protected void onDraw(Canvas canvas){
    float bmpX = 0;
    float bmpY = 0;
    
    boolean isDrawCard = false;
    
    switch(this.cardStatus){
      // The card is centred and shifted by drag minus offset. On a 720 px wide canvas a 347 px
      // card sits at x 186.5 and follows the finger pixel for pixel.
      case AppConst.CardStatus.TAPABLE :
        // 表示座標を計算
        bmpX = ((canvas.getWidth() - this.cardPixelWidth) / 2) + (this.dragX - this.offsetX);
        bmpY = ((canvas.getHeight() - this.cardPixelHeight) / 2) + (this.dragY - this.offsetY);
        isDrawCard = true;
        break;
        
      case AppConst.CardStatus.SNAPOUT :
        // 方向別で座標をいじる
        switch(this.snapOutDirection){  
          // Each frame adds one step in the chosen direction. With a 347 px wide card the step is
          // 69.4 px.
          case AppConst.SnapOut.TO_RIGHT :
            this.dragX = this.dragX + this.snapOutSteps;
            break;
          case AppConst.SnapOut.TO_LEFT :
            this.dragX = this.dragX - this.snapOutSteps;
            break;
          case AppConst.SnapOut.TO_UP :
            this.dragY = this.dragY - this.snapOutSteps;
            break;
          case AppConst.SnapOut.TO_DOWN :
            this.dragY = this.dragY + this.snapOutSteps;
            break;
        }
        bmpX = ((canvas.getWidth() - this.cardPixelWidth) / 2) + (this.dragX - this.offsetX);
        bmpY = ((canvas.getHeight() - this.cardPixelHeight) / 2) + (this.dragY - this.offsetY);
        
        // 画面外に出て行った場合は INVISIBLE 状態にする
        if(bmpX > canvas.getWidth() ||
           bmpX < -this.cardPixelWidth || 
           bmpY > canvas.getHeight() ||
           bmpY < -this.cardPixelHeight){ 
          // The card is off screen once its left or top edge passes the far side, or its right or
          // bottom edge passes zero. After that nothing is drawn and startSnapIn can act.
          this.cardStatus = AppConst.CardStatus.INVISIBLE;
        }
        isDrawCard = true;
        // Requesting a frame from inside onDraw drives the slide. The INVISIBLE state drawn next
        // stops the loop because it requests no further frame.
        invalidate();
        break;
        
      // No drawing happens while the card is hidden or while the snap-in view plays its animation.
      case AppConst.CardStatus.INVISIBLE :
        // 何もしない
        isDrawCard = false;
        break;
        
      case AppConst.CardStatus.SNAPIN :
        // 何もしない
        isDrawCard = false;
        break;
        
    }
    
    // The background is cleared only in the states that draw a card.
    if(isDrawCard){
      // 背景を指定色で描画
      canvas.drawColor(Color.BLACK);
      // カードを指定位置に描画
      canvas.drawBitmap(this.cardBitmap, bmpX, bmpY, this.paint);
    }
  }
  
  
  /**
   * Returning true for every event keeps the whole gesture coming to this view. Touches outside
   * TAPABLE are consumed and ignored.
   */
  @Override
  public boolean onTouchEvent(MotionEvent event){
    float distance = 0;
    // Only a resting card is dragged; a sliding card keeps its course.
    if(this.cardStatus != AppConst.CardStatus.TAPABLE){
      return true;
    }
    switch(event.getAction()){
      // Offset and drag start equal, so the card does not jump to the finger.
      case MotionEvent.ACTION_DOWN :
        // ドラッグの開始時設定
        this.offsetX = this.dragX = event.getX();
        this.offsetY = this.dragY = event.getY();
        break;
      case MotionEvent.ACTION_CANCEL :
      // A cancel counts as a release, so an interrupted drag can still throw the card.
      case MotionEvent.ACTION_UP :
        // ドラッグの終了
        distance = (float)Math.sqrt(
                      ( Math.pow( (this.dragX - this.offsetX), 2 ) + 
                        Math.pow( (this.dragY - this.offsetY), 2 ) 
                      )
                    );
        // Compares the straight-line drag length with the threshold. With a 666 px diagonal, 60 px
        // right and 80 px down gives 100 px, which passes about 99.97, so the card snaps out.
        if(distance >= this.snapOutStartDistance){
          // 距離が一定を超えていれば、カードを離す
          startSnapOut();
        }else{
          // 一定以下ならキャンセル
          resetPosition();
        }
        break;
      case MotionEvent.ACTION_MOVE :
        // ドラッグ中
        this.dragX = event.getX();
        this.dragY = event.getY();
        break;
    }
    // Redraws after every event, so the card follows each move.
    invalidate();
    return true;
  }
  
  /**
   * ドラッグ時のオフセットを初期化します。
   */
  private void resetPosition(){
    // Zeroing both pairs recentres the card, because onDraw uses only their difference.
    this.dragX = this.offsetX = 0;
    this.dragY = this.offsetY = 0;
  }
  
  /**
   * カードをスナップアウトします。
   * 各種アニメーションの開始処理を行います。
   */
  public void startSnapOut(){
    // Only a resting card can start sliding; calls in other states do nothing.
    if(this.cardStatus == AppConst.CardStatus.TAPABLE){
      this.cardStatus = AppConst.CardStatus.SNAPOUT;
      
      float xDistance = this.dragX - this.offsetX;
      float yDistance = this.dragY - this.offsetY;
      // The longer axis picks the direction. A tie goes horizontal, and zero counts as right or
      // down, so 60 right and 80 down gives TO_DOWN.
      if(Math.abs(xDistance) >= Math.abs(yDistance)){
        // X軸方向が長い場合
        if(xDistance >= 0){
          // 右へのスナップアウト
          this.snapOutDirection = AppConst.SnapOut.TO_RIGHT;
          this.snapOutSteps = this.cardPixelWidth * AppConst.SnapOut.STEPAVG;
        }else{
          // 左へのスナップアウト
          this.snapOutDirection = AppConst.SnapOut.TO_LEFT;
        }
      }else{
        // Y軸方向が長い場合
        if(yDistance >= 0){
          // 下へのスナップアウト
          this.snapOutDirection = AppConst.SnapOut.TO_DOWN;
        }else{
          // 上へのスナップアウト
          this.snapOutDirection = AppConst.SnapOut.TO_UP;
        }
      }
      // For every direction the step ends up as a fifth of the card width, replacing the
      // diagonal-based value set in the constructor.
      this.snapOutSteps = this.cardPixelWidth * AppConst.SnapOut.STEPAVG;
      
      // Drag and offset are kept, so the slide starts where the finger left the card.
      invalidate();
    }
  }
  
  /**
   * カードをスナップインします。
   * 各種アニメーションの開始処理を行います。
   */
  public void startSnapIn(){
    // Acts only after the card has left the screen. The animation plays on the snap-in view, not
    // on this one.
    if(this.cardStatus == AppConst.CardStatus.INVISIBLE){
      this.cardStatus = AppConst.CardStatus.SNAPIN;
      this.snapinView.startAnimation(this.snapinAnimation);
      invalidate();      
    }
  }
  
  
  /**
   * Swaps visibility without checking which animation started, unlike onAnimationEnd.
   */
  @Override
  public void onAnimationStart(Animation animation){
    // スナップインアニメーションが動く時は、
    // このViewを不可視にして、snapinViewを可視にする
    this.setVisibility(View.INVISIBLE);
    this.snapinView.setVisibility(View.VISIBLE);
  }


  @Override
  public void onAnimationEnd(Animation animation){
    // Comparing with the stored animation means only the end of the snap-in restores this view.
    if(animation.equals(this.snapinAnimation)){
      // スナップインが終了した時は、
      // このViewを可視にして、snapinViewを不可視にする
      this.setVisibility(View.VISIBLE);
      this.snapinView.setVisibility(View.INVISIBLE);
      
      // カードの位置を中心に戻して、ステータスをTAPABLEにする
      resetPosition();
      // Centred and TAPABLE again, so the next touch starts a new drag.
      this.cardStatus = AppConst.CardStatus.TAPABLE;
      
      invalidate();      
    }
  }


  /**
   * Required by AnimationListener; repeats need no handling here.
   */
  @Override
  public void onAnimationRepeat(Animation animation){
    // DO NOT USE ( No implements )
  }
  
}
