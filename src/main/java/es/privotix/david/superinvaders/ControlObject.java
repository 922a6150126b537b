/*
 * A bitmap scaled to a fraction of the screen width, with a float position, a visibility flag and
 * an optional alternative bitmap of the same size. Callers draw getBitmap at getX/getY and test
 * taps with isTouched and overlaps with checkForCollision; both use the current position and the
 * scaled bitmap's size. originalImg is kept so setSize and setDrawable can rescale from a source.
 * paintBitmap, setText and setRotation change only the scaled copy, so a later rescale drops their
 * effects.
 */
package es.privotix.david.superinvaders;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.widget.ImageView;

public class ControlObject extends ImageView{
	
	private Bitmap originalImg;
	private Bitmap img;
	private Bitmap alternativeImg;
	/**
	 * imageWidth and imageHeight hold the target size that setDrawable and setAlternativeDrawable
	 * scale new images to, while getControlWidth/Height read the actual bitmap, which can differ
	 * after setRotation.
	 */
	private int imageWidth;
	private int imageHeight;
	private int screenWidth;
	private Context context; // context
	private float coordX;
	private float coordY;
	/**
	 * Stored for callers; moving the object with setX/setY does not change it.
	 */
	private float initialPosX;
	private float initialPosY;
	private boolean visible;
	
	public ControlObject(Context context, int screenWidth, int drawable, float sizeProportionFromScreen, float posX, float posY) {
		// Sizing is left to the four-argument constructor, and the zero position it sets is then
		// replaced.
		this(context, screenWidth, drawable, sizeProportionFromScreen);
		coordX=posX;
		coordY=posY;
		
	}
	
	public ControlObject(Context context, int screenWidth, int drawable, float sizeProportionFromScreen) {
		super(context);
		this.context=context;

		originalImg = BitmapFactory.decodeResource(context.getResources(), drawable);
		
		this.screenWidth=screenWidth; 
		imageWidth = (int) (screenWidth*sizeProportionFromScreen); 
		// Height follows the source aspect ratio: a 200x100 image at 0.25 of a 480 px screen
		// becomes 120x60.
		imageHeight = imageWidth*originalImg.getHeight()/originalImg.getWidth();
		img=Bitmap.createScaledBitmap(originalImg, imageWidth, imageHeight, false);
		coordX=0;
		coordY=0;
		setVisible(true);
	}

	public ControlObject(Context context, int screenWidth, String fileDrawable, float sizeProportionFromScreen) {
		super(context);
		this.context=context;

		// decodeFile returns null for a path it cannot decode, so the path must name a readable
		// image before the size is computed.
		originalImg = BitmapFactory.decodeFile(fileDrawable);
		
		this.screenWidth=screenWidth; 
		imageWidth = (int) (screenWidth*sizeProportionFromScreen); 
		imageHeight = imageWidth*originalImg.getHeight()/originalImg.getWidth();
		img=Bitmap.createScaledBitmap(originalImg, imageWidth, imageHeight, false);
		coordX=0;
		coordY=0;
		setVisible(true);
	}

	/**
	 * Takes screenWidth from dip. setSize, getDrawableAsBitmap, paintBitmap and centerInScreen
	 * scale by that field.
	 */
	public ControlObject(Context context, Dip dip, int drawable, float sizeProportionWidth) {
		super(context);
		this.context=context;

		originalImg = BitmapFactory.decodeResource(context.getResources(), drawable);
		
		this.screenWidth=dip.getScreenWidth();
		imageWidth = (int) (dip.getScreenWidth()*sizeProportionWidth); 
		imageHeight = imageWidth*originalImg.getHeight()/originalImg.getWidth();
		coordX=0;
		coordY=0;
		img=Bitmap.createScaledBitmap(originalImg, imageWidth, imageHeight, false);
		setVisible(true);

	}

