/*
 * Pairs an int type with a display name; there is no response envelope.
 */
package com.ralravik.model;

public class InvoiceSelect {

	public int type;
	public String name;
}
