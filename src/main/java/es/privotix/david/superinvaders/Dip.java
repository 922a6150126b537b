package es.privotix.david.superinvaders;

/**
 * Screen size, and lengths given for a 320 x 480 reference screen scaled to this screen's pixels.
 */
public class Dip {
	private static final int REFERENCE_WIDTH = 320;
	private static final int REFERENCE_HEIGHT = 480;

	private int screenHeight;
	private int screenWidth;

	public Dip(int screenHeight, int screenWidth) {
		this.screenHeight = screenHeight;
		this.screenWidth = screenWidth;
	}

	public int getScreenWidth() {
		return screenWidth;
	}

	public int getScreenHeight() {
		return screenHeight;
	}

	public int getDipWidth(int width) {
		return width * screenWidth / REFERENCE_WIDTH;
	}

	public int getDipHeight(int height) {
		return height * screenHeight / REFERENCE_HEIGHT;
	}
}
