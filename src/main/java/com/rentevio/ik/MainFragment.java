/*
 * Shows a live video mirror of a remote device's screen on a gesture-aware TextureView, turns
 * touches on it into control messages for that device, and runs a toolbar that toggles remote
 * features such as brush, spot, glass, drawing board, timer, recording and PPT control. The remote
 * control object is fetched from Config at each use; onUpdateUI registers this fragment as its
 * state listener, and each state callback funnels into updateUI, which syncs buttons and then
 * schedules updateMode to pick which gestures the texture view handles. Playback starts once a
 * SurfaceTexture exists and the remote is online, and stops on pause, device loss or texture
 * destruction. Coordinates sent to the remote are multiplied by scaleX and scaleY, the ratio of
 * remote screen size to texture view size, recomputed whenever either size changes. A non-null
 * host argument marks a temporary session that connects to that host and disconnects when the view
 * is destroyed.
 */
package com.rentevio.ik;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.grafika.CameraLiveActivity;
import com.rentevio.common.multitouch.RotateGestureDetector;
import com.rentevio.common.utils.BitmapUtil;
import com.rentevio.common.utils.FileUtil;
import com.rentevio.common.widget.FloatFrameLayout;
import com.rentevio.common.widget.PopupWindow;
import com.rentevio.common.widget.ViewSizeWrapper;
import com.rentevio.ik.fm.FileViewer;
import com.rentevio.ik.msg.MsgBrush;
import com.rentevio.ik.msg.MsgKeyEvent;
import com.rentevio.ik.msg.MsgMotionEvent;
import com.rentevio.ik.msg.MsgMotionEventAndroid;
import com.rentevio.ik.msg.MsgMouseEvent;
import com.rentevio.ik.msg.MsgScreenshot;
import com.rentevio.ik.msg.MsgShowCustomApp;
import com.rentevio.ik.utils.LivePlayer;
import com.rentevio.ik.widget.GestureTextureContainer;
import com.rentevio.ik.widget.GestureTextureView;
import com.rentevio.ik.widget.MotionPathView;
import com.orhanobut.logger.Logger;
import com.soundcloud.android.crop.Crop;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.ArrayList;

/**
 * Remote state callbacks reach this class through the setters called in onUpdateUI, and texture
 * view gesture callbacks through initDisplay and updateMode; popups and child fragments report
 * back through the panel, palette, media controller and input method interfaces.
 */
