/*
 * Pads every RecyclerView item by the same spacing on all four sides, so neighbouring items end up
 * twice the spacing apart.
 */
package com.pridatix.camera;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class SpacingDecoration extends RecyclerView.ItemDecoration {

	public SpacingDecoration(int spacing) {
		this.spacing = spacing;
	}

	@Override
	public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
		super.getItemOffsets(outRect, view, parent, state);
		outRect.set(spacing, spacing, spacing, spacing);
	}

	private int spacing;
}
