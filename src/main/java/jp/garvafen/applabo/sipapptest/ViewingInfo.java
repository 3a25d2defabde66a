/*
 * Holds one visitor's state for a corner (codes, play counts, display time, DTMF button count,
 * next URL) and mirrors it as string values in the app's default SharedPreferences.
 * setUserDefaultsWithUrlInfo builds an instance from URL scheme data and writes every key.
 * getUserDefaults rebuilds an instance from those keys, so it shows real data only after a write.
 * incrementPlayedCnt and resetMaxPlayCnt each change one field and persist only that key, keeping
 * memory and storage in step; isNextEnabled compares the played count with the limit.
 */
package jp.garvafen.applabo.sipapptest;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import jp.co.bravino.Util.LogUtil;

/**
 * 表示訪問客に対しての状態を保持するクラス
 */
public class ViewingInfo {
	private static final String TAG_NAME = "ViewingInfo";

	// 基本コーナー情報
	private boolean isOldVer;
	private String ctiCode;
	private String cornerType;

	// 訪問客の状態
	private String exten;
	private int playedCnt;		// 再生ボタンを押した回数
	private int maxPlayCnt;		// 再生ボタンを押せるまでの回数(-1：無制限)
	private int endShowTime;	// リアクション「了解」を表示した場合に、次のコーナーに強制的に進むまでの時間
	private int sendDtmfCnt;	// 音声ガイダンス再生後に、DTMFが送信される「0」から「9」ボタンの表示数
	private String nextURL;

	/**
	 * URLスキーム情報から訪問客の状態を生成し、保存する
	 * @param info
	 * @param ctx
	 */
	public static void setUserDefaultsWithUrlInfo(UrlSchemeInfo info, Context ctx) {
		// 訪問客の状態を保持するインスタンス生成
		ViewingInfo viewInfo = new ViewingInfo();

		// CTIコード設定
		viewInfo.ctiCode = info.getCtiCode();

		// コーナータイプ設定
		viewInfo.cornerType = info.getCornerType();

		// イクステンション設定
		viewInfo.exten = info.getExten();

		// 次コーナーUrl設定
		viewInfo.nextURL = info.getNextURL();

		// 旧資産用情報判断
		viewInfo.isOldVer = false;
		// Corner types o-ts, o-pf-ts, o-rpf and o-wt set the old-version flag; any other type
		// leaves it false. equals is called on the value from getCornerType, so that value has to
		// be non-null here.
		String corner_type = info.getCornerType();
		if (corner_type.equals("o-ts") || corner_type.equals("o-pf-ts") ||
				corner_type.equals("o-rpf") || corner_type.equals("o-wt")) {
			// 旧資産
			viewInfo.isOldVer = true;
		}

		// 再生可能回数の取得
		String str_value = info.getPlayCnt();
		// A fresh visit counts as its first play, so the played count starts at 1, not 0.
		viewInfo.playedCnt = 1;
		viewInfo.maxPlayCnt = AppConst.URL_INFO_PLAY_CNT_DEFAULT_INT;
		// Null, empty or non-numeric text keeps the default. For example, "3" gives 3, while "abc"
		// falls back to URL_INFO_PLAY_CNT_DEFAULT_INT.
		if (null != str_value && 0 < str_value.length()) {
			try{
				viewInfo.maxPlayCnt = Integer.valueOf(str_value);
			} catch (NumberFormatException e) {
				viewInfo.maxPlayCnt = AppConst.URL_INFO_PLAY_CNT_DEFAULT_INT;
			}
		}

		// 強制表示時間の取得
		str_value = info.getEndShowTime();
		// Same parsing rule as the play limit, with its own default.
		viewInfo.endShowTime = AppConst.URL_INFO_END_SHOW_TIME_DEFAULT_INT;
		if (null != str_value && 0 < str_value.length()) {
			try{
				viewInfo.endShowTime = Integer.valueOf(str_value);
			} catch (NumberFormatException e) {
				viewInfo.endShowTime = AppConst.URL_INFO_END_SHOW_TIME_DEFAULT_INT;
			}
		}

		// 音声ガイダンス再生後に、DTMFが送信される「0」から「9」ボタンの表示数を取得
		str_value = info.getSendDtmfCnt();
		// Same parsing rule again; the DTMF button count falls back to its default on bad input.
		viewInfo.sendDtmfCnt = AppConst.URL_INFO_SEND_DTMF_CNT_DEFAULT_INT;
		if (null != str_value && 0 < str_value.length()) {
			try {
				viewInfo.sendDtmfCnt = Integer.valueOf(str_value);
			} catch(NumberFormatException e) {
				viewInfo.sendDtmfCnt = AppConst.URL_INFO_SEND_DTMF_CNT_DEFAULT_INT;
			}
		}

		// UserDefaultsに保存
		setUserDefaults(viewInfo, ctx);
	}