public final class MainFragment extends BaseFragment implements View.OnClickListener, OnBrushStateListener, OnSpotStateListener,
        OnGlassStateListener, OnDrawingBoardStateListener, OnPPTStateListener, OnMiracastStateListener, TextureView.SurfaceTextureListener, OnRemoteDeviceStateListener
        , ScaleGestureDetector.OnScaleGestureListener, GestureTextureView.OnGestureListener, RotateGestureDetector.OnRotateGestureListener, GestureTextureView.OnEraserListener, InputmethodFragment.InputmethodAction,
        MediaControllerFragment.MediaControllerListener, PaletteFragment.PaletteListener, ControlPanelFragment.ControlPanelListener, OnTimerStateListener {
    /**
     * Argument key for the host address; when it is present, isTempSession is true and the
     * fragment connects to that host itself.
     */
    public static final String ARG_HOST = "host";
    private static final String KEY_ERASER_SIZE = "eraser_size";
    /**
     * Preference keys for the floating tools position in pixels, written after every drag and read
     * each time the surface container changes size.
     */
    private static final String PREFERENCE_KEY_FLOATING_TOOLS_X = "floating_tools_x1";
    private static final String PREFERENCE_KEY_FLOATING_TOOLS_Y = "floating_tools_y1";
    /**
     * Request codes told apart in onActivityResult, next to Crop.REQUEST_CROP, so they must stay
     * distinct from that value.
     */
    private static final int PICK_FILE = 1;
    private static final int TAKE_PHOTO = 2;

    /**
     * Destination of the photo being taken, returned when the capture activity starts and possibly
     * replaced by a rotated copy before cropping. Being static, it outlives this fragment
     * instance, so a result delivered to a recreated fragment in the same process still finds it.
     */
    private static Uri photoUri = null;
    private View miracastHint;
    private View recorder;
    private View brush;
    private View spot;
    private View glass;
    private View drawingBoard;
    private View palette;
    private View clear;
    private View timer;
    private View drawingTools;
    private View pptControl;
    private View appControl;
    private View controlPanel;
    private View bottomController;
    private FloatFrameLayout floatingTools;
    private RelativeLayout surfaceContainer;
    private GestureTextureView textureView;
    private ImageView paletteButton;
    private View gestureButton;
    private View eraserButton;
    private View shape;
    private MotionPathView motionPathView;
    private String host;
    private PopupWindow controlPanelWindow;
    private PopupWindow pptControllerWindow;
    private ViewGroup rootLayout;
    private PopupWindow mediaRecordWindow;
    private PopupWindow paletteWindow;
    private SurfaceTexture surfaceTexture;
    private Surface surface;
    private SharedPreferences preferences;

    private LivePlayer livePlayer;
    /**
     * Posted with a 500 ms delay by updateUI, which removes any pending copy first, so a burst of
     * state changes leads to a single updateMode call. The canUpdateUI check covers the runnable
     * firing after the view is gone.
     */
    private Runnable updateTouchModeRunnable = new Runnable() {
        @Override
        public void run() {
            if (!canUpdateUI()) return;

            IRemoteControl remote = Config.getRemoteControl();
            if (remote != null) updateMode(remote);
        }
    };

    /**
     * Remote screen pixels per texture view pixel, set by updateDisplayScale and 1 when either
     * size is unknown. Example: remote width 1920 on a 960 px wide view gives scaleX 2, so a tap
     * at mappedX 100 is sent as 200.
     */
    private float scaleX;
    private float scaleY;
    /**
     * Running pinch factor for one scale gesture, clamped to 0.1..10, and that factor counted in
     * tenths; both reset in onScaleBegin.
     */
    private float scaleFactor;
    private int scaleStep;
    private float latestDegree;

    /**
     * One eraser stroke as alternating remote x and y values, started in onEraserModeBegin,
     * extended on each move and sent in onEraserModeEnd.
     */
    private ArrayList<Float> pointList = new ArrayList<>();
    private float eraserSize;

    /**
     * True while the current mouse stroke is also drawn locally on motionPathView; set on mouse
     * down and read by move and up.
     */
    private boolean drawCacheFlag;

    private boolean isTempSession() {
        return host != null;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments host stays null and the fragment runs a normal session.
        Bundle args = getArguments();
        if (args != null)
            host = args.getString(ARG_HOST, null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.rentevio__fragment_main, container, false);

        // Activity-private preferences, used here only for the floating tools position.
        preferences = getActivity().getPreferences(Context.MODE_PRIVATE);
        rootLayout = (ViewGroup) view.findViewById(R.id.rootLayout);
        miracastHint = view.findViewById(R.id.miracastHint);

        recorder = view.findViewById(R.id.recorder);
        recorder.setOnClickListener(this);

        drawingBoard = view.findViewById(R.id.drawingBoard);
        drawingBoard.setOnClickListener(this);

        spot = view.findViewById(R.id.spot);
        spot.setOnClickListener(this);

        glass = view.findViewById(R.id.glass);
        glass.setOnClickListener(this);

        brush = view.findViewById(R.id.brush);
        brush.setOnClickListener(this);

        timer = view.findViewById(R.id.timer);
        timer.setOnClickListener(this);
        // Hidden until updateUI finds the timer enabled on the remote.
        timer.setVisibility(View.GONE);

        controlPanel = view.findViewById(R.id.controlPanel);
        controlPanel.setOnClickListener(this);

        bottomController = view.findViewById(R.id.bottomController);
        // Looked up inside bottomController because showPPTController moves that whole container
        // off screen while the PPT popup is open.
        pptControl = bottomController.findViewById(R.id.pptControl);
        pptControl.setOnClickListener(this);
        appControl = bottomController.findViewById(R.id.appControl);
        appControl.setOnClickListener(this);
        View resourcesControl = view.findViewById(R.id.resources);
        resourcesControl.setOnClickListener(this);
        View cameraControl = view.findViewById(R.id.camera);
        cameraControl.setOnClickListener(this);
        View liveControl = view.findViewById(R.id.live);
        liveControl.setOnClickListener(this);
        View settingsControl = view.findViewById(R.id.settings);
        settingsControl.setOnClickListener(this);

        // Long press asks the remote for a screenshot only when it is online; returning true
        // consumes the press in every case, so the ordinary click for the control panel does not
        // follow.
        controlPanel.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                IRemoteControl remote = Config.getRemoteControl();
                if (remote != null && remote.isOnline()) {
                    sendMsg(new MsgScreenshot());
                    View rootView = getView();
                    if (rootView != null) {
                        Snackbar.make(rootView, R.string.rentevio__screenshot_tip, Snackbar.LENGTH_SHORT).show();
                    }
                }
                return true;
            }
        });

        // 16 dp in pixels, e.g. 32 px at density 2, added to the topmost visible button: the
        // recorder normally, or the drawing board in a temporary session where the recorder is
        // hidden.
        int navigationBarHeight = Math.round(16 * getDisplayDensity());
        if (isTempSession()) {
            // 临时会话
            recorder.setVisibility(View.GONE);
            addTopMargin(drawingBoard, navigationBarHeight);
            // 没有直播
            liveControl.setVisibility(View.GONE);
        } else {
            addTopMargin(recorder, navigationBarHeight);
        }

        // Runs before the floating tools are set up, and restores the saved view transform when
        // there is saved state.
        initDisplay((RelativeLayout) view.findViewById(R.id.contentLayer), savedInstanceState);

        // Inflated without attaching; onSurfaceTextureUpdated adds it to rootLayout once the
        // surface container has a known size.
        floatingTools = (FloatFrameLayout) inflater.inflate(R.layout.rentevio__floating_tools, rootLayout, false);
        palette = floatingTools.findViewById(R.id.palette);
        palette.setOnClickListener(this);
        clear = floatingTools.findViewById(R.id.clear);
        clear.setOnClickListener(this);
        shape = floatingTools.findViewById(R.id.shape);
        shape.setOnClickListener(this);

        // The tag Rect is the area the tools' top-left corner may occupy. Left and top stay 0;
        // right and bottom are set in onSurfaceTextureUpdated, so before that every drag clamps to
        // (0, 0).
        floatingTools.setTag(new Rect());
        floatingTools.setOnUpdateViewPositionListener(new FloatFrameLayout.OnUpdateViewPositionListener() {
            @Override
            public void onUpdateViewPosition(View view, int x, int y) {
                // Clamps the dragged position into the active area, e.g. right 900 and x 950 give
                // 900, then stores the clamped position with apply.
                Rect toolsActiveArea = (Rect) floatingTools.getTag();
                floatingTools.setX(Math.min(Math.max(toolsActiveArea.left, x), toolsActiveArea.right));
                floatingTools.setY(Math.min(Math.max(toolsActiveArea.top, y), toolsActiveArea.bottom));
                preferences.edit()
                        .putInt(PREFERENCE_KEY_FLOATING_TOOLS_X, (int) floatingTools.getX())
                        .putInt(PREFERENCE_KEY_FLOATING_TOOLS_Y, (int) floatingTools.getY())
                        .apply();
            }
        });

        drawingTools = view.findViewById(R.id.drawingTools);
        View drawingClose = drawingTools.findViewById(R.id.close);
        drawingClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeBrush();
            }
        });
        // Clears strokes only while the brush is open; with the brush closed the tap does nothing.
        View drawingClear = drawingTools.findViewById(R.id.clear);
        drawingClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IRemoteControl remote = Config.getRemoteControl();
                if (remote != null && remote.isBrushOpened()) {
                    remote.clearBrushCache();
                }
            }
        });

        // The gesture, palette and eraser buttons act as a radio group with one activated. Gesture
        // opens the brush in mouse mode; palette and eraser both open it in write mode, and the
        // eraser differs only through isForceEraser and the eraser callbacks.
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
                // A tap on the palette button while it is already active opens the colour and size
                // popup; otherwise the tap only switches tools.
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
                    // The eraser size popup is anchored to the palette button, not to the eraser
                    // button.
                    showEraser(paletteButton);
                } else {
                    gestureButton.setActivated(false);
                    paletteButton.setActivated(false);
                    eraserButton.setActivated(true);
                    openBrush(IRemoteControl.BRUSH_MODE_WRITE);
                }
            }
        });

        // Palette is the default tool, matching the write mode that the brush toolbar button
        // opens.
        gestureButton.setActivated(false);
        paletteButton.setActivated(true);
        eraserButton.setActivated(false);

        IRemoteControl remote = Config.getRemoteControl();
        if (remote != null) {
            // Shows the pen icon for the remote's current brush colour.
            paletteButton.setImageResource(DrawingWindow.findPenIconByColor(remote.getBrushColor()));
        }

        return view;
    }

    /**
     * 添加上边距
     */
    private void addTopMargin(View view, int height) {
        // Grows the height and the top padding by the same amount, so the content keeps its size
        // and moves down. The layout height must be a fixed size for the addition to mean pixels.
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        lp.height += height;
        view.setLayoutParams(lp);
        view.setPadding(
                view.getPaddingLeft(),
                view.getPaddingTop() + height,
                view.getPaddingRight(),
                view.getPaddingBottom()
        );
    }

    private void openInputmethod() {
        // The tag "inputmetod" is the key that isInputmethodOpened and closeInputmethod look up,
        // so all three must use the same spelling.
        getChildFragmentManager().beginTransaction()
                .add(rootLayout.getId(), new InputmethodFragment(), "inputmetod")
                .commit();
    }

    private boolean isInputmethodOpened() {
        return getChildFragmentManager().findFragmentByTag("inputmetod") != null;
    }

    @Override
    public boolean closeInputmethod() {
        // Removal is handed to handleTaskInForeground rather than committed here, so true means an
        // input method fragment was found, not that it is already gone.
        final Fragment f = getChildFragmentManager().findFragmentByTag("inputmetod");
        if (f != null) {
            handleTaskInForeground(new Runnable() {
                @Override
                public void run() {
                    getChildFragmentManager().beginTransaction().remove(f).commit();
                }
            });
            return true;
        }
        return false;
    }

    @Override
    public boolean onBackPressed() {
        // Back first closes the input method; only when none is open does the base class handle
        // it.
        return closeInputmethod() || super.onBackPressed();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Three result flows: a file picked in FileViewer is opened on the remote; a taken photo
        // is scanned, turned upright if needed and passed to the Crop library; the cropped image
        // is scanned and opened on the remote.
        if (requestCode == PICK_FILE) {
            if (resultCode == Activity.RESULT_OK) {
                Uri uri = data.<Uri>getParcelableExtra("uri");
                Log.d("file", uri.toString());
                FileViewer.openToRemote(uri);
            }
        } else if (requestCode == TAKE_PHOTO) {
            // photoUri is null when the capture activity could not be started, and then the result
            // is ignored.
            if (resultCode == Activity.RESULT_OK && photoUri != null) {
                // 扫描图片
                FileUtil.fileScan(Config.getApp(), photoUri);
                File photoFile = new File(photoUri.getPath());
                if (photoFile.exists()) {
                    // A non-zero reported rotation makes a rotated copy, saved as JPEG under .temp
                    // with a nanoTime file name, which replaces photoUri for cropping.
                    int degree = BitmapUtil.getBitmapDegree(photoFile.getAbsolutePath());
                    if (degree != 0) {
                        Log.e("图片旋转了", degree + "度");
                        Bitmap bitmap = BitmapUtil.decodeFile(Config.getApp(), photoFile);
                        if (bitmap != null) {
                            Bitmap temp = BitmapUtil.rotateBitmapByDegree(bitmap, degree);
                            // The rotated copy is saved only when it is a new bitmap distinct from
                            // the decoded one; both are recycled afterwards.
                            if (temp != null && bitmap != temp) {
                                File file = BitmapUtil.saveBitmap(temp, new File(Config.getAppFilesDir(), ".temp"), String.valueOf(System.nanoTime()), Bitmap.CompressFormat.JPEG);
                                if (file != null && file.exists()) {
                                    photoUri = Uri.fromFile(file);
                                }
                            }
                            BitmapUtil.recycle(temp);
                            BitmapUtil.recycle(bitmap);
                        }
                    }
                }
                // If the Crop directory cannot be created the flow ends here and the photo is
                // neither cropped nor sent.
                File tempDir = new File(Config.getAppFilesDir(), "Crop");
                if (!tempDir.isDirectory()) {
                    if (!tempDir.mkdirs()) {
                        return;
                    }
                }
                // The cropped file reuses the source's last path segment, e.g. the nanoTime name
                // of a rotated copy.
                File cropedPhotoFile = new File(tempDir, photoUri.getLastPathSegment());
                Crop.of(photoUri, Uri.fromFile(cropedPhotoFile))
                        .start(getActivity(), this);
            }
        } else if (requestCode == Crop.REQUEST_CROP) {
            if (resultCode == Activity.RESULT_OK) {
                Uri uri = data.<Uri>getParcelableExtra(MediaStore.EXTRA_OUTPUT);
                if (uri != null) {
                    Log.d("photo", uri.toString());
                    FileUtil.fileScan(Config.getApp(), new File(uri.getPath()));
                    FileViewer.openToRemote(uri);
                }
            } else if (resultCode == Crop.RESULT_ERROR) {
                // A crop error only logs the returned intent.
                Log.e("Crop photo", data.toString());
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        uninitDisplay();
        hidePalette();
        hideEraser();
        hideMediaRecorder();
        hideControlPannel();
        hidePPTController();
        dismissSettingsDialog();
        SettingsDialog.dismissAction = null;
        if (isTempSession()) {
            IRemoteControl remote = Config.getRemoteControl();
            if (remote != null) {
                remote.disconnect();
                Logger.i("结束临时会话，断开连接，MainFragment#onDestroyView()");
            }
        }
    }

    @Override
    protected void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Regaining window focus resynchronizes every button with the remote's current state.
        if (hasFocus) updateUI();
    }

    @Override
    protected void onUpdateUI(IRemoteControl remote) {
        // Listeners are registered before connect is called, so callbacks fired by a temporary
        // session's connection already reach this fragment.
        super.onUpdateUI(remote);

        remote.setOnBrushStateListener(this);
        remote.setOnSpotStateListener(this);
        remote.setOnGlassStateListener(this);
        remote.setOnDrawingBoardStateListener(this);
        remote.setOnTimerStateListener(this);
        remote.setOnPPTStateListener(this);
        remote.setOnRemoteDeviceStateListener(this);
        remote.setOnMiracastStateListener(this);
        // A change of operation mode runs updateMode at once, without the 500 ms delay that
        // updateUI uses.
        remote.setOnOperationModeChangedListener(new OnOperationModeChangedListener() {
            @Override
            public void onOperationModeChanged() {
                IRemoteControl r = Config.getRemoteControl();
                if (r != null && canUpdateUI()) {
                    updateMode(r);
                }
            }
        });
        remote.setOnCustomAppStateChangedListener(new OnCustomAppStateChangedListener() {
            @Override
            public void onCustomAppStateChanged(boolean enabled) {
                if (canUpdateUI()) {
                    updateUI();
                }
            }
        });

        updateUI();
        updateDisplayUI();

        // 连接到临时设备
        if (isTempSession()) {
            remote.connect(host);
        }
    }

    @Override
    public void onBrushOpened(IRemoteControl remote) {
        // Each open and close callback redraws the whole toolbar through updateUI; the canUpdateUI
        // guard drops callbacks that arrive without a usable view.
        if (canUpdateUI()) {
            updateUI();
        }
    }

    @Override
    public void onBrushClosed(IRemoteControl remote) {
        if (canUpdateUI()) {
            updateUI();
        }
    }

    @Override
    public void onSpotOpened(IRemoteControl remote) {
        if (canUpdateUI()) {
            updateUI();
        }
    }

    @Override
    public void onSpotClosed(IRemoteControl remote) {
        if (canUpdateUI()) {
            updateUI();
        }
    }

    @Override
    public void onGlassOpened(IRemoteControl remote) {
        if (canUpdateUI()) {
            updateUI();
        }
    }

    @Override
    public void onGlassClosed(IRemoteControl remote) {
        if (canUpdateUI()) {
            updateUI();
        }
    }

    @Override
    public void onDrawingBoardOpened(IRemoteControl remote) {
        if (canUpdateUI()) {
            updateUI();
        }
    }

    @Override
    public void onDrawingBoardClosed(IRemoteControl remote) {
        if (canUpdateUI()) {
            updateUI();
        }
    }

    @Override
    public void onTimerOpened(IRemoteControl remoteControl) {
        if (canUpdateUI()) {
            updateUI();
        }
    }

    @Override
    public void onTimerClosed(IRemoteControl remoteControl) {
        if (canUpdateUI()) {
            updateUI();
        }
    }

    @Override
    public void onMiracastOpened(IRemoteControl remote) {
        if (canUpdateUI()) {
            updateUI();
        }
    }

    @Override
    public void onMiracastClosed(IRemoteControl remote) {
        if (canUpdateUI()) {
            updateUI();
        }
    }

    @Override
    public void onPPTOpened(IRemoteControl remote) {
        if (canUpdateUI()) {
            updateUI();
        }
    }

    /**
     * A page change only hides the PPT popup; closing PPT also refreshes the toolbar so pptControl
     * is hidden.
     */
    @Override
    public void onPPTPageChanged(IRemoteControl remote, int page) {
        if (canUpdateUI()) {
            hidePPTController();
        }
    }

    @Override
    public void onPPTClosed(IRemoteControl remote) {
        if (canUpdateUI()) {
            hidePPTController();
            updateUI();
        }
    }

    /**
     * Dismisses and forgets the dialog; safe to call when none is shown.
     */
    private void dismissSettingsDialog() {
        if (settingsDialog != null) {
            settingsDialog.dismiss();
            this.settingsDialog = null;
        }
    }

    private SettingsDialog settingsDialog;

    /**
     * On dismiss the remote's current screen size is run through onRemoteDeviceSizeChanged again,
     * so values read from SettingsDialog, such as keepDisplayRatio, apply to the layout at once.
     */
    private void showSettingsDialog(Context context) {
        settingsDialog = new SettingsDialog(context);
        settingsDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                IRemoteControl remote = Config.getRemoteControl();
                if (remote != null && remote.isOnline()) {
                    int sw = remote.getRemoteDeviceScreenWidth();
                    int sh = remote.getRemoteDeviceScreenHeight();
                    // Sizes of zero or less mean the remote has not reported its screen yet, so
                    // the relayout is skipped.
                    if (sw > 0 && sh > 0) {
                        onRemoteDeviceSizeChanged(remote, sw, sh);
                    }
                }
            }
        });
        settingsDialog.show();
        // Static hook, cleared with the view. The guard ignores it while this fragment can't
        // update its UI.
        SettingsDialog.dismissAction = new Runnable() {
            @Override
            public void run() {
                if (canUpdateUI()) {
                    dismissSettingsDialog();
                }
            }
        };
    }

    /**
     * Both brush helpers do nothing when there is no remote control.
     */
    private void openBrush(int mode) {
        IRemoteControl remote = Config.getRemoteControl();
        if (remote != null) {
            remote.openBrush(mode);
        }
    }

    private void closeBrush() {
        IRemoteControl remote = Config.getRemoteControl();
        if (remote != null) {
            remote.closeBrush();
        }
    }

    @Override
    public void onClick(View v) {
        IRemoteControl remote = Config.getRemoteControl();
        if (remote == null || !remote.isOnline()) return;

        final int id = v.getId();
        if (R.id.pptControl == id) {
            showPPTController(v);
        } else if (R.id.controlPanel == id) {
            showControlPannel(v);
        } else if (R.id.recorder == id) {
            showMediaRecorder(v);
        } else if (R.id.palette == id) {
            showPalette(v);
        } else if (R.id.resources == id) {
            Intent pickFileIntent = new Intent(getActivity(), FileViewer.class);
            pickFileIntent.putExtra("get_related_files", true);
            startActivityForResult(pickFileIntent, PICK_FILE);
        } else if (R.id.camera == id) {
            // Starts the capture activity and remembers where the photo will be written for
            // onActivityResult.
            photoUri = CaptureActivityAnyOrientation.startCaptureActivityForResult(this, TAKE_PHOTO);
        } else if (R.id.live == id) {
            CameraLiveActivity.openCameraLive(v.getContext());
        } else if (R.id.settings == id) {
            showSettingsDialog(v.getContext());
        } else if (R.id.appControl == id) {
            sendMsg(new MsgShowCustomApp());
        } else if (id == R.id.brush) {
            // Closing resets the tool group to palette, so the next open matches the write mode
            // used by openBrush below.
            if (remote.isBrushOpened()) {
                closeBrush();
                gestureButton.setActivated(false);
                paletteButton.setActivated(true);
                eraserButton.setActivated(false);
            } else {
                openBrush(IRemoteControl.BRUSH_MODE_WRITE);
            }
        } else if (id == R.id.glass) {
            remote.toggleGlass();
        } else if (id == R.id.spot) {
            remote.toggleSpot();
        } else if (id == R.id.drawingBoard) {
            remote.toggleDrawingBoard();
        } else if (id == R.id.shape) {
            remote.toggleSpotShape();
        } else if (id == R.id.clear) {
            remote.clearBrushCache();
        } else if (id == R.id.timer) {
            remote.toggleTimer();
        }
    }

    @Override
    public void onMediaControllerShown() {
        closeInputmethod();
    }

    @Override
    public void onMediaControllerHidden() {

    }

    @Override
    public boolean onSelectedColorChanged(int color) {
        IRemoteControl remote = Config.getRemoteControl();
        if (remote != null) {
            remote.setBrushColor(color);
        }
        hidePalette();
        return true;
    }

    @Override
    public boolean onShowKeyboard() {
        // The keyboard request closes the control panel first and adds the input method fragment
        // only once.
        hideControlPannel();
        if (!isInputmethodOpened()) {
            openInputmethod();
        }
        return true;
    }

    @Override
    public boolean onHideControlPanel() {
        hideControlPannel();
        return true;
    }

    /**
     * Shows the PPT popup at the bottom and pushes bottomController down by its own height,
     * storing the old Y in its tag for the dismiss listener. Example: Y 1000 and height 120 move
     * it to 1120, and dismiss restores 1000.
     */
    private void showPPTController(View v) {
        removePopupFragment(R.id.pptControllerFragment);
        LayoutInflater inflater = LayoutInflater.from(v.getContext());
        View view = inflater.inflate(R.layout.rentevio__view_ppt_controller, null);

        pptControllerWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        pptControllerWindow.setBackgroundResource(R.drawable.rentevio__bg_ppt_controller);
        pptControllerWindow.showAtLocation(v, Gravity.START | Gravity.BOTTOM, 0, 0);

        bottomController.setTag(bottomController.getY());
        bottomController.setY(bottomController.getY() + bottomController.getHeight());

        pptControllerWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                bottomController.setY((float) bottomController.getTag());
            }
        });
    }

    /** The fragment that a popup's layout embeds goes before the layout is inflated again. */
    private void removePopupFragment(int id) {
        // getFragmentManager returns null once the fragment is detached.
        // commitNowAllowingStateLoss removes the old fragment synchronously, so the inflate that
        // follows does not meet it, and still runs after state has been saved.
        Fragment f = getFragmentManager() != null ? getFragmentManager().findFragmentById(id) : null;
        if (f != null) getFragmentManager().beginTransaction().remove(f).commitNowAllowingStateLoss();
    }

    private void hidePPTController() {
        if (pptControllerWindow != null && pptControllerWindow.isShowing()) {
            pptControllerWindow.dismiss();
        }
        pptControllerWindow = null;
    }

    private void showControlPannel(View v) {
        removePopupFragment(R.id.controlPanelFragment);
        LayoutInflater inflater = LayoutInflater.from(v.getContext());
        View view = inflater.inflate(R.layout.rentevio__view_control_panel, null);

        // 348 dp for most remotes, 100 dp when the remote is an Android platform; e.g. density 3
        // gives 1044 or 300 px.
        int height = Math.round(348 * getDisplayDensity());
        IRemoteControl remoteControl = Config.getRemoteControl();
        if (remoteControl != null && remoteControl.isAndroidPlatform()) {
            height = Math.round(100 * getDisplayDensity());
        }
        controlPanelWindow = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, height);
        controlPanelWindow.setBackgroundResource(R.drawable.rentevio__bg_control_panel);
        controlPanelWindow.setArrow(PopupWindow.Arrow.RIGHT);
        // Offsets pull the popup in by the anchor width minus the arrow and centre it vertically
        // on the anchor: anchor height 200 and popup height 1044 give y offset -422.
        controlPanelWindow.showAtLocation(v, Gravity.END | Gravity.TOP, v.getWidth() - controlPanelWindow.getArrowSize(), (v.getHeight() - height) / 2);
    }

    private void hideControlPannel() {
        if (controlPanelWindow != null && controlPanelWindow.isShowing()) {
            controlPanelWindow.dismiss();
        }
        controlPanelWindow = null;
    }

    private void showMediaRecorder(View v) {
        removePopupFragment(R.id.mediaRecordFragment);
        LayoutInflater inflater = LayoutInflater.from(v.getContext());
        View view = inflater.inflate(R.layout.rentevio__view_media_recorder, null);

        mediaRecordWindow = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mediaRecordWindow.setBackgroundResource(R.drawable.rentevio__bg_recorder);
        mediaRecordWindow.setArrow(PopupWindow.Arrow.RIGHT);
        // The recorder popup is top-aligned with the recorder button.
        mediaRecordWindow.showAtLocation(v, Gravity.END | Gravity.TOP, v.getWidth() - mediaRecordWindow.getArrowSize(), v.getTop());
    }

    /**
     * Besides dismissing, resyncs the recorder button with the remote's recording state, which
     * actions inside the popup can change.
     */
    private void hideMediaRecorder() {
        if (mediaRecordWindow != null && mediaRecordWindow.isShowing()) {
            mediaRecordWindow.dismiss();
        }
        mediaRecordWindow = null;
        IRemoteControl remote = Config.getRemoteControl();
        if (remote != null && remote.isRecording()) {
            recorder.setActivated(true);
        } else {
            recorder.setActivated(false);
        }
    }


    private void showPalette(View v) {
        hidePalette(); // a popup still shown goes before its new one
        // The size slider works in dp from 0 to 24 while the remote stores pixels; at density 2 a
        // brush of 20 px shows as progress 10.
        final float density = (v.getResources().getDisplayMetrics().density);

        LayoutInflater inflater = LayoutInflater.from(v.getContext());
        View view = inflater.inflate(R.layout.rentevio__view_brush_config, null);
        ((TextView) view.findViewById(R.id.sizeText)).setText("24");
        final SeekBar seekBar = (SeekBar) view.findViewById(R.id.seekBar);
        seekBar.setMax(24);
        final IRemoteControl remote = Config.getRemoteControl();
        if (remote != null) {
            seekBar.setProgress(Math.round(remote.getBrushSize() / density));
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
                // Sizes below 2 dp are raised to 2 and written back to the slider; progress 5 at
                // density 2 is sent as 10 px.
                int size = Math.max(2, seekBar.getProgress());
                seekBar.setProgress(size);
                IRemoteControl remote = Config.getRemoteControl();
                if (remote != null) {
                    remote.setBrushSize(Math.round(size * density));
                }
            }
        });

        View.OnClickListener action = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hidePalette();
                // Each preset's colour comes from the tag set in the loop below.
                int color = (int) v.getTag();
                IRemoteControl remote = Config.getRemoteControl();
                if (remote != null) {
                    remote.setBrushColor(color);
                }
                paletteButton.setImageResource(DrawingWindow.findPenIconByColor(color));
            }
        };
        ViewGroup presetLayout = (ViewGroup) view.findViewById(R.id.presetLayout);
        final int count = presetLayout.getChildCount();
        // Falls back to the first preset when the current colour is not in DrawingWindow.colors.
        int selected = 0;
        if (remote != null) {
            int color = remote.getBrushColor();
            for (int i = 0; i < DrawingWindow.colors.length; i++) {
                if (color == DrawingWindow.colors[i]) {
                    selected = i;
                    break;
                }
            }
        }
        // Presets are paired with DrawingWindow.colors by index, so the layout may not hold more
        // children than that array has entries.
        for (int i = 0; i < count; i++) {
            View preset = presetLayout.getChildAt(i);
            preset.setOnClickListener(action);
            preset.setActivated(i == selected);
            preset.setTag(DrawingWindow.colors[i]);
        }

        // 224 by 148 dp, passed with offsets of -6 dp and minus the popup height to the custom
        // PopupWindow, which places it relative to the anchor.
        int width = Math.round(224 * density);
        int height = Math.round(148 * density);
        paletteWindow = new PopupWindow(view,
                width, height);
        paletteWindow.setBackgroundResource(R.drawable.bg__xxx_1);
        paletteWindow.showAtLocation(v, -Math.round(6 * density), -height);
    }

    private void hidePalette() {
        if (paletteWindow != null && paletteWindow.isShowing()) {
            paletteWindow.dismiss();
        }
        paletteWindow = null;
    }

    /**
     * Syncs every toolbar control with the remote's state. With no remote only the main buttons
     * are deactivated and everything else keeps its last state; otherwise each feature sets its
     * button and related views, and the method ends by scheduling updateMode.
     */
    private void updateUI() {
        IRemoteControl remote = Config.getRemoteControl();
        if (remote == null) {
            brush.setActivated(false);
            spot.setActivated(false);
            glass.setActivated(false);
            drawingBoard.setActivated(false);
            recorder.setActivated(false);
            return;
        }

        if (remote.isBrushOpened()) {
            brush.setActivated(true);
            palette.setVisibility(View.GONE);
            clear.setVisibility(View.GONE);
            drawingTools.setVisibility(View.VISIBLE);
            // Mouse mode forces the gesture tool. In write mode a palette or eraser choice is
            // kept, while a stale gesture choice or no choice falls back to palette; e.g. eraser
            // active stays eraser, gesture active becomes palette.
            if (remote.getBrushMode() == IRemoteControl.BRUSH_MODE_MOUSE) {
                gestureButton.setActivated(true);
                paletteButton.setActivated(false);
                eraserButton.setActivated(false);
            } else if (gestureButton.isActivated() || (!paletteButton.isActivated() && !eraserButton.isActivated())) {
                gestureButton.setActivated(false);
                paletteButton.setActivated(true);
                eraserButton.setActivated(false);
            }
        } else {
            brush.setActivated(false);
            palette.setVisibility(View.GONE);
            clear.setVisibility(View.GONE);
            drawingTools.setVisibility(View.GONE);
            gestureButton.setActivated(false);
            paletteButton.setActivated(true);
            eraserButton.setActivated(false);
        }

        if (remote.isSpotOpened()) {
            spot.setActivated(true);
            shape.setVisibility(View.VISIBLE);
        } else {
            spot.setActivated(false);
            shape.setVisibility(View.GONE);
        }

        if (remote.isGlassOpened()) {
            glass.setActivated(true);
            // While glass is open pinch zoom is off and the view transform goes back to identity.
            textureView.setScaleEnabled(false);
            textureView.resetTransform();
        } else {
            glass.setActivated(false);
            textureView.setScaleEnabled(true);
        }

        if (remote.isDrawingBoardOpened()) {
            drawingBoard.setActivated(true);
        } else {
            drawingBoard.setActivated(false);
        }

        if (remote.isTimerEnabled()) {
            timer.setVisibility(View.VISIBLE);
            timer.setActivated(remote.isTimerOpened());
        } else {
            timer.setVisibility(View.GONE);
        }

        // INVISIBLE, unlike GONE, keeps the container's size in layout, which
        // onSurfaceTextureUpdated and updateSurfaceLayout read.
        if(remote.isScreenProjectionActive()){
            surfaceContainer.setVisibility(View.INVISIBLE);
            miracastHint.setVisibility(View.VISIBLE);
        }else {
            surfaceContainer.setVisibility(View.VISIBLE);
            miracastHint.setVisibility(View.INVISIBLE);
        }

        if (remote.isRecording()) {
            recorder.setActivated(true);
        } else {
            recorder.setActivated(false);
        }

        // PPT controls appear only while a presentation is open and the drawing board is not.
        if (remote.isPPTOpened() && !remote.isDrawingBoardOpened()) {
            pptControl.setVisibility(View.VISIBLE);
        } else {
            pptControl.setVisibility(View.GONE);
        }

        // The custom app button needs both the remote feature and an admin user.
        if (remote.isCustomAppEnabled() && Config.isAdmin()) {
            appControl.setVisibility(View.VISIBLE);
        } else {
            appControl.setVisibility(View.GONE);
        }

        // Cancels any pending run so only the latest state change triggers updateMode, 500 ms
        // later.
        getHandler().removeCallbacks(updateTouchModeRunnable);
        getHandler().postDelayed(updateTouchModeRunnable, 500);
    }

    private void initDisplay(RelativeLayout view, Bundle savedInstanceState) {
        this.surfaceContainer = view;
        textureView = (GestureTextureView) view.findViewById(R.id.textureView);
        textureView.setSurfaceTextureListener(this);
        textureView.setOnGestureListener(this);
        textureView.setOnEraserListener(this);
        motionPathView = (MotionPathView) view.findViewById(R.id.pathView);

        if (savedInstanceState != null) {
            // The matrix comes from onSaveInstanceState as 9 floats; any other length is ignored.
            float[] values = savedInstanceState.getFloatArray("matrix");
            if (values != null && values.length == 9) {
                Matrix matrix = new Matrix();
                matrix.setValues(values);
                textureView.setTransform(matrix);
            }
        }
    }

    private void uninitDisplay() {
        // Detaching these stops texture view gestures from reaching this fragment once its view is
        // destroyed.
        textureView.setOnGestureListener(null);
        textureView.setOnScaleGestureListener(null);
        textureView.setOnRotateGestureListener(null);
    }

    /**
     * Chooses which gestures the texture view handles. Mouse events stay on unless tablet mode is
     * set without a mouse mode request. Pinch and rotate are handled only in mouse mode, and then
     * only with the brush closed or the drawing board open: mouse mode with the brush open on a
     * plain screen gives no pinch.
     */
    private void updateMode(IRemoteControl remoteControl) {
        if (remoteControl.isDrawingBoardOpened()) {
            textureView.resetTransform();
        }
        boolean mouseMode = remoteControl.isRequestMouseMode();
        textureView.setMouseEventEnabled(!SettingsDialog.isTabletMode() || mouseMode);
        boolean gestureEnabled = mouseMode && (!remoteControl.isBrushOpened() || remoteControl.isDrawingBoardOpened());
        textureView.setOnScaleGestureListener(gestureEnabled ? this : null);
        textureView.setOnRotateGestureListener(gestureEnabled ? this : null);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saves the 3x3 transform as 9 floats for initDisplay to restore.
        Matrix matrix = new Matrix();
        textureView.getTransform(matrix);
        float[] values = new float[9];
        matrix.getValues(values);
        outState.putFloatArray("matrix", values);
    }

    @Override
    public void onClick(float x, float y, float mappedX, float mappedY) {
        if (!textureView.isMouseEventTriggered()) {
            MsgMouseEvent msg = new MsgMouseEvent(MsgMouseEvent.ACTION_CLICK, scaleX * mappedX, scaleY * mappedY);
            msg.absolute = true;
            sendMsg(msg);
        }
    }

    @Override
    public void onDoubleClick(float x, float y, float mappedX, float mappedY) {
        MsgMouseEvent msg = new MsgMouseEvent(MsgMouseEvent.ACTION_DOUBLE_CLICK, scaleX * mappedX, scaleY * mappedY);
        msg.absolute = true;
        sendMsg(msg);
    }

    @Override
    public void onLongPress(float x, float y, float mappedX, float mappedY) {
        // A long press is sent to the remote as a right click at the pressed point.
        MsgMouseEvent msg = new MsgMouseEvent(MsgMouseEvent.ACTION_RIGHT_CLICK, scaleX * mappedX, scaleY * mappedY);
        msg.absolute = true;
        sendMsg(msg);
    }

    @Override
    public void onMouseDown(float x, float y, float mappedX, float mappedY) {
        IRemoteControl remote = Config.getRemoteControl();
        // In a drawing brush mode a local preview is drawn. Stroke width converts the remote brush
        // size back to view pixels: size 20, surface scale 1 and scaleX 2 give 10 px.
        if (remote != null && remote.isBrushOpened() && remote.getBrushMode() != IRemoteControl.BRUSH_MODE_MOUSE) {
            // 绘制笔迹
            drawCacheFlag = true;
            motionPathView.setColor(remote.getBrushColor());
            motionPathView.setStrokeWidth(remote.getBrushSize() * textureView.getSurfaceScale() / scaleX);
            motionPathView.setAlpha(0xFF);
            motionPathView.down(x, y);
        } else {
            drawCacheFlag = false;
        }

        // The motion message is sent in every case, whether or not a local preview is drawn.
        MsgMotionEvent msg = new MsgMotionEvent(0, scaleX * mappedX, scaleY * mappedY);
        msg.absolute = true;
        sendMsg(msg);
    }

    @Override
    public void onMouseMove(float x, float y, float mappedX, float mappedY) {
        if (drawCacheFlag) {
            motionPathView.moveTo(x, y);
        }
        MsgMotionEvent msg = new MsgMotionEvent(2, scaleX * mappedX, scaleY * mappedY);
        msg.absolute = true;
        sendMsg(msg);
    }

    @Override
    public void onMouseUp(float x, float y, float mappedX, float mappedY) {
        if (drawCacheFlag) {
            motionPathView.up(x, y);
        }
        MsgMotionEvent msg = new MsgMotionEvent(1, scaleX * mappedX, scaleY * mappedY);
        msg.absolute = true;
        sendMsg(msg);
    }

    @Override
    public void onMouseEventCancel() {
        // A cancelled stroke only clears the local preview; nothing is sent to the remote.
        motionPathView.clear();
        motionPathView.invalidate();
    }

    @Override
    public boolean isForceEraser() {
        if (drawingTools.getVisibility() == View.VISIBLE && eraserButton.isActivated()) {
            forceEraser = true;
            return true;
        } else {
            forceEraser = false;
            return false;
        }
    }

    private boolean forceEraser = false;

    private boolean eraserFlag;

    @Override
    public void onEraserModeBegin(float x, float y, float mappedX, float mappedY, float size) {
        IRemoteControl remote = Config.getRemoteControl();
        if (remote != null && remote.isBrushOpened() && remote.getBrushMode() != IRemoteControl.BRUSH_MODE_MOUSE) {
            // 绘制笔迹
            eraserFlag = true;
            eraserSize = size;
            if (forceEraser) {
                eraserSize = getEraserSize();
            }
            motionPathView.setColor(remote.getBrushColor());
            motionPathView.setStrokeWidth(eraserSize * textureView.getSurfaceScale() / scaleX);
            motionPathView.setAlpha(0x80);
        } else {
            eraserFlag = false;
        }

        // Only an active erase starts the preview and resets the point list; otherwise move and
        // end do nothing.
        if (eraserFlag) {
            motionPathView.down(x, y);
            pointList.clear();
            pointList.add(scaleX * mappedX);
            pointList.add(scaleY * mappedY);
        }
    }

    @Override
    public void onEraserMove(float x, float y, float mappedX, float mappedY) {
        if (eraserFlag) {
            motionPathView.moveTo(x, y);
            pointList.add(scaleX * mappedX);
            pointList.add(scaleY * mappedY);
        }
    }

    @Override
    public void onEraserModeEnd(float x, float y, float mappedX, float mappedY) {
        if (eraserFlag) {
            motionPathView.up(x, y);

            pointList.add(scaleX * mappedX);
            pointList.add(scaleY * mappedY);
            MsgBrush msg = new MsgBrush(4);
            msg.pointList = pointList;
            // The radius sent is half the eraser size, e.g. 40 gives 20.
            msg.pointRadius = eraserSize / 2f;
            sendMsg(msg);
        }
    }

    @Override
    public void onScroll(float offsetX, float offsetY) {
        if (Math.abs(offsetY) > Math.abs(offsetX)) {
            IRemoteControl remote = Config.getRemoteControl();
            if (remote != null && remote.isPPTOpened()) return;

            MsgMouseEvent msg = new MsgMouseEvent(MsgMouseEvent.ACTION_SCROLL, 0, scaleY * offsetY);
            sendMsg(msg);
        }
    }

    @Override
    public void onPageDown() {
        // Page keys are sent only in tablet mode and while the drawing board button is not active.
        if (SettingsDialog.isTabletMode() && !drawingBoard.isActivated()) {
            sendMsg(new MsgKeyEvent(KeyEvent.KEYCODE_PAGE_DOWN));
        }
    }

    @Override
    public void onPageUp() {
        if (SettingsDialog.isTabletMode() && !drawingBoard.isActivated()) {
            sendMsg(new MsgKeyEvent(KeyEvent.KEYCODE_PAGE_UP));
        }
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        IRemoteControl remoteControl = Config.getRemoteControl();
        if (remoteControl != null && remoteControl.isDrawingBoardOpened()) {
            textureView.performClick(detector.getFocusX(), detector.getFocusY());
        }

        scaleFactor = 1f;
        scaleStep = 10;
        return true;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        // Each change of step sends one key event, the first kind when the step rises and the
        // second when it falls, however many steps were crossed. Example: factor 1.23 gives step
        // 12, so one rising event goes out and 12 becomes the new step.
        scaleFactor *= detector.getScaleFactor();
        scaleFactor = Math.max(0.1f, Math.min(scaleFactor, 10.0f));

        int step = (int) (scaleFactor / 0.1F);
        if (step != scaleStep) {
            if (step > scaleStep) {
                // 放大
                sendMsg(new MsgKeyEvent(254));
            } else {
                // 缩小
                sendMsg(new MsgKeyEvent(255));
            }
            scaleStep = step;
        }
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
    }

    @Override
    public boolean onRotateBegin(RotateGestureDetector detector) {
        latestDegree = 0f;
        return true;
    }

    @Override
    public boolean onRotate(RotateGestureDetector detector) {
        latestDegree += detector.getRotationDegreesDelta();
        if (Math.abs(latestDegree) >= 15f) {
            latestDegree = 0f;
        }
        return true;
    }

    @Override
    public void onRotateEnd(RotateGestureDetector detector) {
    }

    @Override
    public void onRemoteDeviceAvailable(IRemoteControl remoteControl) {
        Log.i(getClass().getSimpleName(), "onRemoteDeviceAvailable");
        // Starts playback, which needs the surface texture to already exist.
        start();
        if (remoteControl.isAndroidPlatform()) {
            // Android触控不使用TextureView的鼠标事件
            textureView.resetTransform();
            textureView.setOnTouchListener(new EventDump(this));
        } else {
            textureView.setOnTouchListener(null);
        }

        if (surfaceContainer instanceof GestureTextureContainer) {
            // Only a GestureTextureContainer has its clipping toggled, on for Android remotes.
            surfaceContainer.setClipChildren(remoteControl.isAndroidPlatform());
        }
    }

    @Override
    public void onRemoteDeviceSizeChanged(IRemoteControl remoteControl, int width, int height) {
        // A new remote size refits the view and then recomputes scaleX and scaleY.
        if (canUpdateUI()) {
            textureView.invalidate();
            updateSurfaceLayout(width, height);
            updateDisplayScale();
        }
    }

    @Override
    public void onRemoteDeviceUnavailable(IRemoteControl remoteControl) {
        stopPlayback();
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        Log.i(getClass().getSimpleName(), "Surface texture now avaialble.");
        // Kept for start(); if the remote is already online playback starts here, otherwise
        // onRemoteDeviceAvailable starts it later.
        this.surfaceTexture = surface;
        IRemoteControl remoteControl = Config.getRemoteControl();
        if (remoteControl != null && remoteControl.isOnline()) {
            start();
            // 尝试更新Surface
            updateSurfaceLayout(remoteControl.getRemoteDeviceScreenWidth(), remoteControl.getRemoteDeviceScreenHeight());
            updateDisplayScale();
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        // The view size changed, so the remote-to-view ratio is recomputed.
        updateDisplayScale();
    }

    /**
     * Last container size seen, so the relayout in onSurfaceTextureUpdated runs only when that
     * size changes, not on every frame.
     */
    private int surfaceContainerWidth;
    private int surfaceContainerHeight;

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        // Nothing is done for frames while no player is running.
        if (surfaceContainer == null || !isPlaying()) return;

        final int cw = surfaceContainer.getWidth();
        final int ch = surfaceContainer.getHeight();
        if (surfaceContainerWidth != cw || surfaceContainerHeight != ch) {
            surfaceContainerWidth = cw;
            surfaceContainerHeight = ch;
            IRemoteControl remoteControl = Config.getRemoteControl();
            if (remoteControl != null) {
                // 尝试更新Surface
                int dw = remoteControl.getRemoteDeviceScreenWidth();
                int dh = remoteControl.getRemoteDeviceScreenHeight();
                updateSurfaceLayout(dw, dh);
            }

            Rect toolsActiveArea = (Rect) floatingTools.getTag();
            // The tools are 84 dp square and must stay fully inside the container. Example:
            // 1080x1920 at density 2 gives 168 px, so right 912 and bottom 1752; with nothing
            // saved the tools start at (456, 1752).
            int toolSize = Math.round(84 * getDisplayDensity());
            toolsActiveArea.right = surfaceContainerWidth - toolSize;
            toolsActiveArea.bottom = surfaceContainerHeight - toolSize;
            // A saved position wins, kept inside the active area. Otherwise the tools start centred
            // horizontally at the bottom edge.
            floatingTools.setX(Math.min(Math.max(toolsActiveArea.left, preferences.getInt(PREFERENCE_KEY_FLOATING_TOOLS_X, (toolsActiveArea.left + toolsActiveArea.right) / 2)), toolsActiveArea.right));
            floatingTools.setY(Math.min(Math.max(toolsActiveArea.top, preferences.getInt(PREFERENCE_KEY_FLOATING_TOOLS_Y, toolsActiveArea.bottom)), toolsActiveArea.bottom));

            // Adds the floating tools only once; the loop returns early when they are already
            // attached.
            final int c = rootLayout.getChildCount();
            for (int i = 0; i < c; i++) {
                if (rootLayout.getChildAt(i) == floatingTools) {
                    return;
                }
            }
            rootLayout.addView(floatingTools);
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        Log.i(getClass().getSimpleName(), "Destroyed surface");
        stopPlayback();
        this.surfaceTexture = null;
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        // Playback stops on pause; in this class it only restarts through onRemoteDeviceAvailable
        // or onSurfaceTextureAvailable.
        super.onPause();

        stopPlayback();
    }

    private void start() {
        // Does nothing while a player already runs, so repeated availability callbacks do not
        // start a second one.
        if (livePlayer == null && surfaceTexture != null) {
            surface = new Surface(surfaceTexture);
            livePlayer = new LivePlayer(surface);
            livePlayer.start();
            if (canUpdateUI()) {
                // 播放成功
                updateDisplayUI();
            }
        } else if (surfaceTexture == null) {
            Log.e(getClass().getSimpleName(), "surfaceTexture=null");
        }
    }

    private boolean isPlaying() {
        return livePlayer != null;
    }

    private void stopPlayback() {
        if (livePlayer != null) {
            // The player is stopped before its Surface is released, so it never draws into a
            // released surface.
            livePlayer.stopPlayback();
            livePlayer = null;
            surface.release();
            if (canUpdateUI()) {
                // 停止成功
                updateDisplayUI();
            }
        }
    }

    /**
     * Animates the texture view back to filling the container over 150 ms when both sizes are
     * known and differ, then resets the transform in every case. Posted by updateDisplayUI when
     * the remote is absent or offline.
     */
    private Runnable resetSurfaceLayoutRunnable = new Runnable() {
        @Override
        public void run() {
            if (!canUpdateUI()) return;

            int windowWidth = surfaceContainer.getWidth();
            int windowHeight = surfaceContainer.getHeight();
            ViewGroup.LayoutParams lp = textureView.getLayoutParams();

            if (windowWidth > 0 && windowHeight > 0 && lp.width > 0 && lp.height > 0) {
                if ((lp.width != windowWidth || lp.height != windowHeight)) {
                    ViewSizeWrapper wrapper = new ViewSizeWrapper(textureView);
                    ObjectAnimator a1 = ObjectAnimator.ofInt(wrapper, "width", lp.width, windowWidth);
                    ObjectAnimator a2 = ObjectAnimator.ofInt(wrapper, "height", lp.height, windowHeight);
                    AnimatorSet set = new AnimatorSet();
                    set.setDuration(150);
                    set.playTogether(a1, a2);
                    set.start();
                }
            }
            textureView.resetTransform();
        }
    };

    private void updateSurfaceLayout(float remoteWidth, float remoteHeight) {
        // Cancels a pending reset so it cannot undo the fit computed below.
        getHandler().removeCallbacks(resetSurfaceLayoutRunnable);

        // Fits the remote aspect ratio inside the container. Window 1920x1080 with remote
        // 1280x1024 is wider, so 1350x1080; window 1080x1920 is taller, so 1080x864.
        if (SettingsDialog.keepDisplayRatio()) {
            int windowWidth = surfaceContainer.getWidth();
            int windowHeight = surfaceContainer.getHeight();

            if (windowWidth > 0 && windowHeight > 0 && remoteWidth > 0 && remoteHeight > 0) {
                float windowRatio = windowWidth / (float) windowHeight;
                float remoteRatio = remoteWidth / remoteHeight;

                int targetWidth;
                int targetHeight;

                if (windowRatio > remoteRatio) {
                    // 客户端窗口比远程端更宽,需要缩减宽度
                    targetWidth = (int) (windowHeight * remoteRatio);
                    targetHeight = windowHeight;
                } else {
                    // 客户端窗口比远程端更高,需要缩减高度
                    targetWidth = windowWidth;
                    targetHeight = (int) (windowWidth / remoteRatio);
                }

                ViewGroup.LayoutParams lp = textureView.getLayoutParams();

                if ((lp.width != targetWidth || lp.height != targetHeight)) {
                    Log.i("窗口大小调整", String.format("%dx%d->%dx%d", windowWidth, windowHeight, targetWidth, targetHeight));
                    ViewSizeWrapper wrapper = new ViewSizeWrapper(textureView);
                    // A layout size of zero or less, such as the MATCH_PARENT constant, is
                    // animated from the container size instead.
                    ObjectAnimator a1 = ObjectAnimator.ofInt(wrapper, "width", lp.width > 0 ? lp.width : windowWidth, targetWidth);
                    ObjectAnimator a2 = ObjectAnimator.ofInt(wrapper, "height", lp.height > 0 ? lp.height : windowHeight, targetHeight);
                    AnimatorSet set = new AnimatorSet();
                    set.setDuration(150);
                    set.playTogether(a1, a2);
                    set.start();
                }
            }
        } else {
            // Without ratio keeping the view simply fills its container.
            ViewGroup.LayoutParams lp = textureView.getLayoutParams();
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
            textureView.setLayoutParams(lp);
        }
    }

    /**
     * No remote resets the layout at once; an offline remote resets it after 1000 ms; an online
     * remote leaves it alone. Each pending reset is cancelled first.
     */
    private void updateDisplayUI() {
        IRemoteControl remoteControl = Config.getRemoteControl();
        if (remoteControl == null) {
            getHandler().removeCallbacks(resetSurfaceLayoutRunnable);
            getHandler().post(resetSurfaceLayoutRunnable);
        } else if (!remoteControl.isOnline()) {
            getHandler().removeCallbacks(resetSurfaceLayoutRunnable);
            getHandler().postDelayed(resetSurfaceLayoutRunnable, 1000);
        }
    }

    /**
     * Falls back to 1:1 when the remote or view size is unknown, so messages carry unscaled
     * coordinates.
     */
    private void updateDisplayScale() {
        IRemoteControl remoteControl = Config.getRemoteControl();
        if (remoteControl != null) {
            float screenWidth = remoteControl.getRemoteDeviceScreenWidth();
            float screenHeight = remoteControl.getRemoteDeviceScreenHeight();

            if (screenWidth > 0 && screenHeight > 0) {
                float surfaceWidth = textureView.getWidth();
                float surfaceHeight = textureView.getHeight();
                if (surfaceWidth > 0 && surfaceHeight > 0) {
                    scaleX = screenWidth / surfaceWidth;
                    scaleY = screenHeight / surfaceHeight;
                    return;
                }
            }
        }
        scaleX = 1f;
        scaleY = 1f;
    }

    /**
     * Eraser size is stored in pixels in DrawingWindow.pref, with a dimension resource as default;
     * setEraserSize writes it with a synchronous commit.
     */
    private int getEraserSize() {
        int def = Config.getApp().getResources().getDimensionPixelSize(R.dimen.rentevio__eraser_default_size);
        return DrawingWindow.pref.getInt(KEY_ERASER_SIZE, def);
    }

    private void setEraserSize(int size) {
        DrawingWindow.pref.edit().putInt(KEY_ERASER_SIZE, size).commit();
    }

    /**
     * Same popup layout as the palette with the colour presets hidden; the slider works in dp from
     * 0 to 100, and sizes below 2 dp are raised to 2, e.g. progress 1 at density 3 is saved as 6
     * px.
     */
    private void showEraser(View anchor) {
        hideEraser();
        final float density = (anchor.getResources().getDisplayMetrics().density);

        LayoutInflater inflater = LayoutInflater.from(anchor.getContext());
        View view = inflater.inflate(R.layout.rentevio__view_brush_config, null);
        view.findViewById(R.id.presetLayout).setVisibility(View.GONE);
        ((TextView) view.findViewById(R.id.sizeText)).setText("100");
        SeekBar seekBar = (SeekBar) view.findViewById(R.id.seekBar);
        seekBar.setMax(100);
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
                int size = Math.max(2, seekBar.getProgress());
                seekBar.setProgress(size);
                setEraserSize(Math.round(size * density));
            }
        });

        int width = Math.round(224 * density);
        int height = Math.round(90 * density);
        eraserWindow = new PopupWindow(view,
                width, height);
        eraserWindow.setBackgroundResource(R.drawable.bg__xxx_1);
        eraserWindow.showAtLocation(anchor, -Math.round(6 * density), -height);
    }

    private void hideEraser() {
        if (eraserWindow != null) {
            eraserWindow.dismiss();
            eraserWindow = null;
        }
    }

    private PopupWindow eraserWindow;

    /**
     * Forwards every raw touch on the texture view to an Android remote, scaled to its screen. The
     * soft reference keeps this listener from holding the fragment strongly.
     */
    private static class EventDump implements View.OnTouchListener {
        private float scaleX;
        private float scaleY;
        private IRemoteControl remoteControl;
        private SoftReference<MainFragment> sContext;

        EventDump(MainFragment context) {
            this.sContext = new SoftReference<>(context);
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // The remote is fetched once, on the first touch that finds one, and then reused.
            if (remoteControl == null) {
                remoteControl = Config.getRemoteControl();
            }
            final MainFragment context = sContext.get();
            // Events are consumed even with no remote or no fragment, so the texture view's own
            // handling never runs for them.
            if (remoteControl == null || context == null) {
                return true;
            }
            int action = event.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN) {
                // 计算比例
                if (v.getWidth() > 0 && v.getHeight() > 0) {
                    scaleX = ((float) remoteControl.getRemoteDeviceScreenWidth()) / v.getWidth();
                    scaleY = ((float) remoteControl.getRemoteDeviceScreenHeight()) / v.getHeight();
                }
            }
            remoteControl.sendMsgAsync(null, new MsgMotionEventAndroid(event, scaleX, scaleY));
            return true;
        }
    }
}
