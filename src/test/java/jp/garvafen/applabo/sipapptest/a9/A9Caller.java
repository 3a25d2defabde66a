package jp.garvafen.applabo.sipapptest.a9;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Camera;
import android.os.Looper;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import jp.co.bravino.LiveChatApi.LiveChatManager;
import jp.co.bravino.a9softphoneapi.A9SoftPhoneUtil;
import jp.co.bravino.a9softphoneapi.A9TalkStrategy;
import jp.co.bravino.a9softphoneapi.A9TalkStrategyDelegate;
import jp.co.bravino.a9softphoneapi.AccountSettingsInfo;
import jp.co.bravino.a9softphoneapi.LiveChatServiceDelegate;
import jp.co.bravino.a9softphoneapi.SipService;
import jp.co.bravino.a9softphoneapi.SipSettingsInfo;
import jp.co.bravino.a9softphoneapi.TalkInfoMonitor;
import jp.garvafen.applabo.sipapptest.AppRunner;
import jp.garvafen.applabo.sipapptest.StandIns;

/**
 * A caller of the library jp.co.bravino.a9softphoneapi on its own (the app itself uses
 * UserTalkStrategy): signs in at the CTI stand-in as the README shows, registers the member's SIP
 * user with SipService, and keeps what A9TalkStrategy and LiveChatService tell their delegates.
 */
public class A9Caller implements A9TalkStrategyDelegate, LiveChatServiceDelegate {
    public final Context context = RuntimeEnvironment.getApplication();
    public final SipSettingsInfo sip = new SipSettingsInfo();
    /**
     * Copy-on-write lists, so a test can iterate over them while callbacks add to them.
     */
    public final List<HashMap<String, String>> starts = new CopyOnWriteArrayList<>();
    public final List<HashMap<String, String>> ends = new CopyOnWriteArrayList<>();
    public final List<byte[]> viewFrames = new CopyOnWriteArrayList<>();
    public final List<byte[]> dstrFrames = new CopyOnWriteArrayList<>();
    public final List<Integer> errors = new CopyOnWriteArrayList<>();
    public final List<Integer> endCodes = new CopyOnWriteArrayList<>();
    /**
     * Preview width and height once camera has run; while null, await sends no frames.
     */
    private int[] camera;

    public A9Caller(String idcode, String pass, String type) {
        StandIns.startCti();
        // Replaces AudioRecord's instant reads before SipService can open the microphone.
        AppRunner.pacedMicrophone();
        HashMap<String, String> auth = signIn(context, idcode, pass, type);
        // Set after signIn, because signIn puts a new A9TalkStrategy on the monitor; delegates set
        // earlier would belong to the strategy it replaced.
        TalkInfoMonitor.sharedMonitor().strategy().setA9TalkStrategyDelegate(this);
        TalkInfoMonitor.sharedMonitor().strategy().setA9LiveChatServiceDelegate(this);
        sip.setUsername(auth.get("sip_username"));
        sip.setPass(auth.get("pass"));
        sip.setServAddr(auth.get("server"));
        // A missing port in the sign-in answer makes parseInt throw NumberFormatException.
        sip.setServPort(Integer.parseInt(auth.get("port")));
        sip.setUseTransportTCP(true);
        // setupService creates the service, setSipInfo hands it the account, and await runs the
        // looper until callState reads 2, failing after 10 s.
        Robolectric.setupService(SipService.class);
        SipService.setSipInfo(sip);
        await(() -> SipService.callState() == 2, 10000);
    }

