/*
 * Holds a single price string with no envelope.
 */
package com.ralravik.model;

public class PayPrice {
	
	public String price;
}