	/**
	 * Returns a new bitmap scaled the same way as this object's images, leaving this object's own
	 * image and size untouched.
	 */
	public Bitmap getDrawableAsBitmap(int thisDrawable, float sizeProportionFromScreen) {
		Bitmap auxImg = BitmapFactory.decodeResource(context.getResources(), thisDrawable);
		
		int auxImageWidth = (int) (screenWidth*sizeProportionFromScreen); 
		int auxImageHeight = auxImg.getHeight()*auxImageWidth/auxImg.getWidth();
		Bitmap bitmap = Bitmap.createScaledBitmap(auxImg, auxImageWidth, auxImageHeight, false);
		
		return bitmap;
	}
	
	public boolean isTouched(float x, float y) {
    	boolean result=false;
    	if( ((x>=this.getX())&&(y>=this.getY())) && 
    		((x<=(this.getX()+this.getControlWidth()))&&(y<=(this.getY()+this.getControlHeight()))) ){
    		result=true;
    	}
    	return result;
    }

	public void setDrawable(int drawableNew) {

		// The new image is forced into the current imageWidth x imageHeight even when its aspect
		// ratio differs, and it replaces originalImg, so later setSize calls use it.
		originalImg = BitmapFactory.decodeResource(context.getResources(), drawableNew);
		img=Bitmap.createScaledBitmap(originalImg, imageWidth, imageHeight, false);
		
	}

	public void setAlternativeDrawable(int drawableNew) {
		Bitmap originalImg2 = BitmapFactory.decodeResource(context.getResources(), drawableNew);
		// Kept apart from img; nothing here swaps it in, so callers pick getAlternativeBitmap when
		// drawing.
		alternativeImg=Bitmap.createScaledBitmap(originalImg2, imageWidth, imageHeight, false);
		
	}
	public void setDrawable(String fileDrawableNew) {

		originalImg = BitmapFactory.decodeFile(fileDrawableNew);
		img=Bitmap.createScaledBitmap(originalImg, imageWidth, imageHeight, false);
		
	}

	/**
	 * Afterwards getBitmap returns null, and the size getters, isTouched and the collision checks
	 * throw.
	 */
	public void releaseBitmap() {
		img.recycle();
		img=null;
		originalImg.recycle();
		originalImg=null;
	}
	
	public void setSize(float newSizeProportionFromScreen) {
		imageWidth = (int) (screenWidth*newSizeProportionFromScreen); 
		// Height comes from originalImg's ratio, and img is rebuilt from it, so any rotation or
		// painting on the old img is discarded.
		imageHeight = imageWidth*originalImg.getHeight()/originalImg.getWidth();
		img=Bitmap.createScaledBitmap(originalImg, imageWidth, imageHeight, false);
		// The alternative image is rescaled from its current scaled copy, not from a source, so
		// repeated shrinking and enlarging lose detail.
		if(alternativeImg!=null)
			alternativeImg=Bitmap.createScaledBitmap(alternativeImg, imageWidth, imageHeight, false);
		
	}


	public boolean checkForCollision(ControlObject controlObject, float percentIncreaseBoundsWidth, float percentIncreaseBoundsHeight) {
		boolean result=false;

    	// Only this object's visibility is checked, so a hidden argument can still collide.
    	if(this.isVisible()){
	    	Rect rect= getRectangle();
			//If the bounds of this object are increased along the right and the left side in proportion to their width, 
	    	// and along top and bottom in proportion to their height, 
	    	// the axis remains in the center of the object
	    	if(percentIncreaseBoundsWidth!=0f||percentIncreaseBoundsHeight!=0f){
	    		int oldWidth=rect.right-rect.left;
	    		int oldHeight=rect.bottom-rect.top;
	    		// A 100x40 rect with 0.2 and 0.5 grows to 120x60, adding 10 px on each side and 10
	    		// above and below; an odd increase such as 21 adds only 10 per side because of
	    		// integer halving, and negative percentages shrink the rect.
	    		int newWidth=(int) ((rect.right-rect.left)*(1+percentIncreaseBoundsWidth));
	    		int newHeight=(int)((rect.bottom-rect.top)*(1+percentIncreaseBoundsHeight));
	    		int incrWidth=newWidth-oldWidth;
	    		int incrHeight=newHeight-oldHeight;
	
	    		int newLeft=rect.left-incrWidth/2;
	    		int newRight=rect.right+incrWidth/2;
	    		int newTop=rect.top-incrHeight/2;
	    		int newBottom=rect.bottom+incrHeight/2;
	    		
	    		rect.set(newLeft, newTop, newRight, newBottom);
	    	}
	    	// Rect.intersect compares strictly, so rectangles that only share an edge do not
	    	// collide, unlike isTouched's inclusive test; it also overwrites rect, which is a
	    	// fresh copy here.
	    	result=rect.intersect(controlObject.getRectangle());
    	}
    	return result;
	}