	/**
	 * Writes each field as a string under its own viewingInfo key. Each put is a separate edit
	 * committed synchronously, so every value is stored before the next write starts.
	 */
	private static void setUserDefaults(ViewingInfo viewInfo, Context ctx) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);

		String ctiCode = viewInfo.getCtiCode();
		String cornerType = viewInfo.getCornerType();
		String exten = viewInfo.getExten();
		String nextURL = viewInfo.getNextURL();
		String playedCnt = String.valueOf(viewInfo.getPlayedCnt());
		String maxPlayCnt = String.valueOf(viewInfo.getMaxPlayCnt());
		String endShowTime = String.valueOf(viewInfo.getEndShowTime());
		String strSendDtmfCnt = String.valueOf(viewInfo.getSendDtmfCnt());
		String isOldVer = String.valueOf(viewInfo.isOldVer);

		prefs.edit().putString("viewingInfoCtiCode", ctiCode).commit();
		prefs.edit().putString("viewingInfoCornerType", cornerType).commit();
		prefs.edit().putString("viewingInfoExten", exten).commit();
		prefs.edit().putString("viewingInfoNextUrl", nextURL).commit();
		prefs.edit().putString("viewingInfoPlayedCnt", playedCnt).commit();
		prefs.edit().putString("viewingInfoMaxPlayCnt", maxPlayCnt).commit();
		prefs.edit().putString("viewingInfoEndShowTime", endShowTime).commit();
		prefs.edit().putString("viewingInfoSendDtmfCnt", strSendDtmfCnt).commit();
		prefs.edit().putString("viewingInfoIsOldVer", isOldVer).commit();

		LogUtil.i(TAG_NAME, "playedCnt1 = " + playedCnt);
	}

	/**
	 * Reads back the keys written by setUserDefaults. Missing keys fall back to empty strings, "0"
	 * for the played count, the AppConst default strings for the three limits, and "false" for the
	 * old-version flag.
	 */
	public static ViewingInfo getUserDefaults(Context ctx) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);

		String ctiCode = prefs.getString("viewingInfoCtiCode", "");
		String cornerType = prefs.getString("viewingInfoCornerType", "");
		String exten = prefs.getString("viewingInfoExten", "");
		String nextURL = prefs.getString("viewingInfoNextUrl", "");
		String playedCnt = prefs.getString("viewingInfoPlayedCnt", "0");
		String maxPlayCnt = prefs.getString("viewingInfoMaxPlayCnt", AppConst.URL_INFO_PLAY_CNT_DEFAULT_STR);
		String endShowTime = prefs.getString("viewingInfoEndShowTime", AppConst.URL_INFO_END_SHOW_TIME_DEFAULT_STR);
		String strSendDtmfCnt = prefs.getString("viewingInfoSendDtmfCnt", AppConst.URL_INFO_SEND_DTMF_CNT_DEFAULT_STR);
		String isOldVer = prefs.getString("viewingInfoIsOldVer", "false");

		ViewingInfo viewInfo = new ViewingInfo();
		viewInfo.ctiCode = ctiCode;
		viewInfo.cornerType  = cornerType;
		viewInfo.exten = exten;
		viewInfo.nextURL = nextURL;
		// Unlike setUserDefaultsWithUrlInfo, a stored number that fails to parse becomes 0 here
		// rather than the AppConst default.
		try {
			viewInfo.playedCnt = Integer.valueOf(playedCnt);
		} catch(NumberFormatException e) {
			viewInfo.playedCnt = 0;
		}
		try {
			viewInfo.maxPlayCnt = Integer.valueOf(maxPlayCnt);
		} catch(NumberFormatException e) {
			viewInfo.maxPlayCnt = 0;
		}
		try {
			viewInfo.endShowTime = Integer.valueOf(endShowTime);
		} catch(NumberFormatException e) {
			viewInfo.endShowTime = 0;
		}
		try {
			viewInfo.sendDtmfCnt = Integer.valueOf(strSendDtmfCnt);
		} catch(NumberFormatException e) {
			viewInfo.sendDtmfCnt = 0;
		}
		// Boolean.valueOf yields true only for "true" in any letter case; anything else becomes
		// false.
		viewInfo.isOldVer = Boolean.valueOf(isOldVer);

		LogUtil.i(TAG_NAME, "playedCnt2 = " + playedCnt);

		return viewInfo;
	}

	// 再生ボタンを押せる制限回数と、もう一度リアクションをさせるか否かのチェック
	public boolean isNextEnabled() {
		// A limit of -1 means unlimited plays. Otherwise, with maxPlayCnt 3 this returns true at
		// playedCnt 1 or 2 and false from 3 on.
		if(-1 == maxPlayCnt || playedCnt < maxPlayCnt) {
			return true;
		} else {
			return false;
		}
	}

	public String getCtiCode() {
		return ctiCode;
	}

	public String getCornerType() {
		return cornerType;
	}

	public String getExten() {
		return exten;
	}

	public int getPlayedCnt() {
		return playedCnt;
	}

	/**
	 * Raises the in-memory count and overwrites only the played-count key, so a later
	 * getUserDefaults sees the new value.
	 */
	public void incrementPlayedCnt(Context ctx) {
		++playedCnt;

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		String strPlayedCnt = String.valueOf(playedCnt);
		prefs.edit().putString("viewingInfoPlayedCnt", strPlayedCnt).commit();

		LogUtil.i(TAG_NAME, "playedCnt3 = " + strPlayedCnt);
	}

	/**
	 * Replaces the limit both in memory and in storage; passing -1 makes isNextEnabled true
	 * whatever playedCnt is.
	 */
	public void resetMaxPlayCnt(Context ctx, int value) {
		maxPlayCnt = value;

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		String strMaxPlayCnt = String.valueOf(maxPlayCnt);
		prefs.edit().putString("viewingInfoMaxPlayCnt", strMaxPlayCnt).commit();
	}

	public int getMaxPlayCnt() {
		return maxPlayCnt;
	}

	public int getEndShowTime() {
		return endShowTime;
	}

	public int getSendDtmfCnt() {
		return sendDtmfCnt;
	}

	public boolean isOldVer() {
		return isOldVer;
	}

	public String getNextURL() {
		return nextURL;
	}
}
