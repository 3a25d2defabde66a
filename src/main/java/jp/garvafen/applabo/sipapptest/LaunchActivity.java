/*
 * Decides where the app goes at startup. onCreate closes at once if a WebRTC call is active,
 * resets the reject-dialog flag, and checks the network. It then fetches the reject status as
 * JSON, stores mIsReject, mComment and mUrl, and asks for the video-call permissions. Only when
 * every permission is granted does initFlow store the launch URI and hand off to initializeView.
 * That method opens DialActivity or one of the corner screens. Every exit except terminate and the
 * settings dialog goes through prepareForTransition, which copies the three reject fields into the
 * next Intent and finishes this activity.
 */
package jp.garvafen.applabo.sipapptest;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.tbruyelle.rxpermissions3.RxPermissions;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.CompositeDisposable;

import java.util.HashMap;

import jp.co.bravino.Util.LogUtil;
import jp.co.bravino.a9softphoneapi.A9SoftPhoneUtil;
import jp.garvafen.applabo.sipapptest.corneractivity.Keypad_01;
import jp.garvafen.applabo.sipapptest.corneractivity.MB_01;
import jp.garvafen.applabo.sipapptest.corneractivity.PF_den_01;
import jp.garvafen.applabo.sipapptest.corneractivity.PF_mei_01;
import jp.garvafen.applabo.sipapptest.corneractivity.PF_ts_01;
import jp.garvafen.applabo.sipapptest.corneractivity.PF_ts_sep_01;
import jp.garvafen.applabo.sipapptest.corneractivity.RPF_01;
import jp.garvafen.applabo.sipapptest.corneractivity.TS_01;
import jp.garvafen.applabo.sipapptest.corneractivity.WT_01;
import jp.garvafen.applabo.sipapptest.corneractivity.o_PF_ts_01;
import jp.garvafen.applabo.sipapptest.corneractivity.o_RPF_01;
import jp.garvafen.applabo.sipapptest.dialactivity.DialActivity;

import org.bradarex.apprtc.SingletonWebRTCFlow;

public class LaunchActivity extends ActivityCommon {
    
	private static final String TAG_NAME="LaunchActivity";

	// --------------------------------------------------------------------------------------------------------------------------
	// Properties
	// --------------------------------------------------------------------------------------------------------------------------
    private ReusableCompositeSubscription compositeSubscription;
    /**
     * Created in onCreate and disposed in onDestroy, together with compositeSubscription.
     */
    private CompositeDisposable compositeDisposable;
	/**
	 * Bound to the looper of the thread that constructs the activity, so runnables posted here run
	 * on that thread.
	 */
	private Handler handler = new Handler();
	/**
	 * True when the server response lacks result or rej_flg, or either value is anything other
	 * than "0".
	 */
	private boolean mIsReject;
	/**
	 * Never null or empty once onCreate has parsed the response, because a missing value is
	 * replaced with a default store address.
	 */
	private String mUrl;
	/**
	 * Never null or empty after parsing; a missing value becomes a single space.
	 */
	private String mComment;
	
	// --------------------------------------------------------------------------------------------------------------------------
	// private methods
	// --------------------------------------------------------------------------------------------------------------------------
	private void finalizeView(){
	}

    /**
     * The scheme must be stored first, because initializeView reads it back through
     * UrlSchemeInfo.getUserDefaults.
     */
    private void initFlow(){
        UrlSchemeInfo.setUserDefaults(getURLScheme());
        initializeView();
    }

	@Override
	protected void onResume() {
		LogUtil.i(TAG_NAME, "onResume");
	    super.onResume();
	 }

	@Override
	protected void onPause() {
		LogUtil.i(TAG_NAME, "onPause");
	    super.onPause();
	 }

	@Override
	protected void onDestroy() {
		LogUtil.i(TAG_NAME, "onDestroy");
        // Each container is released once and then nulled, so nothing left in the activity refers
        // to a disposed container.
        if (compositeSubscription != null) {
            compositeSubscription.unsubscribe();
            compositeSubscription = null;
        }
        if (compositeDisposable != null) {
            compositeDisposable.dispose();
            compositeDisposable = null;
        }
		finalizeView();
	    super.onDestroy();
	}

    //-----------------------------------------------------------------------------------------
    // ライフサイクルメソッド
    //-----------------------------------------------------------------------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LogUtil.i(TAG_NAME, "onCreate");
        super.onCreate(savedInstanceState);

        // Both containers are created before any early return below, so onDestroy finds them on
        // every exit path.
        compositeSubscription = new ReusableCompositeSubscription();
        compositeDisposable = new CompositeDisposable();

		// レイアウトの設定
        setContentView(R.layout.activity_launch);

