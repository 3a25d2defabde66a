/*
 * Opens a device camera, shows its preview on the shared static captureView, and turns preview
 * frames into JPEG bytes at a rate and quality chosen by the picture level. Each accepted frame
 * goes from NV21 to JPEG to a bitmap, is scaled down toward the level's target size and rotated by
 * the sensor orientation plus an added angle, then is re-encoded and both handed to
 * LiveChatCallback_v2.onDrawRecorderView and enqueued in recQueue. captureView has to be set
 * before start(), because cameraInit reads its holder. Changes of level, camera side or rotation
 * reopen the camera under the object's lock, and stop() releases it under the same lock.
 */
package jp.co.bravino.MediaCtrler;

import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.PreviewCallback;
import android.hardware.Camera.Size;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;

import jp.co.bravino.LiveChatService.LiveChatCallback_v2;
import jp.co.bravino.Util.LogUtil;
import jp.co.bravino.Util.Queue;

/**
 * 映像コントローラクラス<br>
 */
public class VideoRecorder2 {
	
	/**
	 * Shared by all instances; cameraInit calls getHolder on it with no null check, so it must be
	 * assigned before start().
	 */
	public static SurfaceView captureView = null;
	
	private final static String TAG_NAME = "VideoRecorder2";

	//通常カメラを使うかフロントカメラ使うか
	private static final boolean IS_USE_NORMAL_CAMERA = true;
	/**
	 * Time in ms of the last frame accepted; frames arriving sooner than 1000 / captureNumPerSec
	 * ms after it are dropped.
	 */
	private long lastCaptureTime = 0;
	private SurfaceHolder captureViewHolder;

	//画像送信
	private PICTURE_LEVEL pictureLevel;
	/**
	 * Set to 1 for MIN and 10 for every other level.
	 */
	private int captureNumPerSec;
	private int compressQuality;
	/**
	 * Sensor orientation of the opened camera from CameraInfo, or 270 when no camera with the
	 * requested facing was found.
	 */
	private int defaultCameraRotatiton = 0;
	/**
	 * Extra angle from changeCameraOrientation; added for the front camera and subtracted from 360
	 * for the back camera.
	 */
	private int addCameraRotation = 0;

	//カメラ
	private Camera camera;
	/**
	 * cameraInit sets this from IS_USE_NORMAL_CAMERA (true), so the first open searches for a
	 * front-facing camera.
	 */
	private boolean useFrontCamera;
	/**
	 * Supported preview sizes of the current camera; reopenCamera picks from its end and returns
	 * early while this is still null, before cameraInit has succeeded.
	 */
	private List<Size> cameraSizeList;
	private Queue<byte[]> recQueue;

	//サイズ設定値
	private static float WIDTH_LOW = 192;
	private static float HEIGHT_LOW = 144;

	/**
	 * Target send sizes per level; frames are only ever scaled down to fit inside them, never up.
	 */
	private static float WIDTH_MID = 320;
	private static float HEIGHT_MID = 240;

	private static float WIDTH_HIGH = 480;
	private static float HEIGHT_HIGH = 320;

	private static float WIDTH_WIFI = 600;
	private static float HEIGHT_WIFI = 480;

	private float widthSend;
	private float heightSend;

	/**
	 * MIN, LOW and MID share the same send size and differ only in frame rate and JPEG quality.
	 */
	public enum PICTURE_LEVEL {
		MIN, LOW, MID, HIGH, MAX, WIFI,
	}

	/**
	 * No camera exists yet, so setPictureLevel only stores rate and quality here without reopening
	 * anything.
	 */
	public VideoRecorder2(PICTURE_LEVEL pictureLevel, int iQueueNumber) {
		setPictureLevel(pictureLevel);
		recQueue = new Queue<byte[]>(iQueueNumber);
	}

	public Queue<byte[]> getQueue() {
		return recQueue;
	}

	/**
	 * 開始<br>
	 *
	 * @return true-開始成功 false-開始失敗
	 */
	public boolean start() {

		// cameraInit already attaches the preview and starts it; on failure stop() releases any
		// camera that was opened part way.
		if (cameraInit()) {
			LogUtil.i(TAG_NAME, "success start()");
			if (captureView != null) {
				captureView.setVisibility(View.VISIBLE);
			} else {
				camera.startPreview();
			}

			return true;
		} else {
			LogUtil.i(TAG_NAME, "failed start()");
			stop();
			return false;
		}
	}

