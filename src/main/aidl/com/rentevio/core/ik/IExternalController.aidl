package com.rentevio.core.ik;

import com.rentevio.core.ik.IClassDataListener;
import com.rentevio.core.ik.IConnectionStateListener;
import com.rentevio.core.ik.ICustomDataListener;
import com.rentevio.core.ik.IGlobalPenDismissListener;
import com.rentevio.core.ik.IScreenRecorderStateListener;
import com.rentevio.core.ik.IScreenshotResultListener;
import com.rentevio.core.ik.IStudentServiceListener;
import com.rentevio.core.ik.IStudentStateListener;
import com.rentevio.core.ik.IStudentToolsStateListener;
import com.rentevio.core.ik.IToolsStateListener;

// What another app may do with the teacher app: ExternalControlService returns its Stub from onBind.
interface IExternalController {
    void checkAppPermissions();
    boolean canDrawOverlays();

    boolean isConnected();
    String getServerIp();
    String getServerFtp();
    void connect(String ip);
    void disconnect();
    void setConnectionStateListener(IConnectionStateListener listener);

    void openVideo(String id, String uri);
    void openAudio(String id, String uri);
    void openImage(String id, String uri);
    void openDocument(String id, String uri);

    void setToolsStateListener(IToolsStateListener listener);
    boolean isMiracastActivated();
    void openMiracast();
    void closeMiracast();
    boolean isDrawingBoardActivated();
    void openDrawingBoard();
    void closeDrawingBoard();
    boolean isBrushActivated();
    void openBrush();
    void closeBrush();
    boolean isGlassActivated();
    void openGlass();
    void closeGlass();
    boolean isSpotActivated();
    void openSpot();
    void closeSpot();
    boolean isBlackScreen();
    void setBlackScreen();
    void clearBlackScreen();

    boolean isGlobalPenActivated();
    void showGlobalPen(IGlobalPenDismissListener listener);
    void hideGlobalPen();

    void setScreenshotResultListener(IScreenshotResultListener listener);

    boolean isScreenRecorderActivated();
    boolean isScreenRecorderPaused();
    long getScreenRecordTimeMs();
    void startScreenRecord(IScreenRecorderStateListener listener);
    void pauseScreenRecord();
    void resumeScreenRecord();
    void stopScreenRecord();

    void setSchoolInfo(String schoolId);
    void setUserInfo(String uid, String name, String photo);
    void clearUserInfo();
    // students: JSON array of {id, name, photo}
    void setClassInfo(String classId, String className, String students);
    void clearClassInfo();
    // data: JSON array of {id, name, members: [{id}], leaderId?}
    void setGroups(String data);
    String getStudents();
    void setStudentStateListener(IStudentStateListener listener);
    boolean isStudentServicePrepared();
    void setStudentServiceListener(IStudentServiceListener listener);

    void shutdownAllStudents();
    void toggleLockScreen();
    void toggleDesktopLive();
    void toggleTest();
    void toggleRace();
    boolean isLockScreenActivated();
    boolean isDesktopLiveActivated();
    boolean isTestActivated();
    boolean isRaceActivated();
    void setStudentToolsStateListener(IStudentToolsStateListener listener);

    boolean isDemonstrateActivated();
    void startDemonstrate(String studentId);
    void stopDemonstrate();
    boolean isMiracastOneToNActivated();
    void startMiracastOneToN(String studentId);
    void stopMiracastOneToN();
    boolean isMiracastOneActivated();
    void startMiracastOne(String studentId);
    void stopMiracastOne();
    boolean isMiracastNActivated();
    void startMiracastN(in String[] studentIds);
    void stopMiracastN();

    void setCustomDataListener(ICustomDataListener listener);
    boolean sendCustomDataToStudent(in String[] userIds, String data);
    void setClassDataListener(IClassDataListener listener);
}
