package com.mivorio.dev893587.app1028214;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * Sizes the view from the drawable's intrinsic aspect ratio. Growth can be capped by an ancestor's
 * size scaled by widthRatio and heightRatio.
 */
public class AspectRatioImageView extends ImageView
{
	private final boolean adjustWidth;
	private final boolean adjustHeight;
	private final int parentId;
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		// Read xml attrs.
		TypedArray styledAttrs =
				context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);

		// ---- Read adjust mode setting (bit 1: width, bit 2: height).
		adjustWidth = (styledAttrs.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1;
		// Both flags come from one integer as independent bits: 3 sets both, 0 sets neither.
		adjustHeight = (styledAttrs.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2;

		// ---- Read parent ID setting.
		// Default value for ID is NO_ID.
		// So, even if this attribute is not specified, the following statement
		// does not cause any problem.
		parentId = styledAttrs.getResourceId(R.styleable.AspectRatioImageView_parentId, NO_ID);

		// ---- Read width ratio setting.
		widthRatio = styledAttrs.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);

		// ---- Read height ratio setting.
		heightRatio = styledAttrs.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);

		// Clean up.
		styledAttrs.recycle();
	}

	/**
	 * Get layout size based on width/height constraint settings.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int paddings;

		int widthMeasureMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMeasureMode = MeasureSpec.getMode(heightMeasureSpec);

		// Limit max width/height by parent dimensions.
		paddings = this.getPaddingLeft() + this.getPaddingRight();
		double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - paddings;
		paddings = this.getPaddingTop() + this.getPaddingBottom();
		double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - paddings;
		// The ancestor cap applies only when a parent id is set and at least one ratio differs
		// from 1. With both ratios at 1 the id is ignored.
		if (this.parentId != NO_ID && (this.widthRatio != 1 || this.heightRatio != 1)) {
			ViewParent parent = this.getParent();
			while (parent instanceof View) {
				if (((View) parent).getId() == this.parentId) {
					ViewGroup.LayoutParams parentLayoutParams = ((View) parent).getLayoutParams();
					if (parentLayoutParams != null) {
						// An explicit positive layout width wins over the measured width. Example:
						// parent width 400, widthRatio 0.5, horizontal padding 20 gives a limiter
						// of 180.
						double widthLimiter =
								(parentLayoutParams.width > 0 ?
										parentLayoutParams.width
										: ((View) parent).getMeasuredWidth()
								) * this.widthRatio - (this.getPaddingLeft() +
										this.getPaddingRight());
						double heightLimiter = (parentLayoutParams.height > 0 ?
														parentLayoutParams.height
														: ((View) parent).getMeasuredHeight())
								* this.heightRatio - (this.getPaddingTop() + this.getPaddingBottom());
						// A limiter can only shrink the maximum, never raise it. A limiter of zero
						// or below is ignored, such as an unmeasured ancestor.
						if (widthLimiter > 0 && maxWidth > widthLimiter) maxWidth = widthLimiter;
						if (heightLimiter > 0 && maxHeight > heightLimiter)
							maxHeight = heightLimiter;
					}
					// Only the first ancestor with a matching id is used. If none matches, the
					// spec sizes stay the maximum.
					break;
				}
				parent = parent.getParent();
			}
		}

		// Get image size.
		Drawable drawable = this.getDrawable();
		// Without a drawable the ancestor cap has no effect.
		if (drawable == null) {
			// If image is not set, let base class treat this.
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}

		// Limit how much to adjust width/height, as specified at
		// android:adjustViewBounds in the related xml.
		if (this.adjustWidth && this.adjustHeight) {
			// Adjust width/height in order to keep aspect ratio.
			double drawableWidth = drawable.getIntrinsicWidth();
			double drawableHeight = drawable.getIntrinsicHeight();
			// Drawables without an intrinsic size report -1 and fall through to default
			// measurement.
			if (drawableWidth > 0 && drawableHeight > 0) {
				// Calculate adjust ratio. An unspecified spec, as in a scrolling container, sets
				// no maximum; with neither set the drawable keeps its size.
				double ratio = Math.min(widthMeasureMode == MeasureSpec.UNSPECIFIED ?
								Double.POSITIVE_INFINITY : Math.abs(maxWidth / drawableWidth),
						heightMeasureMode == MeasureSpec.UNSPECIFIED ?
								Double.POSITIVE_INFINITY : Math.abs(maxHeight / drawableHeight));
				if (Double.isInfinite(ratio)) ratio = 1;

				// Adjust width and height, and add padding.
				int width = (int) (drawableWidth * ratio + 0.5)
						+ this.getPaddingLeft() + this.getPaddingRight();
				int height = (int) (drawableHeight * ratio + 0.5)
						+ this.getPaddingTop() + this.getPaddingBottom();

				// Set result and exit.
				super.onMeasure(MeasureSpec.makeMeasureSpec(width,
						MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height,
						MeasureSpec.EXACTLY));
				return;
			}
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		} else if (this.adjustWidth) {
			// Let width follow specified value,
			// and adjust height in order to keep aspect ratio.

			double drawableWidth = drawable.getIntrinsicWidth();
			if (drawableWidth > 0) {
				// Example: maxWidth 300 with a 600x400 drawable gives height 200 plus vertical
				// padding. The width spec is passed on unchanged.
				int height = (int) (0.5 + maxWidth * drawable.getIntrinsicHeight() / drawableWidth)
						+ this.getPaddingTop() + this.getPaddingBottom();
				super.onMeasure(widthMeasureSpec,
						MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
				return;
			}
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		} else if (this.adjustHeight) {
			// Let height follow specified value,
			// and adjust width in order to keep aspect ratio.

			double drawableHeight = drawable.getIntrinsicHeight();
			if (drawableHeight > 0) {
				// Example: maxHeight 200 with a 600x400 drawable gives width 300 plus horizontal
				// padding.
				int width = (int) (0.5 + maxHeight * drawable.getIntrinsicWidth() / drawableHeight)
						+ this.getPaddingLeft() + this.getPaddingRight();
				super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
						heightMeasureSpec);
				return;
			}
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		} else {
			// If android:adjustViewBounds is not specified,
			// don't make any modification.

			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
