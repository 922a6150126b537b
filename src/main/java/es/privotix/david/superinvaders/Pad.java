package es.privotix.david.superinvaders;

import android.content.Context;

/**
 * PAD es basicamente un control de joystick en pantalla para mover la nave
 * a izquierda o derecha
 * 
 */
public class Pad extends ControlObject {

	public Pad(Context context, int width, float percentSize) {
		super(context, width, R.drawable.pad, percentSize);

	}

	/**
	 * retorna el boton Pad que se ha pulsado
	 * 
	 * @param touchX
	 * @param touchY
	 * @return 0 si no se ha pulsado, 1 izquierda, 2 derecha
	 */
	public int getDirectionTouched(float touchX, float touchY) {

		int dir = 0;

		// check if pad was touched
		if (touchX >= getX() && touchY >= getY()
				&& touchX <= (getX() + getControlWidth())
				&& touchY <= (getY() + getControlHeight())
		) {

			// The midpoint counts as left. For example, with x = 100 and width 80, touches up to
			// 140 return 1 and later ones return 2.
			if (touchX <= (getX() + getControlWidth() / 2.0f)) {
				dir = 1;
			} else
				dir = 2;
		}

		return dir;

	}

}
