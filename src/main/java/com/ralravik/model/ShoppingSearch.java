/*
 * Pairs a display name with a link string as two public fields.
 */
package com.ralravik.model;

public class ShoppingSearch {

	public String ele_href;
	public String name;
}
