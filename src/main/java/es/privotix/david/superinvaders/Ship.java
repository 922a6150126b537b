/*
 * Ship is the player's craft. The constructor uses shipNumber to choose its normal and shielded
 * sprite ids and to set numberOfUFOs and maxPowerUp. The move methods shift x and keep it on
 * screen. applyPowerUp turns on effect flags that turnOffPowerUps clears again. The shield and
 * exploded state decide together which sprite is shown, and a hit taken while shielded uses up the
 * shield instead of exploding the ship.
 */
package es.privotix.david.superinvaders;

import android.content.Context;

public class Ship extends ControlObject {

    /**
     * Caps the extra-life power-up; lives stays 0 until setLives is called.
     */
    public static int MAX_LIVES = 3;
    /**
     * Width proportions passed to setSize: the shrink power-up applies the small one and
     * turnOffPowerUps restores the normal one.
     */
    public static float WIDTH_SMALL_SHIP = 0.08f;
    public static float WIDTH_NORMAL_SHIP = 0.15f;

    public static final int UNLOCK_SHIP2 = 1500;
    public static final int UNLOCK_SHIP3 = 4000;
    public static final int UNLOCK_SHIP4 = 7000;
    public static final int UNLOCK_SHIP5 = 10000;
    public static final int UNLOCK_SHIP6 = 15000;
    public static final int UNLOCK_SHIP7 = 22000;
    public static final int UNLOCK_SHIP8 = 30000;

    private boolean exploded;
    private int numberOfUFOs;
    public int maxPowerUp;
    private boolean shield;
    private boolean doubleShoot;
    private boolean tripleShoot;
    private int lives;
    private boolean frozenAllMarcians;
    /**
     * Set to 50 by the freeze power-up and only lowered through decreaseFrozenCount; reaching zero
     * does not by itself clear frozenAllMarcians.
     */
    private int frozenCount;
    private boolean fastShoot;
    private boolean fatShoot;
    public boolean marciansSlow;
    private Context context;
    private int shipNumber;
    /**
     * Resource ids fixed once in the constructor; updateDrawable switches between these and the
     * explosion sprite.
     */
    private int drawable;
    private int drawableShield;

    public Ship(Context context, int screenWidth, float proportion,int shipNumber) {
        // nave1 only satisfies the super constructor and is replaced right away; shipNumber must
        // be assigned before the two lookups because both switch on it.
        super(context, screenWidth, R.drawable.nave1, proportion);
        this.shipNumber = shipNumber;
        drawable = getDrawableShip();
        setDrawable(drawable);
        drawableShield = getDrawableShipShield();
             // Example: shipNumber 4 gives 3 UFOs and maxPowerUp 7; an unlisted number such as 0
             // or 9 gives 1 UFO and leaves maxPowerUp at its default 0.
             switch (this.shipNumber){
                 case 1: numberOfUFOs = 1;maxPowerUp = 4; break;
                 case 2: numberOfUFOs = 2;maxPowerUp = 5; break;
                 case 3: numberOfUFOs = 2;maxPowerUp = 6; break;
                 case 4: numberOfUFOs = 3;maxPowerUp = 7; break;
                 case 5: numberOfUFOs = 3;maxPowerUp = 8; break;
                 case 6: numberOfUFOs = 4;maxPowerUp = 9; break;
                 case 7: numberOfUFOs = 4;maxPowerUp = 10; break;
                 case 8: numberOfUFOs = 5;maxPowerUp = 10; break;
                 default: numberOfUFOs = 1; break;
             }
    }

    /**
     * Maps ships 1 to 8 to their sprite; any other number falls back to nave1.
     */
    private int getDrawableShip(){
        int result;
        switch (shipNumber) {
            case 1:
                result = R.drawable.nave1;
                break;
            case 2:
                result = R.drawable.nave2;
                break;
            case 3:
                result = R.drawable.nave3;
                break;
            case 4:
                result = R.drawable.nave4;
                break;
            case 5:
                result = R.drawable.nave5;
                break;
            case 6:
                result = R.drawable.nave6;
                break;
            case 7:
                result = R.drawable.nave7;
                break;
            case 8:
                result = R.drawable.nave8;
                break;
            default: result = R.drawable.nave1; break;
        }
        return result;
    }

    /**
     * Same mapping as getDrawableShip, but for the shielded sprites, with nave1shield as the
     * fallback.
     */
    private int getDrawableShipShield(){
        int result;
        switch (shipNumber) {
            case 1:
                result = R.drawable.nave1shield;
                break;
            case 2:
                result = R.drawable.nave2shield;
                break;
            case 3:
                result = R.drawable.nave3shield;
                break;
            case 4:
                result = R.drawable.nave4shield;
                break;
            case 5:
                result = R.drawable.nave5shield;
                break;
            case 6:
                result = R.drawable.nave6shield;
                break;
            case 7:
                result = R.drawable.nave7shield;
                break;
            case 8:
                result = R.drawable.nave8shield;
                break;
            default: result = R.drawable.nave1shield; break;
        }
        return result;
    }

    @Override
    public boolean checkForCollision(ControlObject b) {
        // Passes the fixed offsets 0 and -0.1f to the three-argument check in ControlObject.
        return super.checkForCollision(b, 0, -0.1f);
    }

