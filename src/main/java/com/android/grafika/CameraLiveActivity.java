/*
 * Streams the back camera, or the front one when there is no back camera, to a remote peer and
 * shows it on screen. Camera frames land in a SurfaceTexture on one EGL context. drawFrame renders
 * each frame twice: once to the SurfaceView and once to the input surface of a SurfaceEncoder. The
 * encoder's output returns through onCodecConfig, onCodecData and onCodecClose and is sent as
 * MsgLiveOpen, MsgLiveData and MsgLiveClose; while recording, it is also written to an MP4 by
 * MediaRecorder. Streaming starts when the remote control reports online and stops on pause or
 * offline. Static fields let other code query, observe or close the live session.
 */
package com.android.grafika;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.opengl.GLES20;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.grafika.gles.EglCore;
import com.android.grafika.gles.FullFrameRect;
import com.android.grafika.gles.Texture2dProgram;
import com.android.grafika.gles.WindowSurface;
import com.avast.android.dialogs.fragment.SimpleDialogFragment;
import com.avast.android.dialogs.iface.IPositiveButtonDialogListener;
import com.avast.android.dialogs.iface.ISimpleDialogCancelListener;
import com.rentevio.common.utils.BitmapUtil;
import com.rentevio.common.utils.FileUtil;
import com.rentevio.common.utils.Util;
import com.rentevio.ik.BaseActivity;
import com.rentevio.ik.Config;
import com.rentevio.ik.IRemoteControl;
import com.rentevio.ik.MediaControllerFragment;
import com.rentevio.ik.OnClientStateListener;
import com.rentevio.ik.OnForceStopMediaListener;
import com.rentevio.ik.R;
import com.rentevio.ik.msg.MsgLiveClose;
import com.rentevio.ik.msg.MsgLiveData;
import com.rentevio.ik.msg.MsgLiveOpen;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * One instance receives the surface, frame, codec, client-state and dialog callbacks, so all
 * pipeline state lives in the fields below and is changed only through these callbacks and the
 * start and stop methods.
 */
