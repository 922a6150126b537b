/*
 * Checks the app against a minimum version from the server before listing the device's Gmail
 * accounts for online login. onCreate wires the list click and starts AsyncControlVersion. That
 * task fetches the minimum version through UserFunctions in the background, then calls
 * controlVersion on the UI thread. controlVersion shows an update dialog, a connection-error
 * dialog or the account list, and OK on either dialog finishes the activity. Choosing an account
 * starts OnlineLogin2 with the name as the "user" extra and finishes this screen.
 */
package es.privotix.david.superinvaders;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import es.privotix.david.library.UserFunctions;

import org.json.JSONException;
import org.json.JSONObject;

public class OnlineLogin1 extends Activity {
	
	private static String KEY_SUCCESS="success";
	private static String KEY_VERSION="version";
	ListView lstAccounts;
	ArrayAdapter<String> mArrayAdapter;

	@Override	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.loginonline1);
		
		// The field lstAccounts is set only in loadGoogleAccounts, which selectAccount relies on.
		// The list has no items until then, so no click can arrive earlier.
		ListView lstAcounts = (ListView) findViewById(R.id.lstUsers);
		lstAcounts.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v,
									int position, long id) {
				selectAccount(position);
			}			
		});

		AsyncControlVersion asyncControlVersion = new AsyncControlVersion();
		asyncControlVersion.execute();
	}
		
	private void loadGoogleAccounts() {
		 Account [] accounts = AccountManager.get(getApplicationContext()).getAccounts();
		 mArrayAdapter = new ArrayAdapter<String>(getApplicationContext(), android.R.layout.simple_list_item_1);		 		 
		 String previousAccount = "";
		 for (Account account: accounts) {
			 String possibleEmail = account.name;
			 // Only account names containing "@gmail" are listed.
			 if (possibleEmail.contains("@gmail")) {
				 // skip consecutive duplicates
				 if (!previousAccount.equals(possibleEmail)) {
				     mArrayAdapter.add(possibleEmail);
				 }
				 previousAccount = possibleEmail;
			 }
		 }
		 lstAccounts = (ListView) findViewById(R.id.lstUsers);
		 lstAccounts.setAdapter(mArrayAdapter);
	}

	private void selectAccount(int position) {
		String accountName = lstAccounts.getItemAtPosition(position).toString();
		Intent onlineLogin2Intent = new Intent(this, OnlineLogin2.class);
		onlineLogin2Intent.putExtra("user", accountName);
		startActivity(onlineLogin2Intent);
		finish();			
	}
		
	/**
	 * minVersion -1 means there was no server reply. 0, from a failed reply or a parse error,
	 * passes the check because currentVersion is never below 0, so the accounts load.
	 */
	private void controlVersion(int minVersion) {
		int currentVersion = getCurrentVersion();
		if (minVersion >= 0) {
     		if (currentVersion < minVersion) {
     			// there is a new version, please update
 				AlertDialog.Builder alert = new AlertDialog.Builder(this);
 				alert.setMessage(this.getResources().getString(R.string.youneedtoupdateyourversion));
 				alert.setPositiveButton(android.R.string.ok,
 						new DialogInterface.OnClickListener() {
 							public void onClick(DialogInterface dialog, int which) {
 								finish();
 							}
 						}
 				);
 				alert.show();
     		} else {
     			// we can load google accounts
     			loadGoogleAccounts();
     		}
		} else {
			// there is a connection error, please try later
				AlertDialog.Builder alert = new AlertDialog.Builder(this);
				alert.setMessage(this.getResources().getString(R.string.connectionerrortrylater));
				alert.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								finish();
							}
						}
				);
				alert.show();
		}		
	}
	
	private int getCurrentVersion() {
		int version = 0;
		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			// Falls back to 0 if the package lookup fails.
			version = pInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return version;
	}
	
	/**
	 * Returns -1 when there is no JSON and 0 when success is not 1 or a key is missing. Otherwise
	 * it returns the server's version number.
	 */
	private int getMinVersion() {
		int result = 0;
		UserFunctions userFunction = new UserFunctions();
		JSONObject json = userFunction.getMinVersion();
		if (json != null) {
		    try {
    			// org.json throws JSONException for a missing key, which is caught below and gives
    			// 0.
    			if (json.getString(KEY_SUCCESS) != null) {
    				String res = json.getString(KEY_SUCCESS);
    	            if (Integer.parseInt(res)==1) {
    	            	result = Integer.parseInt(json.getString(KEY_VERSION));
    	            } else {
    	            	result = 0;
    	            }
    	        } 
		    } catch (JSONException e) {
			    e.printStackTrace();
			    result = 0;
    		}
		} else {
	        // there is a connection error, please try later
			result = -1;
		}
		
		return result;	
	}	

	/**
	 * doInBackground runs on a worker thread so the network call stays off the UI thread, and
	 * onPostExecute runs back on the UI thread.
	 */
	class AsyncControlVersion extends AsyncTask<String, String, String> {

		int minVersion;
		String result;
		
	    @Override
	    protected void onPreExecute() {}
	 
	    @Override
	    protected String doInBackground(String... params) {
			minVersion = getMinVersion();
			if (minVersion > 0) {
				result = "ok";
			} else {
				result = "err";
			}
	        return result;
	    }
	 
	    @Override
	    protected void onPostExecute(String result) {
			// controlVersion needs the numeric value, which it reads from the field set in
			// doInBackground. Dialogs and views must be touched here on the UI thread.
			controlVersion(minVersion);
	    }
	}	
	
}
