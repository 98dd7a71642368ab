/*
 * Holds one filter option: a name, a condition string and a selected flag.
 */
package com.ralravik.model;

/**
 * 筛选
 */
public class SortsType {
	
	public String name;
	public String conditions;
	public boolean selected;
	

}
