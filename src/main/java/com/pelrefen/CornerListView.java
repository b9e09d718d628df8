/*
 * A ListView with no added behaviour; only the three standard constructors are passed on.
 */
package com.pelrefen;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * The menu list of the settings and recharge screens.
 */
public class CornerListView extends ListView {

	public CornerListView(Context context) {
		super(context);
	}

	/**
	 * Layout inflation uses this constructor, so the view needs it to be declared in XML.
	 */
	public CornerListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CornerListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
