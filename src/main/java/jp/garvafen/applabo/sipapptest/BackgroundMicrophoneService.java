/*
 * A started service whose only work is to run in the foreground with a fixed notification, which
 * keeps the process in foreground state. The notification channel is created in onCreate, before
 * the first onStartCommand posts a notification on it.
 */
package jp.garvafen.applabo.sipapptest;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

public class BackgroundMicrophoneService extends Service {

    // バインドを使わないのでnullを返す
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service cannot be bound and has to be started instead.
        return null;
    }

    //// 通知識別子 ( 1以上の任意の値で構わない )
    private static final int NOTIFICATION_ID = 1;
    //// 通知Channel識別子(8.0以上で通知を表示させるために必要)
    private static final String CHANNEL_ID = "channel_talk";
    /**
     * The channel name and the notification text are both shown to the user in the system UI.
     */
    private static final String CHANNEL_NAME = "通話";
    // 通知に表示されるテキスト
    private static final String NOTIFICATION_TITLE = "会話中";

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs before onStartCommand, so the channel exists when startForeground posts to it; on
        // Android 8.0 and later, a notification needs an existing channel.
        createNotificationChannel();
    }

    /**
     * Every start command posts under the same NOTIFICATION_ID, so repeated starts replace the
     * notification instead of adding another.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // 通知の生成
        Notification notification = createNotification();
        // フォアグランドサービスとして開始
        startForeground(NOTIFICATION_ID, notification);
        // OS がサービスを強制終了しても再作成しない
        return START_NOT_STICKY;
    }

    // 通知の生成
    private Notification createNotification() {
        // The priority only matters on systems older than 8.0, where channels do not exist.
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(getString(R.string.app_name))   // 通知に表示されるタイトル
                .setContentText(NOTIFICATION_TITLE)                 // 通知に表示されるテキスト
                .setSmallIcon(R.drawable.ic_launcher)              // 通知に表示されるアイコン
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .build();
    }

    // 通知Channelの生成
    private void createNotificationChannel() {
        // VERSION.SDK_INT は端末のOSバージョン
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel whose id already exists does not add a second channel.
            NotificationManager manager = getSystemService(NotificationManager.class);
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME,NotificationManager.IMPORTANCE_DEFAULT);
            manager.createNotificationChannel(channel);
        }
    }
}
