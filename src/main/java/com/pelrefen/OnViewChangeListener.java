/*
 * Callback that receives an int identifying a view when the view changes.
 */
package com.pelrefen;

public interface OnViewChangeListener {
	   void OnViewChange(int view);
}
