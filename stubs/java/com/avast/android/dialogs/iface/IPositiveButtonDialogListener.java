// Stand-in for com.avast.android.dialogs.iface.IPositiveButtonDialogListener (the avast
// android-styled-dialogs library, not served by any registry). Written from this project's callers.
package com.avast.android.dialogs.iface;

/**
 * Implemented by the target fragment or the host activity of a dialog to hear about its positive
 * button, under the request code the dialog was shown with.
 */
public interface IPositiveButtonDialogListener {
    void onPositiveButtonClicked(int requestCode);
}