	/**
	 * 停止<br> 画像キャプチャを停止し、リソースを解放する<br>
	 *
	 */
	public void stop() {
		LogUtil.i(TAG_NAME, "stop()");

		// Holds the same lock as reopenCamera and preparCameraPreview so a release cannot
		// interleave with a reopen.
		synchronized (this) {

			// カメラ開放
			if (camera != null) {
				try {
					camera.setPreviewCallback(null);
					camera.release();
				} catch (RuntimeException e) {
					LogUtil.w(TAG_NAME, "camera already released");
				} finally {
					// Cleared in finally so later calls see no camera even when release threw.
					camera = null;
				}
			}
		}
	}

	/**
	 * カメラの位置を変える。前後を切り替える
	 * @param useFrontCamera
	 */
	public void changeCameraPosition(boolean useFrontCamera) {
		// reopenAtLeast is false, so nothing is reopened when the side and the preview width are
		// unchanged.
		reopenCamera(pictureLevel, useFrontCamera, false, addCameraRotation);
	}

	/**
	 * カメラの向き角度を変える
	 * @param cameraOrientationDegree
	 */
	public void changeCameraOrientation(int cameraOrientationDegree) {
		// Forced reopen, because the added rotation is only stored while a camera is being opened.
		reopenCamera(
				pictureLevel,
				this.useFrontCamera,
				true,
				cameraOrientationDegree);
	}

	/**
	 * カメラの再オープンを強制する
	 */
	public void forceToReopenCamera() {
		reopenCamera(pictureLevel, useFrontCamera, true, addCameraRotation);
	}

	/**
	 * 画像の送信レベルを設定します
	 * @param level
	 */
	public void setPictureLevel(PICTURE_LEVEL level) {
		LogUtil.i(TAG_NAME, "setPictureLevel-level:" + level);
		// Stored first because setCompressionQuality may reopen the camera for this level.
		this.pictureLevel = level;
		setCaptureNumPerSec(level);
		setCompressionQuality(level);
		LogUtil.v(TAG_NAME, "setPictureLevel-captureNum:" + captureNumPerSec);
		LogUtil.v(TAG_NAME, "setPictureLevel-quality:" + compressQuality);
	}

	/**
	 * 1秒間に収集する画像の回数を設定します
	 * @param level
	 */
	private void setCaptureNumPerSec(PICTURE_LEVEL level) {
		if (level.equals(PICTURE_LEVEL.MIN)) {
			captureNumPerSec = 1;
		} else {
			captureNumPerSec = 10;
		}
	}

	/**
	 * 画像収集圧縮率を設定します
	 * @param level
	 */
	private void setCompressionQuality(PICTURE_LEVEL level) {
		if (level.equals(PICTURE_LEVEL.MIN)) {
			compressQuality = 10;
		} else if (level.equals(PICTURE_LEVEL.LOW)) {
			compressQuality = 30;
		} else if (level.equals(PICTURE_LEVEL.MID)) {
			compressQuality = 50;
		} else if (level.equals(PICTURE_LEVEL.HIGH)) {
			// HIGH, MAX and WIFI share quality 50; they differ by preview and send size chosen in
			// reopenCamera.
			compressQuality = 50;
		} else if (level.equals(PICTURE_LEVEL.MAX)) {
			compressQuality = 50;
		} else if (level.equals(PICTURE_LEVEL.WIFI)) {
			compressQuality = 50;
		} else {
			compressQuality = 10;
		}

		// With an open camera the new level's preview and send sizes are applied at once.
		if (camera != null) {
			reopenCamera(level,useFrontCamera, false, addCameraRotation);
		}
	}

