/*
 * Holds one SoftPhone account as plain string fields and copies it to and from the app's default
 * SharedPreferences. The static methods take a Context and do nothing, or return defaults, when it
 * is null. setUserDefaults writes every field except the device token, which only
 * setUserDefaultsDeviceToken writes, and getUserDefaults reads all eight back into a new instance.
 * The member point can also be written and read on its own, under the same key the whole-account
 * methods use.
 */
package jp.co.bravino.a9softphoneapi;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * アプリケーションでSoftPhoneのアカウント情報を扱う
 *
 */
public class AccountSettingsInfo {

    /**
     * All fields start as null and are filled only by the setters, so a newly constructed instance
     * reports null until getUserDefaults or the caller sets them.
     */
    private String username;
    private String progID;
    private String idcode;
    private String password;
    private String userType;
    private String point;
    private String deviceToken;
    private String sessionID;


    /**
     * The fields are stored under these keys in the default preferences file. Changing a key
     * string makes values saved under the old key unreadable by these methods.
     */
    private static final String KEY_OF_USERDEFAULTS_ACCOUNT_USERNAME = "A9_accountUsername";
    private static final String KEY_OF_USERDEFAULTS_ACCOUNT_PROGID = "A9_accountProgID";
    private static final String KEY_OF_USERDEFAULTS_ACCOUNT_IDCODE = "A9_accountIdcode";
    private static final String KEY_OF_USERDEFAULTS_ACCOUNT_PASS = "A9_accountPass";
    private static final String KEY_OF_USERDEFAULTS_ACCOUNT_USER_TYPE = "A9_accountUserType";
    private static final String KEY_OF_USERDEFAULTS_ACCOUNT_DEVICE_TOKEN = "A9_accountDeviceToken";
    private static final String KEY_OF_USERDEFAULTS_ACCOUNT_SESSION_ID = "A9_accountSid";

    private static final String KEY_OF_USERDEFAULTS_ACCOUNT_POINT = "A9_accountPoint";

    /**
     * パラメータの妥当性チェック（現在は常に妥当とみなす）
     */
    public boolean isCorrectParameter() {
        // Performs no check and returns true for any field values, including null.
        return true;
    }

    public static void setUserDefaults(AccountSettingsInfo aAccount,Context mContext){
        if (mContext == null) {
            return;
        }
        final SharedPreferences spUserDefault = PreferenceManager.getDefaultSharedPreferences(mContext);
        // Each field is written through its own edit and synchronous commit, so the writes are not
        // one atomic update. A null aAccount throws NullPointerException here before anything is
        // stored.
        spUserDefault.edit().putString(KEY_OF_USERDEFAULTS_ACCOUNT_USERNAME, aAccount.getUsername()).commit();
        spUserDefault.edit().putString(KEY_OF_USERDEFAULTS_ACCOUNT_PROGID, aAccount.getProgID()).commit();
        spUserDefault.edit().putString(KEY_OF_USERDEFAULTS_ACCOUNT_IDCODE, aAccount.getIdcode()).commit();
        // String.valueOf turns a null password, session ID, user type or point into the text
        // "null", which getUserDefaults then reads back instead of its default.
        spUserDefault.edit().putString(KEY_OF_USERDEFAULTS_ACCOUNT_PASS, String.valueOf(aAccount.getPassword())).commit();
        spUserDefault.edit().putString(KEY_OF_USERDEFAULTS_ACCOUNT_SESSION_ID, String.valueOf(aAccount.getSessionID())).commit();

        spUserDefault.edit().putString(KEY_OF_USERDEFAULTS_ACCOUNT_USER_TYPE, String.valueOf(aAccount.getUserType())).commit();
        spUserDefault.edit().putString(KEY_OF_USERDEFAULTS_ACCOUNT_POINT, String.valueOf(aAccount.getPoint())).commit();

    }

    public static void setUserDefaultsDeviceToken(String aDeviceToken,Context mContext){
        if (mContext == null) {
            return;
        }
        final SharedPreferences spUserDefault = PreferenceManager.getDefaultSharedPreferences(mContext);
        // The device token is stored only through this method; setUserDefaults leaves it
        // untouched.
        spUserDefault.edit().putString(KEY_OF_USERDEFAULTS_ACCOUNT_DEVICE_TOKEN, aDeviceToken).commit();
    }

    public static void setUserDefaultsMembPoint(String aMembPoint,Context mContext){
        if (mContext == null) {
            return;
        }
        final SharedPreferences spUserDefault = PreferenceManager.getDefaultSharedPreferences(mContext);
        // Overwrites the same point key that setUserDefaults writes, with no check of the value.
        spUserDefault.edit().putString(KEY_OF_USERDEFAULTS_ACCOUNT_POINT, aMembPoint).commit();
    }


