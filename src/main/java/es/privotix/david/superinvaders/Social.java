/*
 * Wraps a text in an ACTION_SEND intent of type text/plain and starts Android's chooser under the
 * given title, so the user picks the app that sends it.
 */
package es.privotix.david.superinvaders;

import android.app.Activity;
import android.content.Intent;

/**
 * Hands a text to Android's share chooser.
 */
public class Social {

	public static void share(Activity activity, String text, String title) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, text);
		activity.startActivity(Intent.createChooser(intent, title));
	}
}
