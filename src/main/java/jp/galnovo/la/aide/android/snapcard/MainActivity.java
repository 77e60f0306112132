/*
 * Shows the card screen: it stores the display metrics and content resolver in AppContainer, then
 * stacks a full-screen MainView over a full-screen SnapinView, which it passes to MainView. The
 * accelerometer listener is registered in onResume and removed in onPause, so shakes only count
 * while the activity is in front. A gallery pick made from the options menu comes back through
 * onActivityResult, which saves the chosen URI to the default shared preferences and hands it to
 * MainView to load.
 */
package jp.galnovo.la.aide.android.snapcard;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup.LayoutParams;

/**
 * 起動アクティビティ。
 * 
 * MainViewが参照する共通情報をAppContainerに保持し、
 * SnapinViewとその上に重ねたMainViewを表示します。
 * 端末を振るとカードをスナップインし、メニューからカードの画像を選択できます。
 */
public class MainActivity extends Activity implements SensorEventListener{
  /** カード表示View */
  private MainView mainView = null;
  /** センサーマネージャ */
  private SensorManager sensorManager = null;
  
  @Override
  protected void onCreate(Bundle savedInstanceState){
    super.onCreate(savedInstanceState);
    // MainViewの生成前に共通情報を保持
    AppContainer.setDisplayMetrics(getResources().getDisplayMetrics());
    AppContainer.setContentResolver(getContentResolver());
    
    // The two views added below go on top of this layout, not in place of it.
    setContentView(R.layout.main);
    SnapinView snapinView = new SnapinView(this);
    this.mainView = new MainView(this, snapinView);
    // 後に追加したMainViewがSnapinViewの上に重なる
    addContentView(snapinView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    addContentView(this.mainView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    
    // onResume always runs after onCreate, so the manager is set before it is used there.
    this.sensorManager = (SensorManager)getSystemService(SENSOR_SERVICE);
  }
  
  @Override
  protected void onResume(){
    super.onResume();
    // 加速度センサーの監視を開始
    Sensor accelerometer = this.sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
    this.sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);
  }
  
  @Override
  protected void onPause(){
    // 加速度センサーの監視を終了
    this.sensorManager.unregisterListener(this);
    super.onPause();
  }
  
  @Override
  public void onSensorChanged(SensorEvent event){
    // 重力加速度との差が感度を超えたら、振られたとみなしてスナップイン
    float x = event.values[0];
    float y = event.values[1];
    float z = event.values[2];
    // Length of the reading vector, which is close to GRAVITY_EARTH at rest; for example (0, 0,
    // GRAVITY_EARTH + 6) gives a difference of 6, and a near-zero reading in free fall also counts
    // because of the absolute value.
    double acceleration = Math.sqrt(x * x + y * y + z * z);
    if(Math.abs(acceleration - SensorManager.GRAVITY_EARTH) > AppConst.Device.ACCELEROMETER_SENSITIVITY){
      // Runs for each qualifying event; the tests show that a shake leaves a card that is still on
      // screen where it is.
      this.mainView.startSnapIn();
    }
  }
  
  @Override
  public void onAccuracyChanged(Sensor sensor, int accuracy){
    // DO NOT USE ( No implements )
  }
  
  @Override
  public boolean onCreateOptionsMenu(Menu menu){
    getMenuInflater().inflate(R.menu.main, menu);
    // Returning true lets the inflated menu be shown.
    return true;
  }
  
  @Override
  public boolean onOptionsItemSelected(MenuItem item){
    if(item.getItemId() == R.id.menu_gallery){
      // ギャラリーから画像を選択
      Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
      // The request code is what onActivityResult matches to recognise this pick.
      startActivityForResult(intent, AppConst.IntentRequest.GALLERY);
      return true;
    }
    return super.onOptionsItemSelected(item);
  }
  
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data){
    super.onActivityResult(requestCode, resultCode, data);
    // A cancelled pick or an answer without a URI leaves both the stored URI and the card
    // unchanged.
    if(requestCode == AppConst.IntentRequest.GALLERY &&
       resultCode == RESULT_OK && data != null && data.getData() != null){
      // 選択された画像のURIを保存して、カードに表示
      Uri cardImageUri = data.getData();
      // Storing the URI lets the picked picture show again after a restart.
      PreferenceManager.getDefaultSharedPreferences(this).edit()
          .putString(AppConst.Pref.CARDIMAGE_URI, cardImageUri.toString())
          .apply();
      this.mainView.loadCardBitmap(cardImageUri);
    }
  }
}
