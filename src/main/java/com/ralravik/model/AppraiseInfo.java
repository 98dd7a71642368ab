/*
 * Plain holder for one evaluation: order id, goods id, text and an int point score.
 */
package com.ralravik.model;

public class AppraiseInfo {

	public String order_id;
	
	public int goodsId;
	
	public String evaluate;
	
	public int point;
	
}
