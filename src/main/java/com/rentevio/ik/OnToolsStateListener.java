package com.rentevio.ik;

/**
 * 聚合工具
 */

public interface OnToolsStateListener extends OnDrawingBoardStateListener, OnGlassStateListener, OnSpotStateListener, OnBrushStateListener, OnMiracastStateListener, OnBlackScreenStateListener {
}
