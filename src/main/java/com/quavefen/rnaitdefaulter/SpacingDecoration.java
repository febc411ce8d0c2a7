package com.quavefen.rnaitdefaulter;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.View;

/** Leaves a gap of the given size in dp between the items of a list or grid. */
public class SpacingDecoration extends RecyclerView.ItemDecoration
{
    private final int halfSpacing;

    public SpacingDecoration(Context context, float dp)
    {
        halfSpacing = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics()) / 2);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state)
    {
        outRect.set(halfSpacing, halfSpacing, halfSpacing, halfSpacing);
    }
}
