/*
 * Holds the board background as a bitmap scaled to the full screen width, keeps a drawing position
 * and lets callers stamp other drawables onto it. paintBitmap draws into the scaled copy.
 * getBitmap(true) rebuilds that copy from the untouched original, which wipes everything stamped
 * so far.
 */
package es.privotix.david.superinvaders;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.widget.ImageView;

import java.util.ArrayList;

public class Board extends ImageView{
	
	private Bitmap originalImg;
	private Bitmap img;
	private int imageWidth; 
	private int imageHeight;
	private float coordX; 
	private float coordY;
	private Dip dip;
	private Context context; // context
	@SuppressWarnings("unused")
	private ArrayList<Point> clearCells;
	
	public Board(Context context, Dip dip) {
		super(context);
		this.dip=dip;

		originalImg = BitmapFactory.decodeResource(context.getResources(), R.drawable.board);
		
		imageWidth = dip.getScreenWidth(); 
		// Height keeps the source aspect ratio; a 320x240 image on a 480 px wide screen gives
		// 480*240/320 = 360, and multiplying before dividing keeps integer precision.
		imageHeight = imageWidth*originalImg.getHeight()/originalImg.getWidth();
		img=Bitmap.createScaledBitmap(originalImg, imageWidth, imageHeight, false);
		coordX=0; 
		coordY=0;
		clearCells=new ArrayList<Point>();
		this.context=context;
	}

	/**
	 * Both bitmaps are unusable afterwards, so any later getBitmap, getBoardWidth or paintBitmap
	 * call would fail; call this only once the board is no longer drawn.
	 */
	public void releaseBitmap(){
		img.recycle();
		img=null;
		originalImg.recycle();
		originalImg=null;
	}
	
	/*
	 * getBitmap(boolean withRepaint)
	 * @boolean withRepaint when true repaints all the bitmap
	 * returns the bitmap
	 * @Bitmap 
	 */
	public Bitmap getBitmap(boolean withRepaint) {
		if(withRepaint){
			img=Bitmap.createScaledBitmap(originalImg, imageWidth, imageHeight, false);
		}
		return img;
	}
	
	public float getBoardWidth() {
		return img.getWidth();
	}
	public float getBoardHeight() {
		return img.getHeight();
	}
	public void setXY(float coordX, float coordY) {
		this.coordX = coordX;
		this.coordY = coordY;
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
	/**
	 * Scales the drawable bitmapDrawable to sizeProportionFromScreen of the screen width and draws
	 * it onto img at (posX, posY). The drawing lasts until getBitmap(true).
	 */
	public void paintBitmap(float posX, float posY, int bitmapDrawable, float sizeProportionFromScreen) {
		
		Bitmap source = BitmapFactory.decodeResource(context.getResources(), bitmapDrawable);
		
		// These locals shadow the size fields, so the board's own size is unchanged; the stamp is
		// a fraction of the screen width, with its height from its own aspect ratio, so 0.1 of 480
		// gives 48 px wide.
		int imageWidth = (int) (dip.getScreenWidth()*sizeProportionFromScreen); 
		int imageHeight = source.getHeight()*imageWidth/source.getWidth();
		Bitmap bitmap = Bitmap.createScaledBitmap(source, imageWidth, imageHeight, false);
	
		new Canvas(img).drawBitmap(bitmap, posX, posY, null);

	}
}
