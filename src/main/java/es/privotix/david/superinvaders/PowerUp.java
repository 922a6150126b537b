package es.privotix.david.superinvaders;

import android.content.Context;

/**
 * PowerUp que puede recoger el jugador, con su tipo de efecto y los
 * puntos que otorga.
 * 
 */

public class PowerUp extends ControlObject {
	
	/**
	 * PowerUpDispatcher assigns types 1 to 10. Only type 1 gives points (80), and every other type
	 * is built with 0.
	 */
	int powerType = 0;
	int points = 0;

	public PowerUp(Context context, int width, int drawableID,
			float percentSize, int powerType, int points) {
		super(context, width, drawableID, percentSize);	
		this.setVisible(true);
		this.powerType = powerType;
		this.points = points;
	}

	public int getPowerType() {
		return powerType;
	}

	public void setPowerType(int powerType) {
		this.powerType = powerType;
	}

	public int getPoints() {
		return points;
	}

	public void setPoints(int points) {
		this.points = points;
	}
	
	
	
}
