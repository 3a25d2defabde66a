/*
 * Stores a single boolean, whether the reject dialog was closed, in the app's default
 * SharedPreferences. The static setter and getter go through getSp, which uses
 * AppDelegate.sharedManager() and ignores the singleton and its saved context. getInstance only
 * creates that singleton on the first call.
 */
package jp.garvafen.applabo.sipapptest;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import jp.co.bravino.Util.LogUtil;

/**
 * Model
 */
public class Prefs {
	// --------------------------------------------------------------------------------------------------------------
	// Constants
	// --------------------------------------------------------------------------------------------------------------
	public static final String TAG = "Prefs";

	/**
	 * The only preference key in this class; the setter and the getter must share it.
	 */
	private static final String PREF_KEY_DID_CLOSE_REJECT_DIALOG = "pref_key_did_close_reject_dialog";

	// --------------------------------------------------------------------------------------------------------------
	// Properties
	// --------------------------------------------------------------------------------------------------------------
	private static Prefs instance = null;

	private Context context = null;

	// --------------------------------------------------------------------------------------------------------------
	// Initializer
	// --------------------------------------------------------------------------------------------------------------

	private Prefs(Context context) {
		this.context = context;
	}

	/**
	 * The first call builds the instance from AppDelegate.sharedManager(); later calls return that
	 * same instance.
	 */
	public static Prefs getInstance() {
		if (instance == null) {
			initialize(AppDelegate.sharedManager());
		}
		return instance;
	}

	@Deprecated
	public static Prefs getInstance(Context context) {
		if (instance == null) {
			initialize(context);
		}
		return instance;
	}

	private static void initialize(Context context) {
		instance = new Prefs(context);
	}

	// --------------------------------------------------------------------------------------------------------------
	// SharedPreferences
	// --------------------------------------------------------------------------------------------------------------

	private static SharedPreferences getSp() {
		return PreferenceManager.getDefaultSharedPreferences(AppDelegate.sharedManager());
	}

	// --------------------------------------------------------------------------------------------------------------
	// 拒否ダイアログ制御
	// --------------------------------------------------------------------------------------------------------------

	public static boolean setDidCloseRejectDialog(boolean value){
		// commit writes synchronously and reports success, so a false result is logged and
		// returned to the caller.
		final SharedPreferences.Editor editor = getSp().edit();
		editor.putBoolean(PREF_KEY_DID_CLOSE_REJECT_DIALOG, value);
		boolean result = editor.commit();
		if(result == false) {
			LogUtil.e(TAG,"commit error: userKind");
		}
		return result;
	}

	public static boolean getDidCloseRejectDialog(){
		// Returns false when the key has never been written.
		return getSp().getBoolean(PREF_KEY_DID_CLOSE_REJECT_DIALOG,false);
	}

}
