package com.cymenex.app.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * A row of circles, one per page of a ViewPager, with the current page's circle filled. It takes
 * the pager's page events and passes each on to the listener set with setOnPageChangeListener.
 * With snap the filled circle jumps when a page is selected; without it, it follows the scroll.
 */
public class AWViewPagerCircleIndicator extends View implements ViewPager.OnPageChangeListener {

	private ViewPager viewPager;
	private ViewPager.OnPageChangeListener listener;
	private boolean snap = false;
	private int currentPage = 0;
	private float pageOffset = 0;

	private final float radius;
	private final Paint paintPage = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint paintFill = new Paint(Paint.ANTI_ALIAS_FLAG);

	public AWViewPagerCircleIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = context.getResources().getDisplayMetrics().density;
		radius = 4 * density;

		paintPage.setStyle(Paint.Style.STROKE);
		paintPage.setStrokeWidth(density);
		paintPage.setColor(Color.WHITE);
		paintFill.setStyle(Paint.Style.FILL);
		paintFill.setColor(Color.WHITE);
	}

	public void setSnap(boolean snap) {
		this.snap = snap;
		invalidate();
	}

	/**
	 * Takes the pager's page change listener; page events reach other listeners through
	 * setOnPageChangeListener.
	 */
	public void setViewPager(ViewPager pager) {
		viewPager = pager;
		viewPager.setOnPageChangeListener(this);
		currentPage = viewPager.getCurrentItem();
		pageOffset = 0;
		requestLayout();
		invalidate();
	}

	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		this.listener = listener;
	}

	private int getPageCount() {
		if (viewPager == null || viewPager.getAdapter() == null)
			return 0;
		return viewPager.getAdapter().getCount();
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		if (!snap) {
			currentPage = position;
			pageOffset = positionOffset;
			invalidate();
		}
		if (listener != null)
			listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
	}

	@Override
	public void onPageSelected(int position) {
		if (snap) {
			currentPage = position;
			pageOffset = 0;
			invalidate();
		}
		if (listener != null)
			listener.onPageSelected(position);
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		if (listener != null)
			listener.onPageScrollStateChanged(state);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Circles are spaced one diameter apart, plus the stroke on each side.
		int count = getPageCount();
		int width = (int)(getPaddingLeft() + getPaddingRight() + count * 2 * radius + Math.max(count - 1, 0) * 2 * radius + 2 * paintPage.getStrokeWidth()) + 1;
		int height = (int)(getPaddingTop() + getPaddingBottom() + 2 * radius + 2 * paintPage.getStrokeWidth()) + 1;
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int count = getPageCount();
		if (count == 0)
			return;

		float step = 4 * radius;
		float rowWidth = (count - 1) * step;
		float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - rowWidth) / 2;
		float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;

		for (int i = 0; i < count; i++)
			canvas.drawCircle(left + i * step, cy, radius, paintPage);

		canvas.drawCircle(left + (currentPage + pageOffset) * step, cy, radius, paintFill);
	}
}
