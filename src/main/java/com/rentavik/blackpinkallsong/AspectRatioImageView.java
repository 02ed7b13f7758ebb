/*
 * Sizes an ImageView to its drawable's intrinsic aspect ratio. onMeasure takes the spec sizes
 * minus padding as limits and can shrink them to a fraction of a chosen ancestor's size. It then
 * either fits the drawable inside both limits or derives one side from the other, and passes
 * EXACTLY specs to ImageView; otherwise the incoming specs pass through unchanged.
 */
package com.rentavik.blackpinkallsong;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
	
	private final boolean widthAspect, heightAspect;
	private final int parentId; 
	/**
	 * Fractions of the ancestor's size used as caps; with both at 1 the ancestor is never looked
	 * up.
	 */
	private final double widthRatio, heightRatio;
	
	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray styleAttrs = context.obtainStyledAttributes(attrs, 
				R.styleable.AspectRatioImageView, defStyle, 0);
		// Bit 1 keeps the aspect to the width, bit 2 to the height
		widthAspect = (styleAttrs.getInt(R.styleable.AspectRatioImageView_aspect, 0) & 1) == 1;
		heightAspect = (styleAttrs.getInt(R.styleable.AspectRatioImageView_aspect, 0) & 2) == 2;
		// View.NO_ID means no ancestor is looked up. The ratios default to 1.
		parentId = styleAttrs.getResourceId(R.styleable.AspectRatioImageView_parentId, View.NO_ID);
		widthRatio = styleAttrs.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
		heightRatio = styleAttrs.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);
		styleAttrs.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
	    int heightMode = MeasureSpec.getMode(heightMeasureSpec);
	    int widthSize = MeasureSpec.getSize(widthMeasureSpec);
	    int heightSize = MeasureSpec.getSize(heightMeasureSpec);
	    int hPadding = getPaddingLeft() + getPaddingRight();
	    int vPadding = getPaddingTop() + getPaddingBottom();

	    // Kept as doubles so the ratio math keeps fractions; these are zero or negative when the
	    // spec size does not exceed the padding.
	    double width = widthSize - hPadding;
	    double height = heightSize - vPadding;

	    // Check the dimensions from a parent
	    if (parentId != View.NO_ID && (widthRatio != 1 || heightRatio != 1)) {
	    	ViewParent parent = getParent();
	    	// Only the first ancestor with a matching id is used; if none matches, the limits stay
	    	// unchanged.
	    	while (parent instanceof View) {
	    		View parentView = (View) parent;
	    		if (parentView.getId() == parentId) {
	    			ViewGroup.LayoutParams lp = parentView.getLayoutParams();
	    			if (lp != null) {
	    				// A positive layout size is fixed pixels; MATCH_PARENT and WRAP_CONTENT
	    				// are negative, so the measured size is used instead, and a
	    				// not-yet-measured 0 gives a negative cap that is ignored below. Example:
	    				// lp.width 400, ratio 0.5 and padding 20 cap the width at 180.
	    				double parentWidth = lp.width > 0 ? 
	    						lp.width * widthRatio - hPadding : 
	    						parentView.getMeasuredWidth() * widthRatio - hPadding;
	    				double parentHeight = lp.height > 0 ? 
		    					lp.height * heightRatio - vPadding : 
		    					parentView.getMeasuredHeight() * heightRatio - vPadding;
	    				// Scale to width
	    				if (parentWidth > 0 && width > parentWidth) width = parentWidth;
	    				// Scale to height
	    				if (parentHeight > 0 && height > parentHeight) height = parentHeight;
	    			}
	    			break;
	    		}
	    		parent = parentView.getParent();
	    	}
	    }
	    
	    Drawable drawable = getDrawable();
	    if (drawable != null) {

	    	// Scale to both width and height
	    	if (widthAspect && heightAspect) {
			    // Get bitmap dimensions
			    double bmpWidth = drawable.getIntrinsicWidth();
			    double bmpHeight = drawable.getIntrinsicHeight();
			    if (bmpWidth > 0 && bmpHeight > 0) {
			    	// Calculate the ratio
			    	double widthRatio = Math.abs(width / bmpWidth);
			    	double heightRatio = Math.abs(height / bmpHeight);
			    	// These locals shadow the ratio fields. The smaller factor fits both limits:
			    	// limits 300x400 and a 200x100 drawable give 1.5 and 4, so 1.5 is used and the
			    	// content is 300x150.
			    	double ratio = Math.min(widthRatio, heightRatio);
			    	
			    	int newWidth = (int)((bmpWidth * ratio) + 0.5);
			    	int newHeight = (int)((bmpHeight * ratio) + 0.5);
			    	super.onMeasure(MeasureSpec.makeMeasureSpec(newWidth + hPadding, MeasureSpec.EXACTLY),
			    		    MeasureSpec.makeMeasureSpec(newHeight + vPadding, MeasureSpec.EXACTLY));
			    	return;
			    }
			    
	    	// Scale to width
	    	} else if (widthAspect) {
		    	// Get bitmap dimensions
			    double bmpWidth = drawable.getIntrinsicWidth();
			    double bmpHeight = drawable.getIntrinsicHeight();
			    if (bmpWidth > 0) {
				    // Apply the same ratio to height
				    int newHeight = (int)(0.5 + width * bmpHeight / bmpWidth) + vPadding;
				    super.onMeasure(MeasureSpec.makeMeasureSpec((int) Math.round(width) + hPadding, widthMode),
				    		MeasureSpec.makeMeasureSpec(newHeight,
					    		MeasureSpec.EXACTLY));
				    return;
			    }
			    
	    	// Scale to height
	    	} else if (heightAspect) {
		    	// Get bitmap dimensions
			    double bmpWidth = drawable.getIntrinsicWidth();
			    double bmpHeight = drawable.getIntrinsicHeight();
			    if (bmpHeight > 0) {
				    // Apply the same ratio to width
				    int newWidth = (int)(0.5 + height * bmpWidth / bmpHeight) + hPadding;
				    super.onMeasure(MeasureSpec.makeMeasureSpec(newWidth,
			    		    MeasureSpec.EXACTLY),
				    		MeasureSpec.makeMeasureSpec((int) Math.round(height) + vPadding, heightMode));
				    return;
			    }
	    	}
	    }
    	// Reached with no drawable, no aspect flag, or a non-positive intrinsic size on the side
    	// the chosen case needs.
    	super.onMeasure(widthMeasureSpec, heightMeasureSpec); 
	}
	
}
