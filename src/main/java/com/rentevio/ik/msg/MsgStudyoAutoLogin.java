/*
 * Carries team, subject, username and password for an automatic login.
 */
package com.rentevio.ik.msg;

import com.zenlatec.net.msg.Msg;

public class MsgStudyoAutoLogin extends Msg {
    public String teamId;
    public String subjectId;
    public String username;
    public String password;
}
