/*
 * Shows the between-levels screen, whose continue button starts hidden and appears once the player
 * touches the screen. Pressing it finishes this activity, so the one below it in the back stack
 * resumes.
 */
package es.privotix.david.superinvaders;

import android.app.Activity;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class HaveABreak extends Activity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.betweenlevels);		
		
		Button btnContinue = (Button) findViewById(R.id.btnContinue);		
		// The button stays hidden until onTouchEvent makes it visible, so the player must touch
		// the screen before they can continue.
		btnContinue.setVisibility(View.INVISIBLE);
		btnContinue.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	private void hideButtonContinue() {
		Button btnContinue = (Button) findViewById(R.id.btnContinue);
		Calendar cal = new GregorianCalendar();
		long milisNow = cal.getTimeInMillis();
		long milisLater = milisNow + 10000;
		
		while (milisNow < milisLater) {
			btnContinue.setVisibility(View.INVISIBLE);
			cal = new GregorianCalendar();
			milisNow = cal.getTimeInMillis();
		}
		
		btnContinue.setVisibility(View.VISIBLE);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Every touch that reaches the activity sets the button visible again; repeated touches
		// change nothing further.
		Button btnContinue = (Button) findViewById(R.id.btnContinue);
		btnContinue.setVisibility(View.VISIBLE);
		return super.onTouchEvent(event);
	}

}
