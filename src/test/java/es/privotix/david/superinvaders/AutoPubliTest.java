/*
 * Checks the promo screen under Robolectric. It must show exactly one of its seven text panels and
 * have a background. A touch near the middle leaves it open, while a touch near the top and right
 * closes it. Without any touch, it closes itself once the main looper's clock reaches five
 * seconds.
 */
package es.privotix.david.superinvaders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AutoPubliTest {

	/**
	 * The seven panels the screen chooses from; the count below walks every one of them.
	 */
	private static final int[] PANELS = {R.id.txtPubli1, R.id.txtPubli2, R.id.txtPubli3, R.id.txtPubli4,
			R.id.txtPubli5, R.id.txtPubli6, R.id.txtPubli7};

	@Test
	public void showsOnePanelAndClosesOnTheMarkOrAfterFiveSeconds() {
		AutoPubli promo = Robolectric.buildActivity(AutoPubli.class).setup().get();
		int visible = 0;
		for (int panel : PANELS) {
			if (promo.findViewById(panel).getVisibility() == View.VISIBLE) {
				visible++;
			}
		}
		// Exactly one panel may be VISIBLE, so the screen shows a single text and never several at
		// once.
		assertEquals(1, visible);
		assertNotNull(promo.findViewById(R.id.layoutPubli).getBackground());

		long now = SystemClock.uptimeMillis();
		// Both events are ACTION_DOWN at the same instant. Only the position differs, so the
		// position alone decides which touch closes the screen.
		promo.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 150, 200, 0));
		assertFalse(promo.isFinishing());
		promo.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 290, 30, 0));
		assertTrue(promo.isFinishing());

		promo = Robolectric.buildActivity(AutoPubli.class).setup().get();
		// A fresh screen is used here. Idling 4900 ms leaves it open, and 100 ms more, 5000 in
		// all, finishes it, which pins the timeout to the five-second mark.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
		assertFalse(promo.isFinishing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertTrue(promo.isFinishing());
	}
}
