/*
 * Holds a user profile as public fields: identifiers, nickname, avatar link, sex as an int, city,
 * province, country and a list of privilege strings.
 */
package com.ralravik.model;

import java.util.List;

public class WXlogininfo {

	public int sex;
	public String openid;
	public String nickname;
	public String headimgurl;
	public String unionid;
	public String city;
	public String country;
	public String province;
	public List<String> privilege;
	
}
