/*
 * Draws one bitmap, antialiased and centred in its own bounds, and stays invisible from
 * construction until its visibility is changed elsewhere. MainActivity creates it and passes it to
 * MainView, which is the caller expected to set its bitmap and show it.
 */
package jp.galnovo.la.aide.android.snapcard;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

/**
 * スナップイン表示クラス。
 * 
 * スナップインのアニメーション中に、MainViewに代わって
 * カードを中央（MainViewの通常時と同じ位置）に描画します。
 */
public class SnapinView extends View{
  /** カード表示部（MainViewと共有） */
  private Bitmap cardBitmap = null;
  /** カード表示用のペイント */
  private Paint paint;
  
  public SnapinView(Context context){
    super(context);
    this.paint = new Paint();
    this.paint.setAntiAlias(true);
    // アニメーションが始まるまでは非表示
    setVisibility(View.INVISIBLE);
  }
  
  /**
   * 描画するカード画像を設定します。
   * 
   * @param   cardBitmap   カード画像
   */
  public void setCardBitmap(Bitmap cardBitmap){
    this.cardBitmap = cardBitmap;
    // Requests a redraw so the new bitmap appears on the next frame.
    invalidate();
  }
  
  @Override
  protected void onDraw(Canvas canvas){
    if(this.cardBitmap != null){
      // Float division keeps exact centring, for example a 480 px wide canvas and a 315 px bitmap
      // give a left edge of 82.5.
      canvas.drawBitmap(this.cardBitmap,
                        (canvas.getWidth() - this.cardBitmap.getWidth()) / 2f,
                        (canvas.getHeight() - this.cardBitmap.getHeight()) / 2f,
                        this.paint);
    }
  }
}
