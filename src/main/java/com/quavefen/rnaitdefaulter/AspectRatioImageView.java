package com.quavefen.rnaitdefaulter;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * ImageView that can size itself from its drawable's aspect ratio and be capped by a ratio of an
 * ancestor's size. Bit 1 of the mode attribute sets fitWidthToHeight and bit 2 sets
 * fitHeightToWidth; both together fit the drawable inside the available box.
 */
public class AspectRatioImageView extends ImageView
{
	private final boolean fitWidthToHeight;
	private final boolean fitHeightToWidth;
	private final double widthRatio;
	private final double heightRatio;
	private final int referenceViewId;
	
	public AspectRatioImageView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		
	    // The TypedArray must be recycled once read. Defaults are mode 0 (no fitting), ratios 1
	    // and reference id NO_ID (no reference view).
	    TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
	    int mode = a.getInt(R.styleable.AspectRatioImageView_aspectFitMode, 0);
	    fitWidthToHeight = (mode & 1) == 1;
	    fitHeightToWidth = (mode & 2) == 2;
	    referenceViewId = a.getResourceId(R.styleable.AspectRatioImageView_aspectReferenceView, View.NO_ID);
	    widthRatio = a.getFloat(R.styleable.AspectRatioImageView_aspectWidthRatio, 1);
	    heightRatio = a.getFloat(R.styleable.AspectRatioImageView_aspectHeightRatio, 1);

	    a.recycle();
	}
	
	/**
	 * Replaces the incoming specs with EXACTLY specs computed from the drawable, then lets
	 * ImageView measure with them.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// Subtract the padding values from the measurement of the control
		int paddingWidth = getPaddingLeft() + getPaddingRight();
		int paddingHeight = getPaddingTop() + getPaddingBottom();
		// Content box available to the drawable. For example, 300 wide with 10 padding on each
		// side gives 280.
		double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
		double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;
		
		// Make sure the ImageView doesn't get any bigger than the referenced "Reference View" (if any) when scaling and fitting
		if ( referenceViewId != View.NO_ID && ( widthRatio != 1 || heightRatio != 1 ) )
		{
			// Look for ancestor with the reference ID in the view hierarchy, up to the window's root,
			// whose parent is not a View
			View refView = null;
			ViewParent parent = getParent();
			while ( refView == null && parent instanceof View )
			{
				if ( ((View)parent).getId() == referenceViewId )
					refView = (View)parent;
				else
					parent = parent.getParent();
			}
			
			if ( refView != null )
			{
				// Get layout params for reference view
				ViewGroup.LayoutParams params = refView.getLayoutParams();
				if ( params != null )
				{
					// Calculate maximum dimensions based on the reference view and the ratios
					double referenceWidth = params.width > 0 ? params.width : refView.getMeasuredWidth();
					double scaledWidth = referenceWidth * widthRatio - paddingWidth;
					double scaledHeight = params.height > 0 ? params.height * heightRatio - paddingHeight : refView.getMeasuredHeight() * heightRatio - paddingHeight;

					// If either dimension is reduced, set the maximum dimensions to the reduced size
					if ( scaledWidth > 0 && maxWidth > scaledWidth)
						maxWidth = scaledWidth;
					if ( scaledHeight > 0 && maxHeight > scaledHeight )
						maxHeight = scaledHeight;
				}
			}
		}

        // Get the drawable for the contents of the ImageView
		Drawable drawable = getDrawable();
		if ( drawable != null )
		{
			if ( fitWidthToHeight && fitHeightToWidth )
			{
				double drawableWidth = drawable.getIntrinsicWidth();
				double drawableHeight = drawable.getIntrinsicHeight();
				
				// Check that the image is valid (positive width and height)
				if ( drawableWidth > 0 && drawableHeight > 0 )
				{
					// Work out which dimension will be constrained by the maximum dimensions allowed, which will determine the scale 
					double scale = Math.min( Math.abs( maxWidth / drawableWidth ), Math.abs( maxHeight / drawableHeight) );

					// Adding 0.5 before the int cast rounds these non-negative sizes to the
					// nearest pixel.
					int scaledWidth = (int)(drawableWidth * scale + 0.5);
					int scaledHeight = (int)(drawableHeight * scale + 0.5);

					widthMeasureSpec = MeasureSpec.makeMeasureSpec( scaledWidth + paddingWidth, MeasureSpec.EXACTLY );
					heightMeasureSpec = MeasureSpec.makeMeasureSpec( scaledHeight + paddingHeight, MeasureSpec.EXACTLY );
				}
			}
			else if ( fitWidthToHeight)
			{
				double drawableWidth = drawable.getIntrinsicWidth();
				double drawableHeight = drawable.getIntrinsicHeight();
				
				// Height follows the available width, and the width spec is left unchanged. For
				// example, a 200 wide box and a 400x300 drawable give a height of 150.
				if ( drawableWidth > 0 )
				{
    				int scaledHeight = (int)( ( maxWidth * drawableHeight ) / drawableWidth + 0.5);
	    			heightMeasureSpec = MeasureSpec.makeMeasureSpec( scaledHeight + paddingHeight, MeasureSpec.EXACTLY );
				}
			}
			else if ( fitHeightToWidth )
			{
				double drawableWidth = drawable.getIntrinsicWidth();
				double drawableHeight = drawable.getIntrinsicHeight();
				
				// Width follows the available height, and the height spec is left unchanged.
				if ( drawableHeight > 0 )
				{
					int scaledWidth = (int)( ( maxHeight * drawableWidth ) / drawableHeight + 0.5);
					widthMeasureSpec = MeasureSpec.makeMeasureSpec( scaledWidth + paddingWidth, MeasureSpec.EXACTLY );
				}
			}
		}

		// Receives the original specs when there is no drawable, no fit mode, or a non-positive
		// intrinsic size.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