		// 通話中の場合は画面を閉じる
        if (SingletonWebRTCFlow.sharedInstance().isTalking()) {
            LogUtil.i(TAG_NAME, "通話中です。");
            // Returning here skips the network check, the reject request and the permission
            // request.
            finish();
            return;
        }
		// 拒否ダイアログを消してない状態=false
		Prefs.setDidCloseRejectDialog(false);

		// ネットが繋がってなければ終了
	    if(!AppUtil.isNetConnected(this)){
	    	// Shows a 4000 ms dialog, then sends the task to the back and finishes the activity.
	    	terminate(this,4000L,"インターネットへの接続が確認できないため、アプリを終了します");
	    	return;
	    }
		// 受付NGコード取得処理を実施
		String res = AppUtil.requestRejectFlg(this);
		HashMap<String,String> resultMap = A9SoftPhoneUtil.toResultMapFromJsonString(res);
		// A response that cannot be parsed is handled exactly like a lost connection.
		if(resultMap == null){
	    	terminate(this,4000L,"インターネットへの接続が確認できないため、アプリを終了します");
	    	return;
		}
		mIsReject = false;
		// Either check alone can set the flag. For example, result "0" with rej_flg "1" gives
		// true, and both "0" gives false.
		String result = resultMap.get("result");
		if(result == null || !result.equals("0")){
			mIsReject = true;
		}
		String rejFlg = resultMap.get("rej_flg");
		if(rejFlg == null || !rejFlg.equals("0")){
			mIsReject = true;
		}
		mComment = resultMap.get("comment");
		if(mComment == null || mComment.length() == 0){
			mComment = " ";
		}
		mUrl = resultMap.get("url");
		if(mUrl == null || mUrl.length() == 0){
			mUrl = "https://play.google.com/store/apps/";
		}

