/*
 * Drives the game screen under Robolectric without a real render loop. Each frame() draws the game
 * view on an off-screen 320 x 470 canvas and then idles the main looper, and the tests treat that
 * as one game step. Tests read or force the view's private fields (ship, marcians, points, level,
 * mode and others) by reflection to set up a situation. Ships are always chosen through
 * SelectShip, so the game starts with the extras that screen really sends. Every game built by
 * play() is recorded, so the teardown can close those a test left running.
 */
package es.privotix.david.superinvaders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class GameTest {

	/**
	 * The application context, used for preferences and to build shots the same way the game does.
	 */
	private final Context context = RuntimeEnvironment.getApplication();
	/** Skips a bitmap that lies wholly off the canvas, as a device clips it; the host's canvas throws there. */
	private final Canvas canvas = new Canvas(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888)) {
		@Override
		public void drawBitmap(Bitmap bitmap, float left, float top, Paint paint) {
			// A bitmap overlaps the canvas only when its right edge passes 0 and its left edge
			// lies before the width, and likewise for height. For example, a 40-wide bitmap at
			// left -40 has its right edge at 0 and is skipped.
			if (left + bitmap.getWidth() > 0 && left < getWidth() && top + bitmap.getHeight() > 0 && top < getHeight()) {
				super.drawBitmap(bitmap, left, top, paint);
			}
		}
	};
	/**
	 * Holds every controller play() built. closeTheGames pauses, stops and destroys the ones still
	 * alive and skips those a test already destroyed.
	 */
	private final List<ActivityController<Game>> started = new ArrayList<ActivityController<Game>>();
	private Game game;
	private View field;

	@Before
	public void deviceKnowsTheMedia() {
		// Gives every media source a 100 ms duration and no preparation delay, so the game's music
		// player finds its media under Robolectric.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
	}

	@After
	public void closeTheGames() {
		for (ActivityController<Game> controller : started) {
			if (!controller.get().isDestroyed()) {
				controller.pause().stop().destroy();
			}
		}
	}

	/** Chooses the ship on SelectShip and starts the game that it asks for. */
	private Intent chooseShip(int ship) {
		SelectShip select = Robolectric.buildActivity(SelectShip.class).setup().get();
		select.findViewById(imageOf(ship)).performClick();
		// Returns the intent SelectShip started, or null when the clicked ship was locked and
		// nothing started.
		return shadowOf(select).getNextStartedActivity();
	}

	private static int imageOf(int ship) {
		// Ship numbers run from 1 to 8, so ship 1 maps to index 0; any other number throws
		// ArrayIndexOutOfBoundsException.
		return new int[] {R.id.imgNave1, R.id.imgNave2, R.id.imgNave3, R.id.imgNave4, R.id.imgNave5,
				R.id.imgNave6, R.id.imgNave7, R.id.imgNave8}[ship - 1];
	}

	private void play(Intent intent) {
		// setup() runs the lifecycle through resume, so the game view exists before the first
		// frame is drawn.
		ActivityController<Game> controller = Robolectric.buildActivity(Game.class, intent).setup();
		started.add(controller);
		game = controller.get();
		// The content frame's first child is a container, and the game view is that container's
		// first child. All reflective helpers read fields from this view, not from the activity.
		field = ((ViewGroup) game.findViewById(android.R.id.content)).getChildAt(0);
		field = ((ViewGroup) field).getChildAt(0);
	}

	private void frame() {
		// Drawing is what advances the game here. Idling the looper afterwards runs whatever was
		// posted to the main thread, before the test checks the result.
		field.draw(canvas);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@SuppressWarnings("unchecked")
	private <T> T get(Object owner, String name) throws Exception {
		Field declared = owner.getClass().getDeclaredField(name);
		declared.setAccessible(true);
		return (T) declared.get(owner);
	}

	/**
	 * Primitive fields take boxed values: for example, set(field, "level", 1) unboxes the Integer
	 * into the int field.
	 */
	private void set(Object owner, String name, Object value) throws Exception {
		Field declared = owner.getClass().getDeclaredField(name);
		declared.setAccessible(true);
		declared.set(owner, value);
	}

	/**
	 * Shorthand for a field of the game view that play() found.
	 */
	private <T> T game(String name) throws Exception {
		return get(field, name);
	}

	private Ship ship() throws Exception {
		return game("ship");
	}

	private List<Marcian> marcians() throws Exception {
		return game("marcians");
	}

	/**
	 * Counts the visible members of a Marcian list named by its field, such as "marcians" or
	 * "meteors"; hidden ones stay in the list and are not counted.
	 */
	private int visible(String list) throws Exception {
		int count = 0;
		for (Marcian marcian : this.<List<Marcian>>game(list)) {
			if (marcian.isVisible()) {
				count++;
			}
		}
		return count;
	}

	/** Shoots down the whole wave at once and draws the frame that sees it. */
	private void clearWave() throws Exception {
		// Hiding every marcian empties the wave. Clearing waitNewLevel lets this very frame act on
		// the empty wave, which the tests rely on to find the next level set up right after one
		// clearWave.
		for (Marcian marcian : marcians()) {
			marcian.setVisible(false);
		}
		set(field, "waitNewLevel", false);
		frame();
	}

	private void touch(int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		// Sent through the activity, so the event reaches the game view the same way a finger
		// would.
		game.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	private void tap(ControlObject button) {
		// Touches the button's middle; for example, a button at x 280 that is 40 wide is tapped at
		// x 300, both down and up.
		float x = button.getX() + button.getControlWidth() / 2;
		float y = button.getY() + button.getControlHeight() / 2;
		touch(MotionEvent.ACTION_DOWN, x, y);
		touch(MotionEvent.ACTION_UP, x, y);
	}

	private boolean paused() throws Exception {
		// The paused flag lives on the object held in the view's refresh field, so two reflective
		// reads are needed.
		return this.<Boolean>get(game("refresh"), "paused");
	}

	/** Puts a ship's shot into the target's middle until a frame sees it hit. */
	private void shootAt(Marcian target) throws Exception {
		int lives = target.getLives();
		// Stops as soon as the target loses a life, or after 20 shots. Each shot starts at the
		// target's centre, 5 px lower, and one frame is drawn per shot.
		for (int i = 0; i < 20 && target.getLives() == lives; i++) {
			// 320 is the screen width and 0.02f the shot's size as a share of it. false marks it
			// as not a boss shot, so it is handled like an ordinary ship's shot.
			this.<List<Shoot>>game("shoots").add(new Shoot(context, 320, R.drawable.disparo, 0.02f,
					target.getX() + target.getControlWidth() / 2, target.getY() + target.getControlHeight() / 2 + 5, false));
			frame();
		}
	}

	@Test
	public void choosingAnUnlockedShipStartsTheGameWithTheSettings() {
		// Ships up to 3 are unlocked, difficulty 2 is set with vibration off and music on, and a
		// saved level 5 sits in the "game" store, which choosing a ship must wipe.
		context.getSharedPreferences("ships", 0).edit().putInt("lastShipUnlocked", 3).commit();
		context.getSharedPreferences("settings", 0).edit().putInt("difficulty", 2)
				.putBoolean("vibration", false).putBoolean("music", true).commit();
		SharedPreferences saved = context.getSharedPreferences("game", 0);
		saved.edit().putInt("level", 5).commit();

		SelectShip select = Robolectric.buildActivity(SelectShip.class).setup().get();
		assertTrue(select.findViewById(R.id.imgNave3).isEnabled());
		assertFalse(select.findViewById(R.id.imgNave4).isEnabled());
		// The locked ship 4 is disabled, and a click on it starts nothing.
		select.findViewById(R.id.imgNave4).performClick();
		assertNull(shadowOf(select).getNextStartedActivity());

		select.findViewById(R.id.imgNave3).performClick();
		Intent intent = shadowOf(select).getNextStartedActivity();
		assertEquals(Game.class.getName(), intent.getComponent().getClassName());
		// The settings and the chosen ship travel to Game as intent extras, and SelectShip
		// finishes behind it.
		assertEquals(2, intent.getIntExtra("difficulty", -1));
		assertEquals(3, intent.getIntExtra("shipNumber", -1));
		assertFalse(intent.getBooleanExtra("vibration", true));
		assertTrue(intent.getBooleanExtra("music", false));
		assertFalse(saved.contains("level"));
		assertTrue(select.isFinishing());
	}

	@Test
	public void withNothingUnlockedOnlyTheFirstShipCanBeChosen() {
		SelectShip select = Robolectric.buildActivity(SelectShip.class).setup().get();
		assertTrue(select.findViewById(R.id.imgNave1).isEnabled());
		// With lastShipUnlocked absent only ship 1 is enabled, which matches the default of 1 read
		// in the unlock test below.
		for (int ship = 2; ship <= 8; ship++) {
			assertFalse(select.findViewById(imageOf(ship)).isEnabled());
		}
	}

	@Test
	public void theShipFollowsTheTouchFiresByItselfAndItsShotsScore() throws Exception {
		play(chooseShip(1));
		frame();
		// The ship is centred on the touch: with x 100 its left edge moves to 100 minus half its
		// width, and a move to 150 shifts it the same way.
		touch(MotionEvent.ACTION_DOWN, 100, 300);
		assertEquals(100 - ship().getControlWidth() / 2, ship().getX(), 0.01);
		touch(MotionEvent.ACTION_MOVE, 150, 300);
		touch(MotionEvent.ACTION_UP, 150, 300);
		assertEquals(150 - ship().getControlWidth() / 2, ship().getX(), 0.01);
		// Three frames with no touch are enough for the ship to have fired on its own.
		for (int i = 0; i < 3; i++) {
			frame();
		}
		assertFalse(this.<List<Shoot>>game("shoots").isEmpty());

		Marcian marcian = marcians().get(0);
		int lives = marcian.getLives();
		shootAt(marcian);
		// One hit takes one life and hides an ordinary marcian, and the score goes from a new
		// game's total to 20.
		assertEquals(lives - 1, marcian.getLives());
		assertFalse(marcian.isVisible());
		assertEquals(20, (int) this.<Integer>game("points"));
	}

	@Test
	public void aShotDownUfoDropsAPowerUpThatTheShipCollects() throws Exception {
		play(chooseShip(1));
		frame();
		// The first ufo is shot like a marcian. The extra frame after the hit lets it disappear
		// and drop its power-up.
		Marcian ufo = this.<List<Marcian>>game("ufos").get(0);
		shootAt(ufo);
		frame();
		assertFalse(ufo.isVisible());
		PowerUp powerUp = this.<List<PowerUp>>game("powerUps").get(0);
		// The dropped power-up's type lies within ship 1's getMaxPowerUp().
		assertTrue(powerUp.getPowerType() <= ship().getMaxPowerUp());
		int points = this.<Integer>game("points");
		// The ship is moved under the power-up's centre at height 300. Up to 30 frames are then
		// drawn until the power-up list empties.
		touch(MotionEvent.ACTION_DOWN, powerUp.getX() + powerUp.getControlWidth() / 2, 300);
		touch(MotionEvent.ACTION_UP, powerUp.getX() + powerUp.getControlWidth() / 2, 300);
		for (int i = 0; i < 30 && !this.<List<PowerUp>>game("powerUps").isEmpty(); i++) {
			frame();
		}
		assertTrue(this.<List<PowerUp>>game("powerUps").isEmpty());
		// The power-up is collected above the ship's bottom edge and adds exactly its own points
		// to the score.
		assertTrue(powerUp.getY() < ship().getY() + ship().getControlHeight());
		assertEquals(points + powerUp.getPoints(), (int) this.<Integer>game("points"));
	}

	@Test
	public void meteorsComeFromTheSecondModeOnLevelsTwoAndFiveAndAHitScores() throws Exception {
		play(chooseShip(1));
		frame();
		// Clearing level 1 of mode 1 leads to level 2, and that level brings no meteors.
		clearWave();
		assertEquals(2, (int) this.<Integer>game("level"));
		assertEquals(0, visible("meteors"));

		set(field, "level", 1);
		set(field, "mode", 2);
		// Forced to level 1 of mode 2, clearing gives level 2 of mode 2 with 4 visible meteors and
		// 11 marcians.
		clearWave();
		assertEquals(4, visible("meteors"));
		assertEquals(11, visible("marcians"));

		Marcian meteor = null;
		// Keeps the last visible meteor, which is then placed at y 200 on the field before it is
		// shot.
		for (Marcian each : this.<List<Marcian>>game("meteors")) {
			if (each.isVisible()) {
				meteor = each;
			}
		}
		meteor.setY(200);
		int lives = meteor.getLives();
		shootAt(meteor);
		assertEquals(lives - 1, meteor.getLives());
		// The score is checked as a whole: after the cleared waves and this one hit, it must be
		// exactly 30.
		assertEquals(30, (int) this.<Integer>game("points"));
	}

	@Test
	public void aClearedWaveStartsTheNextLevelAndLevelEightBringsTheBossThenTheNextMode() throws Exception {
		play(chooseShip(1));
		frame();
		// A new game opens on level 1 of mode 1 with 12 marcians.
		assertEquals(12, visible("marcians"));
		set(field, "level", 7);
		set(field, "lastModeWithSpots", 1);
		// Clearing level 7 with lastModeWithSpots set to 1 leads to level 8. Its first marcian is
		// a boss with Marcian.MAX_LIVES.
		clearWave();
		assertEquals(8, (int) this.<Integer>game("level"));
		assertTrue(marcians().get(0).isBoss());
		assertEquals(Marcian.MAX_LIVES, marcians().get(0).getLives());

		// Beating the boss wraps around to level 1 of the next mode, whose wave is 15 ordinary
		// marcians.
		clearWave();
		assertEquals(1, (int) this.<Integer>game("level"));
		assertEquals(2, (int) this.<Integer>game("mode"));
		assertFalse(marcians().get(0).isBoss());
		assertEquals(15, visible("marcians"));
	}

	@Test
	public void afterTheLastWaveOfModeSixTheWaveOfModeSevenMoves() throws Exception {
		play(chooseShip(1));
		frame();
		set(field, "level", 8);
		set(field, "mode", 6);
		// Clearing level 8 of mode 6 moves the game to level 1 of mode 7. waitNewLevel is cleared
		// again, so the next frames play the wave instead of waiting.
		clearWave();
		assertEquals(7, (int) this.<Integer>game("mode"));
		assertEquals(1, (int) this.<Integer>game("level"));
		set(field, "waitNewLevel", false);
		Marcian last = marcians().get(visible("marcians") - 1);
		float x = last.getX();
		float y = last.getY();
		for (int i = 0; i < 3; i++) {
			frame();
		}
		// A change in either coordinate over three frames is enough to show that this wave moves.
		assertTrue(last.getX() != x || last.getY() != y);
	}

	@Test
	public void aHitCostsALifeAndRestartsTheLevelAndBelowZeroTheGameEnds() throws Exception {
		play(chooseShip(1));
		frame();
		// One marcian is hidden first, so a restarted level can be told apart: the count back at
		// 12 shows the wave was rebuilt.
		marcians().get(5).setVisible(false);
		Marcian rammer = marcians().get(0);
		// The rammer is placed 10 px into the ship. Two frames are drawn so the collision is
		// handled and the level restarts with one life fewer.
		rammer.setXY(ship().getX() + 10, ship().getY() + 10);
		frame();
		frame();
		assertEquals(1, ship().getLives());
		assertEquals(12, visible("marcians"));
		assertFalse(game.isFinishing());

		// At 0 lives, a further hit drops them to -1, which ends the game. The screen finishes and
		// opens HighScores in mode 2 with the final points.
		ship().setLives(0);
		marcians().get(0).setXY(ship().getX() + 10, ship().getY() + 10);
		frame();
		frame();
		assertEquals(-1, ship().getLives());
		assertTrue(game.isFinishing());
		Intent highScores = shadowOf(game).getNextStartedActivity();
		assertEquals(HighScores.class.getName(), highScores.getComponent().getClassName());
		assertEquals(2, highScores.getIntExtra("mode", 0));
		assertEquals((int) this.<Integer>game("points"), highScores.getIntExtra("points", 0));
	}

	@Test
	public void pauseShowsPlayAndExitBackShowsTheAdAndExitCloses() throws Exception {
		play(chooseShip(1));
		frame();
		// The first pause tap pauses the refresh, shows the ad and brings the exit button on
		// screen. The second tap resumes, hides the ad, keeps pause at its initial x and parks
		// exit at x -100.
		View ad = game.findViewById(R.id.adView);
		ButtonA pause = game("buttonPause");
		ButtonA exit = game("buttonExit");
		float pauseX = pause.getX();
		tap(pause);
		assertTrue(paused());
		assertEquals(View.VISIBLE, ad.getVisibility());
		assertTrue(exit.getX() > 0);

		tap(pause);
		assertFalse(paused());
		assertEquals(View.GONE, ad.getVisibility());
		assertEquals(pauseX, pause.getInitialPosX(), 0.01);
		assertEquals(-100, exit.getX(), 0.01);

		// Back pauses the game just like the button does, and a second back leaves it paused.
		game.onBackPressed();
		assertTrue(paused());
		assertEquals(View.VISIBLE, ad.getVisibility());
		game.onBackPressed();
		assertTrue(paused());

		// The exit button, on screen while the game is paused, finishes the game.
		tap(exit);
		assertTrue(game.isFinishing());
	}

	@Test
	public void leavingTheGameEndsItsRefreshThread() throws Exception {
		// Threads alive before the game are remembered. The refresh thread is then found as a new
		// thread whose stack holds a frame of a class ending in $Refresco.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		play(chooseShip(1));
		frame();
		Thread refresh = null;
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			for (StackTraceElement call : thread.getStackTrace()) {
				if (!before.contains(thread) && call.getClassName().endsWith("$Refresco")) {
					refresh = thread;
				}
			}
		}
		// After destroy, the thread has 2 seconds to end.
		started.get(0).pause().stop().destroy();
		refresh.join(2000);
		assertFalse(refresh.isAlive());
	}

	@Test
	public void leavingSavesTheGameAndComingBackRestoresIt() throws Exception {
		// The intent is kept and reused instead of calling chooseShip again, because choosing a
		// ship wipes the saved game, as the first test shows.
		Intent intent = chooseShip(1);
		play(intent);
		frame();
		set(field, "level", 3);
		set(field, "mode", 2);
		set(field, "points", 4321);
		ship().setLives(1);
		// Pause and stop, without destroy, must save the level, mode, points and lives that were
		// forced just before.
		started.get(0).pause().stop();

		// A new game built from the same intent reads them back.
		play(intent);
		assertEquals(3, (int) this.<Integer>game("level"));
		assertEquals(2, (int) this.<Integer>game("mode"));
		assertEquals(4321, (int) this.<Integer>game("points"));
		assertEquals(1, ship().getLives());
	}

	@Test
	public void aLevelChangePastAScoreThresholdUnlocksAShipAndNeverLocksOne() throws Exception {
		// Unlocks are written to the "ships" preferences; an absent key reads as 1 here.
		SharedPreferences ships = context.getSharedPreferences("ships", 0);
		play(chooseShip(1));
		frame();
		// Each step sets the score, forces level 1 and clears a wave so that a level change
		// happens. 1499 keeps ship 1, 1500 unlocks 2, 4000 gives 3, 29999 gives 7 and 30000 gives
		// 8. The final 1500 leaves the unlock at 8, so a lower score does not lower it.
		int[][] pointsAndUnlocked = {{1499, 1}, {1500, 2}, {4000, 3}, {29999, 7}, {30000, 8}, {1500, 8}};
		for (int[] step : pointsAndUnlocked) {
			set(field, "points", step[0]);
			set(field, "level", 1);
			clearWave();
			assertEquals(step[1], ships.getInt("lastShipUnlocked", 1));
		}
	}

	@Test
	public void levelSevenOpensTheBreakOncePerModeAndTheBreakClosesAfterATouch() throws Exception {
		play(chooseShip(1));
		frame();
		set(field, "level", 6);
		// Clearing level 6 reaches level 7. That starts HaveABreak and pauses the game.
		clearWave();
		Intent breakIntent = shadowOf(game).getNextStartedActivity();
		assertEquals(HaveABreak.class.getName(), breakIntent.getComponent().getClassName());
		assertTrue(paused());

		set(field, "level", 6);
		// A second level 7 in the same mode starts no break.
		clearWave();
		assertNull(shadowOf(game).getNextStartedActivity());
		set(field, "level", 6);
		set(field, "mode", 2);
		// In mode 2, level 7 opens the break again, so the limit is one break per mode.
		clearWave();
		assertEquals(HaveABreak.class.getName(), shadowOf(game).getNextStartedActivity().getComponent().getClassName());

		// The break screen is built from the very intent the game sent.
		HaveABreak pause = Robolectric.buildActivity(HaveABreak.class, breakIntent).setup().get();
		View resume = pause.findViewById(R.id.btnContinue);
		// The continue button stays INVISIBLE until a touch, and clicking it finishes the break
		// screen.
		assertEquals(View.INVISIBLE, resume.getVisibility());
		long now = SystemClock.uptimeMillis();
		pause.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 160, 400, 0));
		assertEquals(View.VISIBLE, resume.getVisibility());
		resume.performClick();
		assertTrue(pause.isFinishing());
	}
}
