/*
 * Wraps the platform scale detector so that only its onScale events reach the caller's listener.
 */
package com.ralravik.pillow.view;

import android.annotation.SuppressLint;
import android.content.Context;

/**
 * 使用系统的ScaleGestureDetector识别缩放手势，
 * 并把onScale事件连同给定的detector转发给给定的listener。
 */

@SuppressLint({"NewApi"})
public class RealScaleGestureDetector extends android.view.ScaleGestureDetector {

	public RealScaleGestureDetector(Context context,
			final android.view.ScaleGestureDetector fakeScaleGestureDetector,
			final android.view.ScaleGestureDetector.SimpleOnScaleGestureListener fakeListener) {
		super(context, new android.view.ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(android.view.ScaleGestureDetector detector) {
				// The live detector is ignored, so the listener reads its scale values from
				// fakeScaleGestureDetector. A null fakeListener fails on the first scale event,
				// not at construction.
				return fakeListener.onScale(fakeScaleGestureDetector);
			}
		});

	}
}
