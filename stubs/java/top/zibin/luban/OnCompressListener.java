// Stand-in for top.zibin.luban.OnCompressListener (the Luban image compressor, not served by any
// registry). Written from this project's callers. Called on the main thread.
package top.zibin.luban;

import java.io.File;

public interface OnCompressListener {
    void onStart();

    void onSuccess(File file);

    void onError(Throwable e);
}
