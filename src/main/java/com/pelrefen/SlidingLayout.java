/*
 * A SlidingDrawer that takes a touch gesture only when it begins on the handle view set through
 * setHandleid, leaving all other touches to its children, and that measures the handle stacked
 * above the content. onInterceptTouchEvent records in isHandle whether the gesture started on the
 * handle, and onTouchEvent relies on that record.
 */
package com.pelrefen;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SlidingDrawer;

public class SlidingLayout extends SlidingDrawer {
	private int contentID;
	private static final String tag="SlidingDrawer";
	private int handleID;
	private int[] OtherID;
	private boolean isHandle = false;
	
	public void setHandleid(int id){
		this.handleID = id;
	}
	public void setOtherID(int[] id){
		this.OtherID = id;
	}
	public void setContentID(int id)
	{
		contentID = id;
	}
	
	/**
	 * Converts v's hit rectangle, which is relative to its parent, to screen coordinates by
	 * offsetting it by the parent's screen position; with no View parent, v's own position is
	 * used.
	 */
	public Rect getRectOnScreen(View v) {
		Rect rect = new Rect();
		int[] location = new int[2];
		View parent = v;
		if(v.getParent() instanceof View){
			parent = (View)v.getParent();
		}
		parent.getLocationOnScreen(location);
		 v.getHitRect(rect); // relative to parent
		 
		 rect.offset(location[0], location[1]);
		 return rect;
		}
	
	public SlidingLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SlidingLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	// only intercept touches that start on the handle view
	@Override
	public boolean onInterceptTouchEvent(
			MotionEvent event) {
		isHandle = false;
		int[] location = new int[2];
		int x = (int) event.getX();
		int y = (int) event.getY();
		// Event coordinates are relative to this view, so adding its screen position makes them
		// comparable with getRectOnScreen; e.g. a touch at (40, 10) in a drawer placed at (0, 300)
		// becomes (40, 310).
		getLocationOnScreen(location);
		x+=location[0];
		y+=location[1];
		// With no handle id, every touch is left to the children; the id must name a descendant,
		// because getRectOnScreen cannot take a missing view.
		if(this.handleID != 0)
		{
			View view = findViewById(handleID);
			Rect viewRect = getRectOnScreen(view);	
			if(viewRect.contains(x,y))
			{
				isHandle = true;
				return super.onInterceptTouchEvent(event);
			}
		}
		return false;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if(isHandle)
		{
			return super.onTouchEvent(event);
		}
		else
		{
			return false;
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
				int width = 0;
				int height = 0;
				
				int widthMode = MeasureSpec.getMode(widthMeasureSpec);
				int heightSize = MeasureSpec.getSize(heightMeasureSpec);
				int heightMode = MeasureSpec.getMode(heightMeasureSpec);

				if (widthMode == MeasureSpec.UNSPECIFIED
						|| heightMode == MeasureSpec.UNSPECIFIED) {
					throw new RuntimeException("unspecified");
				}
				
				View handle = getHandle();
				View content = getContent();
				measureChild(handle, widthMeasureSpec, heightMeasureSpec);
				// The content gets the height left after the handle, e.g. 800 px available and a
				// 60 px handle leave 740 px, measured in the same mode.
				heightSize -= handle.getMeasuredHeight();
				content.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(
						heightSize, heightMode));

				
					height = handle.getMeasuredHeight()
							+ content.getMeasuredHeight();
					width = content.getMeasuredWidth();
					if (handle.getMeasuredWidth() > width) {
						width = handle.getMeasuredWidth();
					}

				setMeasuredDimension(width, height);
		}
}
