/*
 * Shows a screen with one randomly chosen text panel and a matching background, then closes
 * itself. onCreate inflates the layout and slips a ScreenField view holding a close button beneath
 * it. It sets the content view and only then lets selectRandomPubli look views up. The activity
 * finishes when the close button is pressed or when the delayed task fires after milesecsToClose
 * milliseconds, whichever comes first.
 */
package es.privotix.david.superinvaders;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Handler;
import android.text.method.LinkMovementMethod;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.TextView;

public class AutoPubli extends Activity {
	private Display display; 
	private Dip dip; 
	protected ScreenField screenField;
	TextView txtPubli1=null;
	TextView txtPubli2=null;
	TextView txtPubli3=null;
	TextView txtPubli4=null;
	TextView txtPubli5=null;
	TextView txtPubli6=null;
	TextView txtPubli7=null;
	FrameLayout layoutPubli=null;
	/**
	 * Delay, in milliseconds, before the task posted in onCreate calls finish.
	 */
	int milesecsToClose = 5000;// 5 segundos
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		display = getWindowManager().getDefaultDisplay();
		dip = new Dip(display.getHeight(), display.getWidth());
		
		LayoutInflater mInflater= (LayoutInflater) 
		getSystemService ( Context.LAYOUT_INFLATER_SERVICE ); 
		
		ViewGroup dlgView = (ViewGroup) 
		mInflater.inflate ( R.layout.autopubli, null );
		// The close button's size and margins come from this Dip, so it must exist before
		// ScreenField is built.
		screenField = new ScreenField(this, dip);
		// Index 0 makes ScreenField the first child, so the inflated layout's own children are
		// drawn over it.
		dlgView.addView( screenField, 0 );
		
		// The content view must be set before selectRandomPubli runs, or its findViewById calls
		// would return null.
		setContentView(dlgView);
		selectRandomPubli();
        txtPubli1=(TextView) findViewById( R.id.txtPubli1 );
        txtPubli2=(TextView) findViewById( R.id.txtPubli2 );
        txtPubli3=(TextView) findViewById( R.id.txtPubli3 );
        txtPubli4=(TextView) findViewById( R.id.txtPubli4 );
        txtPubli5=(TextView) findViewById( R.id.txtPubli5 );
        txtPubli6=(TextView) findViewById( R.id.txtPubli6 );
        txtPubli7=(TextView) findViewById( R.id.txtPubli7 );
        // LinkMovementMethod makes links in the text respond to taps; all seven views get it,
        // whichever one is visible.
        txtPubli1.setMovementMethod(LinkMovementMethod.getInstance());
        txtPubli2.setMovementMethod(LinkMovementMethod.getInstance());
        txtPubli3.setMovementMethod(LinkMovementMethod.getInstance());
        txtPubli4.setMovementMethod(LinkMovementMethod.getInstance());
        txtPubli5.setMovementMethod(LinkMovementMethod.getInstance());
        txtPubli6.setMovementMethod(LinkMovementMethod.getInstance());
        txtPubli7.setMovementMethod(LinkMovementMethod.getInstance());
        
    	// A Handler created here posts to the main thread's queue, so finish runs on the UI thread
    	// after the delay even if the close button was never touched.
    	new Handler().postDelayed(new Runnable(){
			public void run() {
				finish();
			}
    	}, milesecsToClose);		
	}
	
	private void selectRandomPubli() {
		int rndNumber, n = 6;
		layoutPubli=(FrameLayout) findViewById( R.id.layoutPubli );
		
		// Math.random() is in [0,1), so the product is in [0,6) and the cast plus one gives 1 to
		// 6; for example 0.95 gives 5.7, cast to 5, plus one selects case 6.
		rndNumber=(int) (Math.random() * n) + 1;

		// Each case only makes its own text view visible and swaps the panel background; the other
		// text views keep whatever visibility the layout gives them.
		switch(rndNumber){
			case 1:
				txtPubli1=(TextView) findViewById( R.id.txtPubli1 );
				txtPubli1.setVisibility(View.VISIBLE);
				layoutPubli.setBackgroundResource(R.drawable.publicardbrisca);
				break;
			case 2:
				txtPubli2=(TextView) findViewById( R.id.txtPubli2 );
				txtPubli2.setVisibility(View.VISIBLE);
				layoutPubli.setBackgroundResource(R.drawable.oceanbattle);
				break;
			case 3:
				txtPubli3=(TextView) findViewById( R.id.txtPubli3 );
				txtPubli3.setVisibility(View.VISIBLE);
				layoutPubli.setBackgroundResource(R.drawable.publicardescoba);
				break;
			case 4:
				txtPubli4=(TextView) findViewById( R.id.txtPubli4 );
				txtPubli4.setVisibility(View.VISIBLE);
				layoutPubli.setBackgroundResource(R.drawable.publicardtute);
				break;
			case 5:
				txtPubli5=(TextView) findViewById( R.id.txtPubli5 );
				txtPubli5.setVisibility(View.VISIBLE);
				layoutPubli.setBackgroundResource(R.drawable.publielescondite);
				break;
			case 6:
				txtPubli6=(TextView) findViewById( R.id.txtPubli6 );
				txtPubli6.setVisibility(View.VISIBLE);
				layoutPubli.setBackgroundResource(R.drawable.publipokerescoba);
				break;
				// Not reached while n is 6
			case 7:
				txtPubli7=(TextView) findViewById( R.id.txtPubli7 );
				txtPubli7.setVisibility(View.VISIBLE);
				layoutPubli.setBackgroundResource(R.drawable.publifallinchiptour);
		}
	}

	/**
	 * View that draws only the close button and turns a press on it into finishing the activity.
	 */
	private class ScreenField extends View {
		private ControlObject closeX=null;
		
		public ScreenField(Context context, Dip dip) {
			super(context);
			setFocusable(true);

			closeX=new ControlObject(context, dip, R.drawable.aspa, 0.14f );
			// The button's right edge sits getDipWidth(10) in from the screen's right edge; its
			// width is 0.14 of the screen width, so 67 px on a 480 px screen.
			closeX.setX(dip.getScreenWidth()-closeX.getControlWidth()-dip.getDipWidth(10));
			closeX.setY(dip.getDipHeight(10));
		}

		//********* RESPONDER A LOS EVENTOS DE TOCAR LA PANTALLA
		// gestionar el touch de la pantalla
		@Override
		public boolean onTouchEvent(MotionEvent event) {
			int eventaction=event.getAction();
			float X=event.getX();
			float Y=event.getY();
			switch (eventaction) {
			// Only the first finger going down is tested; moves and lifts are ignored.
			case MotionEvent.ACTION_DOWN:
				if(closeX.isTouched(X, Y)){
					finishPubli();
				}
				break;
			}
			// Returning true consumes every event this view receives, including touches outside
			// the button.
			return true;
		}
		
		// Draws the close button
		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			
			canvas.save();
			canvas.drawBitmap(closeX.getBitmap(), closeX.getX(), closeX.getY(), null);

			canvas.restore();

		}
	}

	private void finishPubli() {
		finish();
	}
}
