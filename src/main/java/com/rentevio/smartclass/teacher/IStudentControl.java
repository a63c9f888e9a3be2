/*
 * Commands the teacher side sends to the student-side service, which App obtains by binding
 * StudentService and then connects to the remote control's server IP. It covers class-wide
 * commands, toggleable modes with a matching is…Activated query, start/stop pairs for
 * demonstration and three miracast kinds keyed by student id, and student lists. It also has
 * listener hooks, some single set-style and some add/remove pairs.
 */
package com.rentevio.smartclass.teacher;

import android.app.Activity;

import com.rentevio.smartclass.teacher.events.SwitchButtonEventHandler;
import com.zenlatec.net.INetworkUtils;

import java.util.List;

/**
 * 描  述： 学生端服务接口
 */

public interface IStudentControl extends INetworkUtils {
    /**
     * 连接服务器
     *
     * @param serverIp 服务器地址
     */
    void connect(String serverIp);

    /**
     * Counterpart to connect.
     */
    void disconnect();

    void shutdownAllStudents();

    void setCurrentMiracastPlayer(Activity player);

    boolean isTestActivated();

    void toggleTest();

    boolean isRaceActivated();

    void toggleRace();

    boolean isRandomRollCallActivated();

    void toggleRandomRollCall();

    boolean isDesktopLiveActivated();

    void toggleDesktopLive();

    boolean isLockScreenActivated();

    void toggleLockScreen();

    /**
     * Reports the state driven by startDemonstrate and stopDemonstrate rather than by a toggle.
     */
    boolean isDemonstrateActivated();

    /**
     * studentId names the student who demonstrates.
     */
    void startDemonstrate(String studentId);

    void stopDemonstrate();

    void notifyBeginClass();

    void notifyEndClass();

    List<Student> getOnlineStudents();

    List<Student> getStudents();

    void camera2QA();

    void gallery2QA();

    void openButton(SwitchButtonEventHandler.ButtonId button);

    void closeButton(SwitchButtonEventHandler.ButtonId button);

    boolean isSToolShowing();

    /**
     * Set-style, taking one listener, unlike the register/unregister pairs below.
     */
    void setOnSToolStateListener(OnSToolStateListener l);

    boolean isMiracastOneActivated();

    boolean isMiracastOneToNActivated();

    boolean isMiracastNActivated();

    void startMiracastOne(String studentId);

    void stopMiracastOne();

    void startMiracastOneToN(String studentId);

    void stopMiracastOneToN();

    /**
     * Takes several students at once, unlike the single-student miracast calls.
     */
    void startMiracastN(String[] studentIds);

    void stopMiracastN();

    boolean isOnline();

    /**
     * Each register call has a matching unregister that takes the same listener object.
     */
    void registerOnClientStateListener(OnClientStateListener l);

    void unregisterOnClientStateListener(OnClientStateListener l);

    void registerOnStudentChangedListener(OnStudentChangedListener l);

    void unregisterOnStudentChangedListener(OnStudentChangedListener l);

    void setOnMiracastLiveListener(OnMiracastLiveListener l);
}
