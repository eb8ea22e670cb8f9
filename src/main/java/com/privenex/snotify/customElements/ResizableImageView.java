/*
 * onMeasure replaces the usual size with the full available width and a height taken from the
 * drawable's proportions. It falls back to ImageView's own measuring when there is no drawable or
 * its intrinsic width is unknown.
 */
package com.privenex.snotify.customElements;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView that takes the whole width it is given and a height that keeps the drawable's aspect
 * ratio. Without a drawable it measures as a plain ImageView.
 */
public class ResizableImageView extends ImageView {

	public ResizableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		Drawable d = getDrawable();
		// An intrinsic width of 0 or -1, as a colour drawable has, gives no usable ratio, so such
		// drawables are measured normally.
		if (d != null && d.getIntrinsicWidth() > 0) {
			int width = MeasureSpec.getSize(widthMeasureSpec);
			// The height spec is ignored, and the height is rounded up; e.g. width 1080 with a
			// 640×427 drawable gives 1080×427/640 = 720.56, so 721.
			int height = (int) Math.ceil((float) width * d.getIntrinsicHeight() / d.getIntrinsicWidth());
			setMeasuredDimension(width, height);
		}
		else
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
