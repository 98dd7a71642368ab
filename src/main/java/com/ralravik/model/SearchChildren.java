/*
 * One filter option: display text, a condition and a cancel condition, with a selected flag.
 */
package com.ralravik.model;

public class SearchChildren {

	public boolean selected;
	public String field_text;
	public String conditions;
	public String cancel_condtion;
}