	/**
	 * カメラの初期設定を行います
	 * @return
	 */
	private boolean cameraInit() {
		LogUtil.i(TAG_NAME, "cameraInit()");

		captureViewHolder = captureView.getHolder();
		// Each time the surface is created the preview display is attached again;
		// preparCameraPreview returns false while no camera is open.
		captureViewHolder.addCallback(new SurfaceHolder.Callback() {

			@Override
			public void surfaceChanged(SurfaceHolder arg0, int arg1, int arg2,
					int arg3) {
				LogUtil.d(TAG_NAME, "");
			}

			@Override
			public void surfaceDestroyed(SurfaceHolder arg0) {
				LogUtil.d(TAG_NAME, "");
			}

			@Override
			public void surfaceCreated(SurfaceHolder arg0) {
				LogUtil.d(TAG_NAME, "");
				preparCameraPreview();
			}
		});

		previewCallback = new PreviewCallback() {

			@Override
			public void onPreviewFrame(byte[] _data, Camera _camera) {
				// Example: captureNumPerSec 10 gives 100 ms between accepted frames, MIN gives
				// 1000 ms.
				long frameInterval = 1000 / captureNumPerSec;
				if (System.currentTimeMillis() < lastCaptureTime
						+ frameInterval) {
					return;
				}
				lastCaptureTime = System.currentTimeMillis();

				int width;
				int height;
				try {
					// getParameters throws once the camera is released, so a late frame is skipped
					// instead of crashing the callback.
					width = _camera.getParameters().getPreviewSize().width;
					height = _camera.getParameters().getPreviewSize().height;
				} catch (RuntimeException e) {
					LogUtil.v(TAG_NAME, "RuntimeException");
					return;
				}
				
				Bitmap bmp = getBitmapImageFromYUV(_data, width, height);
				Matrix matrix = new Matrix();

				if (widthSend != width || heightSend != height) {
					float widthScaleRate = widthSend / width;
					float heightScaleRate = heightSend / height;
					// The smaller ratio keeps the aspect ratio: a 640x480 preview with the LOW
					// target 192x144 gives 0.3 and 0.3, so scale 0.3; a 176x144 preview gives 1.09
					// and 1.0, so no scaling.
					float scale = Math.min(widthScaleRate, heightScaleRate);
					// 縮小のみ
					if (scale < 1) {
						matrix.postScale(scale, scale);
					}
				}

				// 回転
				int cameraRotateDegree = 0;
				if (useFrontCamera) {
					cameraRotateDegree = addCameraRotation;
				} else {
					// 背面カメラは反転させる
					cameraRotateDegree = (-addCameraRotation + 360);
				}
				cameraRotateDegree = (defaultCameraRotatiton + cameraRotateDegree) % 360;
				if (cameraRotateDegree > 0) {
					matrix.postRotate(cameraRotateDegree);
				}

				// The whole frame is the source; the matrix sets the output size, so a scale of
				// 0.3 on 640x480 yields 192x144, with filtering on.
				Bitmap resizedBmp = Bitmap.createBitmap(bmp, 0, 0, width,
						height, matrix, true);
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				resizedBmp.compress(CompressFormat.JPEG, compressQuality, baos);
				// The same byte array is passed to the callback and put in the queue.
				byte[] jpegData = baos.toByteArray();

				// 映像ビット送信
				LiveChatCallback_v2.onDrawRecorderView(jpegData);

				// Queueに映像入れ
				recQueue.queueEnqueue(jpegData);
			}


			/**
			 * BitmapイメージをYUVから取得します。
			 * @param data
			 * @param width
			 * @param height
			 * @return
			 */
			public Bitmap	getBitmapImageFromYUV(byte[] data, int width, int height)
			{
				// Null strides mean the buffer is read as tightly packed NV21 rows of the given
				// width.
				YuvImage yuvimage = new YuvImage(data, ImageFormat.NV21, width, height, null);
				
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				yuvimage.compressToJpeg(new Rect(0, 0, width, height), 80, baos);
				byte[] rawImage = baos.toByteArray();
				
				BitmapFactory.Options options = new BitmapFactory.Options();
				// RGB_565 uses two bytes per pixel and has no alpha, which the JPEG output does
				// not need.
				options.inPreferredConfig = Bitmap.Config.RGB_565;
				Bitmap bitmap = BitmapFactory.decodeByteArray(rawImage, 0, rawImage.length, options);
				
				return bitmap;
			}
		};

		try {
			// A null camera makes start() call stop() and return false.
			camera = getOpenedCamera(IS_USE_NORMAL_CAMERA);
			useFrontCamera = IS_USE_NORMAL_CAMERA;
			if (camera == null) {
				LogUtil.i(TAG_NAME, "cameraInit err");
				return false;
			}

			Parameters param = camera.getParameters();

			cameraSizeList = param.getSupportedPreviewSizes();
			if (cameraSizeList.size() == 0) {
				LogUtil.i(TAG_NAME, "cameraInit err");
				return false;
			}
			for (int i = 0; i < cameraSizeList.size(); i++) {
				LogUtil.d(TAG_NAME, "szWidth:" + cameraSizeList.get(i).width);
				LogUtil.d(TAG_NAME, "szHight:" + cameraSizeList.get(i).height);
			}

			// The last entry is also the one reopenCamera uses for MIN, LOW and MID.
			Size size = cameraSizeList.get(cameraSizeList.size() - 1);

			if (size == null || size.width == 0 || size.height == 0) {
				LogUtil.i(TAG_NAME, "cameraInit err");
				return false;
			}

			// The send target starts at LOW whatever the current level; only a later reopenCamera
			// applies the level's target.
			widthSend = WIDTH_LOW;
			heightSend = HEIGHT_LOW;

			LogUtil.i(TAG_NAME, "size width=" + size.width);
			LogUtil.i(TAG_NAME, "size height=" + size.height);
			param.setPreviewSize(size.width, size.height);
			camera.setParameters(param);

			camera.setPreviewCallback(previewCallback);
		} catch (RuntimeException e) {
			LogUtil.i(TAG_NAME, "cameraInit err");
			e.printStackTrace();
			return false;
		}
		// Attaches the preview display and starts the preview; the surfaceCreated callback repeats
		// this if the surface appears later.
		return preparCameraPreview();
	}

