/*
 * Base activity for the app's screens. It hides the title, lets content draw under the system bars
 * and pads the decor view according to the mode a subclass picks, and it swallows the back key.
 * While the proximity sensor reports something close, it dims the screen and blocks touch. The
 * listener is registered in onResume and dropped in onPause, so dimming only works while the
 * screen is in the foreground. On destroy, drawables are cleared across the whole content tree.
 */
package jp.garvafen.applabo.sipapptest;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import java.util.List;

import jp.co.bravino.Util.LogUtil;
import jp.garvafen.applabo.sipapptest.originalview.OriginalBtn;

public class ActivityCommon extends AppCompatActivity {

    private static final String TAG_NAME = "ActivityCommon";
    /**
     * Subclasses override this to return EDGE_TO_EDGE_BAR; onCreate reads it once, so a different
     * answer later has no effect on the current window.
     */
    protected WindowMode windowMode(){
        return WindowMode.FIT_SYSTEM_BAR;
    }
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only the ACTION_DOWN of the back key is dropped; its ACTION_UP and every other key still
        // go to super.
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            return false; // super を呼ばず戻るボタンを無効にする
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LogUtil.i(TAG_NAME,"onCreate");
        super.onCreate(savedInstanceState);
        // Window features must be requested before any content view is set, so this stays ahead of
        // the setContentView calls that subclasses make after super.onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);//タイトルなし
        // With decor fitting turned off, the content starts under the bars, and the inset listener
        // installed next is what keeps it clear of them.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        if( windowMode() == WindowMode.FIT_SYSTEM_BAR ){
            initFitSystem();
        }else{
            initEdgeToEdge();
        }
    }

    @Override
    protected void onResume(){
        super.onResume();
        LogUtil.i(TAG_NAME,"onResume");
        // 近接センサーを設定
        setSensorProximity();
    }

    @Override
    protected void onPause(){
        super.onPause();
        LogUtil.i(TAG_NAME,"onPause");
        // 近接センサーを解除
        unsetSensorProximity();

    }

    @Override
    protected void onDestroy(){
        LogUtil.i(TAG_NAME,"onDestroy");
        // Runs before super.onDestroy, while the view tree still exists, and walks every view
        // under the content root.
        cleanupView(findViewById(android.R.id.content));
        super.onDestroy();
    }
    // ============
    // 近接センサー
    // ============
    // 近接センサーマネージャ
    private SensorManager sensorManager;
    // 近接センサーリスナ
    private SensorEventListener sensorListener;
    // 近接センサーオブジェクト
    private List<Sensor> sensors;
    // ディスプレイパラメータ
    private WindowManager.LayoutParams params = null;
    // 画面効果なしの時のデフォルトフラグ
    private int defaultFlags = 0;
    // 画面効果なしの時のデフォルトの画面の輝度
    private float defaultBrightness = 0f;
    // 近接センサーを設定する処理
    protected final void setSensorProximity() {
        // 処理するのに近接センサーを設定済みなら何もしない
        if( sensorManager != null && sensorListener != null ) {
            // When the device has no proximity sensor, sensorListener stays null, so this early
            // return is never reached and each resume repeats the lookup without registering
            // anything.
            LogUtil.i(TAG_NAME,"proximity sensor already registered → return");
            return;
        }
        // 近接センサーを取得するのにセンサーマネージャを生成
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        // 近接センサーのオブジェクトを取得
        sensors =
                sensorManager.getSensorList(Sensor.TYPE_PROXIMITY);
        // 近接センサーが正しく取得できたかチェック
        if (sensors.size() > 0) {
            // 近接センサーを処理するリスナの生成
            sensorListener =
                    new SensorEventListener() {
                        // Forwards values[0], which is the distance reading of a proximity event,
                        // to onProximitySensorChanged.
                        @Override
                        public void onSensorChanged(SensorEvent event) {
                            // 近接センサーが変化した場合は
                            // 取得したオブジェクトが近接センサー、かつ、
                            if (event.sensor.getType() == Sensor.TYPE_PROXIMITY) {
                                // ActivityCommonを継承する画面ごとの処理
                                onProximitySensorChanged(event.values[0]);
                            }
                        }
                        // Accuracy changes are ignored; only distance readings drive the screen.
                        @Override
                        public void onAccuracyChanged(Sensor sensor, int accuracy) {
                            // 近接センサーの精度が変化した時の処理
                        }
                    };
            // 生成したリスナをセンサーマネージャに登録
            sensorManager.registerListener(sensorListener,                    // リスナ
                    sensors.get(0),
                    SensorManager.SENSOR_DELAY_UI);
        }

    }
    // 近接センサーを解除する処理
    protected final void unsetSensorProximity() {
        // センサーマネージャにリスナの登録解除を要求
        if( sensors != null && sensors.size()>0 )sensorManager.unregisterListener(sensorListener, sensors.get(0));
        // センサーマネージャ、リスナ参照を捨てる
        sensorManager = null;
        // Clearing both references lets the next setSensorProximity call pass its
        // already-registered check and register a fresh listener.
        sensorListener = null;
    }

    private void onProximitySensorChanged( float distance ){
        // The window attributes are captured only on the first event; defaultFlags and
        // defaultBrightness then stay fixed for the life of the activity and are what each far
        // reading restores.
        if( params == null ) {
            // まだパラメータ参照を保持してないので取得
            params = getWindow().getAttributes();
            // デフォルトのフラグを退避
            defaultFlags = params.flags;
            // Talk開始前のデフォルト輝度を退避
            defaultBrightness = params.screenBrightness;

            LogUtil.i("","defaultBrightness="+defaultBrightness);
            // The window reports -1 when brightness follows the system; any value of 0 or below
            // becomes 0.5, so a restore then sets brightness to 0.5 explicitly.
            if( defaultBrightness<= 0 ){
                defaultBrightness = 0.5f;
            }
        }
        // Any positive reading counts as far and 0 counts as near; for example, a sensor that
        // reports 5.0 when clear and 0.0 when covered switches between these two branches.
        if (distance > 0) {
            // Assigning the saved flags outright drops FLAG_NOT_TOUCHABLE and any other flag added
            // to params since the first event.
            params.flags = defaultFlags;
            params.screenBrightness = defaultBrightness;
            getWindow().setAttributes(params);
        } else {
            // 近い場合はタッチを無効にして画面を暗くする
            params.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
            // Window brightness runs from 0 to 1, so 0.1 leaves the screen faintly lit rather than
            // fully off.
            params.screenBrightness = 0.1f;
            getWindow().setAttributes(params);
        }
    }

    /**
     * View階層の画像や背景の参照を解放する
     */
    private static final void cleanupView(View view)
    {
        // The branches are exclusive and are tested in order, so a view that matches an earlier
        // branch never reaches a later one.
        if(view instanceof ImageButton)  // カバーする画像があるものをnullにする
        {
            ImageButton iv = (ImageButton)view;
            iv.setImageDrawable(null);
        }
        else if(view instanceof ImageView)  // カバーする画像があるものをnullにする
        {
            ImageView iv = (ImageView)view;
            iv.setImageDrawable(null);
        }
        else if(view instanceof SeekBar)  // カバーする画像があるものをnullにする
        {
            SeekBar sb = (SeekBar)view;
            sb.setProgressDrawable(null);
            sb.setThumb(null);
        }
        else if(view instanceof OriginalBtn)    // 独自ボタンの場合はボタンを解放する
        {
            OriginalBtn originalBtn = (OriginalBtn)view;
            originalBtn.setImageDrawable(null);
        }

        // Every view loses its background, whichever branch matched above.
        view.setBackgroundDrawable(null);

        // Recursion is depth-first, so a whole subtree is cleared before the next sibling.
        if (view instanceof ViewGroup)
        {
            ViewGroup vg = (ViewGroup)view;
            int children = vg.getChildCount();
            for (int i=0;i < children;++i)
            {
                cleanupView(vg.getChildAt(i));
            }
        }
    }
    /**
     * Chosen per screen through windowMode(); onCreate installs initFitSystem for FIT_SYSTEM_BAR
     * and initEdgeToEdge for any other value.
     */
    public enum WindowMode{
        FIT_SYSTEM_BAR,//SIPCLOUDなどの従来画面
        EDGE_TO_EDGE_BAR, // アニメーション画面など
    }
    /**
     * Pads the decor view at the top by the larger of the status bar and cutout insets, and at the
     * bottom by the larger of the navigation bar and keyboard insets; for example, status 24 px
     * and cutout 32 px give a top of 32, and navigation 48 px and keyboard 300 px give a bottom of
     * 300.
     */
    private void initFitSystem(){
        View rootView = getWindow().getDecorView();

        ViewCompat.setOnApplyWindowInsetsListener(rootView,(v,insets)->{
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.statusBars());
            Insets displayCutout = insets.getInsets(WindowInsetsCompat.Type.displayCutout());
            v.setPadding(0,Math.max(systemBars.top,displayCutout.top),0,Math.max(insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom,insets.getInsets(WindowInsetsCompat.Type.ime()).bottom));
            // Returning CONSUMED stops these insets from reaching child views, so this padding is
            // the only inset handling below the decor view.
            return WindowInsetsCompat.CONSUMED;
        });
        // Requests an inset pass now, so the padding is applied without waiting for a later layout
        // change.
        ViewCompat.requestApplyInsets(rootView);
    }

    /**
     * edege-to-edge標準のWindowInsetsListener,コンフィグレーション変更時のinsets変更も適切に
     * 適用させるために自分のアプリ側でもリスナーを設定
     * これをしないと端末の向き変更等でステータスバゥミ領域とアプリ領域が重複する
     *
     */
    private void initEdgeToEdge(){
        View rootView = getWindow().getDecorView();

        ViewCompat.setOnApplyWindowInsetsListener(rootView,(v,insets)->{
            int ime = insets.getInsets(WindowInsetsCompat.Type.ime()).bottom;
            // Only the keyboard height is applied, at the bottom; content stays under the status
            // and navigation bars.
            v.setPadding(0,0,0,ime);
            return WindowInsetsCompat.CONSUMED;
        });
        ViewCompat.requestApplyInsets(rootView);
    }

}
