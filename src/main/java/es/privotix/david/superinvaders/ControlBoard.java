/*
 * Holds the control panel image scaled to a given screen width, plus a drawing position that
 * callers read when placing it. The bitmap is built once in the constructor and stays valid until
 * releaseBitmap recycles it.
 */
package es.privotix.david.superinvaders;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

public class ControlBoard extends ImageView{
	
	private Bitmap originalImg;
	private Bitmap img;
	private int imageWidth;
	private int imageHeight;
	@SuppressWarnings("unused")
	private Context context; // context
	private float coordX;
	private float coordY;
	
	public ControlBoard(Context context, int screenWidth) {
		super(context);
		this.context=context;

		originalImg = BitmapFactory.decodeResource(context.getResources(), R.drawable.controlboard);
		
		imageWidth = screenWidth; 
		// Aspect ratio is kept: height = width × source height / source width, in integer
		// arithmetic.
		imageHeight = imageWidth*originalImg.getHeight()/originalImg.getWidth();
		img=Bitmap.createScaledBitmap(originalImg, imageWidth, imageHeight, false);
		coordX=0;
		coordY=0;
	}

	/**
	 * Afterwards getBitmap returns null and the size getters throw.
	 */
	public void releaseBitmap(){
		img.recycle();
		img=null;
		originalImg.recycle();
		originalImg=null;
	}
	
	public float getX() {
		return coordX;
	}

	public void setX(float coordX) {
		this.coordX = coordX;
	}

	public float getY() {
		return coordY;
	}

	public void setY(float coordY) {
		this.coordY = coordY;
	}

	public Bitmap getBitmap() {
		return img;
	}
	
	public float getBoardWidth() {
		return img.getWidth();
	}
	public float getBoardHeight() {
		return img.getHeight();
	}
}
