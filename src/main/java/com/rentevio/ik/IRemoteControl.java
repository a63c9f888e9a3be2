/*
 * Contract for controlling the large screen. It combines connection management, screen projection,
 * broadcast to students, classroom tools, brush, spotlight, media opening, screenshots and audio,
 * and adds the player, recorder, PPT and network interfaces. Most features follow one pattern: a
 * toggle method flips the state, an is-method reports it, a setOn…Listener method registers a
 * callback, and a set…Action method installs the IToolAction that carries out the feature.
 * GlobalWindowControl relies mainly on isOnline, the student-control checks, the toggles and the
 * screenshot methods.
 */
package com.rentevio.ik;

import android.media.projection.MediaProjection;
import android.net.Uri;

import com.zenlatec.net.INetworkUtils;

/**
 * 远程控制接口，提供广播、投屏等功能。
 */
public interface IRemoteControl extends INetworkUtils, IRemotePlayer, IRemoteRecorder, IRemotePPT {
    int ACTION_OPEN_SCREEN_PROJECTION = 1;

    // 连接
    void connect(String host);

    void connect2(String host);

    void connect(String host, int port);

    void connectFromAuto(String host);

    void setOnAutoLinkListener(OnAutoLinkListener listener);

    /**
     * The window controller treats false as "not connected". This blocks most toolbar buttons and
     * keeps the global menu hidden.
     */
    boolean isOnline();

    void disconnect();

    // 投屏相关功能
    void setScreenProjectionEnabled(boolean enabled);

    boolean isScreenProjectionEnabled();

    /**
     * The window controller calls this only after isScreenProjectionActive returns true, to end
     * projection, so it depends on the toggle flipping the current state.
     */
    void toggleScreenProjection();

    void notifyResumePcScreen();

    boolean isScreenProjectionActive();

    // 广播相关
    boolean isScreenBroadcastActivated();

    void toggleScreenBroadcast();

    /**
     * Sets the value returned by isStudentControlAvailable. The window controller combines that
     * value with Config.CanShare to allow broadcast, random, race, reward and vote.
     */
    void setStudentControlAvailable(boolean ok);

    boolean isStudentControlAvailable();

    /**
     * The window controller consults this only when student control is unavailable, to choose
     * between the permission toast and the not-in-class toast.
     */
    boolean isSupportStudentManage();

    /**
     * The set…Action methods install the IToolAction that performs each feature when it is toggled
     * or opened.
     */
    void setScreenBroadcastAction(IToolAction action);

    // 计时相关功能
    void setTimerImpl(IToolAction action);

    void toggleTimer();

    void notifyTimerStateChanged();

    boolean isTimerOpened();

    void setOnTimerStateListener(OnTimerStateListener listener);

    // 放大镜
    void toggleGlass();

    boolean isGlassOpened();

    void setOnGlassStateListener(OnGlassStateListener listener);

    // 锁屏相关功能
    void setLockScreenAction(IToolAction action);

    void toggleLockScreen();

    boolean isLockScreenActivated();

    // 黑屏
    void toggleBlackScreen();

    boolean isBlackScreen();

    void setOnBlackScreenStateListener(OnBlackScreenStateListener listener);

    // 手机工具支持
    void setOnToolsStateListener(OnToolsStateListener listener);

    // 投票相关功能
    void setVoteAction(IToolAction action);

    void openVote();

    void toggleVote();

    boolean isVoteActivated();

    // 随机点名
    void setRandomAction(IToolAction action);

    void openRandom();

    boolean isRandomActivated();

    void toggleRandom();

    // 抢答
    void setRaceAction(IToolAction action);

    void openRace();

    boolean isRaceActivated();

    void toggleRace();

    // 奖励
    void setRewardAction(IToolAction action);

    boolean isRewardActivated();

    /**
     * The window controller calls this only while isRewardActivated is false, to switch rewards
     * on.
     */
    void toggleReward();

    // 画板相关功能

    void toggleDrawingBoard();

    boolean isDrawingBoardOpened();

    void setOnDrawingBoardStateListener(OnDrawingBoardStateListener listener);

    // 画笔相关功能

    int BRUSH_MODE_WRITE = 1;
    int BRUSH_MODE_MOUSE = 2;

    void openBrush(int mode);

    void closeBrush();

    /**
     * The window controller opens the brush through this toggle, and only after checking that
     * isBrushOpened is false.
     */
    void toggleBrush();

    boolean isBrushOpened();

    int getBrushMode();

    void setBrushColor(int color);

    int getBrushColor();

    void setBrushSize(int size);

    int getBrushSize();

    void clearBrushCache();

