/*
 * Creating the main menu must start the promo screen exactly once. Each of the four buttons then
 * starts its own screen, and the high-scores button passes mode 1 so that screen only shows the
 * table.
 */
package es.privotix.david.superinvaders;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void opensThePromoOnceAndEachButtonItsScreen() {
		MainActivity menu = Robolectric.buildActivity(MainActivity.class).setup().get();
		ShadowActivity shadow = shadowOf(menu);
		// getNextStartedActivity consumes the started intents in order. After the promo the queue
		// must be empty, which shows the promo started once, and each click below is then read on
		// its own.
		assertEquals(AutoPubli.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
		assertEquals(null, shadow.getNextStartedActivity());

		menu.findViewById(R.id.btnPlay).performClick();
		assertEquals(SelectShip.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
		menu.findViewById(R.id.btnHigh).performClick();
		Intent high = shadow.getNextStartedActivity();
		assertEquals(HighScores.class.getName(), high.getComponent().getClassName());
		assertEquals(1, high.getIntExtra("mode", 0));
		menu.findViewById(R.id.btnConfig).performClick();
		assertEquals(Config.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
		menu.findViewById(R.id.btnStartOnline).performClick();
		assertEquals(OnlineIntro.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
	}
}
