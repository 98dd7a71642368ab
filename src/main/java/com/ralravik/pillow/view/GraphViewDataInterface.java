/*
 * Supplies one plotted point as x and y doubles plus an integer level.
 */
package com.ralravik.pillow.view;

public interface GraphViewDataInterface {

	public double getX();
	public double getY();
	public int getLevel();
}
