package com.rentevio.core.ik;

interface IGlobalPenDismissListener {
    void onDismiss();
}
