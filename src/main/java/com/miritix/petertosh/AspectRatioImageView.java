/*
 * Sizes an image view to keep its drawable's aspect ratio. Edges marked in the fitEdges attribute
 * take their size from the available space, and the other edge is computed from the drawable's
 * intrinsic proportions. The available space comes from the measure specs minus padding. When a
 * ratio is set, it can be shrunk further to a fraction of a named ancestor's size. If nothing
 * applies, measuring falls back to the normal image view rules.
 */
package com.miritix.petertosh;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
	/**
	 * Together with fitHeight, decoded once from the fitEdges bit flags; a value of 3 sets both.
	 */
	private final boolean fitWidth;
	private final boolean fitHeight;
	/**
	 * Id of the ancestor whose size caps the available space; -1 when the attribute is absent,
	 * which turns the ancestor lookup off.
	 */
	private final int parentViewId;
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
	       this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		// The array is read here and must be recycled only after every attribute below has been
		// read.
		final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// fit edges flags (1 = width, 2 = height)
		int fitEdges = a.getInt(R.styleable.AspectRatioImageView_fitEdges, 0);
		fitWidth = (fitEdges & 1) == 1;
		fitHeight = (fitEdges & 2) == 2;
		parentViewId = a.getResourceId(R.styleable.AspectRatioImageView_parentViewId, -1);
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		// Both ratios default to 1.0, and with both at 1 the ancestor lookup in onMeasure is
		// skipped.
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
		a.recycle();	
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		final int heightMode = MeasureSpec.getMode(heightMeasureSpec);

		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		
		final int padX = getPaddingLeft() + getPaddingRight();
		final int padY = getPaddingTop() + getPaddingBottom();

		// Available content size is the spec size minus padding, taken whatever the spec mode is.
		double parentWidth = MeasureSpec.getSize(widthMeasureSpec) - padX;
		double parentHeight = MeasureSpec.getSize(heightMeasureSpec) - padY;

		// Walks up the parent chain and stops at the first view whose id matches.
		if (parentViewId != -1 && (this.widthRatio != 1 || this.heightRatio != 1)) {
			View parentView = (View) getParent();
			while (parentView != null) {
				if (parentView.getId() == parentViewId) {
					ViewGroup.LayoutParams layoutParams = parentView.getLayoutParams();
					if (layoutParams != null) {
						final double constrainedWidth;
						final double constrainedHeight;
						// A positive layout width is an explicit pixel size; MATCH_PARENT and
						// WRAP_CONTENT are negative, so the ancestor's most recent measured width
						// is used instead.
						if (layoutParams.width > 0) {
							constrainedWidth = layoutParams.width * this.widthRatio - padX;
						} else {
							constrainedWidth = parentView.getMeasuredWidth() * this.widthRatio - padX;
						}
						if (layoutParams.height > 0) {
							constrainedHeight = layoutParams.height * this.heightRatio - padY;
						} else {
							constrainedHeight = parentView.getMeasuredHeight() * this.heightRatio - padY;
						}
						// only shrink the available size to the constrained size of the parent view
						if (constrainedWidth > 0 && parentWidth > constrainedWidth) {
							parentWidth = constrainedWidth;
						}
						if (constrainedHeight > 0 && parentHeight > constrainedHeight) {
							parentHeight = constrainedHeight;
						}
					}
					break;
				} else {
					parentView = (View) parentView.getParent();
				}
			}
		}

		Drawable d = getDrawable();

		if (d != null) {
			if (fitWidth && fitHeight) {
				// ImageView is fitting both width and height of the image to the constrained size.
				final int dw = d.getIntrinsicWidth();
				final int dh = d.getIntrinsicHeight();

				if (dw > 0 && dh > 0) {
					// Takes the smaller of the two scales so the image fits inside both edges.
					// Space of 300x100 and a drawable of 200x100 give min(1.5, 1.0) = 1.0, so the
					// view is 200x100 plus padding.
					double scale = Math.min(Math.abs(parentWidth/dw), Math.abs(parentHeight/dh));
					width = (int) (dw*scale + 0.5) + padX;
					height = (int) (dh*scale + 0.5) + padY;

					super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
					return;
				}
			} else if (fitWidth) {
				final int dw = d.getIntrinsicWidth();

				if (dw > 0) {
					// ImageView is fitting the height to the drawable's height scale relative to the constrained width.
					height = (int) (parentWidth * d.getIntrinsicHeight() / dw + 0.5) + padY;

					// The width spec is passed on unchanged and only the height is forced.
					super.onMeasure(widthMeasureSpec,
							MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
					return;
				}
			} else if (fitHeight) {
				final int dh = d.getIntrinsicHeight();

				if (dh > 0) {
					// ImageView is fitting the width to the drawable's width scale relative to the constrained height.
					width = (int) (parentHeight * d.getIntrinsicWidth() / dh + 0.5) + padX;

					super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
							heightMeasureSpec);
					return;
				}
			}
		}

		// Reached with no drawable, no fit flags, or a non-positive intrinsic size such as a
		// drawable that reports -1.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
