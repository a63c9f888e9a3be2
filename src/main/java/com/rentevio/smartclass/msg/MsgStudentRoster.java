package com.rentevio.smartclass.msg;

import com.zenlatec.net.msg.Msg;

/**
 * 学生花名册
 */
public class MsgStudentRoster extends Msg {

    public Student[] students;

    public static class Student {
        public String id;
        public String name;
        public String photo;
        public boolean online;
    }
}