    /**
     * Moves left by times units with a floor of 5: from x 8, moving 10 would give -2, so x becomes
     * 5.
     */
    void moveLeft(int times) {
        float newX = getX() - (times);
        if (newX <= 5) {
            newX = 5;
        }
        setX(newX);
    }

    void moveRight(int times) {
        float newX = getX() + times;
        // Keeps the whole ship on screen: with width 1080 and control width 160, x 900 plus 50 is
        // clamped to 920.
        if (newX >= getScreenWidth() - getControlWidth()) {
            newX = getScreenWidth() - getControlWidth();
        }
        setX(newX);
    }


    public boolean isExploded() {
        return exploded;
    }

    /**
     * While shielded, any call, even with false, removes the shield and leaves exploded false, so
     * a shielded hit costs only the shield.
     */
    public void setExploded(boolean exploded) {
        if (isShield()){
            shield = false;
            this.exploded = false;
        } else{
            this.exploded = exploded;
        }
        updateDrawable();
    }

    private void updateDrawable(){
        // If a shield is gained while exploded, this branch drops it at once and shows the normal
        // sprite, so the shield is discarded.
        if (exploded) {
            if (isShield()){
                shield = false;
                setDrawable(drawable);
            } else {
                setDrawable(R.drawable.explosionship1);
            }
        } else {
            if (isShield()){
                setDrawable(drawableShield);
            } else {
                setDrawable(drawable);
            }
        }
    }

    public int getNumberOfUFOs() {
        return numberOfUFOs;
    }

    public void setNumberOfUFOs(int numberOfUFOs) {
        this.numberOfUFOs = numberOfUFOs;
    }

    public int getMaxPowerUp() {
        return maxPowerUp;
    }

    public void setMaxPowerUp(int maxPowerUp) {
        this.maxPowerUp = maxPowerUp;
    }

    public boolean isShield() {
        return shield;
    }

    private void setShield(boolean shield) {
        this.shield = shield;
        updateDrawable();
    }

    public boolean isDoubleShoot() {
        return doubleShoot;
    }

    private void setDoubleShoot(boolean doubleShoot) {
        this.doubleShoot = doubleShoot;
    }

    public boolean isTripleShoot() {
        return tripleShoot;
    }

    private void setTripleShoot(boolean tripleShoot) {
        this.tripleShoot = tripleShoot;
    }

    public int getLives() {
        return lives;
    }

    public void setLives(int lives) {
        this.lives = lives;
    }

    /**
     * No lower bound is applied here, so lives can drop below zero.
     */
    public void decreaseLives(){
        this.lives--;
    }

    public boolean isFrozenAllMarcians() {
        return frozenAllMarcians;
    }

    public void setFrozenAllMarcians(boolean frozenAllMarcians) {
        this.frozenAllMarcians = frozenAllMarcians;
    }

    public boolean isFastShoot() {
        return fastShoot;
    }

    public void setFastShoot(boolean fastShoot) {
        this.fastShoot = fastShoot;
    }

    public boolean isFatShoot() {
        return fatShoot;
    }

    public void setFatShoot(boolean fatShoot) {
        this.fatShoot = fatShoot;
    }

    /**
     * setShield refreshes the sprite as it clears the shield; lives, frozenCount and exploded are
     * left as they are.
     */
    public void turnOffPowerUps() {
        setDoubleShoot(false);
        setTripleShoot(false);
        setShield(false);
        setSize(WIDTH_NORMAL_SHIP);
        setFastShoot(false);
        setFatShoot(false);
        setMarciansSlow(false);
        frozenAllMarcians = false;
    }

    public int getFrozenCount() {
        return frozenCount;
    }

    public void decreaseFrozenCount(){
        this.frozenCount--;
    }

    public boolean isMarciansSlow() {
        return marciansSlow;
    }

    public void setMarciansSlow(boolean marciansSlow) {
        this.marciansSlow = marciansSlow;
    }

    /**
     * Always returns the power-up's points, even when the effect is ignored, as with an extra life
     * at MAX_LIVES or type 1 and unlisted types, which change nothing.
     */
    public int applyPowerUp(PowerUp powerUp) {
        switch (powerUp.getPowerType()){
            case 2: // slow down marcians
                setMarciansSlow(true);
                break;
            case 3: // extra life
                if (getLives()< MAX_LIVES) {
                    setLives(this.lives+1);
                }
                break;
            case 4: // shrink ship
                setSize(WIDTH_SMALL_SHIP);
                break;
            case 5: // double shoot
                // Double and triple shooting exclude each other: turning one on turns the other
                // off.
                setDoubleShoot(true );
                setTripleShoot(false );
                break;
            case 6: // shield
                setShield(true);
                break;
            case 7: // fast shoot
                setFastShoot(true);
                break;
            case 8: // freeze all marcians
                setFrozenAllMarcians(true);
                // Starts the freeze countdown at 50 decrements; picking up the freeze again resets
                // it to 50.
                this.frozenCount=50;
                break;
            case 9: // triple shoot
                setTripleShoot(true);
                setDoubleShoot(false);
                break;
            case 10: // fat shoot
                setFatShoot(true);
                break;
            default:break;
        }
        return powerUp.points;
    }
}
