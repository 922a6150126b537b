/*
 * Shows or updates a top-ten table for each difficulty, kept in the "highscores" shared
 * preferences. onCreate reads the mode and optional points from the intent and the difficulty from
 * "settings". It then either lists the table or, when the new score ranks, shows a name entry with
 * that rank. Pressing OK writes the entry at that rank, pushes lower entries down one place and
 * offers to share the score. Every read and write builds its key from difficulty, field and rank,
 * so difficulty 1, rank 3 uses "1name3" and "1points3".
 */
package es.privotix.david.superinvaders;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

public class HighScores extends Activity {

	/**
	 * Difficulty selects the table; values 0 to 2 have labels of their own.
	 */
	int difficulty = 0;
	String strDifficulty = "";
	int points = 0;
	/**
	 * One-based rank of the new score; 0 means it did not reach the table.
	 */
	int position = 0;
	int mode = 0; // mode 1 is to view high scores
				  // mode 2 is to insert a new high score (this mode is automatically set in onCreate if there are points)
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.highscores);
		Bundle extras = getIntent().getExtras();
		
		// mode setting
		if (mode == 0) {
			// A new instance always has mode 0 here, so the mode always comes from the intent
			// extras.
			mode = extras.getInt("mode");
		}
		
		// points setting
		points = 0;
		position = 0;
		
		if (mode == 2) {
			// Outside insert mode, points stay 0.
			points = extras.getInt("points");
		}
		
		// difficulty setting
		difficulty = getDifficulty();
		// An unknown difficulty value gets the easy label, but the table keys still use the raw
		// number.
		switch (difficulty) {
		    case 0:
			    strDifficulty = this.getResources().getString(R.string.easy);
			    break;
		    case 1:
			    strDifficulty = this.getResources().getString(R.string.medium);
			    break;
		    case 2:
			    strDifficulty = this.getResources().getString(R.string.hard);
			    break;
		    default:
			    strDifficulty = this.getResources().getString(R.string.easy);
			    break;
	    }
		
		// A new score is ranked first; one that beats no entry, 0 points included, only
		// shows the table
		if (mode == 2) {
			position = findPositionHighScores(difficulty, points);
			if (position == 0) {
				mode = 1;
			} else {
				mode = 2;
			}
		}
		
		// mode 1 means only show high scores
		if (mode == 1) {	
		    seeHighScores();
		} else {
			showInsertHighScore(position);
			// The OK listener is attached only in insert mode, so viewing the table never writes
			// anything.
			Button btnOK = (Button) findViewById(R.id.btnOKHighScore);
			btnOK.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					saveHighScore();
				}
			});
		}
	}

	/**
	 * Shows the congratulation with the one-based rank and reveals the name-entry row.
	 */
	private void showInsertHighScore(int position) {
		TextView txtHighScores = (TextView) findViewById(R.id.txtHighScores);
		txtHighScores.setText(this.getResources().getString(R.string.congratulations)+" "+
		                      this.getResources().getString(R.string.youareinposition)+" "+position);

		LinearLayout linearInsertName = (LinearLayout) findViewById(R.id.linearInsertName);
		linearInsertName.setVisibility(View.VISIBLE);
		
	}

	/**
	 * Returns the first rank whose stored points are strictly lower. With 500, 300 and 300 stored
	 * and the rest empty, a new 300 ranks 4th, below the ties. Empty slots read as 0, so any
	 * positive score ranks on an empty table, while 0 never ranks.
	 */
	private int findPositionHighScores(int difficulty, int points) {
		for (int i=1; i<=10; i++) {
			if (getPoints(i, difficulty) < points) {
				return i;
			}
		}
		return 0;
	}

	private void saveHighScore() {
		EditText txtName = (EditText) findViewById(R.id.txtName);
		txtName.setVisibility(View.VISIBLE);
		String name = txtName.getText().toString();
		
		// insert the new score and shift the lower ones down
		String nameAux = getName(position, difficulty);
		int pointsAux = getPoints(position, difficulty);		
		setName(position, difficulty, name);
		setPoints(position, difficulty, points);
		// Each pass writes the carried entry into rank i and carries the old rank i onward. The
		// entry carried out of rank 10 is dropped. For example, inserting at 8 moves 8 to 9 and 9
		// to 10, and the old 10 is lost.
		for (int i=position+1; i<=10; i++) {
			String nameAnt = getName(i, difficulty);
			int pointsAnt = getPoints(i, difficulty);
			setName(i, difficulty, nameAux);
			setPoints(i, difficulty, pointsAux);
			nameAux = nameAnt;
			pointsAux = pointsAnt;
		}
		
		LinearLayout linearInsertName = (LinearLayout) findViewById(R.id.linearInsertName);
		linearInsertName.setVisibility(View.GONE);
		mode = 1;
		
		askForShare();
	}
	
	private void askForShare() {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		String message = this.getResources().getString(R.string.doyouwanttoshareyourscore);
		alert.setMessage(message);
		alert.setPositiveButton("yes",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						shareScore();
					}
				}
		);
		// A null listener just closes the dialog.
		alert.setNegativeButton(this.getResources().getString(R.string.no), null);
		alert.show();
	}	
	
	private void shareScore() {
		// Reads back the score that saveHighScore has just stored at this rank, which equals the
		// points received.
		int pointsAux = getPoints(position, difficulty);
		Social.share(this, getString(R.string.igot)+" "+pointsAux+" "+getString(R.string.pointsplaying)+" ", getString(R.string.sharesuperinvaders));
	}

	/**
	 * Fills the ten fixed name and point views for the current difficulty; empty slots show an
	 * empty name and 0.
	 */
	private void seeHighScores() {

	    TextView txtHighScores = (TextView) findViewById(R.id.txtHighScores);
		txtHighScores.setText(this.getResources().getString(R.string.highscores)+" ("+strDifficulty+")");
		
		TextView txtName1 = (TextView) findViewById(R.id.txtName1);
		txtName1.setText(getName(1, difficulty));
	    TextView txtName2 = (TextView) findViewById(R.id.txtName2);
	    txtName2.setText(getName(2, difficulty));
	    TextView txtName3 = (TextView) findViewById(R.id.txtName3);
	    txtName3.setText(getName(3, difficulty));
	    TextView txtName4 = (TextView) findViewById(R.id.txtName4);
	    txtName4.setText(getName(4, difficulty));
	    TextView txtName5 = (TextView) findViewById(R.id.txtName5);
	    txtName5.setText(getName(5, difficulty));
	    TextView txtName6 = (TextView) findViewById(R.id.txtName6);
	    txtName6.setText(getName(6, difficulty));
	    TextView txtName7 = (TextView) findViewById(R.id.txtName7);
	    txtName7.setText(getName(7, difficulty));
	    TextView txtName8 = (TextView) findViewById(R.id.txtName8);
	    txtName8.setText(getName(8, difficulty));
	    TextView txtName9 = (TextView) findViewById(R.id.txtName9);
	    txtName9.setText(getName(9, difficulty));
	    TextView txtName10 = (TextView) findViewById(R.id.txtName10);
	    txtName10.setText(getName(10, difficulty));
	    
	    TextView txtPoints1 = (TextView) findViewById(R.id.txtPoints1);
	    // Concatenating with "" passes a String, because TextView.setText(int) would treat the
	    // number as a resource id.
	    txtPoints1.setText(""+getPoints(1, difficulty));
	    TextView txtPoints2 = (TextView) findViewById(R.id.txtPoints2);
	    txtPoints2.setText(""+getPoints(2, difficulty));
	    TextView txtPoints3 = (TextView) findViewById(R.id.txtPoints3);
	    txtPoints3.setText(""+getPoints(3, difficulty));
	    TextView txtPoints4 = (TextView) findViewById(R.id.txtPoints4);
	    txtPoints4.setText(""+getPoints(4, difficulty));
	    TextView txtPoints5 = (TextView) findViewById(R.id.txtPoints5);
	    txtPoints5.setText(""+getPoints(5, difficulty));
	    TextView txtPoints6 = (TextView) findViewById(R.id.txtPoints6);
	    txtPoints6.setText(""+getPoints(6, difficulty));
	    TextView txtPoints7 = (TextView) findViewById(R.id.txtPoints7);
	    txtPoints7.setText(""+getPoints(7, difficulty));
	    TextView txtPoints8 = (TextView) findViewById(R.id.txtPoints8);
	    txtPoints8.setText(""+getPoints(8, difficulty));
	    TextView txtPoints9 = (TextView) findViewById(R.id.txtPoints9);
	    txtPoints9.setText(""+getPoints(9, difficulty));
	    TextView txtPoints10 = (TextView) findViewById(R.id.txtPoints10);
	    txtPoints10.setText(""+getPoints(10, difficulty));		
	}

	private String getName(int position, int difficulty) {
		SharedPreferences prefs = getSharedPreferences("highscores", MODE_PRIVATE);
		// An empty slot yields "".
		return prefs.getString(""+difficulty+"name"+position, "");
	}
	
	private int getPoints(int position, int difficulty) {
		SharedPreferences prefs = getSharedPreferences("highscores", MODE_PRIVATE);
		return prefs.getInt(""+difficulty+"points"+position, 0);
	}
	
	private void setName(int position, int difficulty, String name) {
		SharedPreferences prefs = getSharedPreferences("highscores", MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
	    editor.putString(""+difficulty+"name"+position, name);
	    // commit writes to storage synchronously before returning, so the next
	    // getSharedPreferences read sees the value.
	    editor.commit();		
	}
	
	private void setPoints(int position, int difficulty, int points) {
		SharedPreferences prefs = getSharedPreferences("highscores", MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
	    editor.putInt(""+difficulty+"points"+position, points);
	    editor.commit();		
	}
	
	private int getDifficulty() {
		SharedPreferences prefs = getSharedPreferences("settings", MODE_PRIVATE);
		// Defaults to 0 when no difficulty has been saved.
		return prefs.getInt("difficulty", 0);
	}		
}
