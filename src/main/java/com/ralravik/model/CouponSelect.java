/*
 * Carries only one code string, with no response envelope around it.
 */
package com.ralravik.model;

public class CouponSelect {
	 
	public String code;
}
