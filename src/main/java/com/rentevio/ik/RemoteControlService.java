/*
 * Runs as a foreground Android service that keeps one TCP connection to a large-screen classroom
 * device and exposes the device's controls through a binder. A Client thread opens the socket and
 * waits for the server's info message. It then attaches itself as the binder's messenger, and
 * onAttachMessager takes the binder online: it starts screen projection, shows the global tools,
 * registers the open-file receiver and sends login info. Incoming state messages go through
 * onUnhandleMessage to the UI thread, where the notify methods update flags and call listeners.
 * Outgoing requests pass through sendMsgAsync, which hands each one to an interceptor first, while
 * three stream listener classes turn recorder output for screen, microphone and system audio into
 * messages. Client.stop detaches the messenger, and onDetachMessager's offline path resets every
 * remote-driven state.
 */
package com.rentevio.ik;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Rect;
import android.media.MediaFormat;
import android.media.projection.MediaProjection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import com.rentevio.common.utils.FileUtil;
import com.rentevio.common.utils.OSUtil;
import com.rentevio.common.utils.SystemUtil;
import com.rentevio.common.utils.Util;
import com.rentevio.ik.fm.FileManager;
import com.rentevio.ik.msg.MsgAudioPlayData;
import com.rentevio.ik.msg.MsgAudioPlayPause;
import com.rentevio.ik.msg.MsgAudioPlaySeek;
import com.rentevio.ik.msg.MsgAudioPlayStart;
import com.rentevio.ik.msg.MsgAudioPlayState;
import com.rentevio.ik.msg.MsgAudioPlayStop;
import com.rentevio.ik.msg.MsgBrush;
import com.rentevio.ik.msg.MsgBrushState;
import com.rentevio.ik.msg.MsgClientInfo;
import com.rentevio.ik.msg.MsgCommon;
import com.rentevio.ik.msg.MsgConfigChanged;
import com.rentevio.ik.msg.MsgCustomAppState;
import com.rentevio.ik.msg.MsgDrawingBoard;
import com.rentevio.ik.msg.MsgDrawingBoardState;
import com.rentevio.ik.msg.MsgEditText;
import com.rentevio.ik.msg.MsgForceStopAllMedia;
import com.rentevio.ik.msg.MsgGlass;
import com.rentevio.ik.msg.MsgGlassState;
import com.rentevio.ik.msg.MsgHeartbeat;
import com.rentevio.ik.msg.MsgKeyEvent;
import com.rentevio.ik.msg.MsgLive;
import com.rentevio.ik.msg.MsgLiveClose;
import com.rentevio.ik.msg.MsgLiveData;
import com.rentevio.ik.msg.MsgLiveOpen;
import com.rentevio.ik.msg.MsgMediaPlay;
import com.rentevio.ik.msg.MsgMediaPlayInfo;
import com.rentevio.ik.msg.MsgMediaPlayState;
import com.rentevio.ik.msg.MsgMediaPlayer;
import com.rentevio.ik.msg.MsgMediaRecord;
import com.rentevio.ik.msg.MsgMediaRecordState;
import com.rentevio.ik.msg.MsgOpenURL;
import com.rentevio.ik.msg.MsgPCCamera;
import com.rentevio.ik.msg.MsgPPT;
import com.rentevio.ik.msg.MsgRequestScreenshot;
import com.rentevio.ik.msg.MsgResponseScreenshot;
import com.rentevio.ik.msg.MsgScreen;
import com.rentevio.ik.msg.MsgScreenState;
import com.rentevio.ik.msg.MsgServerInfo;
import com.rentevio.ik.msg.MsgSpot;
import com.rentevio.ik.msg.MsgSpotState;
import com.rentevio.ik.msg.MsgVoiceData;
import com.rentevio.ik.msg.MsgVolume;
import com.rentevio.ik.utils.MediaFileSrv;
import com.rentevio.ik.utils.ServerTest;
import com.rentevio.ik.utils.TestH264;
import com.rentevio.ik.ws.WebServer;
import com.rentevio.media.AudioRecorder;
import com.rentevio.media.ScreenRecorder;
import com.rentevio.media.SystemAudioRecorder;
import com.zenlatec.net.INetworkUtils;
import com.zenlatec.net.IReceiver;
import com.zenlatec.net.NetworkHelper;
import com.zenlatec.net.NetworkService;
import com.zenlatec.net.OnSocketStatuListener;
import com.zenlatec.net.TcpClient;
import com.zenlatec.net.msg.Msg;
import com.orhanobut.logger.Logger;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 大屏控制服务
 */
public class RemoteControlService extends NetworkService
{
    private static final String TAG = "RemoteControlService";

    /**
     * Set once by onCreateBinder. showNotification dereferences it for the notification id and
     * action, so it must exist before any notification is shown.
     */
    private RemoteControlBinder binder;

    /**
     * Keeps the binder it creates so the service itself can later read the binder's notification
     * id and action strings.
     */
    @NonNull
    @Override
    protected NetworkBinder onCreateBinder(Context context)
    {
        binder = new RemoteControlBinder(context);
        return binder;
    }

    /**
     * Calls the base class first and then puts the service in the foreground with the started
     * notification.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();
        showNotification("服务已启动");
    }

    /**
     * Base cleanup runs first; stopForeground(true) then leaves the foreground state and also
     * removes the notification.
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        clearNotification();
    }

    /**
     * Every call re-enters the foreground with the binder's fixed id, so each status text replaces
     * the previous notification instead of adding a new one. Tapping the notification broadcasts
     * the app-home action, which the notification receiver only handles while online.
     */
    private void showNotification(String content)
    {
        Context context = getApplicationContext();
        Intent intent = new Intent(binder.NOTIFICATION_ACTION_APP_HOME);
        // From Android 12 on, a pending intent without FLAG_IMMUTABLE or FLAG_MUTABLE is refused.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent,
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);

        // 构建Notification
        Notification.Builder builder = new Notification.Builder(context)
            .setSmallIcon(getApplicationInfo().icon)
            .setContentTitle("大屏交互服务")
            .setContentText(content)
            .setContentIntent(pendingIntent)
            .setWhen(System.currentTimeMillis());
        // Notification channels exist only from Android 8, so the channel id is set only on those
        // releases.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) builder.setChannelId(Config.getNotificationChannel());
        Notification notification = builder.build();

