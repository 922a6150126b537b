/*
 * Tests the settings screen against the "settings" preferences. It checks which radio buttons the
 * stored difficulty, vibration and music values select. It also checks that OK writes the checked
 * buttons back and finishes, while Cancel finishes without writing. Finally it checks which
 * buttons stand for missing values or for a difficulty outside the known range.
 */
package es.privotix.david.superinvaders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.RadioGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConfigTest {

	/**
	 * The same preferences file the screen reads and writes. cancelClosesAndSavesNothing relies on
	 * it holding no difficulty when that test starts.
	 */
	private final SharedPreferences settings = RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE);

	/**
	 * Returns the id of the checked button in a RadioGroup, or -1 when none is checked, so it can
	 * be compared directly with a button id.
	 */
	private static int checked(Config config, int group) {
		return ((RadioGroup) config.findViewById(group)).getCheckedRadioButtonId();
	}

	@Test
	public void showsStoredValuesAndOkSavesTheChoiceAndCloses() {
		// commit() writes synchronously, so the values are in place before the screen is built and
		// reads them.
		settings.edit().putInt("difficulty", 2).putBoolean("vibration", false).putBoolean("music", true).commit();
		Config config = Robolectric.buildActivity(Config.class).setup().get();
		assertEquals(R.id.rbtDiff2, checked(config, R.id.rdgDifficulty));
		assertEquals(R.id.rbtVibrOff, checked(config, R.id.rdgVibrate));
		assertEquals(R.id.rbtMusOn, checked(config, R.id.rdgMusic));

		config.findViewById(R.id.rbtDiff0).performClick();
		config.findViewById(R.id.rbtMusOff).performClick();
		config.findViewById(R.id.btnOK).performClick();
		assertTrue(config.isFinishing());
		// Difficulty 0 and music off come from the clicks. Vibration was stored false and never
		// touched, so OK must save it unchanged rather than reset it.
		assertEquals(0, settings.getInt("difficulty", -1));
		assertFalse(settings.getBoolean("vibration", true));
		assertFalse(settings.getBoolean("music", true));
	}

	@Test
	public void cancelClosesAndSavesNothing() {
		Config config = Robolectric.buildActivity(Config.class).setup().get();
		config.findViewById(R.id.rbtDiff2).performClick();
		config.findViewById(R.id.btnCancel).performClick();
		assertTrue(config.isFinishing());
		// Only the absence of the key is checked: a click on Cancel must not have written the
		// difficulty chosen just before.
		assertFalse(settings.contains("difficulty"));
	}

	@Test
	public void missingValuesShowEasyAndOnAndAnUnknownDifficultyShowsMedium() {
		Config config = Robolectric.buildActivity(Config.class).setup().get();
		// With nothing stored, the screen shows difficulty 0, vibration on and music on.
		assertEquals(R.id.rbtDiff0, checked(config, R.id.rdgDifficulty));
		assertEquals(R.id.rbtVibrOn, checked(config, R.id.rdgVibrate));
		assertEquals(R.id.rbtMusOn, checked(config, R.id.rdgMusic));

		// A stored difficulty of 7 matches none of the buttons 0 to 2, and the screen then checks
		// the middle one, rbtDiff1.
		settings.edit().putInt("difficulty", 7).commit();
		config = Robolectric.buildActivity(Config.class).setup().get();
		assertEquals(R.id.rbtDiff1, checked(config, R.id.rdgDifficulty));
	}
}
