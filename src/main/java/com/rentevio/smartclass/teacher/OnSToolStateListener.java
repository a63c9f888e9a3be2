/*
 * Two callbacks, one when the tool is shown, one when hidden.
 */
package com.rentevio.smartclass.teacher;

interface OnSToolStateListener {
    void onSToolShow();

    void onSToolHide();
}
