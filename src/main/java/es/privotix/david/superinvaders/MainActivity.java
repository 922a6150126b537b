package es.privotix.david.superinvaders;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

/**
 * Main menu: play, high scores, settings and online access. The promo screen opens over it once,
 * when it is created.
 */
public class MainActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.welcome2);

		Button btnPlay = (Button) findViewById(R.id.btnPlay);
		btnPlay.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(MainActivity.this, SelectShip.class));
			}
		});
		Button btnHigh = (Button) findViewById(R.id.btnHigh);
		btnHigh.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent highScoresIntent = new Intent(MainActivity.this, HighScores.class);
				// mode 1 only shows the table
				highScoresIntent.putExtra("mode", 1);
				startActivity(highScoresIntent);
			}
		});
		Button btnConfig = (Button) findViewById(R.id.btnConfig);
		btnConfig.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(MainActivity.this, Config.class));
			}
		});
		Button btnStartOnline = (Button) findViewById(R.id.btnStartOnline);
		btnStartOnline.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(MainActivity.this, OnlineIntro.class));
			}
		});

		// A saved state means the menu is being recreated, and the promo was already shown.
		if (savedInstanceState == null) {
			startActivity(new Intent(this, AutoPubli.class));
		}
	}
}
