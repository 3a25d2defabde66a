/*
 * Runs the startup checks each time the launch screen resumes. A call in progress is ended. With
 * no network, an exit message is shown and the app leaves after four seconds. A forced update
 * shows a blocking store dialog. Otherwise the required permissions are requested. Once all of
 * them are granted, a pending URL-scheme target is opened, or else the dial screen starts after
 * one second.
 */
package jp.garvafen.applabo.sipapptest;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.tbruyelle.rxpermissions3.RxPermissions;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;

import jp.co.bravino.Util.LogUtil;
import jp.garvafen.applabo.sipapptest.dialactivity.DialActivity;
import jp.garvafen.applabo.sipapptest.dialactivity.SipAccount;

import org.bradarex.apprtc.SingletonWebRTCFlow;
import org.bradarex.apprtc.WebRTCConfig;

public class TopActivity extends AppCompatActivity {

    private final static String TAG_NAME = "TopActivity";

    private ReusableCompositeSubscription compositeSubscription;

    private CompositeDisposable compositeDisposable;
    /**
     * Set while a permission request is in flight; it is cleared only when every permission is
     * granted.
     */
    private boolean permissionChecking = false;

    private Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        LogUtil.i(TAG_NAME, "onCreate");
        super.onCreate(savedInstanceState);
        compositeSubscription = new ReusableCompositeSubscription();
        compositeDisposable = new CompositeDisposable();

        // requestWindowFeature has to come before setContentView, or the window feature cannot be
        // applied.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_top);
    }

    @Override
    protected void onResume() {
        LogUtil.i(TAG_NAME, "onResume");
        super.onResume();

        // 通話中の場合
        boolean isTalking = SingletonWebRTCFlow.sharedInstance().isTalking();
        if (isTalking) {
            LogUtil.i(TAG_NAME, "通話中のアイコン起動のため、終了する");
            // Once the call is ended, the resume stops here, with no network, version or
            // permission checks.
            SingletonWebRTCFlow.sharedInstance().endTalkWithEndCode(WebRTCConfig.ESWebRTCEndCode.ESWebRTCEndForNormal);
            return;
        }
        LogUtil.i(TAG_NAME, "通話中ではありません。");

        // オフライン処理
        boolean isNetConnected = AppUtil.isNetConnected(this);
        if (!isNetConnected) {
            // Shows the message in a dialog, then sends the task back and finishes after 4000 ms.
            terminate(this, 4000L, "インターネットへの接続が確認できないため、アプリを終了します");
            return;
        }

        SipAccount sipAccount = new SipAccount();
        //バージョンチェック（強制・任意）
        CheckVersionEntity checkVersionEntity = sipAccount.checkVerison(this);
        // A null result from the version check is treated as no forced update.
        if(checkVersionEntity != null && checkVersionEntity.forceUpdate) {
            showUpdateDialog(checkVersionEntity.title, checkVersionEntity.message, checkVersionEntity.storeURL);
            return;
        }

        // This runs on every resume; permissionChecking stops a second request from starting while
        // one is pending.
        checkPermission(AppConst.REQUEST_PERMISSIONS_LIST_FOR_VIDEO_TALK);
    }

    @Override
    protected void onPause() {
        LogUtil.i(TAG_NAME, "onPause");
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        LogUtil.i(TAG_NAME, "onDestroy");
        // Both containers are nulled after disposal so that a late checkPermission does not add to
        // a disposed container.
        if (compositeSubscription != null) {
            compositeSubscription.unsubscribe();
            compositeSubscription = null;
        }
        if (compositeDisposable != null) {
            compositeDisposable.dispose();
            compositeDisposable = null;
        }
        super.onDestroy();
    }

    private void initFlow() {
        LogUtil.i(TAG_NAME, "initFlow");

        // URLスキーム
        UrlSchemeInfo info = UrlSchemeInfo.getUserDefaults();
        // getUserDefaults returns a copy; the flag is true after a URL-scheme launch until openURL
        // clears it on the shared instance.
        if (info != null && info.getIsValidTranURL()) {
            LogUtil.i(TAG_NAME, "initFlow openURL");
            info.openURL(TopActivity.this);
            return;
        }

        // The dial screen starts 1000 ms later; this activity is not finished here.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                LogUtil.i(TAG_NAME, "initFlow start DialActivity");
                Intent intent = new Intent(TopActivity.this, DialActivity.class);
                startActivity(intent);
            }
        }, 1000);
    }

    private void terminate(Context context, Long delayTime, String msg) {
        // A zero delay or an empty or null message exits at once with no dialog.
        if (delayTime == 0L || msg == null || msg.equals("")) {
            moveTaskToBack(true);
            finish();
            return;
        }

        showExitDialog(context, delayTime, msg);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                moveTaskToBack(true);
                finish();
            }
        }, delayTime);
    }

    private void showExitDialog(Context context, Long delayTime, String msg) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialogBuilder.setMessage(msg);
        AlertDialog alert = alertDialogBuilder.create();

        // The dialog is dismissed after the same delay that terminate uses to finish, so both
        // happen together.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                alert.dismiss();
            }
        }, delayTime);
        alert.show();
    }

    private void makeToast(final String msg){
        LogUtil.d(TAG_NAME, "msg:" + msg);
        // Posting through the handler shows the toast on the thread that created this activity,
        // whichever thread calls this.
        if (handler != null) {
            handler.post(() -> Toast.makeText(TopActivity.this, msg, Toast.LENGTH_LONG).show());
        }
    }

    @SuppressLint("CheckResult")
    private void checkPermission(String[] permissionArry) {
        LogUtil.i(TAG_NAME, "permissionChecking ? = " + permissionChecking);
        if(!permissionChecking){
            permissionChecking = true;
            Disposable subscribe = new RxPermissions(TopActivity.this).requestEach(permissionArry)
                    .flatMap(p -> {
                        return Observable.just(p.granted);
                    })
                    .reduce(true, (result, granted) -> {
                        return result && granted;
                    }).subscribe(allGranted -> {
                        if (allGranted) {
                            LogUtil.d(TAG_NAME, "invoke:initFlow");
                            permissionChecking = false;
                            initFlow();
                        } else {
                            LogUtil.d(TAG_NAME, "invoke:showOpenSettingDialog");
                            showOpenSettingDialog();
                        }
                    },
                    e -> {
                        LogUtil.e(TAG_NAME, "!!! Throwable " + e.toString());
                    });
            // The subscription is kept so that onDestroy can dispose it.
            if(compositeDisposable != null) {
                compositeDisposable.add(subscribe);
            }
        }
    }

    /**
     * The dialog cannot be cancelled; OK opens the store link and finishes this activity.
     */
    private void showUpdateDialog(String title, String message, Uri storeURL) {
        LogUtil.d(TAG_NAME, "");
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(TopActivity.this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton("OK",
                (dialog, i) -> {
                    startActivity(new Intent(Intent.ACTION_VIEW, storeURL));
                    finish();
                }
        );
        builder.setCancelable(false);
        builder.show();
    }

    private void showOpenSettingDialog() {
        LogUtil.i(TAG_NAME, "showPermissionDialog");
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(TopActivity.this);
        builder.setTitle("必要な権限が許可されていません");
        builder.setMessage("端末設定から権限を付与してください");
        builder.setPositiveButton("OK",
                (dialog, i) -> {
                    // Sends the user to the device settings to grant permissions, and this
                    // activity finishes.
                    startActivity(AppUtil.createDeviceSettingIntent());
                    finish();
                }
        );
        builder.setCancelable(false);
        builder.show();
    }
}