    /** The README's example (its lines as they are): signs in, installs A9TalkStrategy. */
    public static HashMap<String, String> signIn(Context context, String idcode, String pass,
            String type) {
        A9SoftPhoneUtil.setComApiUrl(context, "http://sip.callhost.example:8180/a9/com_api.php", true);
        // The answer map supplies the session id here, and the SIP user, password, server and port
        // in the constructor.
        HashMap<String, String> auth = A9SoftPhoneUtil.comMembAuth(idcode, pass, type, "push-token");
        AccountSettingsInfo account = new AccountSettingsInfo();
        account.setIdcode(idcode); account.setPassword(pass); account.setUserType(type);
        account.setSessionID(auth.get("sid"));
        AccountSettingsInfo.setUserDefaults(account, context);
        A9TalkStrategy strategy = new A9TalkStrategy();
        strategy.setContext(context);
        // This is the strategy that the constructor then gets from
        // TalkInfoMonitor.sharedMonitor().strategy().
        TalkInfoMonitor.sharedMonitor().setStrategy(strategy);
        return auth;
    }

    /**
     * Gives the device a front camera (Robolectric's ShadowCamera) previewing at w x h. Robolectric's
     * legacy graphics turn every YUV frame into a 100x100 placeholder bitmap, so w, h <= 100.
     */
    public A9Caller camera(int w, int h) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, info);
        Camera device = Camera.open(0);         // ShadowCamera keeps camera 0's parameters
        ShadowCamera.ShadowParameters sizes = Shadow.extract(device.getParameters());
        // Initialises the shadow's preview size list, then adds w x h to it.
        sizes.initSupportedPreviewSizes();
        sizes.addSupportedPreviewSize(w, h);
        device.release();
        camera = new int[] {w, h};
        return this;
    }

    /**
     * Runs the main looper until the condition holds (fails after ms); while the live chat's
     * recorder has the camera open, the camera hands it a preview frame every 100 ms (ShadowCamera
     * delivers none by itself).
     */
    public void await(BooleanSupplier condition, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("not reached in " + ms + " ms");
            }
            // Runs the main looper's due tasks; the real sleep below gives the library's own
            // threads 100 ms.
            shadowOf(Looper.getMainLooper()).idle();
            // Walks private fields by reflection from the image LiveChatManager to the recorder's
            // camera; a null at any link means no frame is sent.
            Object dstr = ReflectionHelpers.getField(LiveChatManager.sharedImageInstance(), "dstrCtrler_v2");
            Object recorder = dstr == null ? null : ReflectionHelpers.getField(dstr, "videoRecorder");
            Camera cam = recorder == null ? null : ReflectionHelpers.getField(recorder, "camera");
            if (camera != null && cam != null) {
                // A YUV 4:2:0 frame has w*h*3/2 bytes: 100 x 100 gives 15000 zero bytes, handed to
                // the preview callback that the recorder set.
                shadowOf(cam).invokePreviewCallback(new byte[camera[0] * camera[1] * 3 / 2]);
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                // An interrupt ends the wait as a test failure.
                throw new AssertionError(e);
            }
        }
    }

    /** "WxH" of a JPEG frame. */
    public static String size(byte[] jpeg) {
        try {
            // ImageIO.read returns null for bytes it cannot decode; the NullPointerException that
            // follows is rethrown as an AssertionError.
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(jpeg));
            return image.getWidth() + "x" + image.getHeight();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Each callback records its argument in arrival order for the tests to check.
     */
    @Override public void talkStartInfo(HashMap<String, String> info) { starts.add(info); }
    @Override public void talkEndInfo(HashMap<String, String> info) { ends.add(info); }
    @Override public void liveChatServiceDidReceiveStartError(int code) { errors.add(code); }
    @Override public void liveChatServiceDidReceiveEnd(int code) { endCodes.add(code); }
    @Override public void liveChatServiceDidReceiveDstrData(byte[] frame) { dstrFrames.add(frame); }
    @Override public void liveChatServiceDidReceiveViewData(byte[] frame) { viewFrames.add(frame); }
    /**
     * Restarts and quality changes are not recorded.
     */
    @Override public void liveChatServiceDidSuccessRestart() {}
    @Override public void liveChatServiceDidChangeDstrQuality() {}
    @Override public void liveChatServiceDidChangeViewQuality() {}
}
