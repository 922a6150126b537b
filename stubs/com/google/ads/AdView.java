/*
 * Stand-in for the ad SDK's banner view, which no registry serves: a plain view that a layout can
 * inflate and the game can show or hide. It loads and shows no ads.
 */
package com.google.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

	public AdView(Context context) {
		super(context);
	}

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
