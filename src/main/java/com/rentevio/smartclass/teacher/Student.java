package com.rentevio.smartclass.teacher;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 学生：StudentService 按 PC 端的花名册维护，ID 相同即为同一学生。
 */
public class Student implements Parcelable {
    private final String id;
    private String name;
    private String photo;
    // 是否在线
    public boolean online;
    // 点评列表中是否选中
    public boolean checked;

    public Student(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhoto() {
        return photo;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof Student) {
            String other = ((Student) obj).id;
            return id == null ? other == null : id.equals(other);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return id == null ? 0 : id.hashCode();
    }

    @Override
    public String toString() {
        return "Student{id=" + id + ", name=" + name + ", photo=" + photo + ", online=" + online + "}";
    }

    public static final Creator<Student> CREATOR = new Creator<Student>() {
        @Override
        public Student createFromParcel(Parcel in) {
            return new Student(in);
        }

        @Override
        public Student[] newArray(int size) {
            return new Student[size];
        }
    };

    private Student(Parcel in) {
        this.id = in.readString();
        this.name = in.readString();
        this.photo = in.readString();
        this.online = in.readByte() != 0;
        this.checked = in.readByte() != 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeString(this.name);
        dest.writeString(this.photo);
        dest.writeByte((byte) (this.online ? 1 : 0));
        dest.writeByte((byte) (this.checked ? 1 : 0));
    }
}
