/*
 * Shows a live video stream from a remote device on a TextureView and forwards touches on it as
 * mouse, motion and brush messages, with each coordinate multiplied into the remote screen's pixel
 * space by scaleX/scaleY. A LivePlayer is drawn into a Surface that wraps the view's
 * SurfaceTexture. startPlayback and stopPlayback are called from the surface callbacks, the remote
 * device and media listeners, and onPause; the player is created only once the texture exists and
 * the remote reports it is playing. A drawing toolbar switches the remote brush between mouse and
 * write modes and opens popups for pen size, colour and eraser size. A static weak reference lets
 * resumePlayer bring the running instance back to the front.
 */
package com.rentevio.ik;

import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.rentevio.common.widget.PopupWindow;
import com.rentevio.ik.msg.MsgBrush;
import com.rentevio.ik.msg.MsgMotionEvent;
import com.rentevio.ik.msg.MsgMouseEvent;
import com.rentevio.ik.utils.LivePlayer;
import com.rentevio.ik.widget.GestureTextureView;
import com.rentevio.ik.widget.MotionPathView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Registers itself as the SurfaceTexture listener in onCreate and as the remote device state
 * listener in both onCreate and onResume.
 */
public class MediaPlayerActivity extends BaseActivity implements TextureView.SurfaceTextureListener, OnRemoteDeviceStateListener {
    private static final String KEY_ERASER_SIZE = "eraser_size";//橡皮擦大小

    /**
     * Set at the end of onCreate and read only through getPlayer, so resumePlayer can reach a live
     * instance without keeping a finished one in memory.
     */
    private static WeakReference<MediaPlayerActivity> wActivity;

    /**
     * Remote-screen pixels per local pixel on each axis, set once in onCreate; they stay 0 when
     * the remote reports no screen size, so every forwarded coordinate is then 0.
     */
    private float scaleX, scaleY;
    private MotionPathView motionPathView;
    private GestureTextureView textureView;
    private SurfaceTexture surfaceTexture;
    private Surface surface;
    private LivePlayer livePlayer;
    private String mediaId;
    /**
     * Set by onPause only when that pause stopped a running remote play, so onResume restarts only
     * playback it paused itself.
     */
    private boolean resumePlay;//是否需要恢复播放

    /**
     * Decided on each mouse-down; it makes move and up events in the same gesture also draw the
     * local stroke preview, even if brush settings change mid-stroke.
     */
    private boolean drawCacheFlag;//绘制远程画笔的缓存

