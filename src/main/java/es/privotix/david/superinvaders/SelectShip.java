/*
 * Shows a ship picker where each of eight image buttons starts a game with that ship. Only buttons
 * up to the highest unlocked number stored in the "ships" preferences are enabled and given a
 * click listener. Picking a ship reads the difficulty and the vibration and music flags from the
 * "settings" preferences. It then clears the whole "game" preferences file, launches Game with
 * these values as extras and closes this screen.
 */
package es.privotix.david.superinvaders;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

public class SelectShip extends Activity{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.selectship);
		
		// Must run after setContentView, because findViewById only finds views in the inflated
		// layout and would return null before it.
		loadButtons();
	}


	private void loadButtons(){
		//Obtener lógica de naves desbloqueadas
		SharedPreferences preferences = this.getSharedPreferences("ships", Activity.MODE_PRIVATE);
		
		// Ship 1 has no unlock check, so it is always clickable.
		ImageButton imButton1 = (ImageButton)findViewById(R.id.imgNave1);
		imButton1.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				startGame(1);
			}
		});
		
		// Defaults to 1 when nothing is stored, so a fresh install can only use ship 1. For
		// example, a stored 3 enables buttons 2 and 3 and disables 4 to 8.
		int lastShipUnlocked = preferences.getInt("lastShipUnlocked", 1);
		
		ImageButton imButton2 = (ImageButton)findViewById(R.id.imgNave2);
		if(lastShipUnlocked >= 2){
			imButton2.setEnabled(true);
			imButton2.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					startGame(2);
				}
			});
		}
		else
			imButton2.setEnabled(false);
		
		ImageButton imButton3 = (ImageButton)findViewById(R.id.imgNave3);
		if(lastShipUnlocked >= 3){
			imButton3.setEnabled(true);
			imButton3.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					startGame(3);
				}
			});
		}
		else
			imButton3.setEnabled(false);
		
		ImageButton imButton4 = (ImageButton)findViewById(R.id.imgNave4);
		if(lastShipUnlocked >= 4){
			imButton4.setEnabled(true);
			imButton4.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					startGame(4);
				}
			});
		}
		else
			imButton4.setEnabled(false);
		
		ImageButton imButton5 = (ImageButton)findViewById(R.id.imgNave5);
		if(lastShipUnlocked >= 5){
			imButton5.setEnabled(true);
			imButton5.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					startGame(5);
				}
			});
		}
		else
			imButton5.setEnabled(false);
		
		
		ImageButton imButton6 = (ImageButton)findViewById(R.id.imgNave6);
		if(lastShipUnlocked >= 6){
			imButton6.setEnabled(true);
			imButton6.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					startGame(6);
				}
			});
		}
		else
			imButton6.setEnabled(false);
		
		ImageButton imButton7 = (ImageButton)findViewById(R.id.imgNave7);
		if(lastShipUnlocked >= 7){
			imButton7.setEnabled(true);
			imButton7.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					startGame(7);
				}
			});
		}
		else
			imButton7.setEnabled(false);
		
		ImageButton imButton8 = (ImageButton)findViewById(R.id.imgNave8);
		if(lastShipUnlocked >= 8){
			imButton8.setEnabled(true);
			imButton8.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					startGame(8);
				}
			});
		}
		else
			imButton8.setEnabled(false);
		
		
		
	}	
	
	private void startGame(int shipNumber){
		
		Intent intent = new Intent (this, Game.class);
		
		intent.putExtra("difficulty", getDifficulty());
		intent.putExtra("shipNumber", shipNumber);
		intent.putExtra("vibration", getSetting("vibration"));
		intent.putExtra("music", getSetting("music"));
		
		// Clearing "game" before launching drops any values stored there, so the chosen ship
		// starts a new game.
		deleteSavedGame();
		
		startActivity(intent);
	    // finish removes this screen from the back stack, so pressing back in Game does not return
	    // here.
	    finish();

	}
	
	private void deleteSavedGame(){
		
		SharedPreferences sa = this.getSharedPreferences("game", Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = sa.edit();
		editor.clear();
		// commit writes synchronously, so the file is empty before startActivity runs.
		editor.commit();
	}
	
	public int getDifficulty () {

		SharedPreferences sa = this.getSharedPreferences("settings", Activity.MODE_PRIVATE);
		// Returns 0 when no difficulty has been saved.
		return sa.getInt("difficulty", 0);
	}

	public boolean getSetting(String setting){

		SharedPreferences sa = this.getSharedPreferences("settings",  Activity.MODE_PRIVATE);
		// A missing key defaults to true, so vibration and music stay on until they are turned
		// off.
		return sa.getBoolean(setting, true);
	}
}