        // These flags keep the notification ongoing and not clearable by the user, and only the
        // first post alerts, so frequent status text updates stay silent.
        notification.flags = Notification.FLAG_ONGOING_EVENT
            | Notification.FLAG_ONLY_ALERT_ONCE
            | Notification.FLAG_NO_CLEAR;
        startForeground(binder.NOTIFICATION_ID, notification);
    }

    private void clearNotification()
    {
        stopForeground(true);
    }

    /**
     * 大屏远程控制服务Binder
     */
    private class RemoteControlBinder extends NetworkService.NetworkBinder implements OnSocketStatuListener, IRemoteControl
    {
        /**
         * Auto-link progress toast. It is created by notifyAutoFinderStart and nulled by
         * dismissToastTask, so every other use has to null-check it.
         */
        private MyToast toast;
        /**
         * Posted with a 3000 ms delay after an auto-connect success or failure. Callers that start
         * a new cycle remove it from the UI handler first, so at most one dismissal is pending at
         * a time.
         */
        private final Runnable dismissToastTask = new Runnable()
        {
            @Override
            public void run()
            {
                if (toast != null)
                {
                    toast.dismiss();
                    toast = null;
                }
            }
        };
        /**
         * Streams a local file to the remote when the web-server URL route cannot be used. The
         * remote drives it with MsgMediaPlayer seek and read requests, and openMediaFile replaces
         * it.
         */
        private MediaFileSrv mediaFileSrv;

        /**
         * Current connection. It is replaced in connect and nulled in disconnect, both
         * synchronized, so readers copy it into a local first because another thread may clear it
         * between check and use.
         */
        private Client client; // 客户端
        /**
         * Non-null exactly while screen projection is active; isScreenProjectionActive tests only
         * this field.
         */
        private ScreenStream screenStream;// 投屏相关
        /**
         * Set only when system audio is captured in this process under a shared system UID.
         * Otherwise a broadcast asks another component to open or close system audio.
         */
        private SystemAudioStream systemAudioStream;
        /**
         * Microphone stream for a recording that asked for client voice. openRecorderStream throws
         * if one is already open, so it must be closed before a new recording opens it again.
         */
        private ADTSStream recorderStream;// 录音相关
        /**
         * Playback stream opened by openVoice; it also throws on a second open, so closeVoice must
         * come before reopening.
         */
        private ADTSStream playerStream;// 音频播放相关
        private String videoId, audioId;// 媒体打开/播放相关
        /**
         * Last position and duration reported by MsgAudioPlayState; both drop to 0 when audio
         * stops.
         */
        private long audioPosition, audioDuration;// 音频播放相关
        private int pptCurrentPage;// PPT相关
        private String pptId;// PPT相关
        private String[] pptThumbnails;// PPT相关
        /**
         * Partial wake lock created on first use. It is held while recording or media playback
         * runs and released only once both have ended.
         */
        private PowerManager.WakeLock wakeLock;// 唤醒锁
        private int brushMode;// 当前画笔模式
        private int brushColor;// 画笔颜色
        private int brushSize;// 画笔大小
        /**
         * Projection handed in by a caller. It is preferred over asking the user through
         * MediaProjectionActivity and is cleared when the system stops it.
         */
        private MediaProjection externalMediaProjection;

        /**
         * All three values are derived from the package name in the constructor, so the id and the
         * action strings differ between apps with different package names.
         */
        private final int NOTIFICATION_ID;
        private final String NOTIFICATION_ACTION_APP_HOME;
        private final String NOTIFICATION_ACTION_TOGGLE_MEDIA_ROUTE;

        /**
         * Actions other apps may broadcast to open a document, video, audio or image. They are
         * registered only while online and only accepted from senders holding the app's open-file
         * permission.
         */
        private static final String ACTION_OPEN_PPT = "action_ppt_message";// 打开PPT文件
        private static final String ACTION_OPEN_VIDEO = "com.rentevio.etiantian.teacher.ACTION_OPEN_VIDEO";// 打开媒体文件-视频
        private static final String ACTION_OPEN_AUDIO = "com.rentevio.etiantian.teacher.ACTION_OPEN_AUDIO";// 打开媒体文件-音频
        private static final String ACTION_OPEN_IMAGE = "com.rentevio.etiantian.teacher.ACTION_OPEN_IMAGE";// 打开媒体文件-图片
        private static final String ACTION_REQUEST_OPEN_AXP_APP = "com.rentevio.ik.Action.RequestOpenAxpApp";

        /**
         * Only the local switch. isStudentControlAvailable also requires the server to report
         * student management support.
         */
        private boolean isStudentControlAvailable;//是否允许操作学生管理

        /**
         * Remembers whether projection was running when the screen turned off, so SCREEN_ON can
         * restore exactly that state.
         */
        private boolean screenProjectionPaused;// 暂停投屏
        /**
         * Set when media opens while projection is running; notifyPlayStopped reopens projection
         * and clears it.
         */
        private boolean continueMiracast; // 是否恢复投屏
        /**
         * Both toast flags are cleared by connect(String, int) before every attempt and set again
         * only by connectFromAuto or connect2 when the client now targets the requested IP.
         */
        private boolean autoConnectToast; // 大屏自动链接结果提示
        private boolean connectFailToast; // 大屏连接失败提示
        private boolean isBlackScreen;//是否已打开黑屏
        private boolean isBrushOpened;//画笔是否已打开
        private boolean isSpotOpened;//聚光灯是否已打开
        private boolean isGlassOpened;//放大镜是否已打开
        private boolean isDrawingBoardOpened;//批注是否已打开
        /**
         * Recording flags mirror the remote's MsgMediaRecordState replies and are never set
         * directly by the start, pause or stop requests.
         */
        private boolean isRecording;
        private boolean isRecordPaused;
        private boolean isRecordClientVoice;

        //全局工具
        private final GlobalTools globalTools;

        //屏幕截图
        private OnScreenshotResultListener screenshotResultListener;
        /**
         * Kept together with screenshotSavePath so a screenshot that had to wait for a projection
         * can finish in setExternalMediaProjection(…, false) or notifyScreenshotFailed.
         */
        private OnScreenshotListener screenshotListener;
        private String screenshotSavePath;
        /**
         * At most one screenshot task runs; a new request waits for the previous task's thread to
         * end before starting.
         */
        private ScreenshotTask task;

        private OnClientStateListener clientStateListener;
        private OnClientStateListener clientStateListener2;
        private OnOperationModeChangedListener onOperationModeChangedListener;
        private OnAutoLinkListener autoLinkListener;

        private OnRemoteDeviceStateListener remoteDeviceStateListener;

        //全局事件监听
        private OnEventListener eventListener;
        /**
         * Usage events for the media and the document currently shown. The start methods report
         * them with end time -1, and the stop methods report the same id again with its end time.
         */
        private DocumentEvent avEvent, pptEvent;

        private BroadcastReceiver receiver;
        private BroadcastReceiver notificationReceiver;

        // 截获通信消息
        private final List<OnMediaPlayerStateListener> mediaPlayerStateListeners;
        /**
         * Sees every outgoing message through sendMsgAsync and incoming ones through its
         * registration in the constructor. It is started when going online and stopped when going
         * offline.
         */
        private final TestH264 messageInterceptor = new TestH264();

        // 当前连接状态管理
        private int initAction;
        /**
         * Once release or a shutdown broadcast sets this, connect returns at once, so the binder
         * never reconnects until the service is recreated.
         */
        private boolean disableClient;
        /**
         * Set by openMiracast so the next projection start does not switch to the classroom app.
         * setupMediaProjection consumes it, and going offline resets it.
         */
        private boolean openMiracastNoneAction = false; // 不执行额外动作
        private boolean canPause;
        private boolean canSeek;
        /**
         * True between onAttachMessager and onDetachMessager. Both methods test it so their bodies
         * run once per transition, and most request methods return early while it is false.
         */
        private boolean isOnline;
        private boolean isPlaying;
        private boolean isPlayPaused;

        // 全局工具监听
        private OnToolsStateListener toolsStateListener;
        private OnMiracastStateListener miracastStateListener;
        private OnBrushStateListener brushStateListener;
        private OnSpotStateListener spotStateListener;
        private OnGlassStateListener glassStateListener;
        private OnDrawingBoardStateListener drawingBoardStateListener;
        private OnBlackScreenStateListener blackScreenStateListener;
        private OnTimerStateListener timerStateListener;

        /**
         * Tool actions injected from outside. A null action means the student control service is
         * not connected, and the matching toggle and open methods show a toast instead.
         */
        private IToolAction race;
        private IToolAction random;
        private IToolAction vote;
        private IToolAction reward;
        private IToolAction lockScreen;
        private IToolAction screenBroadcast;
        private IToolAction timerImpl;

        /**
         * MsgMediaPlayInfo values are divided by 1000 before being stored here, and seekTo
         * multiplies by 1000 before sending.
         */
        private long playPosition;
        private long playDuration;
        /**
         * While the live player is open, incoming MsgLiveData is accepted silently; otherwise each
         * frame triggers another close request.
         */
        private boolean isLivePlayerActivated; // 是否打开了大屏实况播放器
        private OnPlayStateListener playStateListener;
        private OnPPTStateListener pptStateListener;
        private OnPPTThumbnailsChangedListener pptThumbnailsChangedListener;
        private OnRecordStateListener recordStateListener;
        private OnCustomAppStateChangedListener customAppStateChangedListener;
        private OnForceStopMediaListener forceStopMediaListener;
        /**
         * Uptime at the last start or resume, or 0 while paused or stopped. recordPosition holds
         * the time accumulated before that point, and getRecordPosition adds the two.
         */
        private long recordTimeResume;
        private long recordPosition;
        /**
         * Set to the AUDIO_STATE constants below; onAudioStateChanged and onAudioStoped log only
         * real transitions between them.
         */
        private int audioState = 0; // 0：停止，1：播放，2：暂停
        private boolean customAppEnabled;

        /**
         * 2 GiB: 2*1024*1024 is 2,097,152 as an int, and the long last factor makes the product
         * 2,147,483,648, one past Integer.MAX_VALUE, without int overflow. Files at or above it
         * are streamed through MediaFileSrv instead.
         */
        private static final long WEB_SERVER_FILE_LIMIT = 2 * 1024 * 1024 * 1024L;
        /**
         * The request code travels in MsgRequestScreenshot and comes back in
         * MsgResponseScreenshot, and notifyScreenshotResult branches on it.
         */
        private static final int REQUEST_CODE_SCREENSHOT_AND_TEST = 1;
        private static final int REQUEST_CODE_SCREENSHOT_AND_SAVE = 0;
        /**
         * getVolume returns 70 until a volume has been stored under this key.
         */
        private static final String PREFERENCE_KEY_VOLUME = "volume";
        private static final String PREFERENCE_KEY_BRUSH_COLOR = "brush_color_v1";
        private static final String PREFERENCE_KEY_BRUSH_SIZE = "brush_size_v2";

        private static final String PLAYER = "RemoteMediaPlayer";
        private static final String RECORDER = "RemoteMediaRecorder";
        /**
         * Suffix added to audio media ids sent to the remote, so ids coming back tell audio from
         * video. getMediaId and the event methods strip it again, e.g. id a1 is sent as
         * a1resType=AUDIO and reported as a1.
         */
        private static final String AUDIO_TYPE = "resType=AUDIO";

        /**
         * Local HTTP server, run only for admins while online, so a remote on the same subnet can
         * fetch local files by URL.
         */
        private WebServer webServer;

        private boolean isSameNet()
        {
            String localIP = getLocalIP();
            // Local copy, because disconnect on another thread may null the field between the
            // check and the use.
            Client client = this.client;
            if (client != null && localIP != null)
            {
                int indexOf = localIP.lastIndexOf(".");
                String lanIp = localIP.substring(0, indexOf + 1);
                return client.serverIp.startsWith(lanIp);
            }
            return false;
        }

        /**
         * 开始运行 web 服务器，接收本地传输文件
         */
        private void startWebServer()
        {
            // The server is created only once. If start throws, stopWebServer stops it and nulls
            // the field, so a later call tries again from scratch.
            if (webServer == null)
            {
                webServer = new WebServer();
                try
                {
                    webServer.start();
                } catch (IOException e)
                {
                    Log.e(getClass().getSimpleName(), "启动WebServer失败！");
                    e.printStackTrace();
                    stopWebServer();
                }
            }
        }

        /**
         * 停止运行 web 服务器
         */
        private void stopWebServer()
        {
            if (webServer != null)
            {
                webServer.stop();
                webServer = null;
            }
        }

        /**
         * Throws on a second open. Otherwise it opens only when the current recording asked for
         * client voice, so recorderStream stays null for recordings without it and the pause,
         * resume and close helpers then skip it.
         */
        private void openRecorderStream()
        {
            if (recorderStream != null)
                throw new RuntimeException("重复打开录音机音频");
            if (isRecordClientVoice)
            {
                Log.d(getClass().getSimpleName(), "开始录制声音");
                // false selects recording mode, in which frames go out as MsgVoiceData with
                // timestamps and no start or stop messages.
                recorderStream = new ADTSStream(this, false);
                recorderStream.start();
            }
        }

        private void closeRecorderStream()
        {
            if (recorderStream != null)
            {
                Log.d(getClass().getSimpleName(), "停止录制声音");
                recorderStream.stop();
                recorderStream = null;
            }
        }

        private void pauseRecorderStream()
        {
            if (recorderStream != null)
            {
                recorderStream.setPaused(true);
            }
        }

        private void resumeRecorderStream()
        {
            if (recorderStream != null)
            {
                recorderStream.setPaused(false);
            }
        }

        /**
         * Opened by openVoice. In playback mode the stream announces sample rate and channels,
         * sends each frame and sends a stop message when the recorder stops.
         */
        private void openPlayerStream()
        {
            if (playerStream != null)
                throw new RuntimeException("重复打开播放器音频");
            Log.d(getClass().getSimpleName(), "开始播放声音");
            playerStream = new ADTSStream(this, true);
            playerStream.start();
        }

        private void closePlayerStream()
        {
            if (playerStream != null)
            {
                Log.d(getClass().getSimpleName(), "停止播放声音");
                playerStream.stop();
                playerStream = null;
            }
        }

        /**
         * Loads the persisted brush color and size, using resource values as defaults. It
         * registers the power and screen receiver for the binder's whole life (release unregisters
         * it), derives the notification id and actions from the package name and registers the
         * interceptor for incoming messages.
         */
        private RemoteControlBinder(Context context)
        {
            super(context);
            Resources res = RemoteControlService.this.getResources();
            int defaultBrushColor = res.getColor(R.color.brush_default_color);
            int defaultBrushSize = Math.round(res.getDimensionPixelSize(R.dimen.rentevio__brush_default_size));
            brushColor = Config.getPreferences().getInt(PREFERENCE_KEY_BRUSH_COLOR, defaultBrushColor);
            brushSize = Config.getPreferences().getInt(PREFERENCE_KEY_BRUSH_SIZE, defaultBrushSize);
            {
                // Shutdown and reboot end the connection for good, while screen off and screen on
                // pause and resume projection.
                IntentFilter filter = new IntentFilter();
                filter.addAction(Intent.ACTION_SHUTDOWN); // = android.intent.action.ACTION_SHUTDOWN
                filter.addAction(Intent.ACTION_REBOOT);// = android.intent.action.REBOOT
                filter.addAction(Intent.ACTION_SCREEN_OFF);// = android.intent.action.SCREEN_OFF
                filter.addAction(Intent.ACTION_SCREEN_ON);
                receiver = new BroadcastReceiver()
                {
                    @Override
                    public void onReceive(Context context, Intent intent)
                    {
                        String action = intent.getAction();
                        if (Intent.ACTION_SCREEN_OFF.equals(action))
                        {
                            // Records whether projection was on before closing it;
                            // closeScreenProjection does nothing when projection is already off.
                            screenProjectionPaused = isScreenProjectionActive();
                            closeScreenProjection();
                            Log.i(TAG, "暂停投屏");
                        } else if (Intent.ACTION_SCREEN_ON.equals(action))
                        {
                            // Resumes only if projection was on at screen off and is still
                            // allowed; the flag is cleared in both cases so a later screen-on does
                            // not resume twice.
                            if (screenProjectionPaused && screenProjectionEnabled)
                            {
                                Log.i(TAG, "恢复投屏");
                                openMiracast();
                            }
                            screenProjectionPaused = false;
                        } else
                        {
                            // disableClient is set before disconnecting, so no callback can start
                            // a new client while the device is going down.
                            disableClient = true;
                            disconnect();
                            Logger.i("设备关机，断开连接, action=" + action);
                        }
                    }
                };
                RemoteControlService.this.registerReceiver(receiver, filter);
            }
            String packageName = RemoteControlService.this.getApplicationContext().getPackageName();
            NOTIFICATION_ID = packageName.hashCode();
            NOTIFICATION_ACTION_APP_HOME = packageName + ":action.app.home";
            NOTIFICATION_ACTION_TOGGLE_MEDIA_ROUTE = packageName + ":action.toggle.media.route";

            // 默认允许广播投屏
            screenProjectionEnabled = true;

            //全局工具
            globalTools = new GlobalTools();

            // 测试H264信息
            registerOnReceiveMessageListener(messageInterceptor);

            // The capacity is only a starting size; registerOnMediaPlayerStateListener keeps out
            // duplicates.
            mediaPlayerStateListeners = new ArrayList<>(4);
        }

        /**
         * Called on the UI thread for each MsgAudioPlayState. It always stores position and
         * duration, but changes audioState only when the paused flag differs from the current
         * state, and it logs a start from idle differently from a resume.
         */
        private void onAudioStateChanged(long position, long duration, boolean paused)
        {
            audioPosition = position;
            audioDuration = duration;
            int newState = paused ? AUDIO_STATE_PAUSED : AUDIO_STATE_PLAYING;
            if (newState != audioState)
            {
                if (newState == AUDIO_STATE_PLAYING)
                {
                    if (audioState == AUDIO_STATE_IDLE)
                    {
                        Log.i(TAG, "开始播放音频");
                    } else
                    {
                        Log.i(TAG, "继续播放音频");
                    }
                } else
                {
                    Log.i(TAG, "暂停播放音频");
                }
                audioState = newState;
            }
        }

        /**
         * Clears position and duration; it logs only on a real transition to idle, so repeated
         * stop messages and the offline reset change nothing more.
         */
        private void onAudioStoped()
        {
            audioPosition = 0;
            audioDuration = 0;
            if (audioState != AUDIO_STATE_IDLE)
            {
                audioState = AUDIO_STATE_IDLE;
                Log.i(TAG, "已停止播放音频");
            }
        }

        /**
         * Audio playback calls only send requests. audioState changes only when the remote answers
         * with MsgAudioPlayState or MsgAudioPlayStop.
         */
        @Override
        public void startPlayAudio(String url)
        {
            Msg msg = new MsgAudioPlayStart(url);
            sendMsgAsync(null, msg);
        }

        @Override
        public void stopPlayAudio()
        {
            Msg msg = new MsgAudioPlayStop();
            sendMsgAsync(null, msg);
        }

        @Override
        public void pauseAudio()
        {
            // The boolean in MsgAudioPlayPause selects pause (true) or resume (false); resumeAudio
            // sends false.
            Msg msg = new MsgAudioPlayPause(true);
            sendMsgAsync(null, msg);
        }

        @Override
        public void resumeAudio()
        {
            Msg msg = new MsgAudioPlayPause(false);
            sendMsgAsync(null, msg);
        }

        @Override
        public void seekAudio(long millis)
        {
            Msg msg = new MsgAudioPlaySeek(millis);
            sendMsgAsync(null, msg);
        }

        @Override
        public long getAudioCurrentPosition()
        {
            return audioPosition;
        }

        @Override
        public long getAudioDuration()
        {
            return audioDuration;
        }

        @Override
        public int getAudioPlayerState()
        {
            return audioState;
        }

        /**
         * A timer counts as available as soon as an implementation has been injected through
         * setTimerImpl.
         */
        @Override
        public boolean isTimerEnabled()
        {
            return timerImpl != null;
        }

        @Override
        public boolean isTimerOpened()
        {
            return timerImpl != null && timerImpl.isActivated();
        }

        @Override
        public void toggleTimer()
        {
            if(timerImpl != null)
            {
                timerImpl.toggle(this);
            }
        }

        /**
         * Notifies the timer listener right away. Setting null therefore reports the timer closed,
         * because isTimerOpened is false without an implementation.
         */
        @Override
        public void setTimerImpl(IToolAction tool)
        {
            timerImpl = tool;
            notifyTimerStateChanged();
        }

        @Override
        public void setOnTimerStateListener(OnTimerStateListener l)
        {
            timerStateListener = l;
        }

        @Override
        public void notifyTimerStateChanged()
        {
            if(timerStateListener != null)
            {
                if(isTimerOpened())
                {
                    timerStateListener.onTimerOpened(this);
                }
                else
                {
                    timerStateListener.onTimerClosed(this);
                }
            }
        }

        /**
         * Blocks reconnection before disconnecting, so nothing during teardown can start a new
         * client. It unregisters the constructor's receiver and releases the wake lock; the
         * online-only notification receiver is left to onDetachMessager.
         */
        @Override
        public void release(Context context)
        {
            disableClient = true;
            mediaPlayerStateListeners.clear();
            disconnect();
            Logger.i("大屏控制服务退出，断开连接, release()");
            unregisterOnReceiveMessageListener(messageInterceptor);
            RemoteControlService.this.unregisterReceiver(receiver);
            wakeLockRelease();
            super.release(context);
        }

        /**
         * State 4 reports a recording already running on the remote. Client voice is forced off,
         * so no microphone stream opens. The position continues from the remote's value, and while
         * paused the resume time is 0, so getRecordPosition returns that position unchanged.
         */
        private void notifyRecordRestore(long position, boolean paused)
        {
            Log.d(RECORDER, "Started");
            isRecordClientVoice = false;
            wakeLockAcquire();
            openRecorderStream();
            isRecording = true;
            isRecordPaused = paused;
            recordPosition = position;
            recordTimeResume = paused ? 0 : SystemClock.uptimeMillis();
            if (recordStateListener != null) recordStateListener.onStarted();
        }

        /**
         * A duplicate start is only logged. Otherwise it takes the wake lock, opens the microphone
         * stream if asked for, and starts timing from 0 at the current uptime.
         */
        private void notifyRecordStarted()
        {
            if (isRecording)
            {
                Log.e(RECORDER, "Already started!");
            } else
            {
                Log.d(RECORDER, "Started");
                wakeLockAcquire();
                openRecorderStream();
                isRecording = true;
                recordPosition = 0;
                recordTimeResume = SystemClock.uptimeMillis();
                if (recordStateListener != null) recordStateListener.onStarted();
            }
        }

        private void notifyRecordPaused()
        {
            if (!isRecording)
            {
                Log.e(RECORDER, "Not started!");
            } else if (isRecordPaused)
            {
                Log.e(RECORDER, "Already paused!");
            } else
            {
                Log.d(RECORDER, "Paused");
                isRecordPaused = true;
                // Adds the span since the last resume; e.g. resumed at uptime 10000 and paused at
                // 13500 adds 3500 ms to recordPosition.
                recordPosition += SystemClock.uptimeMillis() - recordTimeResume;
                recordTimeResume = 0;
                pauseRecorderStream();
                if (recordStateListener != null) recordStateListener.onPaused();
            }
        }

        private void notifyRecordResume()
        {
            if (!isRecording)
            {
                Log.e(RECORDER, "Not started!");
            } else if (!isRecordPaused)
            {
                Log.e(RECORDER, "Already resume!");
            } else
            {
                Log.d(RECORDER, "Resume");
                isRecordPaused = false;
                // recordPosition is not touched on resume because it already holds the total up to
                // the pause.
                recordTimeResume = SystemClock.uptimeMillis();
                resumeRecorderStream();
                if (recordStateListener != null) recordStateListener.onResume();
            }
        }

        private void notifyRecordStopped()
        {
            if (!isRecording)
            {
                Log.e(RECORDER, "Already stopped!");
            } else
            {
                Log.d(RECORDER, "Stopped");
                // The stream is closed before the flags reset, and the wake lock is released only
                // if media playback is not also running.
                closeRecorderStream();
                isRecording = false;
                isRecordPaused = false;
                recordPosition = 0;
                recordTimeResume = 0;
                if (recordStateListener != null) recordStateListener.onStopped();
                if (!isRecording && !isPlaying) wakeLockRelease();
            }
        }

        /**
         * Any unknown record state lands here. Unlike notifyRecordStopped, it resets without
         * checking isRecording and always tells the listener onFailed.
         */
        private void notifyRecordFailed()
        {
            Log.d(RECORDER, "failed");
            closeRecorderStream();
            isRecording = false;
            isRecordPaused = false;
            recordPosition = 0;
            recordTimeResume = 0;
            if (recordStateListener != null) recordStateListener.onFailed();
            if (!isRecording && !isPlaying) wakeLockRelease();
        }

        /**
         * Each tool has an opened and a closed notifier. They set the flag read by
         * isRequestMouseMode and the toggle methods, and they inform both the tool's own listener
         * and the shared tools listener.
         */
        private void notifyBrushOpened()
        {
            Log.d("RemoteBrush", "opened，mode=" + brushMode);
            isBrushOpened = true;
            if (brushStateListener != null) brushStateListener.onBrushOpened(this);
            if (toolsStateListener != null) toolsStateListener.onBrushOpened(this);
        }

        private void notifyBrushClosed()
        {
            Log.d("RemoteBrush", "closed");
            isBrushOpened = false;
            if (brushStateListener != null) brushStateListener.onBrushClosed(this);
            if (toolsStateListener != null) toolsStateListener.onBrushClosed(this);
        }

        private void notifySpotOpened()
        {
            Log.d("RemoteSpot", "opened");
            isSpotOpened = true;
            if (spotStateListener != null) spotStateListener.onSpotOpened(this);
            if (toolsStateListener != null) toolsStateListener.onSpotOpened(this);
        }

        private void notifySpotClosed()
        {
            Log.d("RemoteSpot", "closed");
            isSpotOpened = false;
            if (spotStateListener != null) spotStateListener.onSpotClosed(this);
            if (toolsStateListener != null) toolsStateListener.onSpotClosed(this);
        }

        private void notifyGlassOpened()
        {
            Log.d("RemoteGlass", "opened");
            isGlassOpened = true;
            if (glassStateListener != null) glassStateListener.onGlassOpened(this);
            if (toolsStateListener != null) toolsStateListener.onGlassOpened(this);
        }

        private void notifyGlassClosed()
        {
            Log.d("RemoteGlass", "closed");
            isGlassOpened = false;
            if (glassStateListener != null) glassStateListener.onGlassClosed(this);
            if (toolsStateListener != null) toolsStateListener.onGlassClosed(this);
        }

        private void notifyDrawingBoardOpened()
        {
            Log.d("RemoteDrawingBoard", "opened");
            isDrawingBoardOpened = true;
            if (drawingBoardStateListener != null) drawingBoardStateListener.onDrawingBoardOpened(this);
            if (toolsStateListener != null) toolsStateListener.onDrawingBoardOpened(this);
        }

        private void notifyDrawingBoardClosed()
        {
            Log.d("RemoteDrawingBoard", "closed");
            isDrawingBoardOpened = false;
            if (drawingBoardStateListener != null) drawingBoardStateListener.onDrawingBoardClosed(this);
            if (toolsStateListener != null) toolsStateListener.onDrawingBoardClosed(this);
        }

        /**
         * Both resume notifiers only forward to the event listener. setupMediaProjection calls the
         * pad variant after projection starts.
         */
        @Override
        public void notifyResumePcScreen()
        {
            if (eventListener != null) eventListener.onResumePcScreen();
        }

        @Override
        public void notifyResumePadScreen()
        {
            if (eventListener != null) eventListener.onResumePadScreen();
        }

        @Override
        public void setOnEventListener(OnEventListener l)
        {
            eventListener = l;
        }

        /**
         * Returns the id of the media currently tracked as an event, without the audio suffix. It
         * returns null when no event is open, which also happens when the school, classroom or
         * teacher id was missing when playback started.
         */
        private String getMediaId()
        {
            if (avEvent != null)
            {
                String id = avEvent.id;
                if (id.endsWith(AUDIO_TYPE))
                    id = id.substring(0, id.length() - AUDIO_TYPE.length());
                return id;
            }
            return null;
        }

        /**
         * Stamps the end time and reports audio or video by the suffix, stripping it for the
         * listener. The event is then dropped whether or not a listener was set.
         */
        private void stopAVEvent()
        {
            if (avEvent != null)
            {
                avEvent.endTime = System.currentTimeMillis();
                if (eventListener != null)
                {
                    String id = avEvent.id;
                    if (id.endsWith(AUDIO_TYPE))
                    {
                        id = id.substring(0, id.length() - AUDIO_TYPE.length());
                        eventListener.onAudioEvent(id, avEvent.beginTime, avEvent.endTime,
                            avEvent.schoolId, avEvent.classroomId, avEvent.teacherId);
                    } else
                        eventListener.onVideoEvent(id, avEvent.beginTime, avEvent.endTime,
                            avEvent.schoolId, avEvent.classroomId, avEvent.teacherId);
                }
                avEvent = null;
            }
        }

        /**
         * Opens an event only when all three Config ids are set. Otherwise avEvent stays null, and
         * later stops and getMediaId see nothing.
         */
        private void startAVEvent(@NonNull String id)
        {
            String schoolId = Config.SchoolId;
            String classroomId = Config.ClassroomId;
            String teacherId = Config.TeacherId;
            if (schoolId != null && classroomId != null && teacherId != null)
            {
                avEvent = new DocumentEvent(schoolId, classroomId, teacherId);
                avEvent.id = id;
                avEvent.beginTime = System.currentTimeMillis();
                if (eventListener != null)
                {
                    if (id.endsWith(AUDIO_TYPE))
                    {
                        id = id.substring(0, id.length() - AUDIO_TYPE.length());
                        eventListener.onAudioEvent(id, avEvent.beginTime, -1,
                            avEvent.schoolId, avEvent.classroomId, avEvent.teacherId);
                    } else
                        eventListener.onVideoEvent(id, avEvent.beginTime, -1,
                            avEvent.schoolId, avEvent.classroomId, avEvent.teacherId);
                }
            }
        }

        private void stopPPTEvent()
        {
            if (pptEvent != null)
            {
                pptEvent.endTime = System.currentTimeMillis();
                if (eventListener != null)
                    eventListener.onPPTEvent(pptEvent.id, pptEvent.beginTime, pptEvent.endTime,
                        pptEvent.schoolId, pptEvent.classroomId, pptEvent.teacherId);
                pptEvent = null;
            }
        }

        private void startPPTEvent(@NonNull String id)
        {
            String schoolId = Config.SchoolId;
            String classroomId = Config.ClassroomId;
            String teacherId = Config.TeacherId;
            if (schoolId != null && classroomId != null && teacherId != null)
            {
                pptEvent = new DocumentEvent(schoolId, classroomId, teacherId);
                pptEvent.id = id;
                pptEvent.beginTime = System.currentTimeMillis();
                if (eventListener != null)
                    eventListener.onPPTEvent(pptEvent.id, pptEvent.beginTime, -1,
                        pptEvent.schoolId, pptEvent.classroomId, pptEvent.teacherId);
            }
        }

        /**
         * Ignored if already playing. It takes the wake lock, refreshes tools and the global
         * window, tells the single and the registered listeners, and opens a usage event for
         * non-null ids.
         */
        private void notifyPlayStarted(String id)
        {
            if (isPlaying)
            {
                Log.e(PLAYER, "Already started!");
            } else
            {
                Log.d(PLAYER, "Started");
                wakeLockAcquire();
                isPlaying = true;
                globalTools.updateState();
                Config.updateGlobalWindow();
                if (playStateListener != null) playStateListener.onStarted();
                for (OnMediaPlayerStateListener l : mediaPlayerStateListeners)
                    l.onStarted(id);
                if (id != null) startAVEvent(id);
            }
        }

        /**
         * Pause and resume only flip isPlayPaused and tell the play listener; an impossible
         * transition is logged and ignored.
         */
        private void notifyPlayPaused()
        {
            if (!isPlaying)
            {
                Log.e(PLAYER, "Not started!");
            } else if (isPlayPaused)
            {
                Log.e(PLAYER, "Already paused!");
            } else
            {
                Log.d(PLAYER, "Paused");
                isPlayPaused = true;
                if (playStateListener != null) playStateListener.onPaused();
            }
        }

        private void notifyPlayResume()
        {
            if (!isPlaying)
            {
                Log.e(PLAYER, "Not started!");
            } else if (!isPlayPaused)
            {
                Log.e(PLAYER, "Already resume!");
            } else
            {
                Log.d(PLAYER, "Resume");
                isPlayPaused = false;
                if (playStateListener != null) playStateListener.onResume();
            }
        }

        /**
         * Clears all playback state and capabilities, closes the usage event and releases the wake
         * lock unless recording runs. It then restores projection if it was running when the media
         * opened.
         */
        private void notifyPlayStopped()
        {
            if (!isPlaying)
            {
                Log.e(PLAYER, "Already stopped!");
            } else
            {
                Log.d(PLAYER, "Stopped");
                isPlaying = false;
                isPlayPaused = false;
                canPause = false;
                canSeek = false;
                playDuration = playPosition = 0;
                globalTools.updateState();
                Config.updateGlobalWindow();
                if (playStateListener != null) playStateListener.onStopped();
                for (OnMediaPlayerStateListener l : mediaPlayerStateListeners)
                    l.onStopped(getMediaId());
                stopAVEvent();
                if (!isRecording && !isPlaying) wakeLockRelease();

                // 恢复投屏
                if (continueMiracast)
                {
                    // Projection reopens only while online and still allowed. Offline, this step
                    // is skipped and the flag below is still reset, so a later stop does not
                    // reopen it.
                    if (isOnline)
                    {
                        if (screenProjectionEnabled && !isScreenProjectionActive())
                        {
                            Log.w("---", "恢复投屏");
                            openScreenProjection();
                        }
                    }
                    if (!isScreenProjectionActive())
                        Log.e("---", "恢复投屏失败");
                    continueMiracast = false; // 必须重置，避免影响下次操作
                }
            }
        }

        private void notifyPlayFailed()
        {
            Log.e(PLAYER, "无法播放");
            // notifyPlayStopped tells the listeners only of a playback that had started.
            boolean wasPlaying = isPlaying;
            notifyPlayStopped();
            if (!wasPlaying)
                for (OnMediaPlayerStateListener l : mediaPlayerStateListeners)
                    l.onStopped(getMediaId());
            Toast.makeText(getApplicationContext(), "无效的媒体文件", Toast.LENGTH_LONG).show();
        }

        /**
         * Set by the prepared notice and cleared on close. It is separate from the thumbnails,
         * which alone decide isPPTOpened.
         */
        private boolean pptPrepared;

        @Override
        public boolean isPPTPrepared()
        {
            return pptPrepared;
        }

        /**
         * A null or empty document id clears pptId and opens no usage event; otherwise the id is
         * kept and a PPT event starts.
         */
        private void notifyPPTPrepared(String docId)
        {
            pptPrepared = true;
            globalTools.updateState();
            Config.updateGlobalWindow();
            Log.w("Rentevio_PPT", "打开：" + docId);
            if (docId != null && docId.length() > 0)
            {
                pptId = docId;
                startPPTEvent(docId);
            } else
            {
                pptId = null;
            }
        }

        /**
         * Host placeholders in the thumbnail URLs are replaced with the server IP. An empty or
         * null list clears thumbnails and id, which makes isPPTOpened false. Listeners get the
         * current page, which this method leaves unchanged.
         */
        private void notifyPPTOpened(String[] urls, String docId)
        {
            if (urls != null && urls.length > 0)
            {
                pptThumbnails = getRealUrls(urls);
                if (docId != null && docId.length() > 0)
                    pptId = docId;
                else
                    pptId = null;
            } else
            {
                pptThumbnails = null;
                pptId = null;
            }
            if (pptStateListener != null) pptStateListener.onPPTOpened(this);
            if (pptThumbnailsChangedListener != null)
                pptThumbnailsChangedListener.onPPTThumbnailsChanged(pptThumbnails, pptCurrentPage);
            globalTools.updateState();
            Config.updateGlobalWindow();
            Log.w("Rentevio_PPT", "更新缩略图：" + docId);
        }

        /**
         * The caller passes slideIndex + 1, so the page stored and reported here counts from 1.
         */
        private void notifyPPTChanged(int page)
        {
            pptCurrentPage = page;
            if (pptStateListener != null) pptStateListener.onPPTPageChanged(this, pptCurrentPage);
            if (pptThumbnailsChangedListener != null)
                pptThumbnailsChangedListener.onPPTThumbnailsChanged(pptThumbnails, pptCurrentPage);
        }

        /**
         * Resets page, thumbnails, id and prepared flag, tells thumbnail listeners null with page
         * 0, and closes the usage event last.
         */
        private void notifyPPTClosed()
        {
            Log.w("Rentevio_PPT", "关闭" + pptId);
            pptId = null;
            pptThumbnails = null;
            pptCurrentPage = 0;
            pptPrepared = false;
            if (pptThumbnailsChangedListener != null)
                pptThumbnailsChangedListener.onPPTThumbnailsChanged(null, pptCurrentPage);
            if (pptStateListener != null) pptStateListener.onPPTClosed(this);
            globalTools.updateState();
            Config.updateGlobalWindow();
            stopPPTEvent();
        }

        /**
         * Stores the flag and forwards it; going offline calls this with false.
         */
        private void notifyCustomAppState(boolean enabled)
        {
            customAppEnabled = enabled;
            if (customAppStateChangedListener != null)
                customAppStateChangedListener.onCustomAppStateChanged(enabled);
        }

        @Override
        public boolean isCustomAppEnabled()
        {
            return customAppEnabled;
        }

        @Override
        public void setOnCustomAppStateChangedListener(OnCustomAppStateChangedListener l)
        {
            customAppStateChangedListener = l;
        }

        /**
         * Asks the remote for a capture. The image comes back as MsgResponseScreenshot carrying
         * the same code and is saved in onUnhandleMessage.
         */
        private void requestScreenshot(int requestCode)
        {
            Msg msg = new MsgRequestScreenshot(requestCode);
            sendMsgAsync(null, msg);
        }

        @Override
        public void screenshotAndSave()
        {
            requestScreenshot(REQUEST_CODE_SCREENSHOT_AND_SAVE);
        }

        /**
         * While projecting, the phone captures its own screen, hiding the global window during the
         * capture, and copies the JPEG into Pictures under the app files directory. Otherwise the
         * remote is asked for its screen and the window collapses.
         */
        @Override
        public void screenshotTest()
        {
            if (isScreenProjectionActive())
            {
                screenshot(new OnScreenshotListener()
                {
                    @Override
                    public void onScreenshotStart()
                    {
                        Config.setGlobalWindowVisible(false);
                    }

                    @Override
                    public void onScreenshotResult(File file)
                    {
                        Config.setGlobalWindowVisible(true);
                        Config.collapseGlobalWindow();
                        File imageDir = new File(Config.getAppFilesDir(), "Pictures");
                        File dest = new File(imageDir, Util.addDateTime(null) + ".jpg");
                        // The test listener is told the copied path only if the copy succeeded and
                        // the copy is media-scanned; on failure nothing is reported.
                        if (FileUtil.copyFileTo(file, dest))
                        {
                            FileUtil.fileScan(getApplicationContext(), dest);
                            if (screenshotResultListener != null)
                                screenshotResultListener.onScreenshotTest(dest.getAbsolutePath());
                        }
                    }
                });
            } else
            {
                requestScreenshot(REQUEST_CODE_SCREENSHOT_AND_TEST);
                Config.collapseGlobalWindow();
            }
        }

        /**
         * Save requests with a subject name copy the image into a per-subject album folder on
         * external storage and delete the original on success. After a failed copy, or without a
         * subject, the original file is media-scanned instead. The toast always shows the original
         * file name.
         */
        private void notifyScreenshotResult(int requestCode, @NonNull File file)
        {
            if (requestCode == REQUEST_CODE_SCREENSHOT_AND_SAVE)
            {
                Context context = RemoteControlService.this.getApplicationContext();
                String subjectName = Config.SubjectName;
                if (!TextUtils.isEmpty(subjectName))
                {// 保存到爱学派目录下
                    File saveDirectory = new File(Environment.getExternalStorageDirectory(),
                        "爱学派/爱学派相册/" + subjectName);
                    File copy = new File(saveDirectory, file.getName());
                    if (FileUtil.copyFileTo(file, copy))
                    {
                        file.delete();
                        FileUtil.fileScan(context, copy);
                        Log.i(TAG, "保存爱学派截图成功：" + copy.getAbsolutePath());
                    } else
                    {
                        FileUtil.fileScan(context, file);
                        Log.i(TAG, "保存爱学派截图失败：" + copy.getAbsolutePath());
                    }
                } else
                {
                    FileUtil.fileScan(context, file);
                    Log.i(TAG, "保存截图成功：" + file.getAbsolutePath());
                }
                Toast.makeText(context, "截图另存为：" + file.getName(), Toast.LENGTH_SHORT).show();
            } else if (REQUEST_CODE_SCREENSHOT_AND_TEST == requestCode)
            {
                FileUtil.fileScan(getApplicationContext(), file);
                if (screenshotResultListener != null)
                    screenshotResultListener.onScreenshotTest(file.getAbsolutePath());
            } else
            {
                Log.e(getClass().getSimpleName(), "未处理的截图数据");
            }
        }

        /**
         * Any code other than the test code is treated as a save request.
         */
        @Override
        public void screenshot(int requestCode)
        {
            if (requestCode == REQUEST_CODE_SCREENSHOT_AND_TEST)
                screenshotTest();
            else
                screenshotAndSave();
        }

        @Override
        public void setOnScreenshotResultListener(OnScreenshotResultListener l)
        {
            screenshotResultListener = l;
        }

        /**
         * The flag is applied at once, but the tools state refreshes 300 ms later through the UI
         * handler.
         */
        @Override
        public void setForceShowBroadcast(boolean show)
        {
            globalTools.setForceShowBroadcast(show);
            getUiHandler().postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    globalTools.updateState();
                }
            }, 300);
        }

        @Override
        public void setExtraViewEnabled(boolean enable)
        {
            globalTools.setExtraViewEnabled(enable);
            getUiHandler().postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    globalTools.updateState();
                    Config.updateGlobalWindow();
                }
            }, 300);
        }

        @Override
        public void updateGlobalTools()
        {
            globalTools.updateState();
            Config.updateGlobalWindow();
        }

        /**
         * Creates the lock once. The isHeld check keeps acquire from stacking, because a
         * reference-counted wake lock needs one release per acquire and wakeLockRelease releases
         * once.
         */
        private void wakeLockAcquire()
        {
            if (wakeLock == null)
            {
                PowerManager pm = (PowerManager) RemoteControlService.this.getSystemService(Context.POWER_SERVICE);
                wakeLock = pm.newWakeLock(PowerManager.ON_AFTER_RELEASE | PowerManager.PARTIAL_WAKE_LOCK, "IK_Remote");
            }
            if (!wakeLock.isHeld())
                wakeLock.acquire();
        }

        private void wakeLockRelease()
        {
            if (wakeLock != null && wakeLock.isHeld())
            {
                wakeLock.release();
            }
        }

        /**
         * Handles messages the base class passed on. Most state changes are posted with
         * runOnUiThread, so notify methods and listeners run on the UI thread, and unknown types
         * go back to the base implementation.
         */
        @Override
        protected void onUnhandleMessage(INetworkUtils networkUtils, final String srcIp, final Msg msg)
        {
            if (msg instanceof MsgHeartbeat)
            {
                Log.i("----", "MsgHeartbeat");
            } else if (msg instanceof MsgServerInfo)
            {
                Log.i(getClass().getSimpleName(), msg.toString());
            } else if (msg instanceof MsgMediaRecordState)
            {
                final MsgMediaRecordState record = (MsgMediaRecordState) msg;
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Record states: 1 started, 0 stopped, 2 paused, 3 resumed, 4 restored
                        // with position and paused flag; any other value counts as failure.
                        switch (record.state)
                        {
                            case 1:
                                notifyRecordStarted();
                                break;
                            case 0:
                                notifyRecordStopped();
                                break;
                            case 2:
                                notifyRecordPaused();
                                break;
                            case 3:
                                notifyRecordResume();
                                break;
                            case 4:
                                notifyRecordRestore(record.position, record.paused);
                                break;
                            default:
                                notifyRecordFailed();
                                break;
                        }
                    }
                });
            } else if (msg instanceof MsgBrushState)
            {
                final MsgBrushState brush = (MsgBrushState) msg;
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // The mode is stored before the open or close notice, so the opened log
                        // and listeners see the new mode.
                        brushMode = brush.mode;
                        if (brush.state == 1)
                            notifyBrushOpened();
                        else
                            notifyBrushClosed();
                    }
                });
            } else if (msg instanceof MsgSpotState)
            {
                final MsgSpotState spot = (MsgSpotState) msg;
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Any state other than opened counts as closed; the glass and drawing
                        // board branches below use 1 for opened the same way.
                        if (spot.state == MsgSpotState.STATE_OPEND)
                            notifySpotOpened();
                        else
                            notifySpotClosed();
                    }
                });
            } else if (msg instanceof MsgGlassState)
            {
                final MsgGlassState glass = (MsgGlassState) msg;
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (glass.state == 1)
                            notifyGlassOpened();
                        else
                            notifyGlassClosed();
                    }
                });
            } else if (msg instanceof MsgDrawingBoardState)
            {
                final MsgDrawingBoardState drawingBoard = (MsgDrawingBoardState) msg;
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (drawingBoard.state == 1)
                            notifyDrawingBoardOpened();
                        else
                            notifyDrawingBoardClosed();
                    }
                });
            } else if (msg instanceof MsgMediaPlayer)
            {
                final MsgMediaPlayer request = (MsgMediaPlayer) msg;
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Pull requests for a locally served file: action 4 seeks MediaFileSrv to
                        // the offset, action 1 asks it to send that many bytes, other actions are
                        // ignored.
                        switch (request.action)
                        {
                            case 4:
                                seekMediaFile(request.offset);
                                break;
                            case 1:
                                sendMediaData(request.bytes);
                                break;
                        }
                    }
                });
            } else if (msg instanceof MsgMediaPlayState)
            {
                final MsgMediaPlayState play = (MsgMediaPlayState) msg;
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Any state not listed, including the stopped state, goes to
                        // notifyPlayStopped.
                        switch (play.state)
                        {
                            case MsgMediaPlayState.STATE_STARTED:
                                notifyPlayStarted(play.id);
                                break;
                            case MsgMediaPlayState.STATE_PAUSED:
                                notifyPlayPaused();
                                break;
                            case MsgMediaPlayState.STATE_RESUME:
                                notifyPlayResume();
                                break;
                            case MsgMediaPlayState.STATE_FAILED:
                                notifyPlayFailed();
                                break;
                            default:
                                notifyPlayStopped();
                                break;
                        }
                    }
                });
            } else if (msg instanceof MsgMediaPlayInfo)
            {
                final MsgMediaPlayInfo play = (MsgMediaPlayInfo) msg;
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Info is applied only while playing. Non-positive values keep the
                        // previous ones, and canSeek and canPause are updated only together with a
                        // positive duration. Values are divided by 1000, e.g. 93500 becomes 93.
                        if (isPlaying())
                        {
                            if (play.position > 0)
                                playPosition = play.position / 1000;
                            if (play.duration > 0)
                            {
                                playDuration = play.duration / 1000;
                                canSeek = play.canSeek;
                                canPause = play.canPause;
                            }
                            if (playStateListener != null)
                                playStateListener.onUpdateInfo(playPosition, playDuration, canSeek, canPause);
                        }
                    }
                });
            } else if (msg instanceof MsgEditText)
            {
                final MsgEditText edit = (MsgEditText) msg;
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // The remote asks for text input. The editor opens in a new task with the
                        // content as an extra, and SINGLE_TOP reuses an editor already on top.
                        Intent intent = new Intent(getApplicationContext(), TextEditorActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        intent.putExtra("content", edit.content);
                        startActivity(intent);
                    }
                });
            } else if (msg instanceof MsgConfigChanged)
            {
                final MsgConfigChanged config = (MsgConfigChanged) msg;
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        int remoteScreenWidth = config.screenWidth;
                        int remoteScreenHeight = config.screenHeight;
                        // Non-positive sizes are ignored. Listeners get unavailable, then
                        // available, then the new size, the same sequence a reconnect would
                        // produce, followed by the size change.
                        if (remoteScreenWidth > 0 && remoteScreenHeight > 0)
                        {
                            Client client = RemoteControlBinder.this.client;
                            if (client != null)
                            {
                                client.remoteScreenWidth = remoteScreenWidth;
                                client.remoteScreenHeight = remoteScreenHeight;
                            }
                            if (remoteDeviceStateListener != null)
                            {
                                remoteDeviceStateListener.onRemoteDeviceUnavailable(RemoteControlBinder.this);
                                remoteDeviceStateListener.onRemoteDeviceAvailable(RemoteControlBinder.this);
                                remoteDeviceStateListener.onRemoteDeviceSizeChanged(RemoteControlBinder.this,
                                    remoteScreenWidth, remoteScreenHeight);
                            }
                        }
                    }
                });
            } else if (msg instanceof MsgPPT)
            {
                final MsgPPT ppt = (MsgPPT) msg;
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        switch (ppt.action)
                        {
                            // Slide indexes from the remote count from 0 and are stored counting
                            // from 1; showPPTPage subtracts 1 again when sending.
                            case MsgPPT.ACTION_THUMBNAIL:
                                notifyPPTOpened(ppt.urls, ppt.id);
                                break;
                            case MsgPPT.ACTION_NOTIFY_SLIDE_CHANGED:
                                notifyPPTChanged(ppt.slideIndex + 1);
                                break;
                            case MsgPPT.ACTION_NOTIFY_QUIT:
                                notifyPPTClosed();
                                break;
                            case MsgPPT.ACTION_NOTIFY_PREPARED:
                                notifyPPTPrepared(ppt.id);
                                break;
                        }
                    }
                });
            } else if (msg instanceof MsgCommon)
            {
                final int action = ((MsgCommon) msg).action;
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        switch (action)
                        {
                            // Only action 0 is acted on and disconnects; other actions are
                            // ignored.
                            case 0:
                                disconnect();
                                Logger.i("断开连接, MsgCommon.ACTION_DISCONNECT");
                                break;
                        }
                    }
                });
            } else if (msg instanceof MsgForceStopAllMedia)
            {
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Stops local projection and playback and then tells the listener, so it
                        // sees both already stopped.
                        closeScreenProjection();
                        stopPlayBack();
                        if (forceStopMediaListener != null)
                            forceStopMediaListener.onForceStopMedia();
                    }
                });
            } else if (msg instanceof MsgCustomAppState)
            {
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        notifyCustomAppState(((MsgCustomAppState) msg).enabled);
                    }
                });
            } else if (msg instanceof MsgScreenState)
            {
                final MsgScreenState screen = (MsgScreenState) msg;
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Any state other than turn-on counts as off. notifyScreenOn sets
                        // isBlackScreen to true, so here turn-on means the black screen is shown.
                        if (screen.state != MsgScreenState.STATE_TURN_ON)
                            notifyScreenOff();
                        else
                            notifyScreenOn();
                    }
                });
            } else if (msg instanceof MsgResponseScreenshot)
            {
                final MsgResponseScreenshot params = (MsgResponseScreenshot) msg;
                // The image bytes are written on the receiving thread, and only the result
                // handling moves to the UI thread. Empty data or a failed write drops the response
                // without any callback.
                if (params.dataLength > 0)
                {
                    final int requestCode = params.requestCode;
                    File imageDir = new File(Config.getAppFilesDir(), "Pictures");
                    final File imageFile = new File(imageDir, Util.addDateTime(null) + ".jpg");
                    if (FileUtil.bytes2File(imageFile, params.data))
                    {
                        networkUtils.runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                notifyScreenshotResult(requestCode, imageFile);
                            }
                        });
                    }
                }
            } else if (msg instanceof MsgAudioPlayState)
            {
                final MsgAudioPlayState args = (MsgAudioPlayState) msg;
                networkUtils.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        onAudioStateChanged(args.position, args.duration, args.pause);
                    }
                });
            } else if (msg instanceof MsgAudioPlayStop)
            {
                networkUtils.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        onAudioStoped();
                    }
                });
            } else if (msg instanceof MsgLiveData)
            {
                final MsgLiveData args = (MsgLiveData) msg;
                networkUtils.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // While the live player is open the frame is accepted. Otherwise a MsgLive
                        // with action 0 for the frame's session is sent, which the log records as
                        // a repeated close request.
                        if (isLivePlayerActivated)
                            return;
                        MsgLive response = new MsgLive();
                        response.sessionId = args.sessionId;
                        response.action = 0;
                        sendMsgAsync(null, response);
                        Log.w(TAG, "LivePlayer关闭远程桌面失败，再次请求关闭");
                    }
                });
            } else if (msg instanceof MsgLiveClose)
            {
                networkUtils.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        Log.i(TAG, "LivePlayer远程桌面已关闭");
                    }
                });
            } else
            {
                super.onUnhandleMessage(networkUtils, srcIp, msg);
            }
        }

        /**
         * Every outgoing message passes through the interceptor before the base send. This
         * includes messages from the stream classes, which hold this binder as their network
         * utils.
         */
        @Override
        public void sendMsgAsync(List<String> sendTo, Msg msg)
        {
            messageInterceptor.defaultHandle(msg);
            super.sendMsgAsync(sendTo, msg);
        }

        @Override
        public void setLivePlayerActivated(boolean activated)
        {
            isLivePlayerActivated = activated;
        }

        /**
         * Relaunches the app's launcher activity in a cleared task; it does nothing if the package
         * has no launch intent.
         */
        private void gotoMainPage()
        {
            Intent i = getPackageManager().getLaunchIntentForPackage(
                getApplicationContext().getPackageName());
            if (i != null)
            {
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                getApplicationContext().startActivity(i);
            }
        }

        /**
         * Opens the player activity for the given id in a cleared new task; callers pass the id
         * they just handed to openVideo or openAudio.
         */
        private void gotoMediaPlayer(String id)
        {
            Context context = RemoteControlService.this.getApplicationContext();
            Intent intent = new Intent(context, MediaPlayerActivity.class).putExtra("id", id);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(intent);
        }

        /**
         * Runs once per online transition. It sends the saved brush settings, starts the admin web
         * server, informs listeners and starts projection unless auto-link cancelled it. It shows
         * the tools, registers the open-file receiver, sends the login info once and updates the
         * notification and global window.
         */
        @Override
        protected void onAttachMessager()
        {
            super.onAttachMessager();
            if (!isOnline)
            {
                isOnline = true;

                messageInterceptor.start();
                // Sends the persisted brush color and size, so the remote matches the local
                // settings from the first stroke.
                syncBrushColor();
                syncBrushSize();

                // Only admins serve local files. For others webServer stays null, and openVideo
                // and openAudio stream local files through MediaFileSrv.
                if (Config.isAdmin()) startWebServer();

                if (clientStateListener != null)
                    clientStateListener.online(this);
                if (clientStateListener2 != null)
                    clientStateListener2.online(this);
                if (remoteDeviceStateListener != null)
                {
                    remoteDeviceStateListener.onRemoteDeviceAvailable(this);
                    int width = getRemoteDeviceScreenWidth();
                    int height = getRemoteDeviceScreenHeight();
                    if (width > 0 && height > 0)
                        remoteDeviceStateListener.onRemoteDeviceSizeChanged(this, width, height);
                }
                // Projection starts automatically unless an auto-link listener reports it
                // cancelled.
                if (autoLinkListener == null || !autoLinkListener.isAutoMiracastCancelled())
                    openScreenProjection();

                // show can throw, and the log text refers to a missing permission. It is caught so
                // the remaining steps of going online still run.
                try
                {
                    globalTools.show();
                } catch (Exception e)
                {
                    Log.e(getClass().getSimpleName(), "没有权限");
                    e.printStackTrace();
                }

                // 启动广播接收器
                IntentFilter filter = new IntentFilter();
                filter.addAction(NOTIFICATION_ACTION_APP_HOME);
                filter.addAction(NOTIFICATION_ACTION_TOGGLE_MEDIA_ROUTE);
                filter.addAction(ACTION_OPEN_PPT);
                filter.addAction(ACTION_OPEN_VIDEO);
                filter.addAction(ACTION_OPEN_AUDIO);
                filter.addAction(ACTION_OPEN_IMAGE);
                notificationReceiver = new BroadcastReceiver()
                {
                    @Override
                    public void onReceive(Context context, Intent intent)
                    {
                        String action = intent.getAction();
                        // Toggles projection from the notification and then collapses the status
                        // bar so the result is visible.
                        if (NOTIFICATION_ACTION_TOGGLE_MEDIA_ROUTE.equals(action))
                        {
                            if (isScreenProjectionActive())
                            {
                                closeScreenProjection();
                            } else
                            {
                                gotoLauncherEnabled = false;
                                openScreenProjection();
                            }
                            OSUtil.collapseStatusBar(getApplicationContext());
                        } else if (NOTIFICATION_ACTION_APP_HOME.equals(action))
                        {
                            Intent i = getPackageManager().getLaunchIntentForPackage(
                                getApplicationContext().getPackageName());
                            if (i != null)
                            {
                                i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                                context.startActivity(i);
                            }
                        } else if (ACTION_OPEN_PPT.equals(action))
                        {
                            String path = intent.getStringExtra("url");
                            String docId = intent.getStringExtra("id");
                            if (!TextUtils.isEmpty(path))
                            {
                                if (path.startsWith(File.separator))
                                {
                                    path = "file://" + path;
                                }
                                Log.d("打开外部文件", path);
                                openDocument(Uri.parse(path), docId);
                                closeScreenProjection();
                                gotoMainPage();
                            }
                        } else if (ACTION_OPEN_VIDEO.equals(action))
                        {
                            String path = intent.getStringExtra("url");
                            String vId = intent.getStringExtra("id");
                            // Without an id the path itself serves as id, so opening the same path
                            // again while it plays is detected as already playing.
                            if (vId == null) vId = path;
                            if (!TextUtils.isEmpty(path))
                            {
                                if (path.startsWith(File.separator))
                                {
                                    path = "file://" + path;
                                }
                                Log.d("打开外部视频", path);
                                openVideo(Uri.parse(path), vId);
                                gotoMediaPlayer(vId);
                            }
                        } else if (ACTION_OPEN_AUDIO.equals(action))
                        {
                            String path = intent.getStringExtra("url");
                            String vId = intent.getStringExtra("id");
                            if (vId == null) vId = path;
                            if (!TextUtils.isEmpty(path))
                            {
                                if (path.startsWith(File.separator))
                                {
                                    path = "file://" + path;
                                }
                                Log.d("打开外部音视", path);
                                openAudio(Uri.parse(path), vId);
                                gotoMediaPlayer(vId);
                            }
                        } else if (ACTION_OPEN_IMAGE.equals(action))
                        {
                            String path = intent.getStringExtra("url");
                            String docId = intent.getStringExtra("id");
                            if (!TextUtils.isEmpty(path))
                            {
                                if (path.startsWith(File.separator))
                                {
                                    path = "file://" + path;
                                }
                                Log.d("打开外部图片", path);
                                openImage(Uri.parse(path), docId);
                                gotoMainPage();
                            }
                        }
                    }
                };
                // Only apps signed as this one (the permission is the manifest's) send these actions.
                String permission = getPackageName() + ".permission.OPEN_FILE";
                // Android 13 added the export flag argument, and the receiver is marked exported
                // there so other apps holding the permission can deliver these actions.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                    RemoteControlService.this.registerReceiver(notificationReceiver, filter, permission, null, Context.RECEIVER_EXPORTED);
                else
                    RemoteControlService.this.registerReceiver(notificationReceiver, filter, permission, null);

                // 发送登陆信息
                if (Config.LoginInfo != null)
                {
                    // The login message is sent once and cleared, so later reconnects do not send
                    // it again.
                    sendMsgAsync(null, Config.LoginInfo);
                    Config.LoginInfo = null;
                }
                showNotification("已连接到" + getServerIp());
                // Other components learn of the online state through this broadcast;
                // onDetachMessager sends the offline counterpart.
                RemoteControlService.this.sendBroadcast(new Intent("com.rentevio.ik.State.online"));
                Config.updateGlobalWindowShowingState();
                Config.expandGlobalWindow();
            }
        }

        /**
         * Runs once per offline transition. isOnline is cleared first, so notifyPlayStopped cannot
         * reopen projection. Each tool is then reset through its normal notifier, so listeners see
         * every close, before listeners hear the device is gone.
         */
        @Override
        protected void onDetachMessager()
        {
            super.onDetachMessager();
            if (isOnline)
            {
                isOnline = false;
                initAction = 0;
                mouseMode = false;
                brushMode = 0;
                openMiracastNoneAction = false;

                messageInterceptor.stop();
                Config.setInternalDesktopLiveButtonActivated(false);
                Config.setExternalDesktopLiveButtonActivated(false);

                stopWebServer();
                closePlayerStream();
                // These notifiers only log when nothing was running, so calling them
                // unconditionally is enough.
                notifyRecordStopped();
                notifyPlayStopped();
                onAudioStoped();
                notifyBrushClosed();
                notifySpotClosed();
                notifyGlassClosed();
                notifyDrawingBoardClosed();
                notifyScreenOff();
                notifyPPTClosed();
                closeScreenProjection();
                // Restores the default allowance for the next session; the projection itself was
                // closed on the line above.
                setScreenProjectionEnabled(true);// 恢复默认
                notifyCustomAppState(false);
                // Pairs with the registration in onAttachMessager, which runs only while online.
                RemoteControlService.this.unregisterReceiver(notificationReceiver);

                if (remoteDeviceStateListener != null)
                    remoteDeviceStateListener.onRemoteDeviceUnavailable(this);
                if (clientStateListener != null)
                    clientStateListener.offline(this);
                if (clientStateListener2 != null)
                    clientStateListener2.offline(this);
                globalTools.hide();
                showNotification("已断开连接");
                RemoteControlService.this.sendBroadcast(new Intent("com.rentevio.ik.State.offline"));
                // Admins get a toast when no local IP remains after going offline.
                if (getLocalIP() == null && Config.isAdmin())
                {
                    Toast.makeText(getContext(), R.string.rentevio__toast_wifi_disconnected, Toast.LENGTH_LONG).show();
                }
                Config.updateGlobalWindowShowingState();
            }
        }

        /**
         * When an auto-connect toast is wanted, it sleeps 500 ms on the calling thread before
         * reporting success.
         */
        @Override
        public void onClientConnected(String serverIp)
        {
            Log.d(getClass().getSimpleName(), "onClientConnected()");
            Logger.d("已连接大屏, onClientConnected(" + serverIp + ")");
            if (autoConnectToast)
            {
                try
                {
                    Thread.sleep(500);// 等待连接成功
                } catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
                notifyAutoConnectSuccess();
            }
        }

        /**
         * A non-zero reason starts a disconnect on a new thread, because disconnect blocks in
         * Client.stop while joining the client thread.
         */
        @Override
        public void onClientDisconnected(final String serverIp, int reason)
        {
            Log.d(getClass().getSimpleName(), "onClientDisconnected()");
            if (reason != 0)
            {
                new Thread()
                {
                    @Override
                    public void run()
                    {
                        disconnect();
                        Logger.i("心跳包超时，断开连接, onClientDisconnected(" + serverIp + ")");
                    }
                }.start();
            }
        }

        /**
         * Shows the failure only for a manual connect, reports auto-connect failure, and then
         * disconnects on a separate thread for the same blocking reason.
         */
        @Override
        public void onInitError()
        {
            if (connectFailToast)
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        RemoteControlService.this.showNotification("初始化socket失败");
                        Toast.makeText(getContext(), R.string.rentevio__connect_fail, Toast.LENGTH_LONG).show();
                    }
                });
            if (autoConnectToast) notifyAutoConnectFail();
            new Thread()
            {
                @Override
                public void run()
                {
                    disconnect();
                    Logger.i("断开连接, onInitError()");
                }
            }.start();
        }

        /**
         * Same handling as an init error, followed by a ping of the server IP through ServerTest.
         */
        @Override
        public void onClientConnectFail(final String serverIp)
        {
            if (connectFailToast)
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        RemoteControlService.this.showNotification("连接" + serverIp + "失败");
                        Toast.makeText(getContext(), R.string.rentevio__connect_fail, Toast.LENGTH_LONG).show();
                    }
                });
            if (autoConnectToast) notifyAutoConnectFail();
            new Thread()
            {
                @Override
                public void run()
                {
                    disconnect();
                    Logger.i("连接失败，断开连接, onClientConnectFail(" + serverIp + ")");
                }
            }.start();
            ServerTest.ping(serverIp);
        }

        @Override
        public boolean isOnline()
        {
            return isOnline;
        }

        @Override
        public boolean isAndroidPlatform()
        {
            // The platform defaults to pc in Client and changes only when MsgServerInfo arrives,
            // so a client that is still connecting is not treated as Android.
            return client != null && "android".equals(client.platform);
        }

        @Override
        public boolean isSupportStudentManage()
        {
            return client != null && client.supportStudent;
        }

        @Override
        public String getServerIp()
        {
            return client != null ? client.serverIp : "";
        }

        @Override
        public String getServerName()
        {
            return client != null ? client.serverName : "";
        }

        /**
         * connect first clears both toast flags. The failure toast is then enabled only if the
         * client now targets this IP, which does not happen when connect returned early because
         * the client is disabled.
         */
        @Override
        public void connect2(String serverIp)
        {
            connect(serverIp);
            Client client = this.client;
            connectFailToast = client != null && client.serverIp.equals(serverIp);
        }

        @Override
        public void setOnAutoLinkListener(OnAutoLinkListener l)
        {
            autoLinkListener = l;
        }

        /**
         * Updates the existing auto-link toast text; if no toast was created by
         * notifyAutoFinderStart nothing is shown.
         */
        private void notifyAutoConnecting()
        {
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    if (toast != null)
                    {
                        toast.setText("大屏自动链接中");
                        toast.show();
                    }
                }
            });
        }

        /**
         * Schedules the toast dismissal 3000 ms later, switches it to the success text and informs
         * the auto-link listener.
         */
        private void notifyAutoConnectSuccess()
        {
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    getUiHandler().postDelayed(dismissToastTask, 3000);
                    if (toast != null)
                        toast.setText("大屏链接成功", R.mipmap.toast_icon_success);
                    if (autoLinkListener != null)
                        autoLinkListener.onAutoLinkSuccess();
                }
            });
        }

        private void notifyAutoConnectFail()
        {
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    getUiHandler().postDelayed(dismissToastTask, 3000);
                    if (toast != null)
                        toast.setText("大屏连接失败，请手动连接", R.mipmap.toast_icon_failure);
                    if (autoLinkListener != null)
                        autoLinkListener.onAutoLinkFail();
                }
            });
        }

        /**
         * Cancels any pending dismissal and dismisses the old toast before making a new one, so
         * only one auto-link toast exists at a time.
         */
        @Override
        public void notifyAutoFinderStart()
        {
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    getUiHandler().removeCallbacks(dismissToastTask);
                    dismissToastTask.run();
                    toast = new MyToast(getApplicationContext());
                    toast.setText("", R.mipmap.elective_icon_refresh);
                    toast.show();
                    if (autoLinkListener != null)
                        autoLinkListener.onAutoLinkStart();
                }
            });
        }

        /**
         * Hides the toast without nulling it, so a later notify call can show it again with new
         * text.
         */
        @Override
        public void notifyAutoFinderWaitNextStep()
        {
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    getUiHandler().removeCallbacks(dismissToastTask);
                    if (toast != null)
                        toast.dismiss();
                }
            });
        }

        /**
         * When nothing was found, the failure text stays for 3000 ms; otherwise the toast closes
         * at once. The listener is told in both cases.
         */
        @Override
        public void notifyAutoFinderStop(final boolean notFound)
        {
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    if (notFound)
                    {
                        getUiHandler().postDelayed(dismissToastTask, 3000);
                        if (toast != null)
                        {
                            toast.setText("大屏连接失败，请手动连接", R.mipmap.toast_icon_failure);
                            toast.show();
                        }
                    } else
                    {
                        getUiHandler().removeCallbacks(dismissToastTask);
                        dismissToastTask.run();
                    }
                    if (autoLinkListener != null)
                        autoLinkListener.onAutoLinkStop();
                }
            });
        }

        /**
         * Like connect2, but for auto-link: the toast flag is set only if the client targets this
         * IP, and the connecting text appears only while not yet online.
         */
        @Override
        public void connectFromAuto(String serverIp)
        {
            connect(serverIp);
            Client client = this.client;
            autoConnectToast = client != null && client.serverIp.equals(serverIp);
            if (!isOnline && autoConnectToast)
                notifyAutoConnecting();
        }

        /**
         * Uses the configured remote device port.
         */
        @Override
        public synchronized void connect(String serverIp)
        {
            connect(serverIp, Config.REMOTE_DEVICE_PORT);
        }

        /**
         * Synchronized with disconnect, so client replacement is atomic. A call for the IP already
         * held keeps the existing client, even one that is still waiting. A new IP stops the old
         * client, which joins its thread and detaches the messenger, before the new one starts.
         */
        @Override
        public synchronized void connect(String serverIp, int port)
        {
            connectFailToast = autoConnectToast = false;
            if (disableClient) return;
            if (client == null || !client.serverIp.equals(serverIp))
            {// 避免重复调用
                if (client != null)
                {
                    client.stop();
                    client = null;
                }
                //创建并启动新的客户端
                client = new Client(this, serverIp, port);
                client.start();
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        RemoteControlService.this.showNotification("正在尝试连接：" + serverIp);
                    }
                });
            }
        }

        /**
         * Stopping the client detaches the messenger, which drives the offline reset; the
         * notification update is posted to the UI thread.
         */
        @Override
        public synchronized void disconnect()
        {
            if (client != null)
            {
                client.stop();
                client = null;
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        RemoteControlService.this.showNotification("已断开连接");
                    }
                });
            }
        }

        /**
         * A new listener is told the current state at once; the second listener registered below
         * gets no immediate call.
         */
        @Override
        public void setOnClientStateListener(OnClientStateListener l)
        {
            clientStateListener = l;
            if (l != null)
            {
                if (isOnline) l.online(this);
                else l.offline(this);
            }
        }

        @Override
        public void setOnClientStateListener2(OnClientStateListener l)
        {
            clientStateListener2 = l;
        }

        /**
         * Replays the current state to the new listener, including the screen size when both
         * dimensions are known.
         */
        @Override
        public void setOnRemoteDeviceStateListener(OnRemoteDeviceStateListener l)
        {
            remoteDeviceStateListener = l;
            if (l != null)
            {
                if (isOnline)
                {
                    l.onRemoteDeviceAvailable(this);
                    int width = getRemoteDeviceScreenWidth();
                    int height = getRemoteDeviceScreenHeight();
                    if (width > 0 && height > 0)
                        l.onRemoteDeviceSizeChanged(this, width, height);
                } else
                {
                    l.onRemoteDeviceUnavailable(this);
                }
            }
        }

        @Override
        public int getRemoteDeviceScreenWidth()
        {
            return client != null ? client.remoteScreenWidth : 0;
        }

        @Override
        public int getRemoteDeviceScreenHeight()
        {
            return client != null ? client.remoteScreenHeight : 0;
        }

        @Override
        public String getRemoteDeviceFtpServer()
        {
            return client != null ? client.ftpServer : null;
        }

        @Override
        public String getRemoteDeviceHttpServer()
        {
            return client != null ? client.httpServer : null;
        }

        @Override
        public String getRealUrl(String url)
        {
            String serverIp = getServerIp();
            if (serverIp != null && url != null)
            {
                return url.replace("#host#", serverIp).replace("$HOST", serverIp);
            }
            return url;
        }

        /**
         * Builds a new array with the same replacement as getRealUrl; every element must be
         * non-null.
         */
        @Override
        public String[] getRealUrls(String... urls)
        {
            String serverIp = getServerIp();
            if (serverIp != null && urls != null)
            {
                String[] result = new String[urls.length];
                for (int i = 0; i < urls.length; i++)
                    result[i] = urls[i].replace("#host#", serverIp).replace("$HOST", serverIp);
                return result;
            }
            return urls;
        }

        @Override
        public void setOnOperationModeChangedListener(OnOperationModeChangedListener l)
        {
            onOperationModeChangedListener = l;
        }

        /**
         * Volatile because it is read and written from different threads. Going offline resets it
         * without notifying the listener.
         */
        private volatile boolean mouseMode;

        /**
         * The listener fires only when the flag actually changes, here and in clearMouseModeFlag.
         */
        @Override
        public void setMouseModeFlag()
        {
            if (mouseMode) return;
            mouseMode = true;
            if (onOperationModeChangedListener != null)
                onOperationModeChangedListener.onOperationModeChanged();
        }

        @Override
        public void clearMouseModeFlag()
        {
            if (!mouseMode) return;
            mouseMode = false;
            if (onOperationModeChangedListener != null)
                onOperationModeChangedListener.onOperationModeChanged();
        }

        /**
         * Mouse mode is requested while the flag is set or any of the brush, spot, glass or
         * drawing board tools is open.
         */
        @Override
        public boolean isRequestMouseMode()
        {
            return mouseMode || isDrawingBoardOpened() || isSpotOpened() || isBrushOpened() || isGlassOpened();
        }

        @Override
        public boolean isRecording()
        {
            return isRecording;
        }

        @Override
        public boolean isRecordPaused()
        {
            return isRecording && isRecordPaused;
        }

        /**
         * Example: 4000 ms accumulated and resumed at uptime 20000, read at uptime 21500, returns
         * 5500.
         */
        @Override
        public long getRecordPosition()
        {
            long position = recordPosition;
            if (recordTimeResume > 0)
                position += SystemClock.uptimeMillis() - recordTimeResume;
            return position;
        }

        /**
         * Resumes a paused recording (action 3) or starts a new one (action 1); a running
         * recording is left alone. Local state changes only when the remote answers with
         * MsgMediaRecordState.
         */
        @Override
        public void startRecord(boolean enableClientVoice)
        {
            if (!isOnline) return;
            if (isRecordPaused())
            {
                Msg msg = new MsgMediaRecord(3);
                sendMsgAsync(null, msg);
            } else if (!isRecording())
            {// 重复录音需要先停止后再录制
                // Stored before sending, so openRecorderStream knows whether to capture the
                // microphone when the started state arrives.
                isRecordClientVoice = enableClientVoice;
                MsgMediaRecord msg = new MsgMediaRecord(1);
                msg.enableClientVoice = enableClientVoice;
                sendMsgAsync(null, msg);
            }
        }

        @Override
        public void pauseRecord()
        {
            if (!isOnline) return;
            if (isRecording())
            {
                Msg msg = new MsgMediaRecord(2);
                sendMsgAsync(null, msg);
            }
        }

        @Override
        public void stopRecord()
        {
            if (!isOnline) return;
            if (isRecording())
            {
                Msg msg = new MsgMediaRecord(0);
                sendMsgAsync(null, msg);
            }
        }

        /**
         * Sends action 4 without the online check the other record requests have.
         */
        @Override
        public void playRecord()
        {
            Msg msg = new MsgMediaRecord(4);
            sendMsgAsync(null, msg);
        }

        @Override
        public void setOnRecordStateListener(OnRecordStateListener l)
        {
            recordStateListener = l;
        }

        @Override
        public boolean isBrushOpened()
        {
            return isBrushOpened;
        }

        @Override
        public int getBrushMode()
        {
            return brushMode;
        }

        @Override
        public void openBrush(int mode)
        {
            MsgBrush msg = new MsgBrush(1);
            msg.mode = mode;
            sendMsgAsync(null, msg);
        }

        @Override
        public void closeBrush()
        {
            Msg msg = new MsgBrush(0);
            sendMsgAsync(null, msg);
        }

        /**
         * Opening uses write mode. isBrushOpened flips only when MsgBrushState comes back, so a
         * second toggle before the reply sends another open.
         */
        @Override
        public void toggleBrush()
        {
            if (!isOnline) return;
            if (isBrushOpened)
                closeBrush();
            else
                openBrush(BRUSH_MODE_WRITE);
        }

        @Override
        public void clearBrushCache()
        {
            MsgBrush msg = new MsgBrush(2);
            sendMsgAsync(null, msg);
        }

        /**
         * Action 3 carries the color and action 5 the size. The setters persist the value first,
         * so it survives restarts and is resent by onAttachMessager on the next connect.
         */
        private void syncBrushColor()
        {
            MsgBrush msg = new MsgBrush(3);
            msg.color = brushColor;
            sendMsgAsync(null, msg);
        }

        @Override
        public void setBrushColor(int color)
        {
            brushColor = color;
            Config.getPreferences().edit().putInt(PREFERENCE_KEY_BRUSH_COLOR, color).apply();
            syncBrushColor();
        }

        @Override
        public int getBrushColor()
        {
            return brushColor;
        }

        private void syncBrushSize()
        {
            MsgBrush msg = new MsgBrush(5);
            msg.size = brushSize;
            sendMsgAsync(null, msg);
        }

        @Override
        public void setBrushSize(int size)
        {
            brushSize = size;
            Config.getPreferences().edit().putInt(PREFERENCE_KEY_BRUSH_SIZE, size).apply();
            syncBrushSize();
        }

        @Override
        public int getBrushSize()
        {
            return brushSize;
        }

        @Override
        public void setOnBrushStateListener(OnBrushStateListener l)
        {
            brushStateListener = l;
        }

        @Override
        public boolean isSpotOpened()
        {
            return isSpotOpened;
        }

        /**
         * The spot, glass and drawing board toggles only send requests, and their flags change
         * when the matching state message returns.
         */
        @Override
        public void toggleSpot()
        {
            if (!isOnline) return;
            if (isSpotOpened)
                sendMsgAsync(null, new MsgSpot(MsgSpot.ACTION_REQUEST_CLOSE));
            else
                sendMsgAsync(null, new MsgSpot(MsgSpot.ACTION_REQUEST_OPEN));
        }

        @Override
        public void toggleSpotShape()
        {
            sendMsgAsync(null, new MsgSpot(MsgSpot.ACTION_SHAPE));
        }

        @Override
        public void setOnSpotStateListener(OnSpotStateListener l)
        {
            spotStateListener = l;
        }

        @Override
        public boolean isGlassOpened()
        {
            return isGlassOpened;
        }

        @Override
        public void toggleGlass()
        {
            if (!isOnline) return;
            if (isGlassOpened)
                sendMsgAsync(null, new MsgGlass(0));
            else
                sendMsgAsync(null, new MsgGlass(1));
        }

        @Override
        public void setOnGlassStateListener(OnGlassStateListener l)
        {
            glassStateListener = l;
        }

        @Override
        public boolean isDrawingBoardOpened()
        {
            return isDrawingBoardOpened;
        }

        @Override
        public void toggleDrawingBoard()
        {
            if (!isOnline) return;
            if (isDrawingBoardOpened)
                sendMsgAsync(null, new MsgDrawingBoard(0));
            else
                sendMsgAsync(null, new MsgDrawingBoard(1));
        }

        @Override
        public void setOnDrawingBoardStateListener(OnDrawingBoardStateListener l)
        {
            drawingBoardStateListener = l;
        }

        @Override
        public boolean isBlackScreen()
        {
            return isBlackScreen;
        }

        /**
         * While the black screen is shown TURN_OFF is requested, else TURN_ON; isBlackScreen
         * follows MsgScreenState rather than this request.
         */
        @Override
        public void toggleBlackScreen()
        {
            if (!isOnline) return;
            if (isBlackScreen)
                sendMsgAsync(null, new MsgScreen(MsgScreen.ACTION_REQUEST_TURN_OFF));
            else
                sendMsgAsync(null, new MsgScreen(MsgScreen.ACTION_REQUEST_TURN_ON));
        }

        @Override
        public void setOnBlackScreenStateListener(OnBlackScreenStateListener l)
        {
            blackScreenStateListener = l;
        }

        /**
         * Both screen notifiers also refresh the global tools and window, because the black screen
         * state appears there.
         */
        private void notifyScreenOn()
        {
            Log.d("RemoteScreen", "on");
            isBlackScreen = true;
            if (blackScreenStateListener != null) blackScreenStateListener.onBlackScreenOpened(this);
            if (toolsStateListener != null) toolsStateListener.onBlackScreenOpened(this);
            globalTools.updateState();
            Config.updateGlobalWindow();
        }

        private void notifyScreenOff()
        {
            Log.d("RemoteScreen", "off");
            isBlackScreen = false;
            if (blackScreenStateListener != null) blackScreenStateListener.onBlackScreenClosed(this);
            if (toolsStateListener != null) toolsStateListener.onBlackScreenClosed(this);
            globalTools.updateState();
            Config.updateGlobalWindow();
        }

        @Override
        public void toggleCamera()
        {
            sendMsgAsync(null, new MsgPCCamera());
        }

        @Override
        public boolean isPPTOpened()
        {
            return pptThumbnails != null;
        }

        @Override
        public String[] getPPTThumbnails()
        {
            return pptThumbnails;
        }

        @Override
        public String getPPTId()
        {
            return pptId;
        }

        @Override
        public int getPPTCurrentPage()
        {
            return pptCurrentPage;
        }

        /**
         * With no presentation opened, an F5 key event is sent to the remote instead of the
         * fullscreen action.
         */
        @Override
        public void showPPTFullscreen()
        {
            if (isPPTOpened())
            {
                MsgPPT msg = new MsgPPT();
                msg.action = MsgPPT.ACTION_FULLSCREEN;
                sendMsgAsync(null, msg);
            } else
            {
                // 未打开PPT时向大屏发送F5按键
                MsgKeyEvent msg = new MsgKeyEvent();
                msg.keyCode = KeyEvent.KEYCODE_F5;
                sendMsgAsync(null, msg);
            }
        }

        /**
         * Pages count from 1 here, e.g. page 3 is sent as slide index 2. The listener is told at
         * once, but pptCurrentPage changes only when the remote's slide-changed notice arrives.
         */
        @Override
        public void showPPTPage(int page)
        {
            MsgPPT msg = new MsgPPT();
            msg.action = MsgPPT.ACTION_GOTO_SLIDE;
            msg.slideIndex = page - 1;
            sendMsgAsync(null, msg);
            if (pptStateListener != null) pptStateListener.onPPTPageChanged(this, page);
        }

        @Override
        public void setOnPPTStateListener(OnPPTStateListener l)
        {
            pptStateListener = l;
        }

        @Override
        public void setOnPPTThumbnailsChangedListener(OnPPTThumbnailsChangedListener l)
        {
            pptThumbnailsChangedListener = l;
        }

        @Override
        public int getVolume()
        {
            return Config.getPreferences().getInt(PREFERENCE_KEY_VOLUME, 70);
        }

        /**
         * The volume is stored locally and sent unchanged; no range check is applied.
         */
        @Override
        public void setVolume(int volume)
        {
            Config.getPreferences().edit().putInt(PREFERENCE_KEY_VOLUME, volume).apply();
            MsgVolume msg = new MsgVolume();
            msg.volume = volume;
            sendMsgAsync(null, msg);
        }

        /**
         * continueMiracast records whether projection should return when this media stops, and a
         * null id never brings it back. An active projection is closed before the open request is
         * sent.
         */
        private void openMedia(String mediaId, String url)
        {
            // 打开媒体文件时，如果已经投屏，则取消投屏
            if (mediaId == null)
                continueMiracast = false;
            else
                continueMiracast = isScreenProjectionActive();
            if (isScreenProjectionActive())
            {
                closeScreenProjection();
            }
            Msg msg = new MsgOpenURL(mediaId, url, MsgOpenURL.RES_TYPE_MEDIA);
            sendMsgAsync(null, msg);
        }

        /**
         * Replaces any previous file server and closes projection; MediaFileSrv then answers the
         * remote's MsgMediaPlayer requests. Unlike openMedia, continueMiracast is left unchanged.
         */
        private void openMediaFile(File file)
        {
            closeMediaFile();
            if (isScreenProjectionActive())
                closeScreenProjection();
            mediaFileSrv = new MediaFileSrv(this, file);
            mediaFileSrv.open();
        }

        private void seekMediaFile(long offset)
        {
            if (mediaFileSrv != null)
                mediaFileSrv.seekTo(offset);
        }

        private void sendMediaData(int bytes)
        {
            if (mediaFileSrv != null)
                mediaFileSrv.sendData(bytes);
        }

        private void closeMediaFile()
        {
            if (mediaFileSrv != null)
            {
                mediaFileSrv.close();
                mediaFileSrv = null;
            }
        }

        private String uri2url(Uri uri)
        {
            if (isAndroidPlatform())
            {
                String url = getRemoteDeviceHttpServer();
                if (url != null)
                {
                    if (url.endsWith(File.separator))
                        return url + uri.getPath().substring(1);
                    else
                        return url + uri.getPath();
                }
            }
            return uri.toString();
        }

        @Override
        public void openVideo(Uri uri)
        {
            openVideo(uri, null);
        }

        /**
         * Reopening the id of the media already tracked as an event returns early. Local files
         * under 2 GiB reach the remote by web-server URL when on the same subnet and the server is
         * running; other local files are streamed through MediaFileSrv.
         */
        @Override
        public void openVideo(Uri uri, String videoId)
        {
            if (videoId != null && videoId.equals(getMediaId()))
            {
                Log.e("----", "当前正在播放");
                return;
            }
            // Each open clears the other kind's id, so at most one of videoId and audioId is set.
            this.videoId = videoId;
            this.audioId = null;

            if (ContentResolver.SCHEME_FILE.equals(uri.getScheme()))
            {
                File file = new File(uri.getPath());
                if (isSameNet() && webServer != null && file.length() < WEB_SERVER_FILE_LIMIT)
                {
                    openMedia(videoId, WebServer.getURL(file));
                } else
                {
                    openMediaFile(file);
                }
            } else
            {
                openMedia(videoId, uri2url(uri));
            }
        }

        @Override
        public void openAudio(Uri uri)
        {
            openAudio(uri, null);
        }

        @Override
        public void openAudio(Uri uri, String audioId)
        {
            if (audioId != null && audioId.equals(getMediaId()))
            {
                Log.e("----", "当前正在播放");
                return;
            }
            this.audioId = audioId;
            this.videoId = null;

            if (ContentResolver.SCHEME_FILE.equals(uri.getScheme()))
            {
                File file = new File(uri.getPath());
                if (isSameNet() && webServer != null && file.length() < WEB_SERVER_FILE_LIMIT)
                {
                    // Audio ids carry the suffix so the remote reports them back as audio; a null
                    // id stays null.
                    openMedia(audioId != null ? (audioId + AUDIO_TYPE) : audioId, WebServer.getURL(file));
                } else
                {
                    openMediaFile(file);
                }
            } else
            {
                openMedia(audioId != null ? (audioId + AUDIO_TYPE) : audioId, uri2url(uri));
            }
        }

        @Override
        public void openImage(Uri uri)
        {
            openImage(uri, null);
        }

        /**
         * Local files are handed to FileManager.checkAndOpen; any other URI is sent to the remote
         * as an image URL with the given id. openDocument below follows the same split.
         */
        @Override
        public void openImage(Uri uri, String imageId)
        {
            if (ContentResolver.SCHEME_FILE.equals(uri.getScheme()))
            {
                FileManager.getInstance().checkAndOpen(new File(uri.getPath()));
            } else
            {
                Msg msg = new MsgOpenURL(imageId, uri2url(uri), MsgOpenURL.RES_TYPE_IMAGE);
                sendMsgAsync(null, msg);
            }
        }

        @Override
        public void openDocument(Uri uri)
        {
            openDocument(uri, null);
        }

        @Override
        public void openDocument(Uri uri, String docId)
        {
            if (ContentResolver.SCHEME_FILE.equals(uri.getScheme()))
            {
                FileManager.getInstance().checkAndOpen(new File(uri.getPath()));
            } else
            {
                Msg msg = new MsgOpenURL(docId, uri2url(uri), MsgOpenURL.RES_TYPE_DOCUMENT);
                sendMsgAsync(null, msg);
            }
        }

        /**
         * Returns the last requested id only while playing; the audio getter below works the same
         * way.
         */
        @Override
        public String getVideoId()
        {
            return isPlaying ? videoId : null;
        }

        @Override
        public String getAudioId()
        {
            return isPlaying ? audioId : null;
        }

        @Override
        public boolean isPlaying()
        {
            return isPlaying;
        }

        @Override
        public boolean isPlayPaused()
        {
            return isPlaying && isPlayPaused;
        }

        /**
         * Both capabilities come from MsgMediaPlayInfo and are reset to false when playback stops.
         */
        @Override
        public boolean canPause()
        {
            return canPause;// 只检查是否允许暂停
        }

        @Override
        public boolean canSeek()
        {
            return canSeek;
        }

        /**
         * Undoes the division applied to MsgMediaPlayInfo, e.g. 93 is sent as 93000; nothing is
         * sent unless playing.
         */
        @Override
        public void seekTo(long position)
        {
            if (isPlaying())
            {
                MsgMediaPlay msg = new MsgMediaPlay(4);
                msg.position = position * 1000;
                sendMsgAsync(null, msg);
            }
        }

        /**
         * Only resumes a paused playback with action 3; it never starts new media.
         */
        @Override
        public void startPlay()
        {
            if (!isOnline) return;
            if (isPlayPaused())
            {
                Msg msg = new MsgMediaPlay(3);
                sendMsgAsync(null, msg);
            }
        }

        @Override
        public void pausePlay()
        {
            if (!isOnline) return;
            if (isPlaying())
            {
                Msg msg = new MsgMediaPlay(2);
                sendMsgAsync(null, msg);
            }
        }

        @Override
        public void stopPlayBack()
        {
            if (!isOnline) return;
            if (isPlaying())
            {
                Msg msg = new MsgMediaPlay(0);
                sendMsgAsync(null, msg);
            }
        }

        /**
         * Sends a stop for the given id whether or not anything is playing locally.
         */
        @Override
        public void stopPlayBack(String href)
        {
            if (!isOnline) return;
            MsgMediaPlay msg = new MsgMediaPlay(0);
            msg.id = href;
            sendMsgAsync(null, msg);
        }

        @Override
        public void setOnPlayStateListener(OnPlayStateListener l)
        {
            playStateListener = l;
        }

        /**
         * The contains check keeps each listener once; release clears the list.
         */
        @Override
        public void registerOnMediaPlayerStateListener(OnMediaPlayerStateListener l)
        {
            if (!mediaPlayerStateListeners.contains(l))
                mediaPlayerStateListeners.add(l);
        }

        @Override
        public void unregisterOnMediaPlayerStateListener(OnMediaPlayerStateListener l)
        {
            mediaPlayerStateListeners.remove(l);
        }

        @Override
        public void setOnForceStopMediaListener(OnForceStopMediaListener l)
        {
            forceStopMediaListener = l;
        }

        @Override
        public MediaProjection getExternalMediaProjection()
        {
            return externalMediaProjection;
        }

        @Override
        public void setExternalMediaProjection(MediaProjection mediaProjection)
        {
            setExternalMediaProjection(mediaProjection, true);
        }

        /**
         * Registers the stop callback on the UI handler. With sharing, the projection starts
         * screen streaming. Without it, a screenshot waiting for a projection is completed with
         * the saved path and listener.
         */
        @Override
        public void setExternalMediaProjection(MediaProjection mediaProjection, boolean sharing)
        {
            externalMediaProjection = mediaProjection;
            if (externalMediaProjection != null)
                externalMediaProjection.registerCallback(mMediaProjectionCallback, getUiHandler());
            if (sharing)
                openScreenProjection();
            else if (screenshotListener != null)
                screenshot(mediaProjection, screenshotSavePath, screenshotListener);
        }

        /**
         * Completes the waiting screenshot with a null file, the same result as a failed capture.
         */
        @Override
        public void notifyScreenshotFailed()
        {
            Log.e(TAG, "用户拒绝屏幕截图权限");
            if (screenshotListener != null)
                screenshotListener.onScreenshotResult(null);
        }

        @Override
        public boolean isScreenProjectionActive()
        {
            return screenStream != null;
        }

        /**
         * Unlike toggleScreenProjection, it works only while online and marks the start so
         * setupMediaProjection does not switch apps afterwards.
         */
        @Override
        public void openMiracast()
        {
            if (isOnline && !isScreenProjectionActive())
            {
                openMiracastNoneAction = true;
                openScreenProjection();
            }
        }

        @Override
        public void closeMiracast()
        {
            closeScreenProjection();
        }

        /**
         * When the system stops the projection, streaming closes and the external projection is
         * forgotten, so the next open has to obtain a new one.
         */
        private final MediaProjection.Callback mMediaProjectionCallback = new MediaProjection.Callback()
        {
            @Override
            public void onStop()
            {
                closeMiracast();
                if (externalMediaProjection != null)
                {
                    externalMediaProjection.unregisterCallback(mMediaProjectionCallback);
                    externalMediaProjection = null;
                }
            }
        };

        /**
         * Prefers the external projection. Otherwise, on Android 5 and later it launches
         * MediaProjectionActivity to obtain one, and on older releases it only shows a toast.
         */
        void openScreenProjection()
        {
            if (!isOnline) return;
            if (externalMediaProjection != null)
            {
                setupMediaProjection(externalMediaProjection);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            {
                Log.w("---", "请求MediaProjection对象");
                Intent intent = new Intent(RemoteControlService.this.getApplicationContext(), MediaProjectionActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                RemoteControlService.this.startActivity(intent);
            } else
            {
                Toast.makeText(RemoteControlService.this.getApplicationContext(),
                    R.string.rentevio__screen_projection_not_available, Toast.LENGTH_SHORT).show();
            }
        }

        private void requestOpenAxpApp()
        {
            Context context = RemoteControlService.this.getApplicationContext();
            Intent intent = new Intent(ACTION_REQUEST_OPEN_AXP_APP);
            intent.setData(Uri.parse("package:" + context.getPackageName()));
            context.sendBroadcast(intent);
        }

        private boolean gotoLauncherEnabled = Config.isAdmin();

        /**
         * Does nothing offline or while already streaming. Capture starts with release set only
         * for a projection not supplied externally, so stopping never releases an external one.
         * System audio is captured here only under a shared system UID; otherwise a broadcast asks
         * for it.
         */
        @Override
        public void setupMediaProjection(MediaProjection mediaProjection)
        {
            Log.w("---", "setupMediaProjection");
            if (!isOnline) return;
            if (screenStream == null)
            {
                Log.w("---", "开始投屏");
                screenStream = new ScreenStream(this);
                screenStream.start(getApplicationContext(), mediaProjection, mediaProjection != externalMediaProjection);
                if (!screenProjectionPaused && gotoLauncherEnabled)
                {
                }
                globalTools.updateState();
                Config.updateGlobalWindow();

                if (Config.isSharedSystemUid())
                {// 仅共享UID时录音
                    systemAudioStream = new SystemAudioStream(this);
                    systemAudioStream.start();
                } else
                {
                    RemoteControlService.this.sendBroadcast(new Intent("com.rentevio.ik.SystemAudio.open"));
                }
                if (miracastStateListener != null)
                    miracastStateListener.onMiracastOpened(this);
                if (toolsStateListener != null)
                    toolsStateListener.onMiracastOpened(this);
                RemoteControlService.this.sendBroadcast(new Intent("com.rentevio.ik.Miracast.opened"));

                // After starting, the classroom app is launched if not running, left alone after
                // openMiracast, and otherwise asked to come forward by broadcast.
                if (!Config.AxpRunning)
                {// 启动爱学派
                    Log.e(TAG, "打开投屏，同时启动爱学派");
                    SystemUtil.openApp(getApplicationContext(), "com.etiantian.pclass");
                } else if (openMiracastNoneAction)
                {
                    Log.e(TAG, "打开投屏，但不执行额外动作");
                    openMiracastNoneAction = false;
                } else
                {
                    Log.e(TAG, "打开投屏，同时切回爱学派");
                    requestOpenAxpApp();
                }

                // Closes open interactive tool windows and then signals that the pad screen is
                // shown.
                closeHDWindows();
                notifyResumePadScreen();
            }
        }

        /**
         * Returns true only if projection was active, and setScreenProjectionEnabled uses that to
         * forget a screen-off pause. It mirrors setup: capture stops, then in-process system audio
         * stops or a close broadcast goes out, then listeners and a closed broadcast follow.
         */
        boolean tearDownMediaProjection()
        {
            if (screenStream != null)
            {
                Log.w("---", "结束投屏");
                screenStream.stop();
                screenStream = null;
                gotoLauncherEnabled = Config.isAdmin();
                globalTools.updateState();
                Config.updateGlobalWindow();

                if (systemAudioStream != null)
                {
                    systemAudioStream.stop();
                    systemAudioStream = null;
                } else
                {
                    RemoteControlService.this.sendBroadcast(new Intent("com.rentevio.ik.SystemAudio.close"));
                }
                if (miracastStateListener != null)
                    miracastStateListener.onMiracastClosed(this);
                if (toolsStateListener != null)
                    toolsStateListener.onMiracastClosed(this);
                RemoteControlService.this.sendBroadcast(new Intent("com.rentevio.ik.Miracast.closed"));
                return true;
            }
            return false;
        }

        void closeScreenProjection()
        {
            tearDownMediaProjection();
        }

        /**
         * Starts true from the constructor and is restored to true on every offline transition.
         */
        private boolean screenProjectionEnabled;//是否允许投屏

        @Override
        public boolean isScreenProjectionEnabled()
        {
            return screenProjectionEnabled;
        }

        /**
         * Disabling also stops an active projection and forgets a screen-off pause; enabling only
         * allows projection and does not start it.
         */
        @Override
        public void setScreenProjectionEnabled(boolean enabled)
        {
            if (!enabled)
            {
                if (tearDownMediaProjection())
                    screenProjectionPaused = false;
            }
            if (screenProjectionEnabled != enabled)
            {
                screenProjectionEnabled = enabled;
            }
        }

        @Override
        public void toggleScreenProjection()
        {
            if (isScreenProjectionActive())
                closeScreenProjection();
            else
                openScreenProjection();
        }

        @Override
        public void setOnMiracastStateListener(OnMiracastStateListener l)
        {
            miracastStateListener = l;
        }

        @Override
        public void setOnToolsStateListener(OnToolsStateListener l)
        {
            toolsStateListener = l;
        }

        @Override
        public void hideMiracastTools()
        {
            globalTools.hide();
        }

        @Override
        public void openVoice()
        {
            openPlayerStream();
        }

        @Override
        public void closeVoice()
        {
            closePlayerStream();
        }

        @Override
        public boolean isScreenBroadcastActivated()
        {
            return screenBroadcast != null && screenBroadcast.isActivated();
        }

        /**
         * The live button state is set to the inverse of the current activation before the action
         * toggles it.
         */
        @Override
        public void toggleScreenBroadcast()
        {
            if (screenBroadcast != null)
            {
                Config.setInternalDesktopLiveButtonActivated(!screenBroadcast.isActivated());
                screenBroadcast.toggle(this);
            } else
            {
                Toast.makeText(RemoteControlService.this.getApplicationContext(), "学生控制服务没有连接到服务端", Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void setScreenBroadcastAction(IToolAction action)
        {
            screenBroadcast = action;
        }

        @Override
        public boolean isRaceActivated()
        {
            return race != null && race.isActivated();
        }

        @Override
        public void toggleRace()
        {
            if (race != null)
            {
                race.toggle(this);
            } else
            {
                Toast.makeText(RemoteControlService.this.getApplicationContext(), "学生控制服务没有连接到服务端", Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void setRaceAction(IToolAction action)
        {
            race = action;
        }

        @Override
        public void openRace()
        {
            if (race != null)
            {
                race.open(this);
            } else
            {
                Toast.makeText(RemoteControlService.this.getApplicationContext(), "学生控制服务没有连接到服务端", Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public boolean isRandomActivated()
        {
            return random != null && random.isActivated();
        }

        @Override
        public void toggleRandom()
        {
            if (random != null)
            {
                random.toggle(this);
            } else
            {
                Toast.makeText(RemoteControlService.this.getApplicationContext(), "学生控制服务没有连接到服务端", Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void setRandomAction(IToolAction action)
        {
            random = action;
        }

        @Override
        public void openRandom()
        {
            if (random != null)
            {
                random.open(this);
            } else
            {
                Toast.makeText(RemoteControlService.this.getApplicationContext(), "学生控制服务没有连接到服务端", Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public boolean isVoteActivated()
        {
            return vote != null && vote.isActivated();
        }

        @Override
        public void toggleVote()
        {
            if (vote != null)
            {
                vote.toggle(this);
            } else
            {
                Toast.makeText(RemoteControlService.this.getApplicationContext(), "学生控制服务没有连接到服务端", Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void setVoteAction(IToolAction action)
        {
            vote = action;
        }

        @Override
        public void openVote()
        {
            if (vote != null)
            {
                vote.open(this);
            } else
            {
                Toast.makeText(RemoteControlService.this.getApplicationContext(), "学生控制服务没有连接到服务端", Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public boolean isRewardActivated()
        {
            return reward != null && reward.isActivated();
        }

        @Override
        public void toggleReward()
        {
            if (reward != null)
            {
                reward.toggle(this);
            } else
            {
                Toast.makeText(RemoteControlService.this.getApplicationContext(), "学生控制服务没有连接到服务端", Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void setRewardAction(IToolAction action)
        {
            reward = action;
        }

        @Override
        public boolean isLockScreenActivated()
        {
            return lockScreen != null && lockScreen.isActivated();
        }

        @Override
        public void toggleLockScreen()
        {
            if (lockScreen != null)
            {
                lockScreen.toggle(this);
            } else
            {
                Toast.makeText(RemoteControlService.this.getApplicationContext(), "学生控制服务没有连接到服务端", Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void setLockScreenAction(IToolAction action)
        {
            lockScreen = action;
        }

        // 关闭所有已打开的互动工具窗口
        private void closeHDWindows()
        {
            // Each open tool is toggled closed, and closed ones are left as they are.
            if (isRaceActivated()) toggleRace();
            if (isRandomActivated()) toggleRandom();
            if (isRewardActivated()) toggleReward();
            if (isVoteActivated()) toggleVote();
        }

        /**
         * Both the local switch and the server's student support must be on.
         */
        @Override
        public boolean isStudentControlAvailable()
        {
            return isStudentControlAvailable && isSupportStudentManage();
        }

        @Override
        public void setStudentControlAvailable(boolean available)
        {
            isStudentControlAvailable = available;
            Config.updateGlobalWindow();
        }

        @Override
        public void screenshot(OnScreenshotListener listener)
        {
            screenshot(null, listener);
        }

        /**
         * Remembers the request and then captures with the external projection or the streaming
         * one. Without either, it starts ScreenshotActivity, and the saved listener is completed
         * later by setExternalMediaProjection(…, false) or notifyScreenshotFailed.
         */
        @Override
        public void screenshot(String savePath, OnScreenshotListener listener)
        {
            screenshotSavePath = savePath;
            screenshotListener = listener;
            // 判断媒体投影对象
            if (externalMediaProjection != null)
            {
                screenshot(externalMediaProjection, savePath, screenshotListener);
            } else if (screenStream != null)
            {
                screenshot(screenStream.mediaProjection, savePath, screenshotListener);
            } else
            {
                Context context = RemoteControlService.this.getApplicationContext();
                Intent intent = new Intent(context, ScreenshotActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        }

        /**
         * Wraps the listener so both callbacks run on the UI thread; a null projection reports a
         * null file at once.
         */
        private void screenshot(MediaProjection mediaProjection, String savePath, OnScreenshotListener listener)
        {
            if (mediaProjection == null)
            {
                Log.e("全局工具栏", "截图失败，mediaProjection == null");
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        listener.onScreenshotResult(null);
                    }
                });
            } else
            {
                screenshot(mediaProjection, null, 0, savePath, new OnScreenshotListener()
                {
                    @Override
                    public void onScreenshotStart()
                    {
                        runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                listener.onScreenshotStart();
                            }
                        });
                    }

                    @Override
                    public void onScreenshotResult(final File file)
                    {
                        runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                listener.onScreenshotResult(file);
                            }
                        });
                    }
                });
            }
        }

        /**
         * Joins any previous task on the calling thread before starting a new one, so at most one
         * capture runs; the rectangle and output width given here are null and 0.
         */
        private void screenshot(@NonNull MediaProjection mediaProjection, Rect rect, int outputWidth,
                                String savePath, OnScreenshotListener listener)
        {
            if (task != null)
            {
                try
                {
                    task.join();
                } catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
                task = null;
            }
            task = new ScreenshotTask(getApplicationContext(), mediaProjection, rect, outputWidth);
            task.setSavePath(savePath);
            task.setListener(listener);
            task.start();
        }

        /**
         * Owns one connection attempt. run creates the TcpClient, waits until the server's info
         * has arrived, attaches the socket as the binder's messenger and sends this device's info.
         * stop ends the wait, joins the thread, tears down the socket and detaches.
         */
        private class Client implements Runnable, IReceiver
        {
            /**
             * runing guards start and stop, quit ends the wait loop in run, and register is set
             * once MsgServerInfo arrives.
             */
            private AtomicBoolean runing = new AtomicBoolean(false);
            private AtomicBoolean quit = new AtomicBoolean(false);
            private AtomicBoolean register = new AtomicBoolean(false); // 服务器是否已响应
            private RemoteControlBinder binder;
            private Thread thread;
            private TcpClient tcpClient;

            private String serverIp;
            private int serverPort, versionCode;
            private volatile int maxClients;
            private volatile boolean supportStudent;
            private String versionName;
            private volatile String platform, ftpServer, httpServer, serverName;

            public volatile int remoteScreenWidth, remoteScreenHeight;

            /**
             * The platform stays pc until MsgServerInfo says otherwise. If package info cannot be
             * read, the version fields keep their defaults and the client still starts.
             */
            Client(RemoteControlBinder binder, String ip, int port)
            {
                this.binder = binder;
                this.serverIp = ip;
                this.serverPort = port;
                this.platform = "pc";
                try
                {
                    Context context = Config.getApp();
                    PackageManager pm = context.getPackageManager();
                    PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
                    versionName = pi.versionName;
                    versionCode = pi.versionCode;
                } catch (Exception e)
                {
                    e.printStackTrace();
                }
            }

            public void start()
            {
                if (!runing.get())
                {
                    runing.set(true);
                    (thread = new Thread(this)).start();
                }
            }

            /**
             * Only a started client stops. runing stays true and the binder is nulled, so a
             * stopped client is never restarted; connect always creates a new one.
             */
            public void stop()
            {
                if (runing.get())
                {
                    quit.set(true);
                    // The thread ends first, so a TCP client it has just made is stopped here too.
                    try
                    {
                        thread.join();
                    } catch (InterruptedException e)
                    {
                        e.printStackTrace();
                    }
                    if (tcpClient != null)
                    {
                        tcpClient.stop();
                        tcpClient.setReceiver(null);
                        tcpClient.setOnSocketStatuListener(null);
                        tcpClient = null;
                    }
                    thread = null;
                    binder.detachMessenger();
                    binder = null;
                    register.set(false);
                }
            }

            /**
             * Only MsgServerInfo is handled here. It fills the server details and sets register,
             * which releases the wait in run. Null URLs become empty strings, and student support
             * needs a version-5x server with a positive client limit.
             */
            @Override
            public void onReceive(String srcIp, byte[] buf, int offset, int length)
            {
                Msg msg = Msg.fromBytes(buf, offset, length);
                if (msg != null)
                {
                    if (msg instanceof MsgServerInfo)
                    {
                        MsgServerInfo servInfo = (MsgServerInfo) msg;
                        if (servInfo.ftpUrl != null)
                            ftpServer = binder.getRealUrl(servInfo.ftpUrl);
                        else
                            ftpServer = "";
                        if (servInfo.httpUrl != null)
                            httpServer = binder.getRealUrl(servInfo.httpUrl);
                        else
                            httpServer = "";
                        serverName = servInfo.name;
                        remoteScreenWidth = servInfo.screenWidth;
                        remoteScreenHeight = servInfo.screenHeight;
                        platform = servInfo.platform;
                        maxClients = servInfo.maxClients;
                        supportStudent = servInfo.version5x && maxClients > 0;
                        register.set(true); // 设置注册成功
                        Log.d(getClass().getSimpleName(), msg.toString());
                    }
                }
            }

            /**
             * Heartbeat sending is disabled for this client. The loop polls every 5 ms until the
             * server has registered or stop asked to quit.
             */
            @Override
            public void run()
            {
                // 创建TCP客户端
                tcpClient = new TcpClient(serverIp, serverPort);
                tcpClient.disableSendHeartbeatPacket();
                tcpClient.setReceiver(this);
                tcpClient.setOnSocketStatuListener(binder);
                tcpClient.start();
                // 等待服务器注册
                while (!quit.get() && !register.get())
                {
                    try
                    {
                        Thread.sleep(5);
                    } catch (InterruptedException e)
                    {
                        e.printStackTrace();
                    }
                }
                // Attaches only if not quitting. stop joins this thread before detaching, so
                // attach always happens before any detach.
                if (!quit.get())
                {
                    // 注册成功
                    binder.attachMessenger(tcpClient);
                    MsgClientInfo msg = new MsgClientInfo();
                    msg.mac = NetworkHelper.getMacAddress();
                    msg.platform = "android";
                    msg.versionCode = versionCode;
                    msg.versionName = versionName;
                    msg.admin = Config.isAdmin();
                    binder.sendMsgAsync(null, msg);
                }
            }
        }
    }

    /**
     * Bridges AudioRecorder frames to messages. Playback mode sends start, data and stop for
     * playback on the remote; recording mode sends only MsgVoiceData with timestamps. Pausing
     * drops frames instead of stopping the recorder.
     */
    private static final class ADTSStream implements AudioRecorder.OnStreamListener
    {
        private final boolean playback;
        private final INetworkUtils networkUtils;
        private byte[] streamBuffer;
        private boolean paused;

        ADTSStream(@NonNull INetworkUtils networkUtils, boolean playback)
        {
            this.playback = playback;
            this.networkUtils = networkUtils;
        }

        /**
         * The activation check keeps the same listener from being started twice on the shared
         * recorder; stop checks it the same way.
         */
        public void start()
        {
            if (!AudioRecorder.getInstance().isActivated(this))
            {
                AudioRecorder.getInstance().start(this);
            }
        }

        public void stop()
        {
            if (AudioRecorder.getInstance().isActivated(this))
            {
                AudioRecorder.getInstance().stop(this);
            }
        }

        private void setPaused(boolean paused)
        {
            this.paused = paused;
        }

        @Override
        public void onStreamStarted(AudioRecorder recorder, MediaFormat format)
        {
            if (playback)
            {
                Msg msg = new MsgAudioPlayStart(recorder.getSampleRate(), recorder.getChannels());
                networkUtils.sendMsgAsync(null, msg);
            }
        }

        @Override
        public void onStreamData(AudioRecorder recorder, byte[] buffer, int offset, int length, long presentationTimeUs, int flags)
        {
            if (!paused)
            {
                Msg msg;
                // Reserves 7 extra bytes per frame, the size of an ADTS header without CRC. The
                // buffer only grows, e.g. a 300-byte frame needs 307 bytes.
                int needed = 7 + length;
                if (streamBuffer == null || streamBuffer.length < needed)
                    streamBuffer = new byte[needed];
                if (playback)
                {
                    msg = new MsgAudioPlayData();
                } else
                {
                    msg = new MsgVoiceData(null, presentationTimeUs);
                }
                // length becomes the byte count written including the header, and only that many
                // bytes of the buffer are sent.
                length = recorder.copyWithHeader(buffer, offset, length, streamBuffer);
                msg.setBuffer(streamBuffer, 0, length);
                networkUtils.sendMsgAsync(null, msg);
            }
        }

        @Override
        public void onStreamStoped(AudioRecorder recorder)
        {
            if (playback)
            {
                Msg msg = new MsgAudioPlayStop();
                networkUtils.sendMsgAsync(null, msg);
            }
        }
    }

    /** 系统音频直播 */
    private static final class SystemAudioStream implements SystemAudioRecorder.OnStreamListener
    {
        /**
         * Uses the same framing as ADTSStream's playback mode, fed by SystemAudioRecorder and
         * without pause support.
         */
        private final INetworkUtils networkUtils;
        private SystemAudioRecorder recorder;
        private byte[] streamBuffer;

        SystemAudioStream(@NonNull INetworkUtils networkUtils)
        {
            this.networkUtils = networkUtils;
            recorder = new SystemAudioRecorder(this);
        }

        public void start()
        {
            recorder.start();
        }

        public void stop()
        {
            recorder.stop();
        }

        @Override
        public void onStreamStarted(SystemAudioRecorder recorder, MediaFormat format)
        {
            Msg msg = new MsgAudioPlayStart(recorder.getSampleRate(), recorder.getChannels());
            networkUtils.sendMsgAsync(null, msg);
        }

        @Override
        public void onStreamData(SystemAudioRecorder recorder, byte[] buffer, int offset, int length, long presentationTimeUs, int flags)
        {
            Msg msg;
            int needed = 7 + length;
            if (streamBuffer == null || streamBuffer.length < needed)
                streamBuffer = new byte[needed];
            msg = new MsgAudioPlayData();
            length = recorder.copyWithHeader(buffer, offset, length, streamBuffer);
            msg.setBuffer(streamBuffer, 0, length);
            networkUtils.sendMsgAsync(null, msg);
        }

        @Override
        public void onStreamStoped(SystemAudioRecorder recorder)
        {
            Msg msg = new MsgAudioPlayStop();
            networkUtils.sendMsgAsync(null, msg);
        }
    }

    /**
     * Sends MsgLiveOpen with size, bitrate and codec config when the stream starts, each encoded
     * frame as MsgLiveData marked for key frames, and MsgLiveClose when it stops.
     */
    private static final class ScreenStream implements ScreenRecorder.OnStreamListener
    {
        private final INetworkUtils networkUtils;
        private MediaProjection mediaProjection;
        private byte[] streamBuffer;
        private boolean releaseMediaProjection;

        ScreenStream(@NonNull INetworkUtils networkUtils)
        {
            this.networkUtils = networkUtils;
        }

        /**
         * Keeps the projection so screenshots can reuse it while streaming. Forcing 720p is
         * applied before start, and releaseMediaProjection decides whether stop also releases the
         * projection.
         */
        public void start(Context context, MediaProjection mediaProjection, boolean releaseMediaProjection)
        {
            this.mediaProjection = mediaProjection;
            this.releaseMediaProjection = releaseMediaProjection;
            if (!ScreenRecorder.getInstance().isActivated(this))
            {
                if (Config.MiracastForce720P)
                {
                    ScreenRecorder.getInstance().setVideoSize(ScreenRecorder.VideoSize.MAX_720P);
                }
                ScreenRecorder.getInstance().start(context, mediaProjection, this);
            }
        }

        public void stop()
        {
            if (ScreenRecorder.getInstance().isActivated(this))
            {
                ScreenRecorder.getInstance().stop(this, releaseMediaProjection);
            }
        }

        @Override
        public void onStreamStarted(ScreenRecorder recorder, MediaFormat format)
        {
            MsgLiveOpen msg = new MsgLiveOpen();
            msg.width = recorder.getWidth();
            msg.height = recorder.getHeight();
            msg.bitrate = recorder.getBitrate();
            msg.frameRate = 120;
            msg.pixelFormat = 1;
            msg.setData(recorder.getSPSPPS());
            networkUtils.sendMsgAsync(null, msg);
        }

        @Override
        public void onStreamData(ScreenRecorder recorder, byte[] buffer, int offset, int length, long presentationTimeUs, int flags)
        {
            MsgLiveData msg = new MsgLiveData(null, ScreenRecorder.isKeyFrame(flags));
            // Allocates the frame length plus 4096 spare bytes for what copyWithHeader adds; e.g.
            // a 10000-byte frame needs a 14096-byte buffer, and the buffer never shrinks.
            int needed = length + 4096;
            if (streamBuffer == null || streamBuffer.length < needed)
                streamBuffer = new byte[needed];
            length = recorder.copyWithHeader(buffer, offset, length, flags, streamBuffer);
            msg.setBuffer(streamBuffer, 0, length);
            networkUtils.sendMsgAsync(null, msg);
        }

        @Override
        public void onStreamStoped(ScreenRecorder recorder)
        {
            MsgLiveClose msg = new MsgLiveClose();
            networkUtils.sendMsgAsync(null, msg);
        }
    }
}
