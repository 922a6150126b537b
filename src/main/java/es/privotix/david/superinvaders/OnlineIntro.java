/*
 * Shows the online introduction screen. Its start button opens account selection and finishes this
 * activity, so Back does not return to it.
 */
package es.privotix.david.superinvaders;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

public class OnlineIntro extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.onlineintro);
		
		Button btnContinue = (Button) findViewById(R.id.btnStartOnline);
		btnContinue.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				goToOnline();
			}
		});
	}
	
	private void goToOnline() {
		Intent launchOnlineLogin = new Intent(this, OnlineLogin1.class);
		startActivity(launchOnlineLogin);
		finish();				
	}
	
}
