package com.rentevio.smartclass.msg;

import com.zenlatec.net.msg.Msg;

/**
 * 学生分组
 */
public class MsgGroups extends Msg {

    public Group[] groups;

    public static class Member {
        public String id;
        public String name;
        public String photo;

        public Member(String id, String name, String photo) {
            this.id = id;
            this.name = name;
            this.photo = photo;
        }
    }

    public static class Group {
        public String id;
        public String name;
        public Member[] members;

        /**
         * 组长的学生ID
         */
        public String leaderId;

        public Group(String id, String name, Member[] members) {
            this.id = id;
            this.name = name;
            this.members = members;
        }

        public void setLeader(String leaderId) {
            this.leaderId = leaderId;
        }
    }
}
