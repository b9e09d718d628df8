/*
 * A LinearLayout that stores the Context it was built with. bindScrollLayout accepts a
 * ScrollLayout and a Handler but its body does nothing with them, so calling it leaves the view
 * unchanged.
 */
package com.pelrefen;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class PageControlView extends LinearLayout{
	private Context context;
	private int count;
	Handler handler;
	public PageControlView(Context context) {
		super(context);
		this.context = context;
	} 

	public PageControlView(Context context, AttributeSet attrs){
		super(context, attrs);
		this.context = context;
	}
	
	private void generatePageControl(int currentPage){
	}
	
		public void bindScrollLayout(ScrollLayout scrollLayout,Handler handler){
		}
}