	/**
	 * Kept so reopenCamera can attach the same callback to a newly opened camera.
	 */
	private PreviewCallback previewCallback;

	/**
	 * カメラのプレビュー画面を準備します
	 * @return
	 */
	private boolean preparCameraPreview() {
		synchronized (this) {

			LogUtil.i(TAG_NAME, "begin preparCameraPreview");
			if (camera == null) {
				LogUtil.w(TAG_NAME, "preparCameraPreview failed  for camera is null");
				return false;
			}
			try {
				camera.setPreviewDisplay(captureViewHolder);
			} catch (IOException e) {
				LogUtil.w(TAG_NAME, "preparCameraPreview failed  for ", e);
				return false;
			}
			LogUtil.i(TAG_NAME, "end preparCameraPreview");
			camera.startPreview();
			return true;
		}
	}

	/**
	 * 開かれたカメラを取得します
	 * @param frontCamera
	 * @return
	 */
	private Camera getOpenedCamera(boolean frontCamera) {
		// Passing 0 resets the added rotation whenever this overload opens a camera.
		return getOpenedCamera(frontCamera, 0);
	}

	/**
	 * 開かれたカメラを取得します
	 * @param frontCamera
	 * @param orientationDegree
	 * @return
	 */
	private Camera getOpenedCamera(boolean frontCamera, int orientationDegree) {
		LogUtil.i(TAG_NAME, "Camera.open");
		int numberOfCameras = Camera.getNumberOfCameras();

		LogUtil.i(TAG_NAME, "numberOfCameras:" + numberOfCameras);
		LogUtil.i(TAG_NAME, "openFrontCamera:" + frontCamera);

		// Find the ID of the camera facing the requested direction
		int cameraId = 0;
		// The first camera whose facing matches is opened, and its orientation and the requested
		// added angle are stored.
		for (int i = 0; i < numberOfCameras; i++) {
			CameraInfo cameraInfo = new CameraInfo();
			Camera.getCameraInfo(i, cameraInfo);
			if (cameraInfo.facing == (frontCamera ? CameraInfo.CAMERA_FACING_FRONT
					: CameraInfo.CAMERA_FACING_BACK)) {
				cameraId = i;
				LogUtil.d(TAG_NAME, "opend camera orientation:"
						+ cameraInfo.orientation);
				LogUtil.d(TAG_NAME, "opend camera facing:" + cameraInfo.facing);
				defaultCameraRotatiton = cameraInfo.orientation;
				addCameraRotation = orientationDegree;
				try {
					return Camera.open(cameraId);
				} catch (RuntimeException e) {
					LogUtil.w(TAG_NAME, "camera initialization faild", e);
					return null;
				}
			}
		}
		// No match: camera id 0 is opened with rotation 270, and the requested added angle is
		// ignored and reset to 0.
		LogUtil.i(TAG_NAME, "camera open default");
		defaultCameraRotatiton = 270;
		addCameraRotation = 0;
		try {
			return Camera.open(cameraId);
		} catch (RuntimeException e) {
			LogUtil.w(TAG_NAME, "camera initialization faild", e);
			return null;
		}
	}

