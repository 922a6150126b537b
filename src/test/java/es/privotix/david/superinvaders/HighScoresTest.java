/*
 * Tests the high-score screen over the "highscores" preferences. Each difficulty keeps up to ten
 * ranks under keys made of the difficulty, "name" or "points", and the rank, such as 0points7.
 * Both modes use the difficulty from the settings. Mode 1 only shows that table. Mode 2 takes a
 * game's points, and when they rank it asks for a name, shifts lower entries down and then offers
 * to share the score.
 */
package es.privotix.david.superinvaders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class HighScoresTest {

	private final Context context = RuntimeEnvironment.getApplication();
	private final SharedPreferences table = context.getSharedPreferences("highscores", 0);

	/**
	 * Writes ranks 1 to n for one difficulty, naming each entry P followed by its points. For
	 * example, store(1, 500, 300) writes 1name1 P500, 1points1 500, 1name2 P300 and 1points2 300.
	 */
	private void store(int difficulty, int... points) {
		SharedPreferences.Editor editor = table.edit();
		for (int rank = 1; rank <= points.length; rank++) {
			editor.putString("" + difficulty + "name" + rank, "P" + points[rank - 1]);
			editor.putInt("" + difficulty + "points" + rank, points[rank - 1]);
		}
		editor.commit();
	}

	/**
	 * Mode 1 only views the table, while mode 2 arrives after a game with its points. setup() runs
	 * the lifecycle to resume, so the views are filled.
	 */
	private HighScores open(int mode, int points) {
		Intent intent = new Intent(context, HighScores.class).putExtra("mode", mode).putExtra("points", points);
		return Robolectric.buildActivity(HighScores.class, intent).setup().get();
	}

	private static String text(HighScores screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	@Test
	public void viewShowsTheTableOfTheSettingsDifficulty() {
		// Difficulty 1 reads as Medium. Only table 1 is shown, so table 0's 900 never appears.
		context.getSharedPreferences("settings", 0).edit().putInt("difficulty", 1).commit();
		store(1, 500, 300);
		store(0, 900);
		HighScores screen = open(1, 0);
		assertEquals("High scores (Medium)", text(screen, R.id.txtHighScores));
		assertEquals("P500", text(screen, R.id.txtName1));
		assertEquals("300", text(screen, R.id.txtPoints2));
		// Ranks without a stored entry show an empty name and 0 points.
		assertEquals("", text(screen, R.id.txtName3));
		assertEquals("0", text(screen, R.id.txtPoints10));
		assertEquals(View.GONE, screen.findViewById(R.id.linearInsertName).getVisibility());
	}

	@Test
	public void enterStoresTheScoreAtItsRankAndSharesIt() {
		// For a full table running from 1000 down to 100, 450 beats 400 and takes rank 7.
		store(0, 1000, 900, 800, 700, 600, 500, 400, 300, 200, 100);
		HighScores screen = open(2, 450);
		assertEquals("Congratulations! You are in position 7", text(screen, R.id.txtHighScores));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.linearInsertName).getVisibility());

		((EditText) screen.findViewById(R.id.txtName)).setText("Zoe");
		screen.findViewById(R.id.btnOKHighScore).performClick();
		// Storing moves 400 to rank 8 and shifts the rest down, so rank 10 now holds 200 and the
		// old 100 drops out. Rank 6 keeps its 500, and the name form hides.
		assertEquals("Zoe", table.getString("0name7", null));
		assertEquals(450, table.getInt("0points7", 0));
		assertEquals(500, table.getInt("0points6", 0));
		assertEquals("P400", table.getString("0name8", null));
		assertEquals(200, table.getInt("0points10", 0));
		assertEquals(View.GONE, screen.findViewById(R.id.linearInsertName).getVisibility());

		// The dialog that follows offers sharing. Its positive button starts the system chooser
		// with a text/plain send of the points, the same intent shape Social.share builds.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent chooser = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("Share your score", chooser.getStringExtra(Intent.EXTRA_TITLE));
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		assertEquals("I got 450 points playing this arcade shooter. ", send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void aTieKeepsTheOlderEntryAboveAndEmptyRanksReadAsZero() {
		// With 500, 400 and 300 stored, 400 ties rank 2 and goes below it to rank 3. 10 beats the
		// empty rank 4, which reads as 0 points.
		store(0, 500, 400, 300);
		assertEquals("Congratulations! You are in position 3", text(open(2, 400), R.id.txtHighScores));
		assertEquals("Congratulations! You are in position 4", text(open(2, 10), R.id.txtHighScores));
	}

	@Test
	public void eachDifficultyHasItsOwnTable() {
		store(0, 500);
		// Settings difficulty 2 selects table 2, which is empty, so 100 takes its rank 1 while
		// table 0's 500 stays in place.
		context.getSharedPreferences("settings", 0).edit().putInt("difficulty", 2).commit();
		HighScores screen = open(2, 100);
		assertEquals("Congratulations! You are in position 1", text(screen, R.id.txtHighScores));
		screen.findViewById(R.id.btnOKHighScore).performClick();
		assertEquals(100, table.getInt("2points1", 0));
		assertEquals(500, table.getInt("0points1", 0));
	}

	@Test
	public void aScoreThatBeatsNoneOnlyShowsTheTable() {
		store(0, 1000, 900, 800, 700, 600, 500, 400, 300, 200, 100);
		// 100 only ties the last rank and 0 beats nothing, so both show the plain Easy table, with
		// rank 10 still holding 100.
		for (int points : new int[] {100, 0}) {
			HighScores screen = open(2, points);
			assertEquals("High scores (Easy)", text(screen, R.id.txtHighScores));
			assertEquals(View.GONE, screen.findViewById(R.id.linearInsertName).getVisibility());
			assertEquals("100", text(screen, R.id.txtPoints10));
		}
		// No entry is ever written under rank 0.
		assertTrue(!table.contains("0name0"));
	}
}
