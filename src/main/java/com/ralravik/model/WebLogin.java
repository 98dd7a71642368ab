package com.ralravik.model;

/**
 * 网页登录成功实体类
 */
public class WebLogin {
}