	/**
	 * カメラを開き直します
	 * @param level
	 * @param frontCamera
	 * @param reopenAtLeast
	 * @param cameraOrientationDegree
	 */
	private void reopenCamera(PICTURE_LEVEL level, boolean frontCamera, boolean reopenAtLeast, int cameraOrientationDegree) {

		synchronized (this) {

			if (cameraSizeList == null) {
				LogUtil.i(TAG_NAME, "cameraSizeList is null");
				return;
			}

			Size size = null;

			// MIN, LOW and MID use the last size, HIGH the second-last, MAX the third-last, WIFI
			// the fourth-last; with too short a list, such as three entries for WIFI, size stays
			// null and the method returns with only the send target changed.
			if (level.equals(PICTURE_LEVEL.MIN)) {
				if (cameraSizeList.size() > 0) {
					size = cameraSizeList.get(cameraSizeList.size() - 1);
				}
				widthSend = WIDTH_LOW;
				heightSend = HEIGHT_LOW;
			} else if (level.equals(PICTURE_LEVEL.LOW)) {
				if (cameraSizeList.size() > 0) {
					size = cameraSizeList.get(cameraSizeList.size() - 1);
				}
				widthSend = WIDTH_LOW;
				heightSend = HEIGHT_LOW;
			} else if (level.equals(PICTURE_LEVEL.MID)) {
				if (cameraSizeList.size() > 0) {
					size = cameraSizeList.get(cameraSizeList.size() - 1);
				}
				widthSend = WIDTH_LOW;
				heightSend = HEIGHT_LOW;
			} else if (level.equals(PICTURE_LEVEL.HIGH)) {
				if (cameraSizeList.size() > 1) {
					size = cameraSizeList.get(cameraSizeList.size() - 2);
				}
				widthSend = WIDTH_MID;
				heightSend = HEIGHT_MID;
			} else if (level.equals(PICTURE_LEVEL.MAX)) {
				if (cameraSizeList.size() > 2) {
					size = cameraSizeList.get(cameraSizeList.size() - 3);
				}
				widthSend = WIDTH_HIGH;
				heightSend = HEIGHT_HIGH;
			} else if (level.equals(PICTURE_LEVEL.WIFI)) {
				if (cameraSizeList.size() > 3) {
					size = cameraSizeList.get(cameraSizeList.size() - 4);
				}
				widthSend = WIDTH_WIFI;
				heightSend = HEIGHT_WIFI;
			}

			if (size == null) {
				LogUtil.i(TAG_NAME, "size is null");
				return;
			}

			// カメラが再オープンするサイズと同じだった場合
			if (camera != null) {
				try {
					Size nowSize = camera.getParameters().getPreviewSize();
					// Only the width and the side are compared; reopenAtLeast forces a reopen when
					// both match.
					if (size.width == nowSize.width
							&& this.useFrontCamera == frontCamera
							&& !reopenAtLeast) {
						LogUtil.i(TAG_NAME, "size is same");
						LogUtil.i(TAG_NAME, "position is same");
						return;
					}
					// The old camera is detached and released before a new one is opened; a
					// release failure is logged and the reopen goes on.
					camera.setPreviewCallback(null);
					camera.stopPreview();
					camera.release();
				} catch (RuntimeException e) {
					LogUtil.w(TAG_NAME, "camera already released");
				}
			}

			// Also overwrites the default and added rotation used by the frame callback.
			camera = getOpenedCamera(frontCamera, cameraOrientationDegree);

			if (camera == null) {
				LogUtil.w(TAG_NAME, "new camera is null");
				return;
			}
			this.useFrontCamera = frontCamera;

			Parameters param = camera.getParameters();
			// The size was chosen from the previous camera's list; the new camera's list is kept
			// from here on, and its last size is used if it lacks the chosen one.
			cameraSizeList = param.getSupportedPreviewSizes();
			if (!cameraSizeList.contains(size)) {
				size = cameraSizeList.get(cameraSizeList.size() - 1);
			}
			param.setPreviewSize(size.width, size.height);
			camera.setParameters(param);

			try {
				// If setPreviewDisplay throws, the callback is not attached and the preview is not
				// started.
				camera.setPreviewDisplay(captureViewHolder);
				camera.setPreviewCallback(previewCallback);
				camera.startPreview();
			} catch (IOException e) {
				LogUtil.e(TAG_NAME, "", e);
			}
		}
	}

}
