package es.privotix.david.superinvaders;

import android.content.Context;

/**
 * A shot of the ship or of a marcian. A boss shot is not destroyed when a ship's shot hits it.
 */
public class Shoot extends ControlObject {

	private boolean boss;

	public Shoot(Context context, int screenWidth, int drawable, float sizeProportionFromScreen, float posX, float posY, boolean boss) {
		super(context, screenWidth, drawable, sizeProportionFromScreen, posX, posY);
		this.boss = boss;
	}

	public boolean isBoss() {
		return boss;
	}
}
