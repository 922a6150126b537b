/*
 * Settings screen that mirrors three stored preferences into radio groups and writes them back.
 * onCreate first fills the groups from the "settings" file. OK saves the checked buttons and
 * closes, while Cancel closes without writing, so any edits are discarded.
 */
package es.privotix.david.superinvaders;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RadioGroup;

public class Config extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.config);
		displaySettings();

		Button btnOK = (Button) findViewById(R.id.btnOK);
		btnOK.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				saveSettings();
				finish();
			}
		});
		Button btnCancel = (Button) findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}

	private void displaySettings() {
		int result;
		boolean resultb;
		RadioGroup rbAux;

		SharedPreferences preferences = getSharedPreferences("settings", MODE_PRIVATE);
		
		// A missing difficulty reads as 0; any stored value other than 0, 1 or 2 checks the middle
		// button.
		result = preferences.getInt("difficulty",0);
		//Recoger el RadioGroup
		rbAux=(RadioGroup)findViewById(R.id.rdgDifficulty);
		switch(result){
		case 0:
			rbAux.check(R.id.rbtDiff0);
			break;
		case 1:
			rbAux.check(R.id.rbtDiff1);
			break;
		case 2:
			rbAux.check(R.id.rbtDiff2);
			break;
		default:
			rbAux.check(R.id.rbtDiff1);
			break;
		}
		
		// Vibration, and music below, default to on when never saved.
		resultb = preferences.getBoolean("vibration",true);
		//Recoger el RadioGroup
		rbAux=(RadioGroup)findViewById(R.id.rdgVibrate);
		// RadioButton Button
		if(resultb==false){
			rbAux.check(R.id.rbtVibrOff);
		}else{
			rbAux.check(R.id.rbtVibrOn);
		}
		
		resultb = preferences.getBoolean("music",true);
		//Recoger el RadioGroup
		rbAux=(RadioGroup)findViewById(R.id.rdgMusic);
		// RadioButton Button
		if(resultb==false){
			rbAux.check(R.id.rbtMusOff);
		}else{
			rbAux.check(R.id.rbtMusOn);
		}
		
		
	}

	private void saveSettings() {
		int value;
		boolean valueB;
		RadioGroup rbAux;
		SharedPreferences preferences = getSharedPreferences("settings", MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();

		//Recoger el RadioGroup
		rbAux=(RadioGroup)findViewById(R.id.rdgDifficulty);
		// Selected RadioButton
		switch (rbAux.getCheckedRadioButtonId()) {
		case R.id.rbtDiff0:
			value = 0;
			break;
		case R.id.rbtDiff1:
			value = 1;
			break;
		case R.id.rbtDiff2:
			value = 2;
			break;
		default:
			value = 0;
		}
		editor.putInt("difficulty", value);
		
		//Recoger el RadioGroup
		rbAux=(RadioGroup)findViewById(R.id.rdgVibrate);
		// Selected RadioButton
		switch (rbAux.getCheckedRadioButtonId()) {
		case R.id.rbtVibrOn:
			valueB = true;
			break;
		case R.id.rbtVibrOff:
			valueB = false;
			break;
		default:
			// With neither button checked, vibration is stored as on, as is music below.
			valueB = true;
		}
		editor.putBoolean("vibration", valueB);
		
		//Recoger el RadioGroup
		rbAux=(RadioGroup)findViewById(R.id.rdgMusic);
		// Selected RadioButton
		switch (rbAux.getCheckedRadioButtonId()) {
		case R.id.rbtMusOn:
			valueB = true;
			break;
		case R.id.rbtMusOff:
			valueB = false;
			break;
		default:
			valueB = true;
		}
		editor.putBoolean("music", valueB);

		// commit writes synchronously, so the values are on storage before the OK handler calls
		// finish.
		editor.commit();
	}
}
