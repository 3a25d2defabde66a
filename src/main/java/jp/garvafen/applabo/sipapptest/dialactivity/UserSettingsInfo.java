/*
 * Holds the user's SIP settings and moves them between objects and the default SharedPreferences,
 * where every value is saved as a string. getUserDefaults rebuilds an object from those strings,
 * using empty text, 0 or false when a key is missing or a number cannot be parsed. getSipInfo
 * builds on getUserDefaults to fill a SipSettingsInfo for SipService. A separate static flag, set
 * and read through setChgSipInfo and isChgSipInfo, is shared by all callers.
 */
package jp.garvafen.applabo.sipapptest.dialactivity;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import jp.co.bravino.a9softphoneapi.SipSettingsInfo;

/**
 * ユーザー設定情報
 * 
 * ・各処理からSharedPreferencesを利用してアクセスするための共通処理を行う
 */
public class UserSettingsInfo
{
    private static final String TAG_NAME = "UserSettingsInfo";


    /**
     * Being static, the flag is shared by the whole process and is not saved to preferences. It
     * starts false and is false again whenever the process restarts.
     */
    private static boolean isChgSipInfo;
    
    private String username;
    private String password;
    private String servAddr;
    /**
     * Holds 0 when the stored port is missing or is not an integer.
     */
    private int servPort;
    private boolean useTransportTCP;        // TCPを使用する
    private int codecType;                  // コーデック変更
    private int dtmfType;                   // DTMF変更
    private boolean useOriginalServer;      // 独自使用版SIPサーバーを使用     
    
    /**
     * SIP関連情報をUserDefaultsに保存する
     * @param conf : 保存するユーザー設定情報
     * @param context : sharedPreferenceを読み込むためのコンテキスト
     */
    public static void setUserDefaults(UserSettingsInfo conf, Context context)
    {
        // Each key below opens its own editor and commits synchronously, so there are eight
        // separate writes, and the result of commit is not checked.
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

        // UserDefaultを設定します。
        pref.edit().putString("userUsername",     conf.getUsername()).commit();
        // String.valueOf turns a null password or address into the text "null", which
        // getUserDefaults later reads back unchanged. Booleans are stored as "true" or "false" and
        // ints as decimal text.
        pref.edit().putString("userPass",         String.valueOf(conf.getPassword())).commit();
        pref.edit().putString("userServAddr",     String.valueOf(conf.getServAddr())).commit();
        pref.edit().putString("userServPort",     String.valueOf(conf.getServPort())).commit();
        pref.edit().putString("userUseTCP",       String.valueOf(conf.getUseTransportTCP())).commit();
        pref.edit().putString("userCodecType",    String.valueOf(conf.getCodecType())).commit();
        pref.edit().putString("userDtmfType",     String.valueOf(conf.getDtmfType())).commit();
        pref.edit().putString("userUseOriginalServer",     String.valueOf(conf.getUseOriginalServer())).commit();
    }
    