    void setOnBrushStateListener(OnBrushStateListener listener);

    // 聚光灯相关功能

    void toggleSpot();

    boolean isSpotOpened();

    void toggleSpotShape();

    void setOnSpotStateListener(OnSpotStateListener listener);

    // 远程设备信息
    String getServerName();

    String getServerIp();

    void hideMiracastTools();

    int getRemoteDeviceScreenWidth();

    int getRemoteDeviceScreenHeight();

    void setOnRemoteDeviceStateListener(OnRemoteDeviceStateListener listener);

    // 自定义应用
    boolean isCustomAppEnabled();

    void setOnCustomAppStateChangedListener(OnCustomAppStateChangedListener listener);

    // 计时是否可用
    boolean isTimerEnabled();

    // 无线投屏
    void openMiracast();

    void closeMiracast();

    void setOnMiracastStateListener(OnMiracastStateListener listener);

    void updateGlobalTools();

    // 打开媒体文件
    void openAudio(Uri uri);

    void openAudio(Uri uri, String name);

    void openDocument(Uri uri);

    void openDocument(Uri uri, String name);

    void openImage(Uri uri);

    void openImage(Uri uri, String name);

    void openVideo(Uri uri);

    void openVideo(Uri uri, String name);

    // 设置爱学派相关事件监听器
    public void setOnEventListener(OnEventListener listener);

    // MediaProjection
    void setExternalMediaProjection(MediaProjection mediaProjection, boolean sharing);

    // 屏幕共享的投影（sharing = true）
    void setExternalMediaProjection(MediaProjection mediaProjection);

    void setupMediaProjection(MediaProjection mediaProjection);

    // 获取MediaProjection
    MediaProjection getExternalMediaProjection();

    // 强制停止视频和音频的回调
    void setOnForceStopMediaListener(OnForceStopMediaListener onForceStopMediaListener);

    void setExtraViewEnabled(boolean enabled);

    void notifyResumePadScreen();

    void notifyAutoFinderStart();

    void notifyAutoFinderWaitNextStep();

    void notifyAutoFinderStop(boolean notFound);

    void setLivePlayerActivated(boolean enabled);

    // 设置是否强制显示广播
    void setForceShowBroadcast(boolean brodcast);

    // 截屏
    void screenshot(OnScreenshotListener screenshotListener);

    void screenshot(String path, OnScreenshotListener screenshotListener);

    /**
     * Used by the window controller when online and not projecting, where no toolbar hiding or
     * copying is done on the app side.
     */
    void screenshotAndSave();

    void screenshotTest();

    // 按请求码截屏：1 截屏测试，否则截屏另存
    void screenshot(int requestCode);

    /**
     * Listener setters with a 2 suffix are separate registration points from their unsuffixed
     * forms.
     */
    void notifyScreenshotFailed();

    void setOnScreenshotResultListener(OnScreenshotResultListener screenshotResultListener);

    String getRemoteDeviceFtpServer();

    String getRemoteDeviceHttpServer();

    void setOnClientStateListener(OnClientStateListener listener);

    void setOnClientStateListener2(OnClientStateListener listener);

    // 添加操作模式改变监听器
    void setOnOperationModeChangedListener(OnOperationModeChangedListener operationModeChangedListener);

    // 是否为安卓平台
    boolean isAndroidPlatform();

    // 设置鼠标模式标志
    void setMouseModeFlag();

    // 清除鼠标模式标志
    void clearMouseModeFlag();

    // 是否请求鼠标模式
    boolean isRequestMouseMode();

    // 播放音频
    void startPlayAudio(String url);

    // 停止播放音频
    void stopPlayAudio();

    // 音频播放状态
    int AUDIO_STATE_IDLE = 0; // 空闲状态
    int AUDIO_STATE_PLAYING = 1; // 正在播放
    int AUDIO_STATE_PAUSED = 2; // 暂停播放

    // 获取当前播放状态
    int getAudioPlayerState();

    // 暂停音频播放
    void pauseAudio();

    // 恢复音频播放
    void resumeAudio();

    // 定位音频播放位置
    void seekAudio(long postion);

    // 获取当前播放音频的总时长
    long getAudioDuration();

    // 获取当前播放音频的当前时长
    long getAudioCurrentPosition();

    // 获取视频和音频的真实地址--或得到替代地址
    String[] getRealUrls(String... urls);

    // 获取视频和音频的真实地址--或得到替代地址
    String getRealUrl(String url);

    // 获取系统音量
    int getVolume();

    // 设置系统音量
    void setVolume(int volume);

    // 关闭音量条
    void closeVoice();

    // 显示音量条
    void openVoice();
}