    public static AccountSettingsInfo getUserDefaults(Context mContext) {
        // With a null Context the fresh instance is returned with every field null, not with the
        // defaults below.
        AccountSettingsInfo result = new AccountSettingsInfo();
        if (mContext == null) {
            return result;
        }
        // getSharedPreferences
        final SharedPreferences spUserDefault = PreferenceManager.getDefaultSharedPreferences(mContext);
        // Missing keys default to an empty string for username, progID, idcode, password and
        // session ID, and to "0" for user type, point and device token. For example, before
        // anything is saved the result has point "0" and password "".
        String encodedStr = spUserDefault.getString(KEY_OF_USERDEFAULTS_ACCOUNT_USERNAME, "");
        result.setUsername(encodedStr);

        encodedStr = spUserDefault.getString(KEY_OF_USERDEFAULTS_ACCOUNT_PROGID, "");
        result.setProgID(encodedStr);

        encodedStr = spUserDefault.getString(KEY_OF_USERDEFAULTS_ACCOUNT_IDCODE, "");
        result.setIdcode(encodedStr);

        encodedStr = spUserDefault.getString(KEY_OF_USERDEFAULTS_ACCOUNT_PASS, "");
        result.setPassword(encodedStr);

        encodedStr = spUserDefault.getString(KEY_OF_USERDEFAULTS_ACCOUNT_SESSION_ID, "");
        result.setSessionID(encodedStr);

        encodedStr = spUserDefault.getString(KEY_OF_USERDEFAULTS_ACCOUNT_USER_TYPE, "0");
        result.setUserType(encodedStr);

        encodedStr = spUserDefault.getString(KEY_OF_USERDEFAULTS_ACCOUNT_POINT, "0");
        result.setPoint(encodedStr);

        encodedStr = spUserDefault.getString(KEY_OF_USERDEFAULTS_ACCOUNT_DEVICE_TOKEN, "0");
        result.setDeviceToken(encodedStr);


        return result;
    }

    public static String getUserDefaultsMembPoint(Context mContext){
        if (mContext == null) {
            return "0";
        }
        // getSharedPreferences
        final SharedPreferences spUserDefault = PreferenceManager.getDefaultSharedPreferences(mContext);
        String encodedStr = spUserDefault.getString(KEY_OF_USERDEFAULTS_ACCOUNT_POINT, "0");
        // An empty stored value is also mapped to "0". After setUserDefaultsMembPoint("", ctx)
        // this returns "0", whereas getUserDefaults would give point "".
        if(encodedStr == null || encodedStr.equals(""))
            encodedStr = "0";
        return encodedStr;
    }


    /**
     * ユーザーネーム取得
     */
    public String getUsername() {
        return username;
    }

    /**
     * ユーザーネーム設定
     */
    public void setUsername(String username) {
        this.username = username;
    }

    /**
     * ProgID取得
     */
    public String getProgID() {
        return progID;
    }

    /**
     * ProgID設定
     */
    public void setProgID(String progID) {
        this.progID = progID;
    }

    /**
     *  IDコード取得
     */
    public String getIdcode() {
        return idcode;
    }

    /**
     *  IDコード設定
     */
    public void setIdcode(String idcode) {
        this.idcode = idcode;
    }


    /**
     *  パスワード取得
     */
    public String getPassword() {
        return password;
    }

    /**
     *  パスワード設定
     */
    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * ユーザータイプ取得（法人・個人）
     */
    public String getUserType() {
        // User type is kept as text; getUserDefaults supplies "0" when none was saved.
        return userType;
    }

    /**
     * ユーザータイプ設定（法人・個人）
     */
    public void setUserType(String userType) {
        this.userType = userType;
    }

    /**
     * デバイストークン取得
     */
    public String getDeviceToken() {
        return deviceToken;
    }

    /**
     * デバイストークン設定
     */
    public void setDeviceToken(String deviceToken) {
        this.deviceToken = deviceToken;
    }

    /**
     * セッションIDを取得
     *
     * @return セッションID
     */
    public String getSessionID() {
        return sessionID;
    }

    /**
     * セッションID設定
     */
    public void setSessionID(String sessionID) {
        this.sessionID = sessionID;
    }

    /**
     * ポイント取得
     */
    public String getPoint() {
        return point;
    }

    /**
     * ポイント設定
     */
    public void setPoint(String point) {
        // Point is kept as text and never parsed here, so non-numeric values pass through
        // unchanged.
        this.point = point;
    }

}
