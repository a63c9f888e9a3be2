/*
 * Adds spacing between the grid cells of a RecyclerView: every item gets a top gap of vspace and a
 * left gap of hspace, except items in the first column.
 */
package com.rentevio.smartclass.teacher.album;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

class SpaceItemDecoration extends RecyclerView.ItemDecoration {
	private final int spanCount;// 网格的列数
	private final int hspace;// 单元格的水平间隔
	private final int vspace;// 单元格的垂直间隔

	SpaceItemDecoration(int spanCount, int hspace, int vspace) {
		this.spanCount = spanCount;
		this.hspace = hspace;
		this.vspace = vspace;
	}

	@Override
	public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
		// 每一个item的字段由它左边字段的right和自己的left组成
		outRect.left = hspace;
		outRect.top = vspace;

		// 第一列不需要设置left
		if (parent.getChildLayoutPosition(view) % spanCount == 0) {
			outRect.left = 0;
		}
	}
}
