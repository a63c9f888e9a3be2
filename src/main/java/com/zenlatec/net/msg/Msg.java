/*
 * Turns a message into a frame and back: a 4-byte little-endian header length, then a UTF-8 JSON
 * header, then raw parameter bytes. The header holds the concrete class name and the Gson JSON of
 * the instance. fromBytes reads the class name to pick the message class, returns null for
 * excluded names, and hands headers without a class name to Msg2. Parameter bytes are kept as a
 * slice (data, dataOffset, dataLength) set through setBuffer and appended after the header by
 * toBytes.
 */
package com.zenlatec.net.msg;

import android.util.JsonWriter;
import android.util.Log;

import com.rentevio.control.msg.Msg2;
import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public abstract class Msg {
    private static final String TAG = "Msg";
    private static final String KEY_CLASS_NAME = "className";
    private static final String KEY_MSG = "msgJson";

    /**
     * 不解析的消息类名列表
     */
    private static final List<String> ExcludeMessages = new ArrayList<>();

    static {
        // A class name in this list makes fromBytes return null without loading any class.
        ExcludeMessages.add("mouse-event");
    }

    public static final int OFF = 0;
    public static final int ON = 1;

    // 参数数据
    public transient Object temp;
    public transient byte[] data;
    public transient int dataOffset;
    /**
     * Not transient, so Gson writes it into the header JSON and reads it back; fromBytes
     * overwrites it when trailing bytes follow.
     */
    public int dataLength;

    public Msg() {
        this(null);
    }

    public Msg(byte[] data) {
        setData(data);
    }

    public void setData(byte[] data) {
        if (data != null) {
            setBuffer(data, 0, data.length);
        } else {
            setBuffer(null, 0, 0);
        }
    }

    /**
     * Nothing checks the bounds here, yet toBytes copies data from offset for length bytes, so the
     * slice must lie inside the array whenever length is positive.
     */
    public void setBuffer(byte[] data, int offset, int length) {
        this.data = data;
        this.dataOffset = offset;
        this.dataLength = length;
    }

    /**
     * 消息序列化为字节码，其中帧头包含类名和消息Json，帧体为参数字节码
     *
     * @return 返回字节码
     */
    public byte[] toBytes() {
        ByteArrayOutputStream baos = null;
        OutputStreamWriter osw = null;
        JsonWriter jsonWriter = null;
        try {
            // 帧头字节码
            baos = new ByteArrayOutputStream();
            osw = new OutputStreamWriter(baos, "utf-8");
            jsonWriter = new JsonWriter(osw);
            jsonWriter.beginObject();
            jsonWriter.name(KEY_CLASS_NAME).value(getClass().getName());
            // The instance JSON is stored as an escaped string value, not as a nested object.
            jsonWriter.name(KEY_MSG).value(new Gson().toJson(this));
            jsonWriter.endObject();
            jsonWriter.flush();
            byte[] headerBytes = baos.toByteArray();

            // 帧头和帧体字节码
            byte[] bytes = new byte[4 + headerBytes.length + this.dataLength];
            // Example: a 50-byte header and 10 parameter bytes give 64 bytes, with bytes 0-3
            // holding 50, bytes 4-53 the header and bytes 54-63 the parameters.
            ByteBuffer buffer = ByteBuffer.wrap(bytes);
            buffer.order(ByteOrder.LITTLE_ENDIAN);
            buffer.putInt(headerBytes.length);
            buffer.put(headerBytes);
            if (this.dataLength > 0) {
                // Skipped when dataLength is 0, so a null data array is never read.
                buffer.put(this.data, this.dataOffset, this.dataLength);
            }

            return bytes;
        } catch (Exception e) {
            Log.e(TAG, "消息序列化出错");
            e.printStackTrace();
            // Any failure, such as a slice outside the array, yields null instead of an exception.
            return null;
        } finally {
            // The writer is closed before the streams it wraps, and each close swallows its
            // IOException.
            close(jsonWriter);
            close(osw);
            close(baos);
        }
    }

    /**
     * 将字节码反序列化为消息，消息的实际类根据帧头中的类名决定
     *
     * @param dat    对应 {@link #toBytes} 返回的字节码
     * @param offset 要反序列化的数据的偏移量
     * @param length 要反序列化的数据的长度
     * @return 返回反序列化后的消息实例
     */
    public static Msg fromBytes(byte[] dat, int offset, int length) {
        // 解析数据
        ByteBuffer buffer = ByteBuffer.wrap(dat, offset, length);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        // Fewer than the 4 bytes of the length prefix read as no message.
        int len = buffer.remaining() >= 4 ? buffer.getInt() : 0;
        if (len > 0) {
            try {
                // buffer.position() is an absolute index into dat because wrap keeps the given
                // offset as the start position, so the header is read right after the prefix.
                String jsonStr = new String(dat, buffer.position(), len);
                JSONObject json = new JSONObject(jsonStr);
                if (!json.has(KEY_CLASS_NAME)) {
                    // 帧头没有类名时按Msg2格式解析
                    byte[] data2 = null;
                    ((Buffer) buffer).position(buffer.position() + len);
                    // Bytes after the header become Msg2's parameter data, which stays null when
                    // there are none.
                    if (buffer.hasRemaining()) {
                        data2 = new byte[buffer.remaining()];
                        buffer.get(data2);
                    }
                    return Msg2.fromBytes(json, data2);
                }
                String className = json.getString(KEY_CLASS_NAME);
                if (ExcludeMessages.contains(className)) {
                    return null;
                } else {
                    // Passing false loads the class without running its static initializers.
                    // asSubclass throws for a class that is not a Msg, and the catch turns that
                    // into null.
                    Class<? extends Msg> msgClass = Class.forName(className, false, Msg.class.getClassLoader())
                            .asSubclass(Msg.class);
                    Msg msg = new Gson().fromJson(json.getString(KEY_MSG), msgClass);
                    // 跳过Json字符串，获取参数数据的索引和长度
                    ((Buffer) buffer).position(buffer.position() + len);
                    if (buffer.hasRemaining()) {
                        // A fresh copy, so the message does not share the caller's array.
                        msg.data = new byte[buffer.remaining()];
                        msg.dataOffset = 0;
                        msg.dataLength = msg.data.length;
                        buffer.get(msg.data);
                    }
                    return msg;
                }
            } catch (Exception e) {
                Log.e(TAG, "消息反序列化出错");
                e.printStackTrace();
            }
        } else {
            // A length prefix of 0 or less logs the raw input as text when the range fits the
            // array, and otherwise logs the bounds.
            if (offset >= 0 && length > 0 && (offset + length) <= dat.length) {
                Log.e(TAG, new String(dat, offset, length));
            } else {
                Log.e(TAG, String.format("capacity=%d, offset=%d, length=%d", dat.length, offset, length));
            }
        }
        return null;
    }

    private static void close(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
