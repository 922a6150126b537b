/*
 * Robolectric unit tests of the game's sprites: ship power-ups and shield, the power-up
 * dispatcher, boss sizing and animation frames of a marcian, collision and touch checks, and board
 * painting. Each test builds its objects from the application context and a 320-pixel screen
 * width, drives them through a sequence of calls and checks what their getters report afterwards.
 */
package es.privotix.david.superinvaders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.BitmapFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SpritesTest {

	/**
	 * Screen width in pixels given to every sprite; the float factors passed alongside it are
	 * sizes as fractions of this width.
	 */
	private static final int WIDTH = 320;
	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * Builds a power-up of the given type and points, always with the same image and a width of
	 * 0.07 of the screen.
	 */
	private PowerUp powerUp(int type, int points) {
		return new PowerUp(context, WIDTH, R.drawable.powerlive, 0.07f, type, points);
	}

	@Test
	public void powerUpsChangeTheShipAndLostPowersComeBackToNormal() {
		Ship ship = new Ship(context, WIDTH, Ship.WIDTH_NORMAL_SHIP, 4);
		ship.setLives(2);
		// Applying a type-1 power-up is expected to return the 80 points it carries.
		assertEquals(80, ship.applyPowerUp(powerUp(1, 80)));
		// From two lives, two type-3 power-ups are expected to leave exactly MAX_LIVES.
		ship.applyPowerUp(powerUp(3, 0));
		ship.applyPowerUp(powerUp(3, 0));
		assertEquals(Ship.MAX_LIVES, ship.getLives());

		// Type 9 applied over type 5 is expected to give triple shot and drop double shot, and a
		// second type 5 swaps them back.
		ship.applyPowerUp(powerUp(5, 0));
		ship.applyPowerUp(powerUp(9, 0));
		assertTrue(ship.isTripleShoot());
		assertFalse(ship.isDoubleShoot());
		ship.applyPowerUp(powerUp(5, 0));
		assertTrue(ship.isDoubleShoot());
		assertFalse(ship.isTripleShoot());

		ship.applyPowerUp(powerUp(4, 0));
		// Both sides are truncated to int so float rounding in the width cannot fail the
		// comparison.
		assertEquals((int) (WIDTH * Ship.WIDTH_SMALL_SHIP), (int) ship.getControlWidth());
		// Type 8 is expected to freeze all marcians with a counter starting at 50.
		ship.applyPowerUp(powerUp(8, 0));
		assertTrue(ship.isFrozenAllMarcians());
		assertEquals(50, ship.getFrozenCount());
		ship.applyPowerUp(powerUp(2, 0));
		ship.applyPowerUp(powerUp(7, 0));
		ship.applyPowerUp(powerUp(10, 0));

		// Turning power-ups off is expected to clear every timed power and restore the normal
		// width, while the lives gained earlier stay.
		ship.turnOffPowerUps();
		assertFalse(ship.isDoubleShoot() || ship.isMarciansSlow() || ship.isFrozenAllMarcians()
				|| ship.isFastShoot() || ship.isFatShoot());
		assertEquals((int) (WIDTH * Ship.WIDTH_NORMAL_SHIP), (int) ship.getControlWidth());
		assertEquals(Ship.MAX_LIVES, ship.getLives());
	}

	@Test
	public void aShieldTakesOneHitInsteadOfTheShip() {
		Ship ship = new Ship(context, WIDTH, Ship.WIDTH_NORMAL_SHIP, 2);
		ship.applyPowerUp(powerUp(6, 0));
		assertTrue(ship.isShield());
		// The first hit only uses up the shield; the second one explodes the ship.
		ship.setExploded(true);
		assertFalse(ship.isExploded());
		assertFalse(ship.isShield());
		ship.setExploded(true);
		assertTrue(ship.isExploded());
	}

	@Test
	public void theDispatcherOnlyGivesPowerUpsWithinTheChance() {
		PowerUpDispatcher dispatcher = new PowerUpDispatcher(context, WIDTH);
		// The dispatcher picks at random, so 200 rounds give many chances for a type above the
		// given chance to appear.
		for (int i = 0; i < 200; i++) {
			assertTrue(dispatcher.giveMeOne(4).getPowerType() <= 4);
			assertTrue(dispatcher.giveMeOne(20).getPowerType() <= 10);
		}
	}

	@Test
	public void aBossIsFourTimesBiggerWithNineLivesAndShrinksAsItLosesThem() {
		Marcian marcian = new Marcian(context, WIDTH, R.drawable.marciano_11, R.drawable.marciano_12, 0.05f, 2);
		int width = (int) marcian.getControlWidth();
		marcian.setBoss(true);
		assertEquals(Marcian.MAX_LIVES, marcian.getLives());
		// As a boss it is four times the 0.05 width, 0.2 of the screen.
		assertEquals((int) (WIDTH * 0.2f), (int) marcian.getControlWidth());
		marcian.setLives(6);
		marcian.decreaseSize();
		// The width runs from 0.05 to 0.2 of the screen with lives out of 9; six lives give about
		// 0.15, near 48 of 320 pixels.
		assertEquals((int) (WIDTH * (0.05f + 0.15f * 6 / 9)), (int) marcian.getControlWidth());

		// Leaving boss mode is expected to drop to one life and restore the width measured before.
		marcian.setBoss(false);
		assertEquals(1, marcian.getLives());
		assertEquals(width, (int) marcian.getControlWidth());
		marcian.setVisible(false);
		// Reborn is expected to make it visible again with 2 lives, matching the 2 passed to the
		// constructor.
		marcian.reborn();
		assertEquals(2, marcian.getLives());
		assertTrue(marcian.isVisible());
	}

	@Test
	public void aMarcianShowsItsTwoFramesInTurn() {
		Marcian marcian = new Marcian(context, WIDTH, R.drawable.marciano_11, R.drawable.marciano_12, 0.05f, 1);
		// Each getBitmap call counts; the loop index is the call number: calls 1 to 5 give the
		// first frame, 6 to 11 the second, and call 12 the first again.
		Object first = marcian.getBitmap();
		for (int i = 2; i <= 5; i++) {
			assertSame(first, marcian.getBitmap());
		}
		Object second = marcian.getBitmap();
		assertNotSame(first, second);
		for (int i = 7; i <= 11; i++) {
			assertSame(second, marcian.getBitmap());
		}
		assertSame(first, marcian.getBitmap());
	}

	@Test
	public void objectsCollideWhenTheyOverlapAndOnlyWhileVisible() {
		ControlObject a = new ControlObject(context, WIDTH, R.drawable.powerlive, 0.1f, 100, 100);
		ControlObject b = new ControlObject(context, WIDTH, R.drawable.powerlive, 0.1f, 120, 120);
		float size = a.getControlWidth();
		assertTrue(a.checkForCollision(b));
		// Placed exactly one width to the right, the edges only touch, which is not a collision,
		// but the extra 0.2 margin on the next line makes it one.
		b.setXY(100 + size, 100);
		assertFalse(a.checkForCollision(b));
		assertTrue(a.checkForCollision(b, 0.2f, 0f));
		// A touch exactly on the far corner still counts, while one pixel beyond it does not.
		assertTrue(a.isTouched(100 + size, 100 + size));
		assertFalse(a.isTouched(100 + size + 1, 100));

		b.setXY(110, 110);
		b.setVisible(false);
		// Only the caller's visibility matters: an invisible b is still hit by a, but b hits
		// nothing.
		assertTrue(a.checkForCollision(b));
		assertFalse(b.checkForCollision(a));
	}

	@Test
	public void theBoardPaintsTheGivenImageAndASpriteSizedFromTheScreenResizesByItsWidth() {
		Dip dip = new Dip(470, WIDTH);
		Board board = new Board(context, dip);
		board.paintBitmap(0, 0, R.drawable.powerlive, 0.5f);
		// Samples one pixel of the source image and expects it at its scaled place on the board
		// after painting at 0.5.
		int mark = BitmapFactory.decodeResource(context.getResources(), R.drawable.powerlive).getPixel(24, 24);
		assertEquals(mark, board.getBitmap(false).getPixel(80, 80));

		ControlObject closeMark = new ControlObject(context, dip, R.drawable.aspa, 0.14f);
		closeMark.setSize(0.5f);
		// setSize(0.5f) is expected to resize to half the screen width, 160 of 320 pixels.
		assertEquals(WIDTH / 2, (int) closeMark.getControlWidth());
	}
}