	public boolean checkForCollision(ControlObject controlObject) {
		boolean result=false;
		if(this.isVisible()){
			Rect rect=getRectangle();
			if(rect.intersect(controlObject.getRectangle()))
				result=true;
		}
		return result;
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
	public Bitmap getBitmap() {
		return img;
	}
	public Bitmap getAlternativeBitmap() {
		return alternativeImg;
	}
	public float getControlWidth() {
		return img.getWidth();
	}
	public float getControlHeight() {
		return img.getHeight();
	}
	public int getScreenWidth() {
		return screenWidth;
	}

	public float getInitialPosX() {
		return initialPosX;
	}

	public void setInitialPosX(float initialPosX) {
		this.initialPosX = initialPosX;
	}

	public float getInitialPosY() {
		return initialPosY;
	}

	public void setInitialPosY(float initialPosY) {
		this.initialPosY = initialPosY;
	}

	public void setInitialPosXY(float initialPosX, float initialPosY) {
		this.initialPosX = initialPosX;
		this.initialPosY = initialPosY;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}
	public Rect getRectangle() {
		// The int casts truncate float coordinates toward zero, so 10.9 becomes 10.
		Rect rect=new Rect(
				(int) getX(), 
				(int) getY(), 
				(int) (getX()+getControlWidth()), 
				(int) (getY()+getControlHeight()));
		return rect;
	}
	public void paintBitmap(float posX, float posY, int bitmapDrawable,	float sizeProportionFromScreen) {
		Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), bitmapDrawable);
		// Fall back to this object's image when the resource can't be decoded
		Bitmap source = (bitmap != null) ? bitmap : originalImg;
	
		// These locals shadow the size fields, so the object's own size is unchanged; the stamp
		// stays on img until setDrawable or setSize rebuilds it.
		int imageWidth = (int) (screenWidth*sizeProportionFromScreen); 
		int imageHeight = source.getHeight()*imageWidth/source.getWidth();
		Bitmap bitmap1 = Bitmap.createScaledBitmap(source, imageWidth, imageHeight, false);
	
		new Canvas(img).drawBitmap(bitmap1, posX, posY, null);
	}

	/**
	 * posY is centred between top and bottom. For example, top 100 and bottom 900 give
	 * 500 - height/2.
	 */
	public void centerInScreen(int top, int bottom) {
		// screenWidth/2 is integer division, so an odd width such as 481 centers on 240.
		float posX=screenWidth/2-getControlWidth()/2;
		float posY=top+(bottom-top)/2-getControlHeight()/2;
		this.coordX=posX;
		this.coordY=posY;		
	}
	/**
	 * Rotates the current img, not originalImg, so calls add up: two calls of 45 give 90. For
	 * angles that are not multiples of 90 the bitmap grows to the rotated bounding box, which
	 * changes getControlWidth/Height and the collision rectangle. The view's own rotation property
	 * is never set.
	 */
	@Override
	public void setRotation(float degrees) { 
	    Matrix matrix = new Matrix();
	    matrix.postRotate(degrees);
	    this.img = Bitmap.createBitmap(img, 0, 0, img.getWidth(), img.getHeight(), matrix, true); 
	} 
	public void setText(String text, int size,int posX, int posY, int color) {
		Canvas canvas;
		Paint textPaint=new Paint();
		textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		textPaint.setStrokeWidth(1f);
		// color is a resource id looked up through getResources, not an ARGB value; posY is the
		// text baseline, so a posY of 0 draws the text mostly above the bitmap.
		textPaint.setColor(getResources().getColor(color));
		textPaint.setTextSize(size);
		// The text stays on img until img is rebuilt from originalImg.
		canvas=new  Canvas(img);
		canvas.drawText(text, posX, posY, textPaint);
		canvas.save();
	}
}
