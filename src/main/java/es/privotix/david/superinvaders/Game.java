/*
 * Runs one session of a space-shooter game as an Android activity. onCreate reads the player's
 * options from the launching intent and builds GameField, a custom view that holds all game state.
 * GameField's constructor starts a Refresco thread that calls postInvalidate roughly every 200 ms,
 * so each onDraw is one game tick: it draws the scene and also moves enemies, fires shots,
 * resolves collisions, scores points and moves to the next level. Touches move the ship sideways
 * and drive the pause and exit buttons. onPause writes level, mode, lives and points to the "game"
 * preferences and onResume reads them back. finishGame and onDestroy set gameFinished, which stops
 * the thread, and then free bitmaps and media players.
 */
package es.privotix.david.superinvaders;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.google.ads.AdView;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * The activity owns the options read from the intent; the inner GameField reads them directly
 * (difficulty, music, vibration, vibratorService, dip).
 */
public class Game extends Activity  
{
	/**
	 * Created once in onCreate and never replaced; releaseResources and the lifecycle callbacks
	 * all reach the game through this reference.
	 */
	protected GameField gameField;
	/**
	 * Values 0, 1 and 2 select the shorter move and shoot periods in onDraw (7 and 11 frames); any
	 * other value keeps 11 and 15.
	 */
	private int difficulty;
	private boolean vibration;
	/**
	 * When false, prepareMusic never creates mpMusic, so mpMusic stays null; playMusic and
	 * pauseMusic test this flag first, so they never touch the null player.
	 */
	private boolean music;
	/**
	 * Passed to GameField and from there to the Ship constructor; it is not used anywhere else in
	 * this class.
	 */
	private int shipNumber;
    private Vibrator vibratorService;
    private Display display;
    /**
     * Built from the display height and width; GameField takes screen sizes and the scaled offsets
     * passed to getDipHeight and getDipWidth from it.
     */
    private Dip dip;
    /**
     * Hidden as soon as the layout is set; it becomes visible only when pauseContinueGame pauses
     * with showSpots true, and continueGame hides it again.
     */
    private AdView adView = null;

	
	/**
	 * The order below matters: the options must be read before GameField is built, because its
	 * constructor calls prepareMusic, which reads the music field.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);  
        
        // Makes the hardware volume keys adjust the music stream while this activity is in front,
        // which is the stream the sound effects and music play on.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);     
              
        //Le quito el título para ganar espacio
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        // The launching intent must carry extras; getExtras returns null otherwise and the next
        // line would throw. Missing keys read as 0 or false.
        Bundle extras = getIntent().getExtras();
        difficulty = extras.getInt("difficulty");
        shipNumber = extras.getInt("shipNumber");
        vibration = extras.getBoolean("vibration");
        music = extras.getBoolean("music");
        
        display = getWindowManager().getDefaultDisplay();
    	
    	// The argument order is height first, then width, as the constructor shown here receives
    	// them.
    	dip = new Dip(display.getHeight(), display.getWidth());        
              
        // Only used when vibration is true; hits vibrate for 50 ms, kills for 100 ms and the
        // ship's own explosion for 90 ms.
        vibratorService = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);

	    LayoutInflater layoutInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    
	    //Cargo el layout del juego
	    ViewGroup dlgView = (ViewGroup)layoutInflater.inflate(R.layout.gamefield, null);
	    
	    //Creo el nuevo campo de juego y lo añado al layout
    	gameField = new GameField(this, dip, shipNumber);    
    	// Index 0 puts the game view first among the layout's children, so views added later, such
    	// as the ad view, draw on top of it.
    	dlgView.addView(gameField, 0);
    	
    	// Must come after requestWindowFeature above; Android rejects window features once the
    	// content has been set.
    	setContentView(dlgView);
    	
    	// The ad view can only be looked up after setContentView, because it belongs to the
    	// inflated layout.
    	adView = (AdView)findViewById(R.id.adView);
		adView.setVisibility(View.GONE);
	}
	
	/**
	 * Setting gameFinished makes Refresco.run leave its loop after its current sleep and makes any
	 * later onDraw draw nothing.
	 */
	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
		
