/*
 * A game enemy built on ControlObject that adds explosion state, movement direction, lives and a
 * boss form. Its bitmap alternates between two drawables every few frames to animate the sprite.
 * Exploding swaps in an explosion image, and reborn restores the normal look, size, lives and
 * visibility. As a boss it has nine lives at four times its normal size, and decreaseSize shrinks
 * it in proportion as lives drop.
 */
package es.privotix.david.superinvaders;

import android.content.Context;
import android.graphics.Bitmap;

public class Marcian extends ControlObject {

	/**
	 * Boss lives, and the denominator that decreaseSize uses to scale the boss size.
	 */
	public static final int MAX_LIVES = 9;
	
	private boolean exploded;
	private int dirHorizontal;
	private int dirVertical;
	private boolean changeDirHorizontal; // when the horizontal direction must be changed
	private int lives;
	private int totalLives;
	private boolean boss;
	private float sizeBoss;
	private float originalSize;
	private int drawable1;
	private int drawable2;
	private float sizeProportionFromScreen;
	/**
	 * Frame counter used only by getBitmap to choose which drawable to show.
	 */
	int counter;
	
	public Marcian(Context context, int screenWidth, int drawable1, int drawable2, float sizeProportionFromScreen, int lives) {
		super(context, screenWidth, drawable1, sizeProportionFromScreen);
		this.drawable1 = drawable1;
		this.drawable2 = drawable2;
		setAlternativeDrawable(drawable2);
		setExploded(false);
		this.lives = lives;
		this.totalLives = lives;
		this.sizeProportionFromScreen = sizeProportionFromScreen;
		this.originalSize = sizeProportionFromScreen;
	}

	@Override
	public boolean checkForCollision(ControlObject obj) {
		// Hidden enemies never collide.
		if (this.isVisible()) {
			return super.checkForCollision(obj);
		} else {
			return false;
		}		
	}
	
	public boolean isExploded() {
		return exploded;
	}

	public void setExploded(boolean exploded) {
		this.exploded = exploded;
		if (exploded) {
			setDrawable(R.drawable.explosionmarcian1);
		} else {
			setDrawable(drawable1);
			// Both drawables are restored because exploding replaced the primary one.
			setAlternativeDrawable(drawable2);
		}
	}

	public int getDirHorizontal() {
		return dirHorizontal;
	}

	public void setDirHorizontal(int dirHorizontal) {
		this.dirHorizontal = dirHorizontal;
	}

	public int getDirVertical() {
		return dirVertical;
	}

	public void setDirVertical(int dirVertical) {
		this.dirVertical = dirVertical;
	}

	public boolean isChangeDirHorizontal() {
		return changeDirHorizontal;
	}

	public void setChangeDirHorizontal(boolean changeDirHorizontal) {		
		this.changeDirHorizontal = changeDirHorizontal;
	}

	public int getLives() {
		return lives;
	}

	public void setLives(int lives) {
		this.lives = lives;
	}
	
	public void decreaseLives() {
		lives--;
	}

	public int getTotalLives() {
		return totalLives;
	}

	public void setTotalLives(int totalLives) {
		this.totalLives = totalLives;
	}	

	public boolean isBoss() {
		return boss;
	}

	/**
	 * totalLives is left unchanged, so reborn later resets lives to the constructor value and the
	 * size to the original.
	 */
	public void setBoss(boolean boss) {
		this.boss = boss;
		if (boss) { 
			lives = MAX_LIVES;
			sizeBoss = originalSize * 4;
			setSize(sizeBoss);
		} else {
			lives = 1;
			setSize(originalSize);
		}
	}

	public void reborn() {
		setExploded(false);
		setSize(originalSize);
		setLives(getTotalLives());
		setVisible(true);			
	}
	
	public void decreaseSize() {
		// Interpolates between the normal and boss sizes by the lives left. With originalSize 0.1
		// and sizeBoss 0.4, 6 lives give 0.1 + 0.3 * 6/9 = 0.3, and 0 lives give 0.1. The float
		// cast keeps the fraction from rounding to 0.
		sizeProportionFromScreen = originalSize + (sizeBoss - originalSize) * (lives / (float) MAX_LIVES);
		setSize(sizeProportionFromScreen);
	}
	
	@Override
	public Bitmap getBitmap() {
		// The first cycle shows the primary drawable for counter 1 to 5 and the alternative for 6
		// to 11. After the reset to 1, the next call makes the counter 2, so later cycles show the
		// primary 4 times and the alternative 6 times.
		counter++;
		Bitmap bitmap;
		if (counter >= 0 && counter <= 5) {
			bitmap = super.getBitmap();
		} else {
			bitmap = super.getAlternativeBitmap();
		}
		if (counter > 10) {
			counter = 1;
		} 
		return bitmap;
	}
	
}
