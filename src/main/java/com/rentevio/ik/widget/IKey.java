/*
 * Interface exposing a key code and three boolean modifier queries.
 */
package com.rentevio.ik.widget;

/**
 * 按键：键码及 shift/ctrl/alt 修饰标志
 */
public interface IKey {

    int getKeyCode();

    boolean hasShiftFlag();

    boolean hasCtrlFlag();

    boolean hasAltFlag();
}
