// Stand-in for com.avast.android.dialogs.iface.ISimpleDialogCancelListener (the avast
// android-styled-dialogs library, not served by any registry). Written from this project's callers.
package com.avast.android.dialogs.iface;

/**
 * Implemented by the target fragment or the host activity of a dialog to hear that the dialog was
 * cancelled (back key, touch outside, Dialog.cancel()), under the dialog's request code.
 */
public interface ISimpleDialogCancelListener {
    void onCancelled(int requestCode);
}