public class CameraLiveActivity extends BaseActivity implements SurfaceHolder.Callback, SurfaceTexture.OnFrameAvailableListener,
        SurfaceEncoder.OnCodecListener, OnClientStateListener, ISimpleDialogCancelListener, IPositiveButtonDialogListener {

    private static final String TAG = CameraLiveActivity.class.getSimpleName();

    private EglCore mEglCore;
    private WindowSurface mDisplaySurface;
    private WindowSurface mEncoderSurface;
    private FullFrameRect mFullFrameBlit;
    /**
     * Filled by getTransformMatrix for each frame and reused for both the display and encoder
     * draws, so drawFrame allocates no matrix.
     */
    private final float[] mTmpMatrix = new float[16];
    /**
     * External texture created by mFullFrameBlit; mCameraTexture is built on it, so the camera
     * writes into this texture and both draws read from it.
     */
    private int mTextureId;
    private SurfaceTexture mCameraTexture;
    private SurfaceEncoder mEncoder;
    /**
     * Set in onCodecConfig and cleared in onCodecClose; startRecord returns early while it is
     * null, so recording cannot start before the encoder has reported its format.
     */
    private MediaFormat mMediaFormat;

    /**
     * Last display rotation seen; onConfigurationChanged compares against it so the preview is
     * restarted only when the rotation really changes.
     */
    private int mLastRotation;
    private Camera mCamera;
    /**
     * -1 means no camera is open; set in openCamera and reset in releaseCamera.
     */
    private int mCameraId = -1;
    /**
     * Frame rate times 1000 as returned by chooseFixedPreviewFps, e.g. 15000 for 15 fps; integer
     * division by 1000 gives the rate passed to the encoder and to MsgLiveOpen.
     */
    private int mCameraPreviewThousandFps;
    private SurfaceView mSurfaceView;
    private View mDefaultView;

    /**
     * Set when streaming starts and cleared when it stops, so isCameraLiveOpened reports an active
     * stream rather than a live activity; weak so the static field does not hold the activity
     * itself.
     */
    private static WeakReference<CameraLiveActivity> wActivity;

    /**
     * Two independent slots; each notify method calls whichever of them are non-null.
     */
    private static OnCameraLiveStateListener cameraLiveStateListener;
    private static OnCameraLiveStateListener cameraLiveStateListener2;

    private View mMicrophone;

    /**
     * Stored through getPreferences, so the microphone state persists across sessions of this
     * activity only.
     */
    private static final String PREFERENCE_KEY_MIC_STATE = "microphone_state";
    private SharedPreferences mPreferences;

    /**
     * Non-null only while a recording is running; the record button, the timer task and
     * feedRecorderBuffer all key on this.
     */
    private MediaRecorder mMediaRecorder;
    private View mMediaRecorderView;
    private View mMediaRecorderStatus;
    private TextView mMediaRecorderTime;
    private Handler mMediaRecorderHandler;
    private File mRecorderFile;

    private View mTakePhoto;
    /**
     * Set by the photo button and cleared in drawFrame, so the capture happens on the next frame
     * drawn, not on the click.
     */
    private boolean mTakePhotoFlag;

    /**
     * csd-0 followed by csd-1 from the encoder format; onCodecData prepends it to every key frame
     * so each key-frame message carries the codec config.
     */
    private byte[] mSPSPPSChunks;

    private ImageView mFocusIndicator;
    private float mTouchX;
    private float mTouchY;
    private float mTouchSlop;
    /**
     * True from a successful autoFocus request until its callback or releaseCamera; focusOnTouch
     * ignores taps while it is set.
     */
    private boolean mFocusing;

    /**
     * While recording, shows the elapsed time and re-posts itself every 1000 ms; once
     * mMediaRecorder is null, one run clears the status and text and does not re-post.
     */
    private Runnable mMediaRecorderTask = new Runnable() {
        @Override
        public void run() {
            if (mMediaRecorder != null) {
                mMediaRecorderStatus.setActivated(true);
                mMediaRecorderTime.setText(MediaControllerFragment.generateTime(mMediaRecorder.getRecordTime()));
                mMediaRecorderHandler.postDelayed(mMediaRecorderTask, 1000);
            } else {
                mMediaRecorderStatus.setActivated(false);
                mMediaRecorderTime.setText("");
            }
        }
    };

    /**
     * Passed to handleError, which ignores the code and shows the same retry dialog for both.
     */
    private static final int ERROR_OPEN_CAMERA = -107;
    private static final int ERROR_CONFIGURE_CODEC = -108;

    private static final int DESIRED_PREVIEW_FPS = 15;
    /**
     * 2048000 bits per second for a 1280x720 landscape stream at a desired 15 fps.
     */
    private static final int BITRATE = 2048000;
    private static final int VIDEO_WIDTH = 1280;
    private static final int VIDEO_HEIGHT = 720;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.rentevio__activity_live);
        // Activity-scoped preferences, so the microphone key below is private to this activity.
        mPreferences = getPreferences(Context.MODE_PRIVATE);
        mSurfaceView = findViewById(R.id.surface);
        mFocusIndicator = findViewById(R.id.focusIndicator);
        mDefaultView = findViewById(R.id.defaultView);
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        if (windowManager != null) {
            mLastRotation = windowManager.getDefaultDisplay().getRotation();
        }
        mMicrophone = findViewById(R.id.microphone);
        mMicrophone.setVisibility(View.VISIBLE);
        // The button starts from the saved state; remote voice itself is opened only when
        // streaming starts.
        mMicrophone.setActivated(isMicrophoneOpened());
        mMicrophone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleMicrophone();
            }
        });
        mTakePhoto = findViewById(R.id.camera);
        mTakePhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only a flag; drawFrame does the capture while it holds a rendered frame.
                mTakePhotoFlag = true;
            }
        });
    }

    private boolean isMicrophoneOpened() {
        // Defaults to off when the user has never toggled it.
        return mPreferences.getBoolean(PREFERENCE_KEY_MIC_STATE, false);
    }

    private void toggleMicrophone() {
        // Writes the inverted value and then reads the stored value back, so the button and the
        // remote voice both follow what was saved.
        mPreferences.edit().putBoolean(PREFERENCE_KEY_MIC_STATE, !isMicrophoneOpened()).commit();
        if (isMicrophoneOpened()) {
            mMicrophone.setActivated(true);
            IRemoteControl rc = Config.getRemoteControl();
            if (rc != null) {
                rc.openVoice();
            }
        } else {
            mMicrophone.setActivated(false);
            IRemoteControl rc = Config.getRemoteControl();
            if (rc != null) {
                rc.closeVoice();
            }
        }
    }

    /**
     * err is unused. Any dialog with the same tag is removed first, so repeated errors leave a
     * single dialog.
     */
    private void handleError(int err) {
        removeFragment("error_dialog");
        SimpleDialogFragment.createBuilder(this, getSupportFragmentManager())
                .setTitle(R.string.rentevio__error_alert)
                .setMessage(R.string.rentevio__open_camera_error)
                .setPositiveButtonText(R.string.rentevio__action_retry)
                .setTag("error_dialog")
                .show();
    }

    /**
     * Retry: stopStreaming does nothing when the failed start already released the camera, and
     * startStreaming then opens it again.
     */
    @Override
    public void onPositiveButtonClicked(int requestCode) {
        stopStreaming();
        startStreaming();
    }

    @Override
    public void onCancelled(int requestCode) {
        finish();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        IRemoteControl rc = Config.getRemoteControl();
        if (rc != null) {
            rc.setOnClientStateListener(this);
            rc.setOnForceStopMediaListener(new OnForceStopMediaListener() {
                @Override
                public void onForceStopMedia() {
                    finish();
                }
            });
            rc.setForceShowBroadcast(true);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        IRemoteControl rc = Config.getRemoteControl();
        if (rc != null) {
            rc.setOnClientStateListener(null);
            rc.setOnForceStopMediaListener(null);
            rc.setForceShowBroadcast(false);
        }
        stopStreaming();
    }

    /**
     * No-op if a camera is already open or the device has none. On an open failure the camera is
     * released, the retry dialog is shown and nothing else is set up. initCore does nothing until
     * the surface is valid; surfaceCreated then calls it.
     */
    private void startStreaming() {
        if (mCamera == null) {
            if (CameraUtils.hasCamera()) {
                try {
                    openCamera(VIDEO_WIDTH, VIDEO_HEIGHT, DESIRED_PREVIEW_FPS);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                    // A camera opened but not configured is released, so streaming stays off.
                    releaseCamera();
                    handleError(ERROR_OPEN_CAMERA);
                    return;
                }
                initCore();
                // Shows the record button even when initCore is still waiting for the surface.
                initMediaRecorder();
                IRemoteControl rc = Config.getRemoteControl();
                if (rc != null) {
                    // Screen projection is turned off while the camera streams and back on in
                    // stopStreaming.
                    rc.setScreenProjectionEnabled(false);
                    if (isMicrophoneOpened()) {
                        rc.openVoice();
                    }
                }
                // Passing this instance makes isCameraLiveOpened true and lets closeCameraLive
                // reach it.
                notifyCameraLiveOpened(this);
            }
        }
    }

    private void stopStreaming() {
        // Keyed on the camera, so this is a no-op after a failed start or when called twice.
        if (mCamera != null) {
            releaseCamera();
            uninitCore();
            uninitMediaRecorder();
            IRemoteControl rc = Config.getRemoteControl();
            if (rc != null) {
                rc.setScreenProjectionEnabled(true);
                // Mirrors startStreaming: voice is closed only if the saved state says it was
                // opened.
                if (isMicrophoneOpened()) {
                    rc.closeVoice();
                }
            }
            notifyCameraLiveClosed();
        }
    }

    /**
     * Takes the first back-facing camera if the device has one, otherwise the first front-facing
     * one. Throws when neither loop opens a camera; Camera.open and setParameters can also throw
     * RuntimeException, which startStreaming catches.
     */
    private void openCamera(int desiredWidth, int desiredHeight, int desiredFps) throws RuntimeException {
        Camera.CameraInfo info = new Camera.CameraInfo();
        if (CameraUtils.hasBackCamera()) {
            for (int i = 0, n = Camera.getNumberOfCameras(); i < n; i++) {
                Camera.getCameraInfo(i, info);
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    mCamera = Camera.open(i);
                    mCameraId = i;
                    break;
                }
            }
        } else if (CameraUtils.hasFrontCamera()) {
            for (int i = 0, n = Camera.getNumberOfCameras(); i < n; i++) {
                Camera.getCameraInfo(i, info);
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    mCamera = Camera.open(i);
                    mCameraId = i;
                    break;
                }
            }
        }
        if (mCamera == null) {
            throw new RuntimeException("No available camera");
        }
        Camera.Parameters parms = mCamera.getParameters();
        CameraUtils.choosePreviewSize(parms, desiredWidth, desiredHeight);
        // Desired 15 fps is passed as 15000, the same thousand-scaled unit the return value uses.
        mCameraPreviewThousandFps = CameraUtils.chooseFixedPreviewFps(parms, desiredFps * 1000);
        // Give the camera a hint that we're recording video.  This can have a big
        // impact on frame rate.
        parms.setRecordingHint(true);
        mCamera.setParameters(parms);
        Camera.Size cameraPreviewSize = parms.getPreviewSize();
        // For example, "1280x720 @15.0fps".
        String previewFacts = cameraPreviewSize.width + "x" + cameraPreviewSize.height +
                " @" + (mCameraPreviewThousandFps / 1000.0f) + "fps";
        Log.i(TAG, "Camera config: " + previewFacts);
        // Registering here means surfaceCreated will call initCore once the surface exists;
        // releaseCamera removes it.
        mSurfaceView.getHolder().addCallback(this);
    }

    private void releaseCamera() {
        // Removed first so that a later surfaceCreated cannot call initCore without an open
        // camera.
        mSurfaceView.getHolder().removeCallback(this);
        if (mCamera != null) {
            // Camera preview must be stopped before it is released.
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
            mCameraId = -1;
        }
        // A pending autofocus callback never comes from the released camera.
        mFocusing = false;
    }

    private void initCore() {
        // Nothing is built until the surface is valid; surfaceCreated calls this again when it
        // becomes valid.
        Surface surface = mSurfaceView.getHolder().getSurface();
        if (surface != null && surface.isValid()) {
            mEglCore = new EglCore(null, 1);
            mDisplaySurface = new WindowSurface(mEglCore, surface, false);
            // The display surface is made current so the texture and program below are created in
            // this EGL context.
            mDisplaySurface.makeCurrent();
            mFullFrameBlit = new FullFrameRect(new Texture2dProgram(Texture2dProgram.ProgramType.TEXTURE_EXT));
            mTextureId = mFullFrameBlit.createTextureObject();
            mCameraTexture = new SurfaceTexture(mTextureId);
            // Each new camera frame triggers drawFrame through onFrameAvailable.
            mCameraTexture.setOnFrameAvailableListener(this);
            try {
                // Frame rate 15000 / 1000 = 15. On failure, the retry dialog is shown and the
                // method returns before the encoder surface exists, so drawFrame skips every
                // frame.
                mEncoder = new SurfaceEncoder(VIDEO_WIDTH, VIDEO_HEIGHT, BITRATE, mCameraPreviewThousandFps / 1000, this);
            } catch (Exception e) {
                e.printStackTrace();
                handleError(ERROR_CONFIGURE_CODEC);
                return;
            }
            // Wrapping the encoder's input surface in the same EGL core lets drawFrame render the
            // one camera texture to both outputs.
            mEncoderSurface = new WindowSurface(mEglCore, mEncoder.getInputSurface(), true);
            mTakePhoto.setVisibility(View.VISIBLE);
            try {
                // The preview starts only after the texture is attached, so the first frames
                // already reach mCameraTexture.
                mCamera.setPreviewTexture(mCameraTexture);
                mCamera.setDisplayOrientation(getCameraDisplayOrientation(mCameraId));
                mCamera.startPreview();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Encoder surface and encoder first, EGL core last because the other objects depend on it.
     * Each step is null-checked so this also runs after a partial initCore.
     */
    private void uninitCore() {
        mTakePhoto.setVisibility(View.GONE);
        if (mEncoderSurface != null) {
            mEncoderSurface.release();
            mEncoderSurface = null;
        }
        if (mEncoder != null) {
            mEncoder.shutdown();
            mEncoder = null;
        }
        if (mCameraTexture != null) {
            mCameraTexture.release();
            mCameraTexture = null;
        }
        if (mDisplaySurface != null) {
            mDisplaySurface.release();
            mDisplaySurface = null;
        }
        if (mFullFrameBlit != null) {
            mFullFrameBlit.release(false);
            mFullFrameBlit = null;
        }
        if (mEglCore != null) {
            mEglCore.release();
            mEglCore = null;
        }
    }

    /**
     * Combines the camera sensor orientation with the display rotation. For a back camera at 90
     * with the display at 90: (90 - 90 + 360) % 360 = 0. For a front camera at 270 with the
     * display at 0: 270, then (360 - 270) % 360 = 90, which undoes the mirror.
     */
    private int getCameraDisplayOrientation(int cameraId) {
        int rotation = Surface.ROTATION_0;
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        if (windowManager != null) {
            rotation = windowManager.getDefaultDisplay().getRotation();
        }
        int degrees = 0;
        // An unknown rotation value leaves degrees at 0.
        switch (rotation) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }
        int result;
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = (info.orientation + degrees) % 360;
            result = (360 - result) % 360;  // compensate the mirror
        } else {  // back-facing
            result = (info.orientation - degrees + 360) % 360;
        }
        return result;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        int rotation = Surface.ROTATION_0;
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        if (windowManager != null) {
            rotation = windowManager.getDefaultDisplay().getRotation();
        }
        // Acts only on a real rotation change, and touches the camera only when the full pipeline
        // exists; the preview is stopped and restarted around the new orientation.
        if (mLastRotation != rotation) {
            mLastRotation = rotation;
            if (mEglCore != null && mEncoderSurface != null) {
                mCamera.stopPreview();
                mCamera.setDisplayOrientation(getCameraDisplayOrientation(mCameraId));
                mCamera.startPreview();
            }
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.d(TAG, "surfaceCreated holder=" + holder);
        // Completes the setup that startStreaming deferred when the surface was not yet valid.
        initCore();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Log.d(TAG, "surfaceChanged fmt=" + format + " size=" + width + "x" +
                height + " holder=" + holder);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Only logs; teardown happens in stopStreaming, not here.
        Log.d(TAG, "surfaceDestroyed holder=" + holder);
    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        drawFrame();
    }

    /**
     * Renders the latched frame to the screen at the view's size, then to the encoder at 1280x720.
     * Both use the same matrix and texture.
     */
    private void drawFrame() {
        // The encoder surface is checked because initCore can stop after creating the EGL core but
        // before the encoder exists.
        if (mEglCore != null && mEncoderSurface != null) {
            // Latch the next frame from the camera.
            mDisplaySurface.makeCurrent();
            mCameraTexture.updateTexImage();
            mCameraTexture.getTransformMatrix(mTmpMatrix);
            int viewWidth = mSurfaceView.getWidth();
            int viewHeight = mSurfaceView.getHeight();
            GLES20.glViewport(0, 0, viewWidth, viewHeight);
            mFullFrameBlit.drawFrame(mTextureId, mTmpMatrix);
            // Read from the display surface before swapBuffers, while its back buffer still holds
            // this frame.
            if (mTakePhotoFlag) {
                mTakePhotoFlag = false;
                takePhoto();
            }
            mDisplaySurface.swapBuffers();
            mEncoderSurface.makeCurrent();
            // A landscape view fills the whole 1280x720 frame. In a portrait view the width is
            // scaled to keep the view's aspect ratio: for 1080x1920, testW = 720 * 1080 / 1920 =
            // 405, giving a 405x720 viewport at x = (1280 - 405) / 2 = 437, y = 0.
            if (viewWidth > viewHeight) {
                GLES20.glViewport(0, 0, VIDEO_WIDTH, VIDEO_HEIGHT);
            } else {
                int destW = VIDEO_WIDTH;
                int destH = VIDEO_HEIGHT;
                int testW = VIDEO_HEIGHT * viewWidth / viewHeight;
                if (testW <= VIDEO_WIDTH) {
                    destW = testW;
                }
                GLES20.glViewport((VIDEO_WIDTH - destW) / 2, (VIDEO_HEIGHT - destH) / 2, destW, destH);
            }
            // Clears the whole surface so the bars beside a narrowed viewport do not keep stale
            // pixels.
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            mFullFrameBlit.drawFrame(mTextureId, mTmpMatrix);
            // Called before swapBuffers hands this frame to the encoder.
            mEncoder.frameAvailableSoon();
            // SurfaceTexture timestamps are in nanoseconds, so encoded frames keep the camera's
            // timing rather than the draw time.
            mEncoderSurface.setPresentationTime(mCameraTexture.getTimestamp());
            mEncoderSurface.swapBuffers();
        } else {
            // This can happen if the Activity stops without waiting for us to halt.
            Log.d(TAG, "Skipping drawFrame after shutdown");
        }
    }

    /**
     * Runs inside drawFrame between the draw and the swap, so the frame waits for the file I/O.
     * The display pixels are saved to a cache file, decoded, flipped vertically by the scale of
     * (1, -1), and written as a JPEG under Camera with a Photo_ date-time name.
     */
    private void takePhoto() {
        File cache = new File(Config.getApp().getCacheDir(), "frame");
        try {
            mDisplaySurface.saveFrame(cache);
            Bitmap bitmap = BitmapFactory.decodeFile(cache.getAbsolutePath());
            if (bitmap != null) {
                Matrix matrix = new Matrix();
                matrix.postScale(1, -1f);
                Bitmap newBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                // The decoded source is recycled once the flipped copy exists.
                bitmap.recycle();
                if (newBitmap != null) {
                    File file = BitmapUtil.saveBitmap(newBitmap, new File(Config.getAppFilesDir(), "Camera"), Util.addDateTime("Photo_"), Bitmap.CompressFormat.JPEG);
                    if (file != null) {
                        // The toast appears only when saveBitmap returned a file.
                        Toast.makeText(mSurfaceView.getContext(), R.string.rentevio__take_photo_completed, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void online(IRemoteControl rc) {
        // The placeholder view is hidden while the camera is live.
        mDefaultView.setVisibility(View.INVISIBLE);
        startStreaming();
    }

    @Override
    public void offline(IRemoteControl rc) {
        mDefaultView.setVisibility(View.VISIBLE);
        // Going offline ends streaming and closes the activity.
        stopStreaming();
        finish();
    }

    /**
     * Concatenates csd-0 and csd-1 into one array. For example, a 20-byte csd-0 and an 8-byte
     * csd-1 give 28 bytes: csd-0 at 0 to 19 and csd-1 at 20 to 27. array() requires buffers with
     * an accessible backing array.
     */
    @Override
    public void onCodecConfig(MediaFormat mediaFormat) {
        mMediaFormat = mediaFormat;
        ByteBuffer sps = null;
        ByteBuffer pps = null;
        int size = 0;
        if (mediaFormat.containsKey("csd-0")) {
            sps = mediaFormat.getByteBuffer("csd-0");
            size += sps.remaining();
        }
        if (mediaFormat.containsKey("csd-1")) {
            pps = mediaFormat.getByteBuffer("csd-1");
            size += pps.remaining();
        }
        byte[] sps_pps = null;
        // With neither key present, size stays 0, MsgLiveOpen carries null data, and key frames go
        // out without a prefix.
        if (size > 0) {
            int offset = 0;
            sps_pps = new byte[size];
            if (sps != null) {
                int length = sps.remaining();
                System.arraycopy(sps.array(), sps.position(), sps_pps, offset, length);
                offset += length;
            }
            if (pps != null) {
                int length = pps.remaining();
                System.arraycopy(pps.array(), pps.position(), sps_pps, offset, length);
            }
        }
        MsgLiveOpen msg = new MsgLiveOpen();
        msg.width = mediaFormat.getInteger(MediaFormat.KEY_WIDTH);
        msg.height = mediaFormat.getInteger(MediaFormat.KEY_HEIGHT);
        msg.bitrate = BITRATE;
        // 15000 / 1000 = 15.
        msg.frameRate = mCameraPreviewThousandFps / 1000;
        msg.pixelFormat = 1;
        mSPSPPSChunks = sps_pps;
        msg.setData(sps_pps);
        sendMsg(msg);
    }

    @Override
    public void onCodecData(ByteBuffer buffer, MediaCodec.BufferInfo info) {
        // The recorder gets the buffer before the get calls below move its position to the limit.
        feedRecorderBuffer(buffer, info);
        boolean keyFrame = (info.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) == MediaCodec.BUFFER_FLAG_KEY_FRAME;
        byte[] data;
        // A key frame becomes config plus frame: a 28-byte config and a 5000-byte frame give a
        // 5028-byte message with the frame starting at offset 28.
        if (keyFrame && mSPSPPSChunks != null) {
            data = new byte[buffer.remaining() + mSPSPPSChunks.length];
            System.arraycopy(mSPSPPSChunks, 0, data, 0, mSPSPPSChunks.length);
            buffer.get(data, mSPSPPSChunks.length, buffer.remaining());
        } else {
            data = new byte[buffer.remaining()];
            buffer.get(data, 0, buffer.remaining());
        }
        sendMsg(new MsgLiveData(data, keyFrame));
    }

    @Override
    public void onCodecClose() {
        sendMsg(new MsgLiveClose());
        mSPSPPSChunks = null;
        mMediaFormat = null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mTouchX = event.getX();
                mTouchY = event.getY();
                mTouchSlop = ViewConfiguration.get(this).getScaledTouchSlop();
                break;
            case MotionEvent.ACTION_UP:
                float x = event.getX() - mTouchX;
                float y = event.getY() - mTouchY;
                if (Math.sqrt(x * x + y * y) < mTouchSlop) {
                    focusOnTouch(event.getX(), event.getY());
                }
                break;
        }
        return super.onTouchEvent(event);
    }

    private void onFocusFinish(boolean success) {
        mFocusIndicator.setImageResource(success ? R.drawable.rentevio__ic_focus_focused : R.drawable.rentevio__ic_focus_failed);
        // The animation runs from the current scale to 1 over 300 ms; the scale is applied by the
        // update listener below rather than through the "xxx" property name.
        ObjectAnimator anim = ObjectAnimator.ofFloat(mFocusIndicator, "xxx", mFocusIndicator.getScaleX(), 1f).setDuration(300);
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float val = (float) animation.getAnimatedValue();
                mFocusIndicator.setScaleX(val);
                mFocusIndicator.setScaleY(val);
            }
        });
        anim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // The indicator is cleared once the shrink finishes.
                mFocusIndicator.setImageDrawable(null);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        anim.start();
    }

    private void onFocusing(float centerX, float centerY) {
        // Centers the indicator on the touch point, then grows it to 1.2 over 300 ms while focus
        // runs.
        mFocusIndicator.setX(centerX - mFocusIndicator.getWidth() / 2);
        mFocusIndicator.setY(centerY - mFocusIndicator.getHeight() / 2);
        mFocusIndicator.setImageResource(R.drawable.rentevio__ic_focus_focusing);
        ObjectAnimator anim = ObjectAnimator.ofFloat(mFocusIndicator, "xxx", mFocusIndicator.getScaleX(), 1.2f).setDuration(300);
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float val = (float) animation.getAnimatedValue();
                mFocusIndicator.setScaleX(val);
                mFocusIndicator.setScaleY(val);
            }
        });
        anim.start();
    }

    private void focusOnTouch(float x, float y) {
        Camera camera = mCamera;
        // Reads the field once; does nothing without a camera or while a focus request is pending.
        if (camera != null && !mFocusing) {
            // A 300-unit focus box and a 450-unit metering box, both in camera area coordinates
            // from -1000 to 1000.
            Rect focusRect = calculateTapArea(x, y, 1f);
            Rect meteringRect = calculateTapArea(x, y, 1.5f);
            camera.cancelAutoFocus();
            Camera.Parameters parameters = camera.getParameters();
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            // Areas are set only if the camera supports at least one; each gets the maximum weight
            // of 1000.
            if (parameters.getMaxNumFocusAreas() > 0) {
                List<Camera.Area> focusAreas = new ArrayList<Camera.Area>();
                focusAreas.add(new Camera.Area(focusRect, 1000));
                parameters.setFocusAreas(focusAreas);
            }
            if (parameters.getMaxNumMeteringAreas() > 0) {
                List<Camera.Area> meteringAreas = new ArrayList<Camera.Area>();
                meteringAreas.add(new Camera.Area(meteringRect, 1000));
                parameters.setMeteringAreas(meteringAreas);
            }
            try {
                camera.setParameters(parameters);
                camera.autoFocus(new Camera.AutoFocusCallback() {
                    @Override
                    public void onAutoFocus(boolean success, Camera camera) {
                        // The mFocusing check drops a callback that arrives after releaseCamera
                        // has reset the flag.
                        if (mFocusing) {
                            mFocusing = false;
                            onFocusFinish(success);
                        }
                    }
                });
                mFocusing = true;
                onFocusing(x, y);
            } catch (RuntimeException re) {
                re.printStackTrace();
            }
        }
    }

    /**
     * Maps a view point to camera area coordinates. For a 1080x1920 view, the divisors are 1081
     * and 1921. A tap at (540, 960) gives centers (0, 0), and with coefficient 1 gives the rect
     * (-150, -150, 150, 150). Near the right edge the rect is cut off at 1000, so it becomes
     * narrower. The +1 keeps the division defined for a zero-size view.
     */
    private Rect calculateTapArea(float x, float y, float coefficient) {
        float focusAreaSize = 300f;
        int areaSize = Float.valueOf(focusAreaSize * coefficient).intValue();
        int width = mSurfaceView.getWidth() + 1;
        int height = mSurfaceView.getHeight() + 1;
        int centerX = (int) (x / width * 2000 - 1000);
        int centerY = (int) (y / height * 2000 - 1000);
        int left = clamp(centerX - areaSize / 2, -1000, 1000);
        int right = clamp(left + areaSize, -1000, 1000);
        int top = clamp(centerY - areaSize / 2, -1000, 1000);
        int bottom = clamp(top + areaSize, -1000, 1000);
        return new Rect(left, top, right, bottom);
    }

    /**
     * Returns max above the range and min below it; otherwise x is unchanged.
     */
    private int clamp(int x, int min, int max) {
        if (x > max) {
            return max;
        }
        if (x < min) {
            return min;
        }
        return x;
    }

    private void initMediaRecorder() {
        // The Handler binds to the looper of the calling thread; startStreaming calls this on the
        // UI thread, so the timer task updates views there.
        mMediaRecorderHandler = new Handler();
        mMediaRecorderView = findViewById(R.id.recorder);
        mMediaRecorderStatus = mMediaRecorderView.findViewById(R.id.record);
        mMediaRecorderTime = mMediaRecorderView.findViewById(R.id.time);
        mMediaRecorderView.setVisibility(View.VISIBLE);
        mMediaRecorderStatus.setOnClickListener(new View.OnClickListener() {
            // The button toggles: it stops when a recorder exists and starts otherwise.
            @Override
            public void onClick(View v) {
                if (mMediaRecorder != null) {
                    stopRecord();
                } else {
                    startRecord();
                }
            }
        });
    }

    private void uninitMediaRecorder() {
        mMediaRecorderView.setVisibility(View.GONE);
        mMediaRecorderStatus.setOnClickListener(null);
        // A recording still in progress is finished, so leaving streaming always closes the file.
        stopRecord();
    }

    /**
     * Returns without recording until the encoder has reported its format, or when the directory
     * cannot be created.
     */
    private void startRecord() {
        MediaFormat mf = mMediaFormat;
        if (mf == null) {
            return;
        }
        File dir = new File(Config.getAppFilesDir(), "CameraRecords");
        if (!dir.exists()) {
            if (!dir.mkdirs()) {
                return;
            }
        }
        // The index is saved before the recorder is created, so every attempt uses a new number,
        // even one that fails. A file already at that number is deleted.
        int index = Config.getPreferences().getInt("camera_records_last_index", 0) + 1;
        Config.getPreferences().edit().putInt("camera_records_last_index", index).commit();
        mRecorderFile = new File(dir, index + ".mp4");
        if (mRecorderFile.exists()) {
            if (mRecorderFile.delete()) {
                Log.w("删除文件", mRecorderFile.getAbsolutePath());
            }
        }
        if (mMediaRecorder == null) {
            try {
                // The timer is posted only after start succeeds; on IOException mMediaRecorder may
                // be left set without the timer running.
                mMediaRecorder = new MediaRecorder(mRecorderFile);
                mMediaRecorder.setupVideoTrack(mf);
                mMediaRecorder.start();
                mMediaRecorderHandler.post(mMediaRecorderTask);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void feedRecorderBuffer(ByteBuffer buffer, MediaCodec.BufferInfo info) {
        // Reads the field once, so the check and the call use the same recorder.
        MediaRecorder recorder = mMediaRecorder;
        if (recorder != null) {
            recorder.feedVideoBuffer(buffer, info);
        }
    }

    private void stopRecord() {
        if (mMediaRecorder != null) {
            mMediaRecorder.stop();
            // The field is nulled before the direct run below, so that run takes the reset branch
            // and clears the status and time.
            mMediaRecorder = null;
            mMediaRecorderHandler.removeCallbacks(mMediaRecorderTask);
            mMediaRecorderTask.run();
            // The media scan and toast happen only if the file exists.
            if (mRecorderFile.exists()) {
                FileUtil.fileScan(this, mRecorderFile);
                Toast.makeText(mSurfaceView.getContext(), R.string.rentevio__cut_video_completed, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Implemented by code outside this class and registered through the static setters; called
     * from notifyCameraLiveOpened and notifyCameraLiveClosed.
     */
    public interface OnCameraLiveStateListener {
        void onCameraLiveOpened();

        void onCameraLiveClosed();
    }


    /**
     * Called when streaming starts; stores the weak reference before calling the listeners, so
     * isCameraLiveOpened is already true inside their callbacks.
     */
    private static void notifyCameraLiveOpened(CameraLiveActivity activity) {
        Log.i(TAG, "已打开直播");
        wActivity = new WeakReference<>(activity);
        if (cameraLiveStateListener != null) {
            cameraLiveStateListener.onCameraLiveOpened();
        }
        if (cameraLiveStateListener2 != null) {
            cameraLiveStateListener2.onCameraLiveOpened();
        }
    }

    /**
     * Clears the reference before calling the listeners, so isCameraLiveOpened is already false
     * inside onCameraLiveClosed.
     */
    private static void notifyCameraLiveClosed() {
        Log.i(TAG, "已关闭直播");
        wActivity = null;
        if (cameraLiveStateListener != null) {
            cameraLiveStateListener.onCameraLiveClosed();
        }
        if (cameraLiveStateListener2 != null) {
            cameraLiveStateListener2.onCameraLiveClosed();
        }
    }

    public static void setCameraLiveStateListener(OnCameraLiveStateListener listener) {
        // Replaces any earlier listener in this slot; null disables it.
        cameraLiveStateListener = listener;
    }

    public static void setCameraLiveStateListener2(OnCameraLiveStateListener listener) {
        cameraLiveStateListener2 = listener;
    }

    /**
     * A non-Activity context has no task to start into, so NEW_TASK is added for it.
     */
    public static void openCameraLive(Context context) {
        Intent intent = new Intent(context, CameraLiveActivity.class);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * finish leads to onPause and stopStreaming, which also clears the reference. It is cleared
     * here as well, so the state is false at once even if the activity was already collected.
     */
    public static void closeCameraLive() {
        if (wActivity != null) {
            CameraLiveActivity activity = wActivity.get();
            if (activity != null) {
                activity.finish();
            }
            wActivity = null;
        }
    }

    public static boolean isCameraLiveOpened() {
        // Tracks the reference itself, not its target, so it stays true until stopStreaming or
        // closeCameraLive clears it.
        return wActivity != null;
    }

}
