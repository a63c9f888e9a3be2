package com.zenlatec.net;

import java.io.Closeable;
import java.io.IOException;

public class IOUtil {

    /**
     * 关闭，closeable为null时不做任何事
     */
    public static void close(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
