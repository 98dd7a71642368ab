package com.ralravik.main;

/**
 * 描述：用于EventBus
 */
public class GoSplash {
}
