package com.rentevio.core.ik;

interface IToolsStateListener {
    void onMiracastStateChanged(boolean activated);
    void onDrawingBoardStateChanged(boolean activated);
    void onSpotStateChanged(boolean activated);
    void onGlassStateChanged(boolean activated);
    void onBrushStateChanged(boolean activated);
    void onBlackScreenStateChanged(boolean activated);
}
