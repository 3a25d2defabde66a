/*
 * Turns the string map from the version check server into typed fields: a force-update flag, a
 * title, a message and a store Uri.
 */
package jp.garvafen.applabo.sipapptest;

import android.net.Uri;

import java.util.HashMap;

/**
 * バージョンチェックサーバーの返却値を保持する
 */
public class CheckVersionEntity {
    boolean forceUpdate;
    String title;
    String message;
    Uri storeURL;

    public CheckVersionEntity(HashMap<String, String> dic){
        String forceUpdate = dic.get("force_update");
        String title = dic.get("title");
        String message = dic.get("message");
        String storeURL = dic.get("store_url");

        // Only the exact string "1" sets forceUpdate; a missing key, "0" or "true" leave it false,
        // and a missing store_url leaves storeURL null.
        this.forceUpdate = forceUpdate==null?false:forceUpdate.equals("1");
        this.title = title;
        this.message = message;
        this.storeURL = storeURL==null?null:Uri.parse(storeURL);
    }
}