    /**
     * UserDefaultsからSIP関連情報を読み込み取得する
     * @param context : sharedPreferenceを読み込むためのコンテキスト
     * @return ユーザー設定情報オブジェクト
     */
    public static UserSettingsInfo getUserDefaults(Context context)
    {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // UserDefaultに設定されている値を取得します。
        String username     = pref.getString("userUsername",     "");
        String pass         = pref.getString("userPass",         "");
        String servAddr     = pref.getString("userServAddr",     "");
        // A missing numeric or boolean key defaults to "0", which parses to 0 for ints and to
        // false for booleans.
        String servPort     = pref.getString("userServPort",     "0");
        String useTCP       = pref.getString("userUseTCP",       "0");
        String codecType    = pref.getString("userCodecType",    "0");
        String dtmfType     = pref.getString("userDtmfType",     "0");
        String useOriginalServer     = pref.getString("userUseOriginalServer",     "0");

        // ユーザー設定情報オブジェクトにセットします。
        UserSettingsInfo conf = new UserSettingsInfo();
        conf.setUsername(username);
        conf.setPass(pass);
        conf.setServAddr(servAddr);
        // Example: a stored port of "5060" becomes 5060, while "abc" throws NumberFormatException
        // and falls back to 0.
        try
        {
        	// 整数変換できない値が設定されている可能性がある
        	conf.setServPort(Integer.valueOf(servPort));
        }
        catch (NumberFormatException e)
        {
        	conf.setServPort(0);
        }
        try
        {
        	// Boolean.valueOf returns true only for "true" in any letter case, so "0", "1" and
        	// "yes" all read as false.
        	conf.setUseTransportTCP(Boolean.valueOf(useTCP));
        }
        catch (NumberFormatException e)
        {
        	conf.setUseTransportTCP(false);
        }
        try
        {
        	// 整数変換できない値が設定されている可能性がある
        	conf.setCodecType(Integer.valueOf(codecType));
        }
        catch (NumberFormatException e)
        {
        	conf.setCodecType(0);
        }
        try
        {
        	// 整数変換できない値が設定されている可能性がある
        	conf.setDtmfType(Integer.valueOf(dtmfType));
        }
        catch (NumberFormatException e)
        {
        	conf.setDtmfType(0);
        }


        try
        {
            conf.setUseOriginalServer(Boolean.valueOf(useOriginalServer));
        }
        catch (NumberFormatException e)
        {
            conf.setUseOriginalServer(false);
        }

        // A fresh object is returned each time, and each field holds either the stored value or
        // its fallback.
        return conf;
    }

    /**
     * SipServiceに設定するSIPの設定を設定する
     * ・設定自体はSipSettingsInfo経由で行う
     * @param context : sharedPreferenceを読み込むためのコンテキスト
     * @return SIP設定情報オブジェクト（格納されるのはSIP情報のみ）
     */
    public static SipSettingsInfo getSipInfo(Context context)
    {
        UserSettingsInfo userConf = getUserDefaults(context);
        if (userConf == null) return null;
        
        // Every field except useOriginalServer is copied; that setting stays only in
        // UserSettingsInfo.
        SipSettingsInfo conf = new SipSettingsInfo();
        conf.setUsername(userConf.getUsername());
        conf.setPass(userConf.getPassword());
        conf.setServAddr(userConf.getServAddr());
        conf.setServPort(userConf.getServPort());
        conf.setUseTransportTCP(userConf.getUseTransportTCP());
        conf.setCodecType(userConf.getCodecType());
        conf.setDtmfType(userConf.getDtmfType());

        return conf;
    }
    
    /**
     * Sets the process-wide change flag; nothing in this class clears it on its own.
     */
    public static void setChgSipInfo(boolean isChg) { isChgSipInfo = isChg; };
    
    public static boolean isChgSipInfo() { return isChgSipInfo; }
    
    
    // ゲッター・セッター
    public String getUsername()
    {
        return username;
    }
    public void setUsername(String username)
    {
        this.username = username;
    }

    public String getPassword()
    {
        return password;
    }
    public void setPass(String password)
    {
        this.password = password;
    }

    public String getServAddr()
    {
        return servAddr;
    }
    public void setServAddr(String servAddr)
    {
        this.servAddr = servAddr;
    }

    public int getServPort()
    {
        return servPort;
    }
    public void setServPort(int servPort)
    {
        this.servPort = servPort;
    }

    public boolean getUseTransportTCP()
    {
        return useTransportTCP;
    }
    public void setUseTransportTCP(boolean useTransportTCP)
    {
        this.useTransportTCP = useTransportTCP;
    }

    public int getCodecType() { return codecType; }
    public void setCodecType(int codecType) {  this.codecType = codecType; }
    
    public int getDtmfType() { return dtmfType; }
    public void setDtmfType(int dtmfType) {  this.dtmfType = dtmfType; }
    
    public boolean getUseOriginalServer() { return useOriginalServer; }
    public void setUseOriginalServer(boolean useOriginalServer) {  this.useOriginalServer = useOriginalServer; }
}