		// Ends the refresh thread and stops drawing.
		gameField.gameFinished = true;
		// When finishGame has already run, this is a second pass; the media players are null by
		// then and are skipped, and the bitmap releases run again.
		releaseResources();
	}

	/**
	 * Back does not leave the game: it pauses and shows the ad, and forcePause true means a second
	 * back press leaves it paused instead of resuming.
	 */
	@Override
	public void onBackPressed() 
	{
        // Pausa el juego mostrando la publicidad
		gameField.pauseContinueGame(true, true);
	}
	
	
    /**
     * Runs whenever the activity leaves the front, including when startHaveABreak opens the break
     * screen, so progress is written before that screen appears.
     */
    protected void onPause() 
	{
		super.onPause();
		
		saveGame();
	}
	
	/**
	 * Stores a snapshot in the private "game" preferences; only these four values are kept, not
	 * sprite positions or active power-ups.
	 */
	private void saveGame()
	{
		SharedPreferences settings = getSharedPreferences("game", MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        
        // clear drops every earlier key in this file first, so the file holds exactly these four
        // keys afterwards.
        editor.clear();
        editor.putInt("level", gameField.level);
        editor.putInt("mode", gameField.mode);
        editor.putInt("lives", gameField.ship.getLives());
        editor.putInt("points", gameField.points);
        // commit writes synchronously and returns only when the write has finished, so the values
        // are on disk before onPause returns.
        editor.commit();
	}

	/**
	 * Android calls this after onCreate as well, so a freshly created game also takes its level,
	 * mode, lives and points from whatever an earlier session saved.
	 */
	protected void onResume()
	{
		super.onResume();
		
		resumeGame();
	}
	
	/**
	 * Only the numbers change here; sprite placement done by startLevel in the constructor stays
	 * as it is until startLevel next runs. Defaults 1, 1, 2 and 0 apply only when a key is absent.
	 */
	private void resumeGame()
	{
		SharedPreferences settings = getSharedPreferences("game", MODE_PRIVATE);
		
		gameField.level = settings.getInt("level", 1);
        gameField.mode = settings.getInt("mode", 1);
        gameField.ship.setLives(settings.getInt("lives", 2));
        gameField.points = settings.getInt("points", 0);
	}
    
	/**
	 * Called from the exit button; onDestroy will later call releaseResources once more.
	 */
	public void finishGame()
	{
       	gameField.gameFinished = true;
		
		finish();
		releaseResources();	
	}
	
	protected void showHighScores(int points)
	{
		// The game activity closes first and the high-score screen opens in its place; extras
		// "mode" 2 and the final points are what that screen receives.
		finish();
        
		Intent highScoresIntent = new Intent(this, HighScores.class);
		highScoresIntent.putExtra("mode", 2);
		highScoresIntent.putExtra("points", points);
        startActivity(highScoresIntent);
	}
	
	
	/**
	 * Frees sprite bitmaps and the five media players. Everything runs inside one try block, so
	 * the first exception is printed and the remaining releases in the block are skipped.
	 */
	protected void releaseResources()
	{		
		Marcian marciano;

		try
		{
			/*FREE MEMORY*/
			gameField.board.releaseBitmap();
			gameField.buttonPause.releaseBitmap();
			gameField.buttonExit.releaseBitmap();
			gameField.controlBoard.releaseBitmap();
			
			// The marcian pool holds all 50 sprites, hidden ones included, so every one of them
			// gets its bitmap released.
			for (Iterator<Marcian> itr = gameField.marcians.iterator(); itr.hasNext(); ) 
			{
				marciano = itr.next();
				marciano.releaseBitmap();
			}
			
			for (Iterator<Marcian> itr = gameField.ufos.iterator(); itr.hasNext(); ) 
			{
				marciano = itr.next();
				marciano.releaseBitmap();
			}

			for (Iterator<Marcian> itr = gameField.meteors.iterator(); itr.hasNext(); ) 
			{
				marciano = itr.next();
				marciano.releaseBitmap();
			}
			
			gameField.ship.releaseBitmap();
			
			// Only player shots still in flight are released here; marcian shots are not walked.
			for (Iterator<Shoot> itr = gameField.shoots.iterator(); itr.hasNext(); ) 
			{
				Shoot shoot = itr.next();
				shoot.releaseBitmap();
			}
			
			gameField.pad.releaseBitmap();
			
			// Each player is released once and the field set to null, so a second call to this
			// method skips it.
			if (gameField.mpExplosion != null) 
			{
				gameField.mpExplosion.release();
				gameField.mpExplosion = null;
			}
			
			if (gameField.mpNextLevel != null)
			{
				gameField.mpNextLevel.release();
				gameField.mpNextLevel = null;
			}
			
			if (gameField.mpPowerUp != null)
			{
				gameField.mpPowerUp.release();
				gameField.mpPowerUp = null;
			}
			
			if (gameField.mpShoot != null) 
			{
				gameField.mpShoot.release();
				gameField.mpShoot = null;
			}
			
			
			// A playing looped track is stopped before release; mpMusic is null when music was
			// off, and the check skips it.
			if (gameField.mpMusic != null)
			{
				if (gameField.mpMusic.isPlaying() )
				{
					gameField.mpMusic.stop();
				}
				
				gameField.mpMusic.release();
				gameField.mpMusic = null;
			}
		
          
			// Asks the VM to collect the released bitmaps now; the runtime may ignore the request.
			Runtime.getRuntime().gc();
			// Also closes the activity when this is reached from onDestroy rather than finishGame.
			finish();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	
	/**
	 * A custom view whose onDraw is the game loop. Sprites are preallocated in pools and reused
	 * across levels by toggling visibility; the first numberOfVisibleMarcians marcians of the pool
	 * are the ones in play.
	 */
	private class GameField extends View  
    {
		/**
		 * The constructor loads eight sprite pairs for the marcian pool, one per tier.
		 */
		public static final int NUMBER_OF_DIFFERENT_MARCIANS = 8;
		/**
		 * Size of the marcian pool; fitMarcians also caps numberOfVisibleMarcians at this value.
		 */
		public static final int MAX_NUMBER_OF_MARCIANS = 50;
		public static final int MAX_NUMBER_OF_METEORS = 18;
		public static final int MAX_NUMBER_OF_COLUMNS = 10;
		/**
		 * Awarded both for a non-fatal hit (in the collision methods) and again when the sprite
		 * explodes, so a marcian with two lives yields 20 + 20 = 40.
		 */
		public static final int POINTS_PER_MARCIAN = 20;
		public static final int POINTS_PER_METEOR = 30;
		   		
		/**
		 * Each size is a fraction of the screen width, passed to the sprite constructors together
		 * with dip.getScreenWidth().
		 */
		public static final float PERCENT_SIZE_SHIP = 0.15f;
		public static final float PERCENT_SIZE_MARCIAN = 0.06f;
		public static final float PERCENT_SIZE_BOSS_SHOOT = 0.1f;
		public static final float PERCENT_SIZE_BUTTONA = 0.3f;
		public static final float PERCENT_SIZE_PAD = 0.95f;
		public static final float PERCENT_SIZE_PLAYPAUSE = 0.10f;
		public static final float PERCENT_SIZE_FAT_SHOOT = 0.05f;
		public static final float PERCENT_SIZE_BOMB = 0.05f;
		public static final float PERCENT_SIZE_EXIT = 0.3f;
		public static final float PERCENT_SIZE_SHIP_DISPLAY = 0.075f;
		public static final float PERCENT_SIZE_SHOOT = 0.02f;
		public static final float PERCENT_SIZE_METEOR = 0.09f;
		public static final float PERCENT_SIZE_UFO = 0.07f;
		
		/**
		 * Set to mode + 3 and capped at 10 by fitMarcians; fitUFOs sets it to 5 for its own
		 * placement and restores the old value before returning.
		 */
		private int numberOfColumns;
		/**
		 * Counts pool slots from index 0; fitMarcians hides every marcian past this count, and the
		 * move and shoot methods only index below it.
		 */
		private int numberOfVisibleMarcians;
		private int numberOfVisibleMeteors;
        /**
         * Frame counter incremented at the start of each onDraw; the move, shoot and fire periods
         * are taken modulo this counter, and it goes back to 0 once it passes 1000.
         */
        private long internalCounter;
        private int points;
        /**
         * Both wait flags make the next onDraw sleep before drawing: 1000 ms after a ship
         * explosion and 2500 ms after a level starts.
         */
        private boolean waitShipExploded;
        private boolean waitNewLevel;
        /**
         * Runs 1 to 8 within a mode; clearing level 8 sets level back to 1 and increments mode.
         */
        private int level;
        private int mode;
        /**
         * Remembers the mode in which the break screen was last shown, so reaching level 7 again
         * in the same mode, for example after losing a life there, does not show it twice.
         */
        private int lastModeWithSpots;
        /**
         * Volatile because the Refresco thread reads it in its loop while the UI thread sets it.
         */
        private volatile boolean gameFinished;

		//Contenidos de juego
		private Refresco refresh;
		private Board board = null;
		private ControlBoard controlBoard = null;
		private Pad pad = null;
		private ButtonA buttonPause = null;
		private ButtonA buttonExit = null;
		private Ship ship = null;
		private ArrayList<Marcian> marcians;
		private ArrayList<Marcian> ufos;
		private ArrayList<Marcian> meteors;
		private ArrayList<PowerUp> powerUps = null;
		private PowerUpDispatcher powerUpDispatcher = null;
		
		private ArrayList<Shoot> shoots;
		private ArrayList<Shoot> marcianShoots;

		/**
		 * Removals are collected here and applied after each loop, because removing from an
		 * ArrayList while iterating it with an Iterator throws ConcurrentModificationException.
		 */
		private ArrayList<Shoot> shootsToRemove = null;
		private ArrayList<Shoot> marcianShootsToRemove = null;
		private ArrayList<PowerUp> powerUpsToRemove = null;
		
		private MediaPlayer mpShoot = null;
		private MediaPlayer mpExplosion = null;
		private MediaPlayer mpPowerUp = null;
		private MediaPlayer mpNextLevel = null;
		private MediaPlayer mpMusic = null;
		
		private Context context;
		/**
		 * Vertical layout limits in pixels: player shots vanish at topPositionDisplay, marcian
		 * shots at bottomPositionDisplay (the top of the control board), and marcians that move up
		 * past topPositionMarcians are reset.
		 */
		private int topPositionDisplay;
		private int topPositionMarcians;
		private int topPositionUfos;
		private int bottomPositionDisplay;
        
        //Métodos sobrescritos        
        public GameField(Context context, Dip dip, int shipNumber)
        {
        	// setFocusable lets the view take focus; touches arrive through onTouchEvent.
        	super(context);
        	setFocusable(true);
        	this.context = context;
        	
            internalCounter = 0;
            points = 0;
            waitShipExploded = false;
            // Sound effects are created once here and replayed with start(); they are freed only
            // in releaseResources.
            mpShoot = MediaPlayer.create(context, R.raw.shoot); 
            mpExplosion = MediaPlayer.create(context, R.raw.explosion);
            mpPowerUp = MediaPlayer.create(context, R.raw.powerup);
            mpNextLevel = MediaPlayer. create(context, R.raw.nextlevel);
            prepareMusic();
            level=1;
            mode=1;
            lastModeWithSpots=0;
            gameFinished = false;
            
            //Inicializa los enemigos
        	//----------------------------------------------------
            board = new Board(context, dip);
            controlBoard = new ControlBoard(context, dip.getScreenWidth());
            pad = new Pad(context, dip.getScreenWidth(), PERCENT_SIZE_PAD);
            buttonPause = new ButtonA(context, dip.getScreenWidth(), PERCENT_SIZE_PLAYPAUSE);
            buttonExit = new ButtonA(context, dip.getScreenWidth(), PERCENT_SIZE_EXIT);
            ship = new Ship(context, dip.getScreenWidth(), PERCENT_SIZE_SHIP, shipNumber);
            // The first life display starts from two lives; refreshDisplay ends the game only when
            // lives drop below zero.
            ship.setLives(2);
            marcians = new ArrayList<Marcian>();
            ufos = new ArrayList<Marcian>();
            meteors = new ArrayList<Marcian>();
            powerUpDispatcher = new PowerUpDispatcher(context, dip.getScreenWidth());
            powerUps = new ArrayList<PowerUp>();
            shoots = new ArrayList<Shoot>();
    		marcianShoots = new ArrayList<Shoot>();
            shootsToRemove = new ArrayList<Shoot>();
            marcianShootsToRemove = new ArrayList<Shoot>();
    		powerUpsToRemove = new ArrayList<PowerUp>();
            
            //Ponemos el tablero
        	board.paintBitmap(10, 10, R.drawable.board, 0.15f);

            int i;
            // Fills all 50 slots in tiers: indices 0-6 use the first sprite pair, 7-11 the second,
            // then five each up to 36, and 37-49 the eighth; the last argument rises from 1 to 4
            // across the tiers. With mode 1 only indices 0-11 are shown, so only the first two
            // tiers appear.
            for (i=0; i<MAX_NUMBER_OF_MARCIANS; i++)
            {
            	if (i<=6)
            	{
            		marcians.add(new Marcian(context, dip.getScreenWidth(), R.drawable.marciano_11, R.drawable.marciano_12, PERCENT_SIZE_MARCIAN, 1));
            	}
            	else if (i<=11)
            	{
            		marcians.add(new Marcian(context, dip.getScreenWidth(), R.drawable.marciano_21, R.drawable.marciano_22, PERCENT_SIZE_MARCIAN, 1));
            	}
            	else if (i<=16)
            	{
            		marcians.add(new Marcian(context, dip.getScreenWidth(), R.drawable.marciano_31, R.drawable.marciano_32, PERCENT_SIZE_MARCIAN, 2));
            	}
            	else if (i<=21)
            	{
            		marcians.add(new Marcian(context, dip.getScreenWidth(), R.drawable.marciano_41, R.drawable.marciano_42, PERCENT_SIZE_MARCIAN, 2));
            	}
            	else if (i<=26)
            	{
            		marcians.add(new Marcian(context, dip.getScreenWidth(), R.drawable.marciano_51, R.drawable.marciano_52, PERCENT_SIZE_MARCIAN, 3));
            	}
            	else if (i<=31)
            	{
            		marcians.add(new Marcian(context, dip.getScreenWidth(), R.drawable.marciano_61, R.drawable.marciano_62, PERCENT_SIZE_MARCIAN, 3));
            	}
            	else if (i<=36)
            	{
            		marcians.add(new Marcian(context, dip.getScreenWidth(), R.drawable.marciano_71, R.drawable.marciano_72, PERCENT_SIZE_MARCIAN, 4));
            	}
            	else
            	{
            		marcians.add(new Marcian(context, dip.getScreenWidth(), R.drawable.marciano_81, R.drawable.marciano_82, PERCENT_SIZE_MARCIAN, 4));
            	}
            }
            
            //Ponemos los OVNIs
            for (i=0; i<ship.getNumberOfUFOs(); i++)
            {
        		ufos.add(new Marcian(context, dip.getScreenWidth(), R.drawable.ufo1, R.drawable.ufo1, PERCENT_SIZE_UFO, 1));
            }
            
            //Ponemos los meteoritos
            for (i=0; i<MAX_NUMBER_OF_METEORS; i++)
            {
            	if (i>=(MAX_NUMBER_OF_METEORS*2/3))
            	{
            		meteors.add(new Marcian(context, dip.getScreenWidth(), R.drawable.meteorito_41, R.drawable.meteorito_42, PERCENT_SIZE_METEOR, 5));
            	}
            	else
            	{
                	if (i%3==0)
                	{
                		meteors.add(new Marcian(context, dip.getScreenWidth(), R.drawable.meteorito_11, R.drawable.meteorito_12, PERCENT_SIZE_METEOR, 2));
                	}
                	else if (i%4==0)
                	{
                		meteors.add(new Marcian(context, dip.getScreenWidth(), R.drawable.meteorito_21, R.drawable.meteorito_22, PERCENT_SIZE_METEOR, 3));
                	}
                	else
                	{
                		meteors.add(new Marcian(context, dip.getScreenWidth(), R.drawable.meteorito_31, R.drawable.meteorito_32, PERCENT_SIZE_METEOR, 4));
                	}
            	}	
            }
        	
        	// Enemies start 50 scaled units below the display line; marcians sit one marcian
        	// height lower still, so UFOs fly in the band above them.
        	topPositionDisplay = dip.getDipHeight(17);
        	int topPositionEnemies = (topPositionDisplay + dip.getDipHeight(50));
        	topPositionMarcians = (int)marcians.get(0).getControlHeight()+topPositionEnemies;
        	topPositionUfos = topPositionDisplay + dip.getDipHeight(50);

			// fitControlBoard must run before bottomPositionDisplay is read, because it sets the
			// control board's y.
			board.setXY(0.0f,0.0f);
			fitControlBoard();
			bottomPositionDisplay = (int)controlBoard.getY();

			// Placing the first level before the thread starts means the first frame already finds
			// sprites in place; startLevel also sets waitNewLevel, so that frame sleeps 2.5 s.
			startLevel(this.level);
            
            //Hilo de refresco de pantalla
            refresh = new Refresco(this, context);
            Thread t = new Thread(refresh);
            t.start();
            //----------------------------------------------------
		}
        
        private void endGame()
        {
        	// Stops the refresh loop and onDraw's work before the activity is replaced by the
        	// high-score screen.
        	gameFinished = true;
        	showHighScores(points);
        }

    	/**
    	 * Does nothing when music is off, which also covers mpMusic being null in that case.
    	 */
    	private void playMusic(MediaPlayer mp)
    	{
    		if (music && !mp.isPlaying())
    		{
    			mp.start();
    		}
    	}
    	
    	private void pauseMusic(MediaPlayer mp)
    	{
    		if (music && mp.isPlaying())
    		{
    			mp.pause();
    		}
    	}

		/**
		 * MediaPlayer.create returns a prepared player, so it can be started without calling
		 * prepare.
		 */
		private void prepareMusic()
    	{
			if (music)
			{
				try
				{
					// create has already prepared the player.
					mpMusic = MediaPlayer.create(context, R.raw.spacefighterloop);
					mpMusic.setLooping(true);
				}
				catch (IllegalStateException e)
				{
					e.printStackTrace();
				}
			}
    	}
    	
        // Dibuja un fotograma del juego y actualiza su estado
    	@Override
        protected void onDraw(Canvas canvas) 
	    {
	       // Runs on the UI thread for each postInvalidate from Refresco; every sleep inside this
	       // method therefore freezes drawing and touch handling for its duration.
	       super.onDraw(canvas);
	       int timeToControlSpeed;
	       
	       if (!gameFinished)
	       {
		       // The counter wraps in a way that breaks the cadence once per cycle: with a 3-frame
		       // fire period, a shot at 999 is followed by frames 1000, 1001, then reset to 0 and
		       // frames 1, 2, 3, so the next shot comes five frames later.
		       internalCounter++;
		       
		       // Losing a life also calls startLevel, which sets waitNewLevel, so the next frame
		       // sleeps 1000 + 2500 = 3500 ms in total.
		       if (waitShipExploded)
		       {
		    	   refresh.esperar(1000);
		    	   waitShipExploded = false;
		       }
		       
		       if (waitNewLevel)
		       {		    	   
		    	   refresh.esperar(2500);
		    	   waitNewLevel = false;
		       }

		       // The matching restore comes at the end of the frame; the state saved here is not
		       // changed in between.
		       canvas.save();
		        
		        //Dibuja el tablero
		        canvas.drawBitmap(board.getBitmap(false), board.getX(), board.getY(), null);
		        
		        //Dibuja el tablero de control
		        canvas.drawBitmap(controlBoard.getBitmap(), controlBoard.getX(), controlBoard.getY(), null);
		        
		        //Dibuja el pad
		        canvas.drawBitmap(pad.getBitmap(), pad.getX(), pad.getY(), null);
		    
		        //Dibuja el boton de pause
		        canvas.drawBitmap(buttonPause.getBitmap(), buttonPause.getX(), buttonPause.getY(), null);
		        canvas.drawBitmap(buttonExit.getBitmap(), buttonExit.getX(), buttonExit.getY(), null);
		            
		        //Pinta la nave y le da movimiento
		        canvas.drawBitmap(ship.getBitmap(), ship.getX(), ship.getY(), null);
		        
		        //----------------------------------------------------
		        // Ship
		        //----------------------------------------------------
		        //Controla la velocidad la nave
		        timeToControlSpeed = 3;

		        // At about five frames a second, a period of 3 frames fires roughly every 0.6 s
		        // and a period of 2 roughly every 0.4 s.
		        if (ship.isFastShoot())
		        {
		        	timeToControlSpeed = 2;
		        }
		        
				// Fires even while paused or frozen, because this check sits outside both
				// conditions.
				if (internalCounter % timeToControlSpeed == 0)
				{
					newShoot(false);
				}  
				
				// A lost life restarts the current level from scratch: shots are cleared and every
				// sprite is placed again by startLevel.
				if (ship.isExploded())
				{
					ship.decreaseLives();
					waitShipExploded = true;
					
					fitShip();
					ship.setExploded(false); 
					ship.turnOffPowerUps();
					
					startLevel(this.level);
				}
				
		      	//----------------------------------------------------
		      	// Marcianos
		      	//----------------------------------------------------
		      	//Dibuja los marcianos vivos
		    	for (Iterator<Marcian> itr = marcians.iterator(); itr.hasNext(); ) 
		    	{
		    		// Only visible marcians are drawn; hidden pool slots stay in the list.
		    		Marcian marciano = itr.next();
		    		if (marciano.isVisible())
		    		{
		    			//Dibuja el marciano
		    			canvas.drawBitmap(marciano.getBitmap(), marciano.getX(), marciano.getY(), null);
		    		}
		    	}
		    	
		    	//----------------------------------------------------
		    	// Meteoritos
		      	//----------------------------------------------------
		    	for (Iterator<Marcian> itr = meteors.iterator(); itr.hasNext(); ) 
		    	{
		    		Marcian marciano = itr.next();
		    		if (marciano.isVisible())
		    		{
		    			//Dibuja el meteorito
		    			canvas.drawBitmap(marciano.getBitmap(), marciano.getX(), marciano.getY(), null);
		    		}
		    	}
		    	
		    	//----------------------------------------------------
		    	// PowerUp
		    	//----------------------------------------------------
		    	for (Iterator<PowerUp> itr = powerUps.iterator(); itr.hasNext(); ) 
		    	{
		    		PowerUp powerUp = itr.next();
		    		
		    		if (powerUp.isVisible())
		    		{
		    			canvas.drawBitmap(powerUp.getBitmap(), powerUp.getX(), powerUp.getY(), null);
		    		}		    			
		    	}
		    	
		    	//----------------------------------------------------
		    	// UFO
		    	//----------------------------------------------------
		      	//Dibuja el OVNI 
		    	for (Iterator<Marcian> itr = ufos.iterator(); itr.hasNext(); ) 
		    	{
		    		Marcian marciano = itr.next();
		    		
		    		if (marciano.isVisible())
		    		{
		    			canvas.drawBitmap(marciano.getBitmap(), marciano.getX(), marciano.getY(), null);
		    		}
 
		    		// A UFO killed by a shot is set exploded in collisionWithUFOs and is only
		    		// hidden and scored on the next frame's pass through this loop.
		    		if (marciano.isExploded())
		    		{
		    			marciano.setVisible(false);
		    			marciano.setExploded(false);
		    			points = points + POINTS_PER_MARCIAN;
		    		}
		    	}
		    	
		    	// Marcianos se mueven y disparan
		    	//----------------------------------------------------
		    	// Movimiento de los marcianos y OVNIs
	        	int rVelocidadX = 11;
	        	// Example with difficulty 3 and mode 1: marcians move every 11 - 1 = 10 frames and
	        	// shoot every 15 - 1 = 14. With difficulty 0 those become 6 and 10.
	        	int rVelocidadY = 15;

	        	switch (difficulty)
	        	{
	        		case 0:
        			case 1:
        			case 2:
        				rVelocidadX = 7;
        				rVelocidadY = 11;
        				break;
	        	}

	        	// Capping at rVelocidadX - 1 keeps the move modulus at least 1, so the modulo
	        	// never divides by zero; the shoot modulus stays larger because rVelocidadY
	        	// exceeds rVelocidadX.
	        	int velocidadActual = mode;

	        	if (velocidadActual >= rVelocidadX)
	    			velocidadActual = rVelocidadX - 1;

	        	// The slow effect is added after the cap, so it lengthens the move period by four
	        	// frames: mode 3 with difficulty 3 moves every 12 frames instead of 8. The shoot
	        	// period is unchanged.
	        	if (ship.isMarciansSlow())
	        	{
	        		rVelocidadX = rVelocidadX+4;
	        	}
	        	
	        	// Si no estamos congelados y no estamos en PAUSE...
				if (!ship.isFrozenAllMarcians() && !refresh.paused)
				{
					//Mueve los marcianos a una velocidad o a otra
					if ((internalCounter% (rVelocidadX - velocidadActual)== 0))
					{
						// The level argument selects the movement pattern; see moveMarcians.
						moveMarcians(level);
					}
					
					//Disparan los marcianos
					if ((internalCounter% (rVelocidadY - velocidadActual)==0))
					{
						shootMarcians();
					}
				}
				else
				{
					// This branch runs whenever marcians are frozen or the game is paused, so the
					// frozen countdown also advances on frames drawn during a pause.
					ship.decreaseFrozenCount();
					
					if (ship.getFrozenCount()<=0)
						ship.setFrozenAllMarcians(false);
				}	
		    	
				// Si no estamos en PAUSE...
				if (!refresh.paused)
				{
					//Mueve los OVNIs
					moveUFOs(level);			
					
					//Mueve los PowerUps
					movePowerUps();
					
					//Mueve los meteoritos
					moveMeteors();
		    	}
				
				// Power-up pickup is checked on every frame, even while paused.
				collisionWithPowerUps();

			    // Si no estamos en PAUSE...
				if (!refresh.paused)
				{
		    	        	
					//----------------------------------------------------
					// Naves disparan a Marcianos y Meteoritos
					//----------------------------------------------------
					//Se mueve el disparo hacia arriba
					shootsToRemove.clear();
					// Cleared here so entries from an earlier frame cannot remove shots again.
					marcianShootsToRemove.clear();
					
					for (Iterator<Shoot> itr = shoots.iterator(); itr.hasNext(); ) 
					{
			        	Shoot shoot = itr.next();
			        	            
			        	//Mueve el disparo hacia arriba
			        	canvas.drawBitmap(shoot.getBitmap(), shoot.getX(), shoot.getY(), null);
			        	// Each shot is drawn at its current position and then moved up by 15
			        	// scaled units, so what appears on screen lags one step behind the hit
			        	// tests.
			        	shoot.setY(shoot.getY() - dip.getDipHeight(15));
			            
			        	//Comprueba si ha chocado con algun marcianoo o meteorito...
			        	collisionWithMarcians(shoot);
			        	// One shot may be added to shootsToRemove several times; removeAll below
			        	// removes it no matter how often it appears.
			        	collisionWithUFOs(shoot);
			        	collisionWithMeteors(shoot);
			           
			        	// Busco los disparos de los marcianos...
				        for (Iterator<Shoot> itrMarcian = marcianShoots.iterator(); itrMarcian.hasNext(); ) 
				        {
				            Shoot marcianShoot = itrMarcian.next();
				            
				            // A player shot that meets a marcian shot is always removed; the
				            // marcian shot is removed too unless it is a boss shot.
				            if (shoot.checkForCollision(marcianShoot, 0.2f, 2.5f))
				            {
				            	shootsToRemove.add(shoot);
				            	
				            	// Los disparos del jefe no se destruyen
				            	if (!marcianShoot.isBoss())
				            	{
				            		marcianShootsToRemove.add(marcianShoot);				            		
				            	}
				            }
				        }
				            
			        	//Si el disparo sale por el limite superior del display lo elimino
			        	if (shoot.getY() <= topPositionDisplay)
			        		shootsToRemove.add(shoot);
			        } 
					
			        // The removals happen only after the loop over shoots has ended, because
			        // modifying the list inside it would break the iterator.
			        if (shootsToRemove.size() > 0)
			        {
			        	shoots.removeAll(shootsToRemove);
			        }
			        
			        if (marcianShootsToRemove.size() > 0)
			        {
			        	marcianShoots.removeAll(marcianShootsToRemove);
			        }
			        
					// The same removal list is reused for marcian shots in the next pass.
					shootsToRemove.clear();
					//----------------------------------------------------
					// Marcianos disparan a Naves
					//----------------------------------------------------
			        for (Iterator<Shoot> itrMarcian = marcianShoots.iterator(); itrMarcian.hasNext(); ) 
			        {
			        	Shoot marcianShoot = itrMarcian.next();
			        	           
			        	//Mueve el disparo hacia abajo
			        	canvas.drawBitmap(marcianShoot.getBitmap(), marcianShoot.getX(), marcianShoot.getY(), null);
			            // Marcian shots fall by the same 15 scaled units per frame that player
			            // shots rise.
			            marcianShoot.setY(marcianShoot.getY() + dip.getDipHeight(15));
			            
			            //Comprueba si ha chocado con nuestra nave...
			            if (ship.checkForCollision(marcianShoot))
			            {
			        		// The ship's explosion is handled at the start of the next frame,
			        		// which takes a life and restarts the level.
			        		shootsToRemove.add(marcianShoot);
			        		ship.setExploded(true);
			        		if (vibration)
			                	vibratorService.vibrate(90);

			            	// Whether the sound plays depends on what isExploded returns right
			            	// after setExploded(true).
			            	if (ship.isExploded())
			            		mpExplosion.start();
			            }
			            
			           // Shots that reach the top of the control board leave the field.
			           if (marcianShoot.getY() >= bottomPositionDisplay)
			        	   shootsToRemove.add(marcianShoot);
				    } 
			        
			        if (shootsToRemove.size() > 0)
			        {
			        	marcianShoots.removeAll(shootsToRemove);
			        }
			        
			        //----------------------------------------------------
			      	// Marcianos se chocan con nosotros
			      	//----------------------------------------------------
			      	for (Iterator<Marcian> itrMarcian = marcians.iterator(); itrMarcian.hasNext(); ) 
			      	{
			      		// A marcian that touches the ship explodes too, so it also scores
			      		// POINTS_PER_MARCIAN in the explode pass below.
			      		Marcian marcian = itrMarcian.next();
			      		
			      		//Comprueba si ha chocado con nuestra nave...
			      		if (marcian.checkForCollision(ship))
			      		{
			      			ship.setExploded(true);
			      			marcian.setExploded(true);	
			      			
			      			if (vibration)
			                	vibratorService.vibrate(90);

			      			mpExplosion.start();
			      		}
			      	}
			      	
					//----------------------------------------------------
			      	// Meteoritos se chocan con nosotros
			      	//----------------------------------------------------
			      	for (Iterator<Marcian> itrMarcian = meteors.iterator(); itrMarcian.hasNext(); ) 
			      	{
			      		Marcian meteor = itrMarcian.next();
			      		
			      		//Comprueba si ha chocado con nuestra nave...
			      		if (meteor.checkForCollision(ship))
			      		{
			      			ship.setExploded(true);
			      			meteor.setExploded(true);	
			      			if (vibration)
			                	vibratorService.vibrate(90);
			      			mpExplosion.start();
			      		}
			      	}
				}

		        //----------------------------------------------------
		      	// Marcianos explotan
		      	//----------------------------------------------------
				for (Iterator<Marcian> itrMarcian = marcians.iterator(); itrMarcian.hasNext(); ) 
				{
					// Exploded marcians are drawn once more, hidden and scored here; this also
					// runs while paused.
					Marcian marcian = itrMarcian.next();
		    		
		    		if (marcian.isExploded())
		    		{
		    			canvas.drawBitmap(marcian.getBitmap(), marcian.getX(), marcian.getY(), null);
		    			marcian.setVisible(false);
		    			marcian.setExploded(false);
		    			points = points + POINTS_PER_MARCIAN;
		    		}
				}
				
		      	//----------------------------------------------------
		      	// Meteoritos explotan
		      	//----------------------------------------------------
				for (Iterator<Marcian> itrMarcian = meteors.iterator(); itrMarcian.hasNext(); ) 
				{
					// Meteors that explode score POINTS_PER_METEOR here, on top of the points
					// given for each earlier non-fatal hit.
					Marcian meteor = itrMarcian.next();
		    		
		    		if (meteor.isExploded())
		    		{
		    			canvas.drawBitmap(meteor.getBitmap(), meteor.getX(), meteor.getY(), null);
		    			meteor.setVisible(false);
		    			meteor.setExploded(false);
		    			points = points + POINTS_PER_METEOR;
		    		}
				}
				
			    //----------------------------------------------------
		   		//Refrescar display con vidas y puntos
		      	//----------------------------------------------------
				refreshDisplay(canvas);
			        
			    //Restaura el Canvas para que el siguiente Draw lo pueda reaprovechar
			    canvas.restore();
			    
			    //Controla el internalCounter para que no crezca mucho
			    if (internalCounter>1000)
			        internalCounter = 0;
	       }
	    }
    	
    	/**
    	 * Points come from ship.applyPowerUp, so each power-up decides what it is worth; eaten
    	 * power-ups are removed after the loop.
    	 */
    	private void collisionWithPowerUps()
    	{
    		// Sacamos los PowerUps que no se han comido
			powerUpsToRemove.clear();
			
			// Mi nave se los come?
			for (Iterator<PowerUp> itrMarcian = powerUps.iterator(); itrMarcian.hasNext(); ) 
	    	{
	    		PowerUp powerUp = itrMarcian.next();

	    		//Comprueba si se lo come la nave...
	    		if (ship.checkForCollision(powerUp))
	    		{
		    		// Me como el engendro
					powerUpsToRemove.add(powerUp);    			
	    			// Multiple power-ups touched in the same frame are all applied.
	    			points = points + ship.applyPowerUp(powerUp);
	    			mpPowerUp.start();
	    		}
	    	}
			
			powerUps.removeAll(powerUpsToRemove);
    	}
    	

    	/**
    	 * The loop does not stop at the first hit, so a shot overlapping several marcians damages
    	 * all of them in the same frame.
    	 */
    	private void collisionWithMarcians(Shoot shoot)
    	{
    		// Alguno lo golpea
			for (Iterator<Marcian> itrMarcian = marcians.iterator(); itrMarcian.hasNext(); ) 
	    	{
	    		Marcian marciano = itrMarcian.next();
	            
	    		//Comprueba si ha chocado con algún marciano...
	        	if (marciano.checkForCollision(shoot))
	            {
	        		shootsToRemove.add(shoot);
	            	marciano.decreaseLives();
	            		
	            	// A kill only sets the exploded flag; hiding and the kill points happen later
	            	// in onDraw's explode pass.
	            	if (marciano.getLives()<=0)
	            	{
	            		marciano.setExploded(true);

	            		if (vibration)
		                	vibratorService.vibrate(100);
	            		
	            		mpExplosion.start();
	            	}
	            	else
		            {
	            		// A survivor shrinks and gives points at once.
	            		marciano.decreaseSize();
		                
		            	if (vibration)
		                	vibratorService.vibrate(50);
		            	
		            	points = points + POINTS_PER_MARCIAN;
		            }
	            		
	            }
	        }
			
			//Si el disparo sale por el limite superior del display lo elimino
	        if (shoot.getY() <= 0)
	        	shootsToRemove.add(shoot);			            
    	}
    	
    	/**
    	 * Works like collisionWithMarcians, but a destroyed meteor is reborn straight away above
    	 * the screen at a random x.
    	 */
    	private void collisionWithMeteors(Shoot shoot)
    	{
    		// Alguno lo golpea
			for (Iterator<Marcian> itrMarcian = meteors.iterator(); itrMarcian.hasNext(); ) 
	    	{
	    		Marcian meteor = itrMarcian.next();
	            
	    		//Comprueba si ha chocado con algún meteorito...
	        	if (meteor.checkForCollision(shoot))
	            {
	        		shootsToRemove.add(shoot);
	            	meteor.decreaseLives();
	            		
	            	if (meteor.getLives()<=0)
	            	{
	            		meteor.setExploded(true);

	            		if (vibration)
		                	vibratorService.vibrate(100);
	            		
	            		mpExplosion.start();
	            		// The meteor restarts two of its heights above the top edge at a random x
	            		// between 0 and the screen width, the same way moveMeteors recycles
	            		// meteors that fall out.
	            		meteor.reborn();
	            		meteor.setY((float)(-1.0*(meteor.getControlHeight()*2)));
	            		meteor.setX((float)(Math.random()*dip.getScreenWidth()));
	            	}
	            	else
		            {
	            		meteor.decreaseSize();
		                
    		            if (vibration)
	                	vibratorService.vibrate(50);
    		            	
		            	points = points + POINTS_PER_METEOR;
	            	}
	            		
	            }
	        }
			
			//Si el disparo sale por el limite superior del display lo elimino
	        if (shoot.getY() <= 0)
	        	shootsToRemove.add(shoot);			            
    	}
    	
    	
    	/**
    	 * Like the other collision checks, but a destroyed UFO drops a power-up where it was hit.
    	 */
    	private void collisionWithUFOs(Shoot shoot)
    	{
    		// Alguno lo golpea
			for (Iterator<Marcian> itrMarcian = ufos.iterator(); itrMarcian.hasNext(); ) 
	    	{
	    		Marcian ufo = itrMarcian.next();
	            
	    		//Comprueba si ha chocado con algún OVNI...
	        	if (ufo.checkForCollision(shoot))
	            {
	        		shootsToRemove.add(shoot);
	            	ufo.decreaseLives();
	            		
	            	if (ufo.getLives()<=0)
	            	{
	            		ufo.setExploded(true);
	            		
	            		// Nuevo PowerUp...
	            		newPowerUp(ufo.getX(), ufo.getY());

			            if (vibration)
		                	vibratorService.vibrate(100);
			            
	            		mpExplosion.start();
	            	}
	            	else
		            {
	            		ufo.decreaseSize();
		                
	            		if (vibration)
		                	vibratorService.vibrate(50);
	            		
		            	points = points + POINTS_PER_MARCIAN;
		            }
	            		
	            }
	        }
			
			//Si el disparo sale por el limite superior del display lo elimino
	        if (shoot.getY() <= 0)
	        	shootsToRemove.add(shoot);			            
    	}
    	
		/**
		 * Draws the life icons and score, then handles the two end-of-frame transitions: game over
		 * when lives fall below zero, and the next level when no marcian is left alive.
		 */
		private void refreshDisplay(Canvas canvas)
		{
			//Pintamos las vidas iniciales que le quedan a la nave...
			int posX = dip.getDipWidth(15);
			// The icons start 15 scaled units from the left on the display line.
			int posY = topPositionDisplay;
			Paint paint;
			
			// One icon per slot up to Ship.MAX_LIVES: filled for each remaining life, empty for
			// the rest, so the row width stays constant. Each step advances by the player ship's
			// width, not the icon's.
			for (int i=1; i<=Ship.MAX_LIVES; i++)
			{
		    	if (i <= ship.getLives())
		    	{
		    		canvas.drawBitmap(ship.getDrawableAsBitmap(R.drawable.naveviva, PERCENT_SIZE_SHIP_DISPLAY), posX, posY, null);
		    		posX = (int)(posX + ship.getControlWidth());
		    	}
		    	else
		    	{
		    		canvas.drawBitmap(ship.getDrawableAsBitmap(R.drawable.navemuerta, PERCENT_SIZE_SHIP_DISPLAY), posX, posY, null);
		    		posX = (int)(posX + ship.getControlWidth());
		    	}
			}
	    		
		   	// The score is drawn right after the last icon, 9 scaled units below the icon row's
		   	// top.
		   	paint = new Paint();
		   	paint.setStyle(Style.FILL_AND_STROKE);
		   	paint.setStrokeWidth(1);
		   	paint.setColor(Color.YELLOW);
		   	paint.setTextSize(dip.getDipHeight(22));
		   	canvas.drawText(Integer.toString(points), posX, posY + dip.getDipHeight(9), paint);
  	
		    // Sin vidas: fin de la partida y se muestran las puntuaciones
			if (this.ship.getLives()<0) 
			{
				// Lives at zero still mean one ship in play; the game only ends once lives go
				// below zero. The message is drawn, the UI thread sleeps 1 s, and then endGame
				// leaves the game.
				canvas.save();
		    	paint = new Paint();
		    	paint.setStyle(Style.FILL_AND_STROKE);
		    	paint.setStrokeWidth(1);
		    	paint.setColor(Color.YELLOW);
		    	paint.setTextSize(dip.getDipWidth(20));
		    	canvas.drawText(getResources().getString(R.string.gameover), dip.getDipWidth(40), board.getBoardHeight()/2.0f, paint);
		    		
		    	//Espera un segundo...
		    	refresh.esperar(1000);
		    	
		    	endGame();
			}
			
			if (areAllMarciansDead())
			{
				// Example: clearing level 8 of mode 1 moves to level 1 of mode 2, and the text
				// reads "mode - level", here "2 - 1".
				this.level++;
				
				if (this.level==9)
				{
					this.mode++;
					this.level = 1;
				}
	
			    //----------------------------------------------
			    //Pintamos el nivel
			    //----------------------------------------------
			    paint = new Paint();
			    paint.setStyle(Style.FILL_AND_STROKE);
			    paint.setStrokeWidth(1);
			    paint.setColor(Color.YELLOW);
			    paint.setTextSize(dip.getDipWidth(20));
			    canvas.drawText(getResources().getString(R.string.level) + " " + this.mode + " - " + this.level, dip.getDipWidth(50), board.getBoardHeight()/2.0f, paint);
	
				// Checked on every cleared level, but the message appears only when a new ship was
				// unlocked and stored.
				if (checkForShipUnlock(points))
				{
				    //----------------------------------------------
				    //Ha desbloqueado una nave!
				    //----------------------------------------------
				    paint.setColor(Color.CYAN);
				    paint.setTextSize(dip.getDipWidth(26));
				    canvas.drawText(getResources().getString(R.string.shipunlocked), dip.getDipWidth(50), board.getBoardHeight()/4.0f, paint);
				}
	    			
				//Da comienzo el siguiente nivel
				startLevel(this.level);
			}
		}

		/**
		 * Resets everything a level needs: clears shots in flight, places marcians, meteors, UFOs
		 * and the ship, turns off power-ups, and sets waitNewLevel so the next frame waits 2.5 s.
		 */
		private void startLevel(int level)
    	{
    		try
			{
				// A player that is already playing just continues; an IllegalStateException from
				// start is printed and the level starts anyway.
				mpNextLevel.start();
			}
			catch (IllegalStateException e)
			{
				e.printStackTrace();
			}
    		
			shoots.clear();
			marcianShoots.clear();
			
    		// fitMarcians must run before fitUFOs, because fitUFOs saves numberOfColumns as
    		// fitMarcians left it and restores it afterwards.
    		fitMarcians();
    		fitMeteors();
			fitUFOs();
			ship.turnOffPowerUps();
			fitShip();
			
			waitNewLevel = true;
			
			// lastModeWithSpots starts at 0, so level 7 of mode 1 is the first time the break
			// screen opens; pausing with forcePause true stops the game under that screen.
			if ((level == 7) && (mode != lastModeWithSpots))
			{
				//Pausa el juego sin publicidad y muestra el descanso
				pauseContinueGame(false, true);
					
				startHaveABreak();
					
				lastModeWithSpots = mode;
			}
			
			// Starts or resumes the looped music at every level start, unless music is off or it
			// is already playing.
			playMusic(mpMusic);
    	}
    		    	 
		/**
		 * Works out the highest ship the score qualifies for, stores it in the "ships" preferences
		 * if it beats the stored value, and returns true only in that case.
		 */
		private boolean checkForShipUnlock(int points)
		{
			boolean result = false;
			// Each test overwrites the last, so the result is the highest-numbered threshold the
			// score reaches; a score below Ship.UNLOCK_SHIP2 leaves 1 and nothing is read or
			// written.
			int lastShipUnlocked = 1;
			
			if (points >= Ship.UNLOCK_SHIP2)
				lastShipUnlocked = 2;
			
			if (points >= Ship.UNLOCK_SHIP3)
				lastShipUnlocked = 3;
			
			if (points >= Ship.UNLOCK_SHIP4)
				lastShipUnlocked = 4;
			
			if (points >= Ship.UNLOCK_SHIP5)
				lastShipUnlocked = 5;
			
			if (points >= Ship.UNLOCK_SHIP6)
				lastShipUnlocked = 6;
			
			if (points >= Ship.UNLOCK_SHIP7)
				lastShipUnlocked = 7;
			
			if (points >= Ship.UNLOCK_SHIP8)
				lastShipUnlocked = 8;
			
			if (lastShipUnlocked > 1)
			{
		        SharedPreferences settings = getSharedPreferences("ships", MODE_PRIVATE);
		        int oldShipUnlocked = settings.getInt("lastShipUnlocked", 1);
		        
		        // An equal or lower value changes nothing, so a ship that is already unlocked is
		        // not announced again.
		        if (lastShipUnlocked>oldShipUnlocked)
		        {
			        SharedPreferences.Editor editor = settings.edit();
			        
			        editor.putInt("lastShipUnlocked", lastShipUnlocked);
			        editor.commit();
		        
			        result = true;
		        }
			}
			
		    return result;
		}

        /**
         * A marcian counts as alive only when it is both visible and has lives above zero; an
         * empty pool or one with everything hidden returns true.
         */
        private boolean areAllMarciansDead()
        {
            boolean allDead = true;
       	
        	for (Iterator<Marcian> itr = this.marcians.iterator(); itr.hasNext(); ) 
        	{
        		Marcian marciano = itr.next();
        		if (marciano.isVisible()) //Está vivo
        		{
        			if (marciano.getLives()>0)
        			{
        				allDead = false;
        				break;
        			}
        		}
        	}
        	
            return allDead;
        }
	    
	    
        //Control de la nave por touch
        @Override
	    public boolean onTouchEvent(MotionEvent event)  
	    {     
        	// Touch coordinates are read once and used for both ship movement and the button
        	// tests.
        	int eventaction = event.getAction(); 
	        
	        float X = event.getX();
	        float Y = event.getY(); 
	        
	        // Mientras no pase nada con la nave no hacers nada
	        if (!gameFinished)
	        {
		        // While paused, touches no longer move the ship, but the buttons below are still
		        // tested.
		        if (!refresh.paused)
		        {
			        switch (eventaction ) 
			        { 
				        case MotionEvent.ACTION_DOWN:
				        	// Centres the ship under the finger horizontally; its y never changes
				        	// from touch.
				        	ship.setX(X - ship.getControlWidth()/2);
				            break; 
					                
				        case MotionEvent.ACTION_MOVE:
				        	ship.setX(X - ship.getControlWidth()/2);
				        	break; 
				                
				        case MotionEvent.ACTION_UP: 
				            break; 
			        } 
		        }
		
		        //Cuando el usuario pulsa el boton pausa
		        if (buttonPause.isTouched(X, Y))
		        {
		           	// Button hits are tested for every action type, not only ACTION_DOWN.
		           	// forcePause false lets a touch on the button toggle between paused and
		           	// running.
		           	pauseContinueGame(true, false);	
		        }
		        
		        //Cuando el usuario pulsa el boton de exit
		        if (buttonExit.isTouched(X, Y))
		        {
		           	// buttonExit sits at (-100, -100) until pauseGame moves it on screen.
		           	finishGame();	
		        }
	        }
	         
	    	// Returning true keeps the following move and up events coming to this view.
	    	return true;   
	    } 

	    /**
	     * If running, pause and show the ad when showSpots is true, else hide it. If already
	     * paused, resume only when forcePause is false; with forcePause true a paused game stays
	     * paused.
	     */
	    private void pauseContinueGame(boolean showSpots, boolean forcePause)
	    {
	        if (!refresh.paused)
	        {
	           	pauseGame();	
	           	
	           	if (showSpots)
	           	{
	        		adView.setVisibility(View.VISIBLE);
	        	}
	           	else
	           	{
	        		adView.setVisibility(View.GONE);	           		
	           	}
	        }
	        else
	        {
	        	if (!forcePause)
	        	{
	        		continueGame();	
	        	}
	        }
	    }
	    
	    /**
	     * Turns the small pause button into a large play button in the middle of the field and
	     * places the exit button to its right.
	     */
	    private void pauseGame()
	    {
	    	// Descargamos el drawable de pause y ponemos el de play
	    	buttonPause.setDrawable(R.drawable.play);
            
	    	// Juguetillo del boton de PLAY
	    	buttonPause.setSize(PERCENT_SIZE_BUTTONA);
	    	// Centring uses the play area between the display line and the control board; shifting
	    	// left by half the exit width keeps the pair of buttons centred together.
	    	buttonPause.centerInScreen(topPositionDisplay, bottomPositionDisplay);
	    	buttonPause.setX(buttonPause.getX() - buttonExit.getControlWidth()/2);

	    	//Ponemos el boton EXIT
	        buttonExit.setDrawable(R.drawable.exit);
            // The exit button goes 10 scaled units to the right of the play button at the same
            // height.
            buttonExit.setXY(buttonPause.getX() + buttonPause.getControlWidth() + dip.getDipWidth(10), buttonPause.getY());

	    	//Pausamos el juego incluyendo la música
	        refresh.pauseGame();	
	        // The refresh loop stops redrawing after this, so the enlarged buttons come from the
	        // frame that refresh.pauseGame requests.
	        gameField.pauseMusic(gameField.mpMusic);
	    }

	    /**
	     * Reverses pauseGame: hides the ad, restores the pause button's size, drawable and saved
	     * position, and moves exit back off screen.
	     */
	    private void continueGame()
	    {
	       	//Ocultamos la publicidad
	       	adView.setVisibility(View.GONE);

	    	// Pone el tamaño correcto del boton de pause
	       	buttonPause.setSize(PERCENT_SIZE_PLAYPAUSE);
	    	
	       	// Descargamos el drawable de play y ponemos el de pause
	    	buttonPause.setDrawable(R.drawable.pause);
	    	
			// Devuelve el boton a su sitio original
	    	buttonPause.setXY(buttonPause.getInitialPosX(), buttonPause.getInitialPosY());

	    	// Devuelve el exit a su sitio original
	    	buttonExit.setXY(buttonExit.getInitialPosX(), buttonExit.getInitialPosY());
	    	
	    	//Sigue el juego incluyendo la música
	    	refresh.continueGame();	
	        // Clearing paused first lets the refresh loop resume invalidating on its next pass.
	        gameField.playMusic(gameField.mpMusic);     	
	    }

		//Gestiona los disparos de la nave...
	    private void newShoot(boolean withVibration)
	    {
	    	// The parameter is not read; every call plays the shoot sound.
	    	int drawableShoot;
	    	float sizeShoot;
	    	
	    	// Shots start at the ship's horizontal centre and top edge. Example with a ship 90
	    	// wide at x 100: the centre shot is at 145; double adds one at 115; triple adds 115
	    	// and 175.
	    	float posShootX = ship.getX() + ship.getControlWidth()/2;
	    	float posShootY = ship.getY();
 

	    	if (ship.isFatShoot())
	    	{
 	    		drawableShoot = R.drawable.disparofat;
	    		sizeShoot = PERCENT_SIZE_FAT_SHOOT;
	    	}
	    	else
	    	{
	    		drawableShoot = R.drawable.disparo;	    	
	    		sizeShoot = PERCENT_SIZE_SHOOT;
	    	}
	    	
	    	//Añade el disparo al frente
	    	shoots.add(new Shoot(context, dip.getScreenWidth(), drawableShoot, sizeShoot, posShootX, posShootY, false));
	    	
	    	// Double and triple are exclusive here: if both report true, only the double pattern
	    	// is used.
	    	if (ship.isDoubleShoot())
	    	{
	    		posShootX = posShootX - ship.getControlWidth()/3;
		    	shoots.add(new Shoot(context, dip.getScreenWidth(), drawableShoot, sizeShoot, posShootX, posShootY, false));
	    	}
	    	else if (ship.isTripleShoot())
	    	{
	    		float posAux = posShootX - ship.getControlWidth()/3;
	    		posShootX = posShootX + ship.getControlWidth()/3;
	    		shoots.add(new Shoot(context, dip.getScreenWidth(), drawableShoot, sizeShoot, posAux, posShootY, false));
		    	shoots.add(new Shoot(context, dip.getScreenWidth(), drawableShoot, sizeShoot, posShootX, posShootY, false));
	    	}
	    	mpShoot.start();
	    }
        
        // Gestiona los PowerUps
	    private void newPowerUp(float posX, float posY)
	    {
            // The dispatcher picks the power-up from the ship's getMaxPowerUp; the new one is the
            // list's last element, which is why the next line indexes size() - 1.
            powerUps.add(powerUpDispatcher.giveMeOne(ship.getMaxPowerUp()));
            powerUps.get(powerUps.size()-1).setXY(posX, posY);
	    }
	    
		/**
		 * Power-ups fall one of their own heights per frame and are dropped once their top passes
		 * the screen height.
		 */
		public void movePowerUps()
    	{
			powerUpsToRemove.clear();
			
			for (Iterator<PowerUp> itr = powerUps.iterator(); itr.hasNext(); ) 
			{
				PowerUp powerUp = itr.next();
				
				powerUp.setY(powerUp.getY() + powerUp.getControlHeight());

				if (powerUp.getY() >= dip.getScreenHeight())
				{
					powerUpsToRemove.add(powerUp);
				}
			}
			
			powerUps.removeAll(powerUpsToRemove);
    	}
        
	    /**
	     * Meteors fall a fraction of their height per frame: a third in modes 1-3, half in modes
	     * 4-6, a full height from mode 7. Hidden meteors also move, they are only not drawn.
	     */
	    public void moveMeteors()
	    {
	    int divs;
	    	
			if (mode < 4)
			{
				divs = 3;
			}
			else if (mode < 7)
			{
				divs = 2;
			}
			else
			{
				divs = 1;
			}
			
			for (Iterator<Marcian> itr = meteors.iterator(); itr.hasNext(); ) 
			{
				Marcian meteor = itr.next();
				
				meteor.setY(meteor.getY() + (meteor.getControlHeight()/divs));
				
				// Past the control board a meteor restarts two heights above the top at a random
				// x, so visible meteors keep falling until the level ends.
				if (meteor.getY() > bottomPositionDisplay)
				{
					meteor.setY((float)(-1.0*(meteor.getControlHeight()*2)));
		    		meteor.setX((float)(Math.random()*dip.getScreenWidth()));
				}
			} 
			
			powerUps.removeAll(powerUpsToRemove);
    	}
        
	    //Mover los marcianos a la izquierda o derecha
	    private void moveMarciansRightLeft(boolean withDown, int numCols)
	    {
	    	// Moves the visible block sideways one marcian width per step. Each column has its own
	    	// limits, so the block keeps its shape against the board edges; when either end of the
	    	// block reaches its limit every marcian flips direction and, with withDown, drops one
	    	// height.
	    	boolean changeMarciansDir = false;
	    	
	    	for (int i=numberOfVisibleMarcians-1; i>=0; i--) 
	        {
	        	Marcian marciano =  marcians.get(i);

        		// For non-negative i this is i % numCols. Example with numCols 4 and a marcian 30
        		// wide on a 480-wide board: column 0 may range from 0 to 480 - 4.5*30 = 345,
        		// column 3 from 90 to 435.
        		int marcianGroup = (i+numCols)%numCols;
        		float posMaxX = (board.getBoardWidth() - ((numCols - marcianGroup) + 0.5f)*marciano.getControlWidth());
        		float posMinX = marcianGroup*marciano.getControlWidth();
	        	
	    		float posX = marciano.getX() + (marciano.getDirHorizontal() * marciano.getControlWidth());

	        	if (posX <= posMaxX)
	        	{
	        		marciano.setX(posX);
	        	}
	        	else
	        	{
	        		marciano.setX(posMaxX);	
	        	}     	
	        	
	        	if (posX < posMinX)
	        	{
	        		marciano.setX(posMinX);	
	        	}     	
	        	
            	// Only the last visible marcian triggers the turn at the right limit and only
            	// index 0 at the left, since these are the block's outer corners.
            	if (i == (numberOfVisibleMarcians-1))
            	{
	        		if (marciano.getX() >= posMaxX)
	        		{
	        			changeMarciansDir = true;
	        		}
            	}
            	
            	if (i == 0)
            	{
                	if (marciano.getX() <= posMinX)
            		{
            			changeMarciansDir = true;
            		}
            	}
	        	
	        	// A marcian that reaches the control board jumps back to its initial position.
	        	// fitMarciansRight does not set initial positions, so on levels 1 and 3 they come
	        	// from the last placement that did.
	        	if ((marciano.getY() >= (bottomPositionDisplay - (marciano.getControlHeight())))) // Los marcianos llegan abajo
	        	{
		            marciano.setY(marciano.getInitialPosY());
		            marciano.setX(marciano.getInitialPosX());
	        	}
	        }
	    
	    	// The flip is applied to the whole pool, hidden slots included, so they face the same
	    	// way whenever they are shown again.
	    	if (changeMarciansDir)
	    	{
		    	for (Iterator<Marcian> itr = marcians.iterator(); itr.hasNext(); ) 
		    	{
		    		Marcian marciano = itr.next();
		    		
	    			marciano.setDirHorizontal(marciano.getDirHorizontal() * -1);

	    			if (withDown)
	    			{
	    				marciano.setY(marciano.getY() + marciano.getControlHeight());
	    			}
		    	}
	    	}
	    }
	    
	    /**
	     * UFOs move one width per frame and bounce between one width from the left edge and one
	     * width from the right edge of the board.
	     */
	    private void moveUFORightLeft()
	    {
	    	for (Iterator<Marcian> itr = ufos.iterator(); itr.hasNext(); ) 
			{
				Marcian ufo = itr.next();
				
				float posX = ufo.getX() + (ufo.getDirHorizontal() * ufo.getControlWidth());
				float posY = ufo.getY();
				
				if (posX <= ufo.getControlWidth())
				{
					posX = ufo.getControlWidth();
					ufo.setDirHorizontal(1);
				}
				
				if (posX >= board.getBoardWidth() - ufo.getControlWidth())
				{
					ufo.setDirHorizontal(-1);
					posX = board.getBoardWidth() - ufo.getControlWidth();
				}
				
				ufo.setXY(posX, posY);
			} 	
	    }
	    
	    //Mover los marcianos del centro hacia fuera
	    private void moveMarciansCenterOuter(boolean withDown, int numCols)
	    {
	    	// Same clamping as moveMarciansRightLeft, but any marcian touching its column limit
	    	// flips the whole pool, so the block reverses as soon as one column hits an edge.
	    	boolean changeMarciansDir = false;
	    	
	    	for (int i=numberOfVisibleMarcians-1; i>=0; i--) 
	        {
	        	Marcian marciano =  marcians.get(i);

	        	int marcianGroup = (i+numCols)%numCols;
        		
            	float posMaxX = (board.getBoardWidth() - ((numCols - marcianGroup) + 0.5f)*marciano.getControlWidth());
        		float posMinX = marcianGroup*marciano.getControlWidth();
	        	
	    		float posX = marciano.getX() + (marciano.getDirHorizontal() * marciano.getControlWidth());

	        	if (posX <= posMaxX)
	        	{
	        		marciano.setX(posX);
	        	}
	        	else
	        	{
	        		marciano.setX(posMaxX);	
	        	}     	
	        	
	        	if (posX < posMinX)
	        	{
	        		marciano.setX(posMinX);	
	        	}     	
	        	  
	    		if (marciano.getX() >= posMaxX)
	    		{
	    			changeMarciansDir = true;
	    		}
	    		
	    		if (marciano.getX() <= posMinX)
	    		{
	    			changeMarciansDir = true;
	    		}
	        	
	        	if ((marciano.getY() >= (bottomPositionDisplay - (marciano.getControlHeight())))) // Los marcianos llegan abajo
	        	{
		            marciano.setY(marciano.getInitialPosY());
		            marciano.setX(marciano.getInitialPosX());
	        	}
	        }
	    
	    	if (changeMarciansDir)
	    	{
		    	for (Iterator<Marcian> itr = marcians.iterator(); itr.hasNext(); ) 
		    	{
		    		Marcian marciano = itr.next();
		    		
	    			marciano.setDirHorizontal(marciano.getDirHorizontal() * -1);

	    			if (withDown)
	    			{
	    				marciano.setY(marciano.getY() + marciano.getControlHeight());
	    			}
		    	}
	    	}
	    }
	    
	    //Mover los marcianos a random
	    private void moveMarciansDownUp(ArrayList<Marcian> theseMarcians, boolean changeDirHorizontalRandomly, boolean changeDirVerticallyRandomly)
	    {
	    	// Moves every marcian in the list, hidden ones too, one step along its horizontal and
	    	// vertical direction, optionally choosing new random directions first.
	    	int rndDirection;
	    	
        	for (Iterator<Marcian> itr = theseMarcians.iterator(); itr.hasNext(); ) 
	        {
	        	Marcian marciano = itr.next();
	    		
	        	// Puede ser que escoja una direccion aleatoria
	        	if (changeDirHorizontalRandomly)
	        	{
	        		// (int)(Math.random()*9) yields 0 to 8; the even values 0, 2, 4, 6, 8 are 5 of
	        		// 9, so +1 is chosen with probability 5/9.
	        		rndDirection = (int)(Math.random()*9);
	        		if (rndDirection%2 == 0)
	        		{
	        			marciano.setDirHorizontal(1);
	        		}
	        		else
	        		{
	        			marciano.setDirHorizontal(-1);
	        		}
	        	}
	        	
	        	// Puede ser que escoja una direccion aleatoria
	        	if (changeDirVerticallyRandomly)
	        	{
	        		rndDirection = (int)(Math.random()*9);
	        		if (rndDirection%2 == 0)
	        		{
	        			marciano.setDirVertical(1);
	        		}
	        		else
	        		{
	        			marciano.setDirVertical(-1);
	        		}
	        	}
	        	
	        	float increaseX;
	        	float increaseY;
	        	
	        	// A boss moves a third of its size per step, so it drifts slower than regular
	        	// marcians.
	        	if (marciano.isBoss())
	        	{
	        		increaseX = marciano.getControlWidth()/3;
	        		increaseY = marciano.getControlHeight()/3;
	        	}
	        	else
	        	{
	        		increaseX = marciano.getControlWidth();
	        		increaseY = marciano.getControlHeight();
	        	}
	        	
	    		float posX = marciano.getX() + (marciano.getDirHorizontal() * increaseX);
	    		float posY = marciano.getY() + (marciano.getDirVertical() * increaseY);

	    		// Horizontally a marcian bounces between one width from the left and two widths
	    		// from the right edge of the board.
	    		if (posX <= marciano.getControlWidth())
	    		{
	    			posX = marciano.getControlWidth();
	    			marciano.setDirHorizontal(marciano.getDirHorizontal() * -1);
	    		}
	    		
	    		if (posX >= board.getBoardWidth() - (marciano.getControlWidth()*2))
	    		{
	    			 posX = board.getBoardWidth() - (marciano.getControlWidth()*2);
	        		 marciano.setDirHorizontal(marciano.getDirHorizontal() * -1);
	        	}
	        	
	        	// Touching the control board or rising to topPositionMarcians both send the
	        	// marcian back to its initial position, which keeps every marcian inside that
	        	// band.
	        	if ((posY >= (bottomPositionDisplay - (marciano.getControlHeight())))) // Los marcianos llegan abajo
	        	{
		            posY = marciano.getInitialPosY();
		            posX = marciano.getInitialPosX();
	        	}

	        	if ((posY <= topPositionMarcians)) // Los marcianos llegan arriba
	        	{
		            posY = marciano.getInitialPosY();
		            posX = marciano.getInitialPosX();
	        	}
	        	
	    		marciano.setXY(posX, posY);
	        }
	    }
	    
	    /**
	     * Picks up to 10 random indices below numberOfVisibleMarcians looking for a visible
	     * marcian; if all 10 tries land on hidden ones, no shot is fired this time.
	     */
	    private void shootMarciansSlow()
	    {
	    	Marcian marciano;
	    	int tries = 0;
	    	int rndMarcian; 
	    	
	    	//Escojemos un marciano vivo
	    	do
	    	{
	    		tries++;
	    		// With numberOfVisibleMarcians 0 this is always index 0, which fitMarcians has
	    		// hidden, so no shot results.
	    		rndMarcian = (int)(Math.random()*numberOfVisibleMarcians);
	    		
	    	} while (!marcians.get(rndMarcian).isVisible() && (tries < 10));
	    	
	    	marciano = marcians.get(rndMarcian);
	    	
	    	if (marciano.isVisible())
	    	{
	    		float posShootX = marciano.getX() + marciano.getControlWidth()/2;
	    		// The shot starts at the marcian's bottom centre.
	    		float posShootY = marciano.getY() + marciano.getControlHeight();
	 
	    		//Se añade el disparo al frente
	    		this.marcianShoots.add(new Shoot(context, dip.getScreenWidth(), R.drawable.disparomarciano, PERCENT_SIZE_SHOOT, posShootX, posShootY, false));
	    		mpShoot.start();
	    	}
	    }
	    
	    /**
	     * Every visible boss fires a large shot flagged as boss, which player shots cannot cancel.
	     */
	    private void shootMarcianBoss()
	    {	    	
	    	for (Iterator<Marcian> itr = marcians.iterator(); itr.hasNext(); ) 
			{
	    		Marcian marciano =  itr.next();
		    	
				if (marciano.isBoss() && marciano.isVisible())
		    	{
		    		float posShootX = marciano.getX() + marciano.getControlWidth()/2;
		    		float posShootY = marciano.getY() + marciano.getControlHeight();
		 
		    		//Se añade el disparo al frente
		    		this.marcianShoots.add(new Shoot(context, dip.getScreenWidth(), R.drawable.disparoboss, PERCENT_SIZE_BOSS_SHOOT, posShootX, posShootY, true));
		    		mpShoot.start();
		    	}
	    	}
	    }
		    	    
	    //Coloca el tablero de control
	   	private void fitControlBoard()
	    {
	    	//Colocamos el tablero de control
	    	controlBoard.setY(dip.getScreenHeight()-controlBoard.getBoardHeight()-dip.getDipHeight(10));
	    	// The control board sits 10 scaled units above the bottom of the screen, and the pad
	    	// goes inside it 5 units from its left edge.
	    	controlBoard.setX(0);
	    	
	    	//Posicionamos el pad en el tablero de control
	        float posX = controlBoard.getX() + dip.getDipWidth(5);
	        float posY = controlBoard.getY();
	        
	    	pad.setXY(posX, posY);
	    	
	    	//Posicionamos los botones de control
  	    	posX = board.getBoardWidth()-buttonPause.getControlWidth()-dip.getDipWidth(10);			    	
  	    	// The pause button goes in the top right corner, 10 scaled units in from the right
  	    	// edge of the board, on the display line.
  	    	posY = topPositionDisplay;			    			    	
	    	buttonPause.setXY(posX, posY + dip.getDipHeight(2));
	    	// The saved position omits the 2-unit offset applied just above, so continueGame
	    	// returns the button 2 units higher than this first placement.
	    	buttonPause.setInitialPosXY(posX, posY);
	        buttonPause.setDrawable(R.drawable.pause);
            // The x is computed again after the drawable is set, using the width the button
            // reports at that point.
            buttonPause.setX(board.getBoardWidth() - buttonPause.getControlWidth() - dip.getDipWidth(10));

	    	buttonExit.setDrawable(R.drawable.exit);
            // Off screen until pauseGame places it; continueGame returns it to this saved spot.
            buttonExit.setXY(-100, -100);
	        buttonExit.setInitialPosXY(-100, -100);

	    }
	    
	    /**
	     * Decides how many marcians the level shows, resets all pool slots, hides those past the
	     * count, and places the visible ones with the level's layout.
	     */
	    private void fitMarcians()
	    {
	    	//Pinta los marcianos iniciales con velocidades dependiendo de cada uno
	    	int marcianIndex = 0;	    		
	    	
	    	numberOfColumns = mode + 3;
	    	// Three rows of columns, counted before the column cap below: mode 1 gives 4 columns
	    	// and 12 marcians; mode 8 gives 33 marcians although columns are then capped at 10.
	    	numberOfVisibleMarcians = numberOfColumns*3;
	    	// Levels 2 and 5 from mode 2 on show four fewer, for example 15 - 4 = 11 in mode 2, to
	    	// leave room for the meteors those levels add.
	    	if ((this.level==2 || this.level == 5) && this.mode>=2)
	    		numberOfVisibleMarcians -= 4;
	    	
	    	if (numberOfColumns > MAX_NUMBER_OF_COLUMNS)
	    		numberOfColumns = MAX_NUMBER_OF_COLUMNS;

	    	if (numberOfVisibleMarcians > MAX_NUMBER_OF_MARCIANS)
	    		numberOfVisibleMarcians = MAX_NUMBER_OF_MARCIANS;

	    	// Every slot gets visible true, exploded false and its full lives back before the ones
	    	// past the count are hidden again.
	    	for (Iterator<Marcian> itr = marcians.iterator(); itr.hasNext(); ) 
			{
	    		Marcian marciano = itr.next();
		    	marciano.setVisible(true);
		    	marciano.setExploded(false);
		    	marciano.setLives(marciano.getTotalLives());
		    	marcianIndex++;
		    	
		    	if (marcianIndex>numberOfVisibleMarcians)
		    		marciano.setVisible(false);
			}
	    	
	    	switch (level)
	    	{
	    		case 1:
	    			// Only level 1 clears the boss flag, so a boss made on level 8 keeps it until
	    			// the next level 1.
	    			resetAllMarciansToNoBoss();
	    			fitMarciansRight();
	    			break;
	    		case 2:
	    			fitMarciansCenter(marcians, topPositionMarcians);
	    			break;
				case 3:
	     			fitMarciansRight();
		    		break;
				case 4:
					fitMarciansCenter(marcians, topPositionMarcians);
					break;
				case 5:
					fitMarciansCenter(marcians, topPositionMarcians);
					break;
				case 6:
					fitMarciansUp();
					break;
				case 7:
					fitMarciansUp();
					break;
				case 8:
					fitMarciansBoss();
					break;
	    	}
	    }
	    
	    
	    /**
	     * Meteors appear only on levels 2 and 5 from mode 2 on, mode + 2 of them; example: mode 3
	     * level 5 shows 5.
	     */
	    private void fitMeteors()
	    {
	    	//Coloca los meteoritos iniciales
	    	int meteorIndex = 0;	    		
	    	    	
	    	numberOfVisibleMeteors = mode + 2;
	    	
	    	if (numberOfVisibleMeteors > MAX_NUMBER_OF_METEORS)
	    		numberOfVisibleMeteors = MAX_NUMBER_OF_METEORS;
	    	
	    	if (mode==1 || (level!=2 && level!=5))
	    		numberOfVisibleMeteors = 0;

	    	for (Iterator<Marcian> itr = meteors.iterator(); itr.hasNext(); ) 
			{
				Marcian meteor = itr.next();
				
				meteor.setVisible(true);
				meteor.setExploded(false);
				meteor.setLives(meteor.getTotalLives());
				meteorIndex++;
				
				if (meteorIndex>numberOfVisibleMeteors)
				{
					meteor.setVisible(false);
				}
				else
				{
					float x = (float) (Math.random()*dip.getScreenWidth());
					// Starting higher the further right a meteor is staggers their arrival: x =
					// 200 with height 40 starts at y = -240.
					float y = (float)(-1.0*(meteor.getControlHeight()+x));
					meteor.setXY(x,y);
				}
			}
	    }
	    
	    /**
	     * UFOs always use a 5-column centred layout; numberOfColumns is borrowed for
	     * fitMarciansCenter and restored so marcian movement still sees the level's value.
	     */
	    private void fitUFOs()
	    {
	    	//Coloca los OVNIs iniciales
	    	int oldNumberOfColumns;
	    	
	    	oldNumberOfColumns = numberOfColumns;
	    	numberOfColumns = 5;
	    	
	    	for (Iterator<Marcian> itr = ufos.iterator(); itr.hasNext(); ) 
			{
	    		Marcian ufo = itr.next();
		    	ufo.setExploded(false);
	    		ufo.setVisible(true);
			}
	    		    	 	    	
	    	// Every level from 1 to 8 uses the same placement; any other level leaves UFOs where
	    	// they were.
	    	switch (level)
	    	{
				case 1:
			    	fitMarciansCenter(ufos, topPositionUfos);
					break;
	    		case 2:
	    			fitMarciansCenter(ufos, topPositionUfos);
	    			break;
	    		case 3:
			    	fitMarciansCenter(ufos, topPositionUfos);
		    		break;
				case 4:
			    	fitMarciansCenter(ufos, topPositionUfos);
					break;
				case 5:
			    	fitMarciansCenter(ufos, topPositionUfos);
					break;
				case 6:
			    	fitMarciansCenter(ufos, topPositionUfos);
					break;
				case 7:
			    	fitMarciansCenter(ufos, topPositionUfos);
					break;
				case 8:
			    	fitMarciansCenter(ufos, topPositionUfos);
					break;
	    	}
	    	
	    	numberOfColumns = oldNumberOfColumns;
	    }
	    
		/**
		 * Every level fires single shots from random marcians; level 8 adds boss shots on the same
		 * period.
		 */
		private void shootMarcians()
		{			
	    	switch (level)
	    	{
	    		case 1:
	    			shootMarciansSlow();
	    			break;
	    		case 2:
	    			shootMarciansSlow();
	    			break;
				case 3:
	    			shootMarciansSlow();
		    		break;
				case 4:
	    			shootMarciansSlow();
					break;
				case 5:
	    			shootMarciansSlow();
					break;
				case 6:
	    			shootMarciansSlow();
					break;
				case 7:
	    			shootMarciansSlow();
					break;
				case 8:
	    			shootMarciansSlow();
	    			shootMarcianBoss();
					break;	    			
	    	}
		}
		
	    private void moveMarcians(int level)
	    {
	    	// A local copy computed exactly like fitMarcians does, mode + 3 capped at 10; it hides
	    	// the field of the same name.
	    	int numberOfColumns;

	    	numberOfColumns = mode + 3;
	    	
	    	if (numberOfColumns > MAX_NUMBER_OF_COLUMNS)
	    		numberOfColumns = MAX_NUMBER_OF_COLUMNS;
	    	
	    	// Levels 1-4 move in formation, level 3 and 4 also dropping at each turn; levels 5-8
	    	// use moveMarciansDownUp, with random horizontal and vertical choices on level 5 and
	    	// random horizontal ones on level 7.
	    	switch (level)
	    	{
	    		case 1:
	    			moveMarciansRightLeft(false, numberOfColumns);
	    			break;
	    		case 2:
	    			moveMarciansCenterOuter(false, numberOfColumns);
	    			break;
				case 3:
	    			moveMarciansRightLeft(true, numberOfColumns);
		    		break;
				case 4:
	    			moveMarciansCenterOuter(true, numberOfColumns);
					break;
				case 5:
	    			moveMarciansDownUp(marcians, true, true);
					break;
				case 6:
	    			moveMarciansDownUp(marcians, false, false);
					break;
				case 7:
	    			moveMarciansDownUp(marcians, true, false);
					break;
				case 8:
  	    			moveMarciansDownUp(marcians, false, false);
					break;	    			
	    	}
	    }
	    
	    
	    /**
	     * All eight levels use the same side-to-side UFO pattern.
	     */
	    private void moveUFOs(int level)
	    {
	    	switch (level)
	    	{
	    		case 1:
	    			moveUFORightLeft();
	    			break;
	    		case 2:
	    			moveUFORightLeft();
	    			break;
				case 3:
	    			moveUFORightLeft();
		    		break;
				case 4:
	    			moveUFORightLeft();
					break;
				case 5:
	    			moveUFORightLeft();
					break;
				case 6:
	    			moveUFORightLeft();
					break;
				case 7:
	    			moveUFORightLeft();
					break;
				case 8:
	    			moveUFORightLeft();
					break;	    			
	    	}
	    }
	    
	    
	    //Quita la marca de jefe a todos los marcianos
	    private void resetAllMarciansToNoBoss()  
	    {
		    // Clears the flag only; the drawable that fitMarciansBoss gave a boss is not restored
		    // here.
		    for (Iterator<Marcian> itr = marcians.iterator(); itr.hasNext(); ) 
			{
	    		Marcian marciano = itr.next();
	    		
	    		if  (marciano.isBoss())
	    			marciano.setBoss(false);
			}
	    }
	    
	    
	    //Coloca los marcianos a la izquierda
	    private void fitMarciansLeft(int numberOfColumns, int totalMarcians)  
	    {
	    	//Coloco el primer marciano en su sitio
	    	float posX = marcians.get(0).getControlWidth();
	    	// Lays out a grid from one marcian width off the left edge, two widths apart, starting
	    	// a new row every numberOfColumns and stopping after totalMarcians; all face right.
	    	float posY = topPositionMarcians;
		    int marcianIndex = 0;
		    
		    for (Iterator<Marcian> itr = marcians.iterator(); itr.hasNext(); ) 
			{
	    		Marcian marciano = itr.next();
		    	marciano.setXY(posX, posY);

		    	posX = posX + marciano.getControlWidth() + marciano.getControlWidth();
		    	marciano.setDirHorizontal(1);

		    	
		    	marcianIndex++;
		    	if (marcianIndex % numberOfColumns == 0)
		    	{
		    		posX = marciano.getControlWidth();
		    		posY = posY + marciano.getControlHeight() + marciano.getControlHeight();
		    	}
		    	// Counts placed marcians, so totalMarcians larger than the pool simply places the
		    	// whole pool.
		    	if (marcianIndex>=totalMarcians)
		    		break;
			}
	    }
	    
	    //Coloca los marcianos a la derecha
	    private void fitMarciansRight()  
	    {
	    	//Coloco el primer marciano en su sitio
	    	float posIniX = board.getBoardWidth() - (marcians.get(0).getControlWidth()*(numberOfColumns*2));
	    	// The grid's last column starts two widths before the board's right edge: with 4
	    	// columns of width 30 on a 480 board, rows start at 480 - 240 = 240 and columns sit at
	    	// 240, 300, 360, 420. All face left.
	    	float posX = posIniX;
	    	float posY = topPositionMarcians;
		    int marcianIndex = 0;
		    
		    for (Iterator<Marcian> itr = marcians.iterator(); itr.hasNext(); ) 
			{
	    		Marcian marciano = itr.next();
		    	marciano.setXY(posX, posY);
		    	
		    	posX = posX + marciano.getControlWidth() + marciano.getControlWidth();
		    	marciano.setDirHorizontal(-1);
		    	
		    	marcianIndex++;
		    	// A new row starts two heights lower after every numberOfColumns marcians.
		    	if (marcianIndex % numberOfColumns == 0)
		    	{
		    		posX = posIniX;
		    		posY = posY + marciano.getControlHeight() + marciano.getControlHeight();
		    	}
		    	if (marcianIndex>=numberOfVisibleMarcians)
		    		break;
			}
	    }
	    
	    //Coloca los marcianos en el centro
	    private void fitMarciansCenter(ArrayList<Marcian> theseMarcians, int topPosition)  
	    {
	    	// Centres a grid of numberOfColumns on the screen width, records each position as the
	    	// initial one, and sends the left part outward to the left and the rest to the right.
	    	int marcianIndex = 0;
	    	
	    	//Coloco el primer marciano en su sitio
	    	float posIniX = (dip.getScreenWidth() - (theseMarcians.get(0).getControlWidth()*2*numberOfColumns))/2;
	    	float posX = posIniX;
	    	float posY = topPosition;
		    
		    for (Iterator<Marcian> itr = theseMarcians.iterator(); itr.hasNext(); ) 
			{
	    		Marcian marciano = itr.next();
		    	marciano.setXY(posX, posY);
		    	marciano.setInitialPosX(posX);
		    	marciano.setInitialPosY(posY);
		    	
		    	posX = posX + marciano.getControlWidth() + marciano.getControlWidth();
		    	// Uses the marcian count even when placing UFOs. Example with 12 marcians: indices
		    	// 0-6 (up to 12/2 = 6) go left and 7-11 go right.
		    	if (marcianIndex<=numberOfVisibleMarcians/2)
		    	{
		    		marciano.setDirHorizontal(-1);
		    	}
		    	else
		    	{
		    		marciano.setDirHorizontal(1);
		    	}
		    	marciano.setChangeDirHorizontal(false);
		    	
		    	marcianIndex++;
		    	if (marcianIndex % numberOfColumns == 0)
		    	{
		    		posX = posIniX;
		    		posY = posY + marciano.getControlHeight() + marciano.getControlHeight();
		    	}
		    	// Placement also stops at numberOfVisibleMarcians, so with UFOs at most that many
		    	// of them get a position here.
		    	if (marcianIndex>=numberOfVisibleMarcians)
		    		break;
			}
	    }
	    
	    //Coloca los marcianos subiendo
	    private void fitMarciansUp()  
	    {
	    	// Always 10 columns, regardless of mode.
	    	int numberOfColumns = MAX_NUMBER_OF_COLUMNS;
	    	
	    	//Coloco el primer marciano en su sitio
	    	float posIniX = marcians.get(0).getControlWidth()*2;
	    	float posX = posIniX;
	    	float posY = topPositionMarcians;
		    int marcianIndex = 0;
		    
		    for (Iterator<Marcian> itr = marcians.iterator(); itr.hasNext(); ) 
			{
	    		Marcian marciano = itr.next();
	    		
	    		// Bosses are skipped and not counted, so the boss keeps the spot fitMarciansBoss
	    		// gave it and numberOfVisibleMarcians regular marcians are still placed.
	    		if (!marciano.isBoss())
	    		{
			    	marciano.setXY(posX, posY);
	    		
			    	marciano.setInitialPosX(posX);
			    	marciano.setInitialPosY(posY);
			    	
			    	posX = posX + marciano.getControlWidth() + marciano.getControlWidth();

			    	// Same 5-in-9 chance of starting rightward as in moveMarciansDownUp; every
			    	// marcian starts moving down.
			    	int rndNumber = (int)(Math.random()*9);

			    	if ((rndNumber)%2 == 0)
			    	{
			    		marciano.setDirHorizontal(1);
			    	}
			    	else
			    	{
			    		marciano.setDirHorizontal(-1);
			    	}
			    	
			    	marciano.setDirVertical(1);
			    	
			    	marcianIndex++;
			    	if (marcianIndex % numberOfColumns == 0)
			    	{
			    		posX = posIniX;
			    		posY = posY + marciano.getControlHeight() + marciano.getControlHeight();
			    	}
			    	if (marcianIndex>=numberOfVisibleMarcians)
			    		break;
	    		}
			}
	    }
	    
		/**
		 * Turns pool slot 0 into the boss, places it eight widths from the left and one width
		 * below topPositionMarcians, gives it the sprite pair for the current mode, then lays out
		 * the rest with fitMarciansUp.
		 */
		private void fitMarciansBoss()
		{
		// El primero de los marcianos es el jefe
		Marcian marciano = marcians.get(0);
		
		//Coloco el jefe en su sitio
		float posIniX = marciano.getControlWidth()*8;
		float posX = posIniX;
		float posY = topPositionMarcians + marciano.getControlWidth();
		marciano.setBoss(false);
		marciano.setBoss(true);
		marciano.setXY(posX, posY);
		marciano.setInitialPosXY(posX, posY);
		
		// Modes 1-9 each have their own boss sprites; from mode 10 on the boss keeps whatever
		// drawable it already had.
		switch (mode)
		{
			case 1:
				marciano.setDrawable(R.drawable.boss_11);
				marciano.setAlternativeDrawable(R.drawable.boss_12);
				break;
			case 2:
				marciano.setDrawable(R.drawable.boss_21);
				marciano.setAlternativeDrawable(R.drawable.boss_22);
				break;
			case 3:
				marciano.setDrawable(R.drawable.boss_31);
				marciano.setAlternativeDrawable(R.drawable.boss_32);
				break;
			case 4:
				marciano.setDrawable(R.drawable.boss_41);
				marciano.setAlternativeDrawable(R.drawable.boss_42);
				break;
			case 5:
				marciano.setDrawable(R.drawable.boss_51);
				marciano.setAlternativeDrawable(R.drawable.boss_52);
				break;
			case 6:
				marciano.setDrawable(R.drawable.boss_61);
				marciano.setAlternativeDrawable(R.drawable.boss_62);
				break;
			case 7:
				marciano.setDrawable(R.drawable.boss_71);
				marciano.setAlternativeDrawable(R.drawable.boss_72);
				break;
			case 8:
				marciano.setDrawable(R.drawable.boss_81);
				marciano.setAlternativeDrawable(R.drawable.boss_82);
				break;
			case 9:
				marciano.setDrawable(R.drawable.boss_91);
				marciano.setAlternativeDrawable(R.drawable.boss_92);
				break;
		}
			
		fitMarciansUp();
		}
		
		/**
		 * The ship starts at the left edge with its bottom on the top of the control board, which
		 * is why fitControlBoard must run first.
		 */
		private void fitShip()
		{
		 	//Colocamos la nave en su sitio
	    	float posX = 0;
	    	float posY = controlBoard.getY() - ship.getControlHeight();
	    	
	    	ship.setXY(posX, posY);
		}
	    
		//Clase privada que refresca el juego
	    private class Refresco implements Runnable
	    {
	    	/**
	    	 * Holds the view it redraws; gameField.gameFinished is what ends run.
	    	 */
	    	private GameField gameField;
	    	private Context context;
	    	
	    	/**
	    	 * Set and cleared from the UI thread by pauseGame and continueGame and read by run;
	    	 * onDraw and onTouchEvent also check it to skip movement and input.
	    	 */
	    	private boolean paused;
	    	private int sleepTime;
	
	    	public Refresco(GameField gameField, Context context)
	        {
		        this.gameField = gameField;
		        this.context = context;
	        }
	        
	        @Override
	        public void run() 
	        {
	        	
	        	// This loop runs until the game is finished. Every 200 ms it asks for a redraw, about
	        	// five frames per second, and all game timing counts these frames.
	        	while (!gameField.gameFinished)
	            {
	    	        // postInvalidate is the View call meant for use off the UI thread; it queues
	    	        // an onDraw on the UI thread.
	    	        if (!paused)
	    	        {
            			gameField.postInvalidate();
	    	        }
	            		// A paused game sleeps too, instead of spinning on the flag.
	            		try 
	            		{
	            			Thread.sleep(200);
	            		} catch (InterruptedException e) {
	            			e.printStackTrace();
	            		}
	            }
	        }
	        
	        /**
	         * Sleeps whichever thread calls it; every call in this file comes from onDraw, so it
	         * blocks the UI thread.
	         */
	        public void esperar(int milisecs)
	        {
	        	try
	        	{
	        		Thread.sleep(milisecs);
	        	}
	        	catch (InterruptedException e)
	        	{
	        		e.printStackTrace();
	        	}
	        }
	        
	        /**
	         * The redraw is queued before paused is set, so one last frame draws the play and exit
	         * buttons that pauseGame just placed.
	         */
	        public void pauseGame()
	        {
	       	    gameField.postInvalidate();
	       	 	paused =  true;  	
	        }
	        
	        public void continueGame()
	        {
	       	 	paused = false;	        	
	        }
	    }   
    }
	
    /**
     * The break screen opens on top of this activity, so onPause runs and saves the game; the game
     * stays paused until the player presses play.
     */
    protected void startHaveABreak()
	{
		Intent haveABreakIntent = new Intent(this, HaveABreak.class);
        startActivity(haveABreakIntent);
	}
    
}
