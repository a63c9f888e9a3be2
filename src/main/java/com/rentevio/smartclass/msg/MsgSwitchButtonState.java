package com.rentevio.smartclass.msg;

import com.zenlatec.net.msg.Msg;

/**
 * 任务状态
 */
public class MsgSwitchButtonState extends Msg {

    public StudentInfo[] param;
    public boolean taskTestActivated;
    public boolean taskRaceActivated;
    public boolean taskRandomActivated;
    public boolean taskDesktopLiveActivated;
    public boolean taskLockAllActivated;
    public boolean taskDemonstrateActivated;
    public boolean taskDemonstrate2Activated;
    public boolean taskMiracastActivated;
    public boolean hourglassActivated;

    public static class StudentInfo {
        public String id;
        public String name;
    }
}
