/*
 * A named group of SearchChildren options, kept in childrenList.
 */
package com.ralravik.model;

import java.util.List;

public class SearchParent {

	public String name;
	public List<SearchChildren> childrenList;
	
}
