/*
 * Declares one callback method taking an int and returning nothing.
 */
package com.telrara.guid;

public interface OnViewChangeListener {
 
	public void onViewChange(int view);
}
