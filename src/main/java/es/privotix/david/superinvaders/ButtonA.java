/*
 * A control drawn with a fixed button image, sized as a fraction of the screen width.
 */
package es.privotix.david.superinvaders;

import android.content.Context;

public class ButtonA extends ControlObject{

	public ButtonA(Context context, int screenWidth, float sizeProportionFromScreen) {
		super(context, screenWidth, R.drawable.boton1, sizeProportionFromScreen);
	}

    public boolean isTouched(float x, float y) {
    	boolean result=false;
    	// Bounds are inclusive on all four edges.
    	if( ((x>=this.getX())&&(y>=this.getY())) && 
    		((x<=(this.getX()+this.getControlWidth()))&&(y<=(this.getY()+this.getControlHeight()))) ){
    		result=true;
    	}
    	return result;
    }
}