    private View drawingTools;//涂鸦工具条
    private View eraserButton;//橡皮
    private View gestureButton;//手势定位
    private ImageView paletteButton;//画笔
    private PopupWindow paletteWindow;//画笔颜色与粗细配置窗口
    private PopupWindow eraserWindow;//橡皮配置窗口
    private boolean eraserFlag;//橡皮擦标志
    private float eraserSize;//橡皮大小
    /**
     * Flat list of alternating x, y values in remote coordinates for the current eraser stroke; it
     * is cleared at the start of each stroke.
     */
    private ArrayList<Float> pointList = new ArrayList<>();//橡皮擦路径

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rentevio__media_player);
        motionPathView = (MotionPathView) findViewById(R.id.pathView);
        textureView = (GestureTextureView) findViewById(R.id.textureView);
        textureView.setSurfaceTextureListener(this);
        textureView.setMouseEventEnabled(false);
        textureView.setScaleEnabled(false);
        // Each handler below multiplies surface coordinates by scaleX/scaleY. Click, double click
        // and long press become absolute mouse events, and the long press is sent as a right
        // click.
        textureView.setOnGestureListener(new GestureTextureView.OnGestureListener() {
            @Override
            public void onClick(float x, float y, float surfaceX, float surfaceY) {
                MsgMouseEvent msg = new MsgMouseEvent(MsgMouseEvent.ACTION_CLICK, scaleX * surfaceX, scaleY * surfaceY);
                msg.absolute = true;
                sendMsg(msg);
            }

            @Override
            public void onDoubleClick(float x, float y, float surfaceX, float surfaceY) {
                MsgMouseEvent msg = new MsgMouseEvent(MsgMouseEvent.ACTION_DOUBLE_CLICK, scaleX * surfaceX, scaleY * surfaceY);
                msg.absolute = true;
                sendMsg(msg);
            }

            @Override
            public void onLongPress(float x, float y, float surfaceX, float surfaceY) {
                MsgMouseEvent msg = new MsgMouseEvent(MsgMouseEvent.ACTION_RIGHT_CLICK, scaleX * surfaceX, scaleY * surfaceY);
                msg.absolute = true;
                sendMsg(msg);
            }

            // Only scrolls that are mostly vertical are forwarded, with x fixed at 0. For example,
            // dx=5, dy=-12 sends a scroll of -12 * scaleY, while dx=12, dy=5 sends nothing.
            @Override
            public void onScroll(float dx, float dy) {
                if (Math.abs(dy) > Math.abs(dx)) {
                    MsgMouseEvent msg = new MsgMouseEvent(MsgMouseEvent.ACTION_SCROLL, 0, scaleY * dy);
                    sendMsg(msg);
                }
            }

            @Override
            public void onMouseEventCancel() {
                motionPathView.clear();
                motionPathView.invalidate();
            }

            @Override
            public void onPageUp() {

            }

            @Override
            public void onPageDown() {

            }

            @Override
            public void onMouseDown(float x, float y, float surfaceX, float surfaceY) {
                // A local preview is drawn only when the brush is open in a mode other than mouse.
                // The motion message below is sent in every case.
                IRemoteControl remoteControl = Config.getRemoteControl();
                if (remoteControl != null && remoteControl.isBrushOpened() && remoteControl.getBrushMode() != IRemoteControl.BRUSH_MODE_MOUSE) {
                    drawCacheFlag = true;
                    motionPathView.setColor(remoteControl.getBrushColor());
                    // Converts the remote brush size, which is in remote pixels, into view pixels.
                    // With brush size 8, surface scale 1 and scaleX 0.82, the preview line is
                    // about 9.8 pixels wide.
                    motionPathView.setStrokeWidth(remoteControl.getBrushSize() * textureView.getSurfaceScale() / scaleX);
                    motionPathView.setAlpha(0xFF);
                    motionPathView.down(x, y);
                } else {
                    drawCacheFlag = false;
                }

                // The press, move and release handlers send motion action codes 0, 2 and 1
                // respectively, all in absolute remote coordinates.
                MsgMotionEvent msg = new MsgMotionEvent(0, scaleX * surfaceX, scaleY * surfaceY);
                msg.absolute = true;
                sendMsg(msg);
            }

            @Override
            public void onMouseMove(float x, float y, float surfaceX, float surfaceY) {
                if (drawCacheFlag) {
                    motionPathView.moveTo(x, y);
                }
                MsgMotionEvent msg = new MsgMotionEvent(2, scaleX * surfaceX, scaleY * surfaceY);
                msg.absolute = true;
                sendMsg(msg);
            }

            @Override
            public void onMouseUp(float x, float y, float surfaceX, float surfaceY) {
                if (drawCacheFlag) {
                    motionPathView.up(x, y);
                }
                MsgMotionEvent msg = new MsgMotionEvent(1, scaleX * surfaceX, scaleY * surfaceY);
                msg.absolute = true;
                sendMsg(msg);
            }
        });
        textureView.setOnEraserListener(new GestureTextureView.OnEraserListener() {
            // Holds the last answer of isForceEraser. When it is true, the stroke width comes from
            // the stored eraser size rather than the size passed in by the view.
            private boolean forceEraser = false;//强制橡皮擦

            @Override
            public void onEraserModeBegin(float x, float y, float surfaceX, float surfaceY, float size) {
                final IRemoteControl remoteControl = Config.getRemoteControl();
                // Erasing is previewed and sent only when the brush is open in a non-mouse mode.
                // Otherwise eraserFlag stays false and the move and end callbacks do nothing.
                if (remoteControl != null && remoteControl.isBrushOpened() && remoteControl.getBrushMode() != IRemoteControl.BRUSH_MODE_MOUSE) {
                    eraserFlag = true;
                    eraserSize = size;
                    if (forceEraser) eraserSize = getEraserSize();
                    motionPathView.setColor(remoteControl.getBrushColor());
                    motionPathView.setStrokeWidth(eraserSize * textureView.getSurfaceScale() / scaleX);
                    // Half alpha (0x80 of 0xFF) makes the eraser preview look different from an
                    // opaque pen stroke drawn in the same colour.
                    motionPathView.setAlpha(0x80);
                } else {
                    eraserFlag = false;
                }

                if (eraserFlag) {
                    motionPathView.down(x, y);
                    // Starts a new point list so that points from an earlier eraser stroke are not
                    // sent again.
                    pointList.clear();
                    pointList.add(scaleX * surfaceX);
                    pointList.add(scaleY * surfaceY);
                }
            }

            @Override
            public void onEraserMove(float x, float y, float surfaceX, float surfaceY) {
                if (eraserFlag) {
                    motionPathView.moveTo(x, y);
                    pointList.add(scaleX * surfaceX);
                    pointList.add(scaleY * surfaceY);
                }
            }

            // The release point is appended before sending, so the list holds at least the start
            // and end pairs.
            @Override
            public void onEraserModeEnd(float x, float y, float surfaceX, float surfaceY) {
                if (eraserFlag) {
                    motionPathView.up(x, y);
                    pointList.add(scaleX * surfaceX);
                    pointList.add(scaleY * surfaceY);

                    MsgBrush msg = new MsgBrush(4);
                    msg.pointList = pointList;
                    // The message carries a radius, so the stored diameter is halved; a 40-pixel
                    // eraser sends a radius of 20.
                    msg.pointRadius = eraserSize / 2;
                    sendMsg(msg);
                }
            }

            @Override
            public boolean isForceEraser() {
                // Forced erasing applies only while the toolbar is visible and the eraser button
                // is the active tool.
                if (drawingTools.getVisibility() == View.VISIBLE && eraserButton.isActivated()) {
                    forceEraser = true;
                    return true;
                } else {
                    forceEraser = false;
                    return false;
                }
            }
        });
        // The listener field is usable here because instance field initializers run before
        // onCreate.
        final IRemoteControl remoteControl = Config.getRemoteControl();
        if (remoteControl != null) {
            remoteControl.setOnRemoteDeviceStateListener(this);
            remoteControl.registerOnMediaPlayerStateListener(listener);
            final float pcScreenWidth = remoteControl.getRemoteDeviceScreenWidth();
            final float pcScreenHeight = remoteControl.getRemoteDeviceScreenHeight();
            //计算缩放比例
            if (pcScreenWidth > 0 && pcScreenHeight > 0) {
                // Assumes landscape: the larger display side is matched to the remote width. For
                // example, remote 1920x1080 on a 1080x2340 display gives scaleX = 1920/2340 ≈ 0.82
                // and scaleY = 1080/1080 = 1, so a tap at (1170, 540) is sent as (960, 540).
                DisplayMetrics dm = getResources().getDisplayMetrics();
                float surfaceWidth = Math.max(dm.widthPixels, dm.heightPixels);
                float surfaceHeight = Math.min(dm.widthPixels, dm.heightPixels);
                scaleX = pcScreenWidth / surfaceWidth;
                scaleY = pcScreenHeight / surfaceHeight;
            }
        }
        initDrawingTools();
        // The media id is used to log, to match onStopped events and, in onDestroy, to stop remote
        // playback.
        mediaId = getIntent().getStringExtra("id");
        Log.i(MediaPlayerActivity.class.getSimpleName(), "开始播放视频，mediaId=" + mediaId);
        Config.finishMainActivity();//此时可以结束主Activity了
        wActivity = new WeakReference<>(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // An intent with an "id" extra switches to that media. An intent without one, such as the
        // one resumePlayer sends, keeps the current id.
        if (intent.hasExtra("id")) {
            setIntent(intent);
            mediaId = getIntent().getStringExtra("id");
            Log.i(MediaPlayerActivity.class.getSimpleName(), "开始播放视频，mediaId=" + mediaId);
        } else {
            Log.i(MediaPlayerActivity.class.getSimpleName(), "恢复播放，mediaId=" + mediaId);
        }
    }

    /**
     * Both callbacks receive a media id. Any start tries to begin local playback, while a stop
     * closes this screen only for a null id or an id equal to the one shown.
     */
    private final OnMediaPlayerStateListener listener = new OnMediaPlayerStateListener() {
        private boolean started = false;

        @Override
        public void onStarted(String mediaId) {
            started = true;
            IRemoteControl remoteControl = Config.getRemoteControl();
            if (remoteControl != null) {
                startPlayback();
            }
        }

        @Override
        public void onStopped(String mediaId) {
            if (mediaId == null) {
                finish();

            } else if (mediaId.equals(MediaPlayerActivity.this.mediaId)) {
                finish();
            }
        }
    };

    //获取媒体播放器弱引用
    private static MediaPlayerActivity getPlayer() {
        // Returns null when no instance was ever created or the referent has been collected.
        return wActivity != null ? wActivity.get() : null;
    }

    //重新拉取播放器
    static boolean resumePlayer() {
        // Returns false when there is no live instance. Otherwise it starts this class again from
        // the old instance's context, so the existing activity is brought forward and gets the
        // intent in onNewIntent.
        final MediaPlayerActivity player = getPlayer();
        if (player != null && !player.isFinishing() && !player.isDestroyed()) {
            Intent intent = new Intent(player, MediaPlayerActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            player.startActivity(intent);
            Log.i(MediaPlayerActivity.class.getSimpleName(), "请求恢复播放器");
            return true;
        } else {
            return false;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        hidePalette();
        hideEraser();
        // Local playback is torn down before the remote is told to stop, so the Surface is
        // released while this activity still holds it.
        stopPlayback();
        IRemoteControl remoteControl = Config.getRemoteControl();
        if (remoteControl != null) {
            remoteControl.unregisterOnMediaPlayerStateListener(listener);
            remoteControl.stopPlayBack(mediaId);
            // A second stream id is formed by appending the literal suffix "resType=AUDIO" to the
            // media id, and it is stopped as well.
            remoteControl.stopPlayBack(mediaId + "resType=AUDIO");
            Log.i(MediaPlayerActivity.class.getSimpleName(), "结束播放视频，mediaId=" + mediaId);
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        this.surfaceTexture = surface;
        IRemoteControl remoteControl = Config.getRemoteControl();
        // Playback also needs the remote to be online here. If it is not, onRemoteDeviceAvailable
        // or the media start callback can start playback later, now that the texture is stored.
        if (remoteControl != null && remoteControl.isOnline()) {
            startPlayback();
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // The player is stopped before the texture reference is cleared. Returning true tells
        // TextureView it may release the SurfaceTexture itself.
        stopPlayback();
        this.surfaceTexture = null;
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }

    /**
     * startPlayback checks its own conditions, so a repeated availability event does not create a
     * second player.
     */
    @Override
    public void onRemoteDeviceAvailable(IRemoteControl remoteControl) {
        startPlayback();
    }

    @Override
    public void onRemoteDeviceSizeChanged(IRemoteControl remoteControl, int newWidth, int newHeight) {

    }

    @Override
    public void onRemoteDeviceUnavailable(IRemoteControl remoteControl) {
        stopPlayback();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Tells Config that the player screen is active. onPause reports the opposite.
        Config.notifyMediaPlayerActivated(true);
        IRemoteControl remoteControl = Config.getRemoteControl();
        if (remoteControl != null) {
            // Claims the remote device listener again when the screen returns to the front.
            remoteControl.setOnRemoteDeviceStateListener(this);
            remoteControl.setExtraViewEnabled(true);
            if (resumePlay && remoteControl.isPlayPaused()) {
                remoteControl.startPlay();
            }
            // Spot and glass are toggled only when open, so both end up closed while the player is
            // shown.
            if (remoteControl.isSpotOpened()) {
                remoteControl.toggleSpot();
            }
            if (remoteControl.isGlassOpened()) {
                remoteControl.toggleGlass();
            }

            // A new brush listener is set on every resume; each open or close refreshes the
            // toolbar through updateUI.
            remoteControl.setOnBrushStateListener(new OnBrushStateListener() {
                @Override
                public void onBrushOpened(IRemoteControl remoteControl) {
                    updateUI();
                }

                @Override
                public void onBrushClosed(IRemoteControl remoteControl) {
                    updateUI();
                }
            });
            remoteControl.notifyResumePcScreen();
            // When screen projection is active, this screen closes and the app's launch activity
            // starts in a cleared new task. getLaunchIntentForPackage can return null, which is
            // why the intent is checked.
            if (remoteControl.isScreenProjectionActive()) {
                Log.e(MediaPlayerActivity.class.getSimpleName(), "结束投屏，回主页");
                remoteControl.closeMiracast();
                finish();
                Context context = getApplicationContext();
                Intent i = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
                if (i != null) {
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    context.startActivity(i);
                }
            }
            // Runs even after finish in the projection branch, and it refreshes the toolbar from
            // the current brush state.
            updateUI();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Config.notifyMediaPlayerActivated(false);
        // The local decoder and Surface are freed on every pause, so startPlayback must run again
        // before video shows after resume.
        stopPlayback();
        resumePlay = false;
        IRemoteControl remoteControl = Config.getRemoteControl();
        if (remoteControl != null) {
            remoteControl.setExtraViewEnabled(false);
            // resumePlay becomes true only if remote play was running and not already paused at
            // this moment.
            if (!remoteControl.isPlayPaused() && remoteControl.isPlaying()) {
                remoteControl.pausePlay();
                resumePlay = true;
            }
        }
    }

    private void startPlayback() {
        IRemoteControl remoteControl = Config.getRemoteControl();
        // All four conditions must hold: a remote exists, it reports playing, no player exists yet
        // and a texture is available. The null check on livePlayer makes repeated calls do
        // nothing.
        if (remoteControl != null && remoteControl.isPlaying() && livePlayer == null && surfaceTexture != null) {
            surface = new Surface(surfaceTexture);
            livePlayer = new LivePlayer(surface);
            livePlayer.start();
        }
    }

    /**
     * Surface and livePlayer are created together in startPlayback, so the Surface is released
     * only when a player exists.
     */
    private void stopPlayback() {
        if (livePlayer != null) {
            livePlayer.stopPlayback();
            livePlayer = null;
            surface.release();
            surface = null;
        }
    }

    private void initDrawingTools() {
        drawingTools = findViewById(R.id.drawingTools);
        //关闭
        drawingTools.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeBrush();
            }
        });

        //清屏
        drawingTools.findViewById(R.id.clear).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IRemoteControl remoteControl = Config.getRemoteControl();
                if (remoteControl != null && remoteControl.isBrushOpened()) {
                    remoteControl.clearBrushCache();
                }
            }
        });

        // The three tool buttons are kept mutually exclusive through their activated state.
        // Gesture opens the brush in mouse mode, while palette and eraser both open it in write
        // mode; the eraser is told apart only by its activated button, which isForceEraser reads.
        gestureButton = drawingTools.findViewById(R.id.gesture);
        paletteButton = (ImageView) drawingTools.findViewById(R.id.palette);
        eraserButton = drawingTools.findViewById(R.id.eraser);
        gestureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gestureButton.setActivated(true);
                paletteButton.setActivated(false);
                eraserButton.setActivated(false);

                openBrush(IRemoteControl.BRUSH_MODE_MOUSE);
            }
        });
        paletteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap on the already active pen opens the size and colour popup; the first tap
                // only selects the tool.
                if (v.isActivated()) {
                    showPalette(v);
                } else {
                    gestureButton.setActivated(false);
                    paletteButton.setActivated(true);
                    eraserButton.setActivated(false);
                    openBrush(IRemoteControl.BRUSH_MODE_WRITE);
                }
            }
        });
        eraserButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.isActivated()) {
                    // The eraser popup is anchored to the palette button, not the eraser button
                    // that was tapped.
                    showEraser(paletteButton);
                } else {
                    gestureButton.setActivated(false);
                    paletteButton.setActivated(false);
                    eraserButton.setActivated(true);
                    openBrush(IRemoteControl.BRUSH_MODE_WRITE);
                }
            }
        });
        // The initial state matches the reset state that updateUI applies when the brush is
        // closed: palette active.
        gestureButton.setActivated(false);
        paletteButton.setActivated(true);
        eraserButton.setActivated(false);

        // The pen icon shows the current remote brush colour from the start.
        IRemoteControl remoteControl = Config.getRemoteControl();
        if (remoteControl != null) {
            final int color = remoteControl.getBrushColor();
            paletteButton.setImageResource(DrawingWindow.findPenIconByColor(color));
        }
    }

    private void openBrush(int brushMode) {
        final IRemoteControl remoteControl = Config.getRemoteControl();
        if (remoteControl != null) {
            remoteControl.openBrush(brushMode);
        }
    }

    private void closeBrush() {
        final IRemoteControl remoteControl = Config.getRemoteControl();
        if (remoteControl != null) {
            remoteControl.closeBrush();
        }
    }

    private void updateUI() {
        IRemoteControl remoteControl = Config.getRemoteControl();
        if (remoteControl == null) {
            return;
        }

        // In a non-mouse mode, the user's choice of palette or eraser is kept. Only when gesture
        // is still active or nothing is active does it fall back to palette.
        if (remoteControl.isBrushOpened()) {
            drawingTools.setVisibility(View.VISIBLE);
            if (remoteControl.getBrushMode() == IRemoteControl.BRUSH_MODE_MOUSE) {
                gestureButton.setActivated(true);
                paletteButton.setActivated(false);
                eraserButton.setActivated(false);
            } else {
                if (gestureButton.isActivated() || (!paletteButton.isActivated() && !eraserButton.isActivated())) {
                    gestureButton.setActivated(false);
                    paletteButton.setActivated(true);
                    eraserButton.setActivated(false);
                }
            }
        } else {
            drawingTools.setVisibility(View.GONE);
            //恢复初始状态
            gestureButton.setActivated(false);
            paletteButton.setActivated(true);
            eraserButton.setActivated(false);
        }

        final boolean mouseMode = remoteControl.isRequestMouseMode();
        // Mouse events are off only in tablet mode without a mouse-mode request, which equals
        // !isTabletMode() || mouseMode.
        textureView.setMouseEventEnabled(SettingsDialog.isTabletMode() && !mouseMode ? false : true);

    }

    private void showPalette(View anchor) {
        hidePalette(); // a popup still shown goes before its new one
        // Brush size is stored in pixels but the seek bar works in dp, from 0 to 24.
        final float density = anchor.getResources().getDisplayMetrics().density;
        LayoutInflater inflater = LayoutInflater.from(anchor.getContext());
        View view = inflater.inflate(R.layout.rentevio__view_brush_config, null);
        ((TextView) view.findViewById(R.id.sizeText)).setText("24");
        SeekBar seekBar = (SeekBar) view.findViewById(R.id.seekBar);
        seekBar.setMax(24);
        final IRemoteControl remoteControl = Config.getRemoteControl();
        if (remoteControl != null) {
            // With density 2.0 and a brush size of 16 pixels, the bar starts at 8.
            seekBar.setProgress(Math.round(remoteControl.getBrushSize() / density));
        }
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Sizes below 2 are raised to 2 and the bar is moved to match. At density 2.0, a
                // release at 1 stores round(2 * 2.0) = 4 pixels; a release at 24 stores 48.
                int size = Math.max(2, seekBar.getProgress());
                seekBar.setProgress(size);
                IRemoteControl remoteControl = Config.getRemoteControl();
                if (remoteControl != null) {
                    remoteControl.setBrushSize(Math.round(size * density));
                }
            }
        });
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hidePalette();
                // The colour comes from the tag each preset is given in the loop below.
                int color = (Integer) v.getTag();

                IRemoteControl remoteControl = Config.getRemoteControl();
                if (remoteControl != null) {
                    remoteControl.setBrushColor(color);
                }

                paletteButton.setImageResource(DrawingWindow.findPenIconByColor(color));
            }
        };

        // index stays 0 when the current colour is not in DrawingWindow.colors, so the first
        // preset is then marked active.
        ViewGroup presetLayout = (ViewGroup) view.findViewById(R.id.presetLayout);
        final int count = presetLayout.getChildCount();
        int index = 0;

        if (remoteControl != null) {
            final int color = remoteControl.getBrushColor();
            for (int i = 0; i < DrawingWindow.colors.length; i++) {
                if (color == DrawingWindow.colors[i]) {
                    index = i;
                    break;
                }
            }
        }

        // DrawingWindow.colors must have at least as many entries as presetLayout has children,
        // because each child i is tagged with colors[i].
        for (int i = 0; i < count; i++) {
            View preset = presetLayout.getChildAt(i);
            preset.setOnClickListener(listener);
            preset.setActivated(i == index);
            preset.setTag(DrawingWindow.colors[i]);
        }

        // The popup measures 224 by 148 dp and is given offsets of -6 dp and minus its own height
        // from the anchor.
        int width = Math.round(224 * density);
        int height = Math.round(148 * density);
        paletteWindow = new PopupWindow(view, width, height);
        paletteWindow.setBackgroundResource(R.drawable.bg__xxx_1);
        paletteWindow.showAtLocation(anchor, -Math.round(6 * density), -height);
    }

    private void hidePalette() {
        if (paletteWindow != null && paletteWindow.isShowing()) {
            paletteWindow.dismiss();
        }
        // The field is cleared even when the popup was already hidden, so a later call does not
        // act on a stale window.
        paletteWindow = null;
    }

    //获取橡皮擦大小
    private int getEraserSize() {
        // Defaults to the dimension resource in pixels when no size has been saved. The result
        // feeds both the eraser popup and forced-eraser strokes.
        int def = Config.getApp().getResources().getDimensionPixelSize(R.dimen.rentevio__eraser_default_size);
        return DrawingWindow.pref.getInt(KEY_ERASER_SIZE, def);
    }

    //设置橡皮擦大小
    private void setEraserSize(int size) {
        // commit writes synchronously, so a forced eraser stroke that starts right after the popup
        // closes reads the new size.
        DrawingWindow.pref.edit().putInt(KEY_ERASER_SIZE, size).commit();
    }

    private void showEraser(View anchor) {
        hideEraser();
        final float density = anchor.getResources().getDisplayMetrics().density;
        LayoutInflater inflater = LayoutInflater.from(anchor.getContext());
        View view = inflater.inflate(R.layout.rentevio__view_brush_config, null);
        ((ViewGroup) view.findViewById(R.id.presetLayout)).setVisibility(View.GONE);
        // Reuses the brush layout with the colour presets hidden; only size is set here, from 0 to
        // 100 dp.
        TextView textView = (TextView) view.findViewById(R.id.sizeText);
        textView.setText("100");
        SeekBar seekBar = (SeekBar) view.findViewById(R.id.seekBar);
        seekBar.setMax(100);
        // The stored value is in pixels, so it is shown in dp: at density 3.0, 60 pixels starts
        // the bar at 20.
        seekBar.setProgress(Math.round(getEraserSize() / density));
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The minimum is 2 dp, as for the pen. At density 3.0, a release at 0 becomes 2
                // and stores 6 pixels.
                int size = Math.max(2, seekBar.getProgress());
                seekBar.setProgress(size);
                setEraserSize(Math.round(size * density));
            }
        });
        int width = Math.round(224 * density);
        int height = Math.round(90 * density);
        eraserWindow = new PopupWindow(view, width, height);
        eraserWindow.setBackgroundResource(R.drawable.bg__xxx_1);
        // It uses the same offsets as the palette popup, but the height is 90 dp because the
        // preset row is hidden.
        eraserWindow.showAtLocation(anchor, -Math.round(6 * density), -height);
    }

    private void hideEraser() {
        // Dismisses without checking whether the popup is showing, then clears the field.
        if (eraserWindow != null) {
            eraserWindow.dismiss();
            eraserWindow = null;
        }
    }
}
