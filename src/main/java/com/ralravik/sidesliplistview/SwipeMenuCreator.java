/*
 * One-method callback interface: create is handed a SwipeMenu to act on.
 */
package com.ralravik.sidesliplistview;

public interface SwipeMenuCreator {

	void create(SwipeMenu menu);
}
