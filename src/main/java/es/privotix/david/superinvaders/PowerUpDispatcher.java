/*
 * Builds one PowerUp object for each type from 1 to 10, and hands them out at random. The same
 * objects are returned on every call, so any change a caller makes to one (visibility, position,
 * points) is still there the next time it is picked.
 */
package es.privotix.david.superinvaders;

import android.content.Context;

import java.util.ArrayList;

/**
 * Reparte PowerUps elegidos al azar entre los disponibles
 * 
 */
public class PowerUpDispatcher {

	ArrayList<PowerUp> powerUps = null;

	public static final float PERCENT_SIZE_POWERUP = 0.07f;

	public PowerUpDispatcher(Context context, int screenWidth) {

		// almacena en memoria los posibles
		// Power Up y elige entonces
		// cual aparece

		powerUps = new ArrayList<PowerUp>();
		// Only type 1 carries points (80); the other nine types are created with zero.
		powerUps.add(new PowerUp(context, screenWidth, R.drawable.powerpoints80,
				PERCENT_SIZE_POWERUP,
				1, 80));
		powerUps.add(new PowerUp(context, screenWidth, R.drawable.powerslow,
				PERCENT_SIZE_POWERUP,
				2, 0));
		powerUps.add(new PowerUp(context, screenWidth, R.drawable.powerlive,
				PERCENT_SIZE_POWERUP,
				3, 0));
		powerUps.add(new PowerUp(context, screenWidth, R.drawable.powersmall,
				PERCENT_SIZE_POWERUP,
				4, 0));
		powerUps.add(new PowerUp(context, screenWidth, R.drawable.power2shoots,
				PERCENT_SIZE_POWERUP,
				5, 0));
		powerUps.add(new PowerUp(context, screenWidth, R.drawable.powershield,
				PERCENT_SIZE_POWERUP,
				6, 0));
		powerUps.add(new PowerUp(context, screenWidth, R.drawable.powershootfast,
				PERCENT_SIZE_POWERUP,
				7, 0));
		powerUps.add(new PowerUp(context, screenWidth, R.drawable.powerfrozen,
				PERCENT_SIZE_POWERUP,
				8, 0));
		powerUps.add(new PowerUp(context, screenWidth, R.drawable.power3shoots,
				PERCENT_SIZE_POWERUP,
				9, 0));
		powerUps.add(new PowerUp(context, screenWidth, R.drawable.powershootfat,
				PERCENT_SIZE_POWERUP,
				10, 0));

	}

	/**
	 * The index is Math.random() times chance, truncated, then clamped to the last slot. With
	 * chance 20 the index runs 0–19, and 10–19 all become 9, so type 10 comes out more than half
	 * the time. With chance 3 only types 1–3 can appear.
	 */
	public PowerUp giveMeOne(int chance) {

		// according to the number it
		// select random from powerups
		int numPowerUp = (int) (Math.random() * chance);
		if (numPowerUp >= powerUps.size())
			numPowerUp = powerUps.size() - 1;

		return powerUps.get(numPowerUp);

	}

}
