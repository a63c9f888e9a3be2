package com.rentevio.drawing.model;

/**
 * A point of a stroke in view pixels, with the wall-clock moment (ms) it was drawn.
 */
public class DrawingPoint {
    public float x;
    public float y;
    public long moment;

    public DrawingPoint(float x, float y, long moment) {
        this.x = x;
        this.y = y;
        this.moment = moment;
    }
}