        // The permission request comes last, so the reject fields are already set when a
        // transition reads them.
        checkPermission(AppConst.REQUEST_PERMISSIONS_LIST_FOR_VIDEO_TALK);

    }

    /**
     * Every route to the next screen ends here, so each target receives is_reject, comment and
     * url, and this activity finishes right after starting it.
     */
    private void prepareForTransition(Intent intent){
    	// インターネットから取得した警告情報を引き継ぐ
		intent.putExtra("is_reject", mIsReject);
		intent.putExtra("comment", mComment);
		intent.putExtra("url", mUrl);
        this.startActivity(intent);
        finish();
    }

    /**
     * The keypad flag wins over the corner type. Otherwise the corner string picks the screen by
     * exact, case-sensitive match: "ts" and "o-ts" both open TS_01, and "wt" and "o-wt" both open
     * WT_01. A null type or an unmatched type goes to cancelLaunchWithMsg instead.
     */
    public void onInvite(String cornerType,boolean isKeypad){
        Intent intent;
        if(isKeypad){
        	
        	// キーパット動作の場合
            intent = new Intent(this, Keypad_01.class);
            prepareForTransition(intent);
            
        }else if(cornerType != null){
        	
        	// コーナー種別を引数として渡されたものとして扱う。
            LogUtil.i(TAG_NAME,"----- Sip Info ----");
            LogUtil.i(TAG_NAME,"cornerType="+cornerType);
            LogUtil.i(TAG_NAME,"-------------------");
            if(cornerType.equals("ts") || cornerType.equals("o-ts")){
                intent = new Intent(this, TS_01.class);
            }else if(cornerType.equals("pf-ts")) {
                intent = new Intent(this, PF_ts_01.class);
            }else if(cornerType.equals("o-pf-ts")) {
            	intent = new Intent(this, o_PF_ts_01.class);
            }else if(cornerType.equals("pf-sep")) {
                intent = new Intent(this, PF_ts_sep_01.class);
            }else if(cornerType.equals("pf-den")) {
                intent = new Intent(this, PF_den_01.class);
            }else if(cornerType.equals("mb")) {
                intent = new Intent(this, MB_01.class);
            }else if(cornerType.equals("rpf")) {
                intent = new Intent(this, RPF_01.class);
            }else if(cornerType.equals("o-rpf")) {
            	intent = new Intent(this, o_RPF_01.class);
            }else if(cornerType.equals("wt")) {
            	intent = new Intent(this, WT_01.class);
            }else if(cornerType.equals("o-wt")) {
            	intent = new Intent(this, WT_01.class);
            }else if(cornerType.equals("pf-mei")){
               intent = new Intent(this, PF_mei_01.class);
            }else{
                cancelLaunchWithMsg("該当する番組がありません。");
                return;
            }
            // Reached only when a branch above assigned intent; an unknown type has already
            // returned.
            prepareForTransition(intent);
        }else{
            cancelLaunchWithMsg("該当する番組がありません。");
        }
    }

    /**
     * If nothing was stored from the launch URI, DialActivity opens. Otherwise ViewingInfo records
     * the URL info before onInvite routes by its corner type and keypad flag.
     */
    private void initializeView() {
        UrlSchemeInfo userDefaults = UrlSchemeInfo.getUserDefaults();
        if(userDefaults == null){
            prepareForTransition(new Intent(this, DialActivity.class));
        }else{
            ViewingInfo.setUserDefaultsWithUrlInfo(userDefaults,this);
            // コーナー種別、キーパッド動作を引数として画面遷移
            onInvite(userDefaults.getCornerType(),userDefaults.isKeypad());
        }
    }

    /**
     * The message is only logged. After a 1000 ms delay on handler, TopActivity starts with
     * CLEAR_TOP and NEW_TASK, and this activity finishes through prepareForTransition.
     */
    private void cancelLaunchWithMsg(final String msg) {
    	
		LogUtil.i(TAG_NAME,"cancelLaunchWithMsg#msg="+msg);
        handler.postDelayed(new Runnable() {
            public void run() {

                Intent intent1 = new Intent(getApplicationContext(), TopActivity.class);
                intent1.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                prepareForTransition(intent1);
            }
        }, 1000L);
    }
    
    /**
     * Returns the Intent data only for an ACTION_VIEW launch; any other action, or a view launch
     * with no data, yields null.
     */
    private Uri getURLScheme(){
        Intent intent = getIntent();
        String action = intent.getAction();
        Uri data = null;
        // URLスキームで起動されたケースを捕まえる
        if (Intent.ACTION_VIEW.equals(action)) {
            data = intent.getData();
        }
        if(data != null){
            LogUtil.i(TAG_NAME, "getURLScheme = " + data.getQueryParameter("type"));
        }
        return data;
    }

	/**
	 * A zero timeout or an empty message skips the dialog and leaves at once. Otherwise the dialog
	 * and the exit are both scheduled with the same delay, so the dialog closes as the app leaves.
	 */
	private void terminate(Context context,Long mTimeout,String message){
        if(mTimeout != 0 && message != null && !message.equals("")){
            // アプリ終了モーダルを表示し、指定の時間後にアプリを終了する
        	showExitDialog(context, mTimeout, message);
            new Handler().postDelayed(new Runnable() {
                public void run() {
                	// アプリ終了
    				moveTaskToBack(true);
    	            finish();
                }
            }, mTimeout);
        }else{
        	// 即時アプリを終了する
            moveTaskToBack(true);
            finish();
        }
	}
	private void showExitDialog(Context context,Long mTimeout,String message){
		// The fully qualified framework class is needed because the simple name AlertDialog refers
		// to the imported androidx class.
		android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(context);
		builder.setMessage(message);
		final android.app.AlertDialog alert = builder.create();
		
		// 指定の時間後にモーダルを削除する
		new Handler().postDelayed(new Runnable() {
	      public void run() {
	    	  alert.dismiss();
	      }
		}, mTimeout);

	    alert.show();
	}

    //----------------------------------------------------------------------------------------
    // RxJava
    //----------------------------------------------------------------------------------------

    private void makeToast(final String msg) {
        LogUtil.d(TAG_NAME,"msg:" + msg);
        if (handler != null) {
            // Posting through handler lets a caller on another thread show the toast on the
            // handler's thread.
            handler.post(() -> Toast.makeText(this, msg, Toast.LENGTH_LONG).show());
        }
    }

    private void checkPermission(String[] permissions) {
        LogUtil.i(TAG_NAME, "");

        // 引数で渡された権限すべてをパーミッション要求
        RxPermissions rxPermissions = new RxPermissions(this);
        // requestEach emits one result per permission, and reduce ANDs them starting from true.
        // For example, granted, denied, granted gives true, then false, then false, so the
        // settings dialog appears. An error is only logged, and no screen change follows.
        rxPermissions.requestEach(permissions)
                .flatMap((r) -> Observable.just(r.granted))
                .reduce(true, (r1, r2) -> r1 && r2)
                .subscribe(
                        (allGranted) -> {
                            if (allGranted) {
                                LogUtil.d(TAG_NAME, "invoke:checkSignUp");
                                initFlow();
                            } else {
                                LogUtil.d(TAG_NAME, "invoke:finish");
                                showOpenSettingDialog();
                            }
                        },
                        (e) -> LogUtil.e(TAG_NAME, "!!! Throwable " + e.toString()));
    }

    /**
     * The dialog cannot be cancelled, so OK is the only way out; it opens the device settings and
     * finishes this activity.
     */
    private void showOpenSettingDialog() {
        LogUtil.i(TAG_NAME, "showPermissionDialog");
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("必要な権限が許可されていません");
        builder.setMessage("端末設定から権限を付与してください");

        builder.setPositiveButton("OK", (dialog, which) -> {
            Intent intent = AppUtil.createDeviceSettingIntent();
            startActivity(intent);
            finish();
        });
        builder.setCancelable(false);
        builder.show();

    }

}
