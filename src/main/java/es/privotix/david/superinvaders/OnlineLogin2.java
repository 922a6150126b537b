package es.privotix.david.superinvaders;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import es.privotix.david.library.UserFunctions;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Seguimiento de jugadores online
 * 
 * Segunda pantalla de login online: pide al usuario que elija un alias para su
 * puntuacion, o le permite crear su usuario si todavia no existe.
 * 
 * Se conecta con la base de datos de jugadores a traves de UserFunctions.
 */
public class OnlineLogin2 extends Activity {
	Button btnLogin;
	LinearLayout layoutAlias;
	LinearLayout layoutBestScore;
	TextView lblNick;
	TextView lblUserInfo;
	TextView lblBestScore;
	EditText txtAlias;
	/**
	 * -1 marks a network or parse error, 0 means the server does not know this user, and a
	 * positive value is the server id. setUserData branches on these three cases.
	 */
	int userId;
	/**
	 * This is 1 when created, 0 when the server refused, and -1 when the reply could not be read.
	 * AsyncCreateUser writes it in the background, and its onPostExecute reads it.
	 */
	int userCreated;
	String alias;
	String user;
	String oldAlias;

	private static String KEY_SUCCESS = "success";
	private static String KEY_ALIAS = "siAlias";
	private static String KEY_USERID = "siId";
	private static String KEY_BEST = "siPoints";
	/**
	 * Only login fills this, and only on success. setUserData reads the alias from it only when
	 * userId > 0.
	 */
	JSONObject jsonUser = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.loginonline2);

		// recibe la informacion de autorizacion del usuario
		user = getIntent().getExtras().getString("user");

		// recoge los elementos de la UI para mostrar u ocultar segun se defina
		layoutBestScore = (LinearLayout) findViewById(R.id.linearBestScore);
		layoutAlias = (LinearLayout) findViewById(R.id.linearNick);
		lblBestScore = (TextView) findViewById(R.id.lblBestScore);
		lblNick = (TextView) findViewById(R.id.lblNick);

		txtAlias = (EditText) findViewById(R.id.editAlias);

		btnLogin = (Button) findViewById(R.id.btnContinueLogin);
		btnLogin.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startScoreOrCreateUser();
			}
		});

		// ahora invoca una rutina asincrona
		// que conecta a internet y obtiene los datos necesarios
		new AsyncLogin().execute();

	}

	/**
	 * segun sea un usuario ya creado en la base de datos, se entiende que se le
	 * va a actualizar su alias, o se le crea uno nuevo
	 */
	private void startScoreOrCreateUser() {

		// decide si actualiza el alias de usuario o se crea
		if (userId != 0) {

			if (!txtAlias.getText().toString().equals("")) {
				alias = txtAlias.getText().toString();
			}
			if (!oldAlias.equals(alias)) {
				//hay que actualizarlo
				new AsyncUpdateUserNick().execute(alias);
			}

		} else {
			// The result arrives through userCreated, in AsyncCreateUser's onPostExecute.
			new AsyncCreateUser().execute();

		}

	}

	/**
	 * actualiza el nick del usuario
	 * 
	 * @param newAlias nuevo alias
	 * @return true si se ha actualizado correctamente
	 */
	private boolean updateUserNick(String newAlias) {
		UserFunctions userFunction = new UserFunctions();
		boolean res = false;
		// The field takes the new alias even if the server then rejects the update.
		alias = newAlias;

		JSONObject json = userFunction.updateUserNick(String.valueOf(userId),
				alias);
		if (json == null) {
			return false;
		}

		try {
			if (json.getString(KEY_SUCCESS) != null) {

				String res1 = json.getString(KEY_SUCCESS);
				if (Integer.parseInt(res1) == 1) {

					res = true;

				} else {
					res = false;

				}
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
			res = false;
		}

		return res;

	}

	/**
	 * crea un usuario en la base de datos de jugadores usando la API REST y asi
	 * luego poder mostrar puntuaciones ajenas a la propia
	 */
	private int createUser() {

		int res = 0;
		String nick = user;

		// por defecto el nick es el mail, si no lo puede cortar de forma
		// normal
		try {
			// A value like "abc@xyz" gives "abc". Text without "@" comes back whole as element 0.
			nick = user.split("@")[0];

		} catch (Exception e) {

			nick = user;
		}

		UserFunctions userFunction = new UserFunctions();
		JSONObject json = userFunction.createUser(user, nick);
		// No reply counts as one that could not be read.
		if (json == null) {
			return -1;
		}

		// check for registration response
		try {
			if (json.getString(KEY_SUCCESS) != null) {

				String res1 = json.getString(KEY_SUCCESS);
				if (Integer.parseInt(res1) == 1) {
					// user successfully registered
					json.getJSONObject("user");

					res = 1;

				} else {
					// Error in registration
					res = 0;

				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			// -1 keeps an unreadable reply apart from 0, which is a refusal by the server.
			res = -1;
		}

		return res;
	}

	private int login() {
		int res = 0;

		UserFunctions userFunction = new UserFunctions();
		JSONObject json = userFunction.loginUser(user);

		// A null reply is treated as no connection. The resulting -1 makes setUserData show the
		// network alert.
		if (json == null) {
			res = -1;
		} else {

			// check for login response
			try {
				if (json.getString(KEY_SUCCESS) != null) {

					String res1 = json.getString(KEY_SUCCESS);
					if (Integer.parseInt(res1) == 1) {
						// user successfully logged in
						jsonUser = json.getJSONObject("user");

						// Only a success reply gives a positive id. The alias in jsonUser is then
						// available to setUserData.
						res = Integer.parseInt(jsonUser.getString(KEY_USERID));
					} else {
						// user wrong credentials
						res = 0;

					}

				}

			} catch (JSONException e) {

				e.printStackTrace();
				res = -1;
			}

		}
		return res;
	}

	class AsyncLogin extends AsyncTask<String, String, String> {
		String result;

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected String doInBackground(String... params) {

			// The background thread writes userId before onPostExecute runs setUserData on the UI
			// thread, so setUserData sees the new value.
			userId = login();
			if (userId > 0) {
				result = "ok";
			} else {
				result = "err";
			}

			return result;
		}

		@Override
		protected void onPostExecute(String unused) {
			setUserData();
		}
	}

	/**
	 * actualiza en nick del usuario
	 * 
	 */
	class AsyncUpdateUserNick extends AsyncTask<String, String, String> {
		String result;
		boolean resBo;

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected String doInBackground(String... params) {

			String newAlias = params[0];
			resBo = updateUserNick(newAlias);
			if (resBo == true) {
				result = "ok";
			} else {
				result = "err";
			}

			return result;
		}

		@Override
		protected void onPostExecute(String unused) {

		}
	}

	class AsyncCreateUser extends AsyncTask<String, String, String> {
		String result;

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected String doInBackground(String... params) {

			userCreated = createUser();
			if (userCreated > 0) {
				result = "ok";
			} else {
				result = "err";
			}

			return result;
		}

		@Override
		protected void onPostExecute(String unused) {
			if (userCreated > 0) {
				Toast.makeText(
						getApplicationContext(),
						getResources().getString(R.string.usercreatedsuccessfully),
						Toast.LENGTH_SHORT)
						.show();
				
				// Logging in again gives userId the new server id, so setUserData switches to the
				// alias view.
				new AsyncLogin().execute();
			}
		}
	}

	/**
	 * muestra los datos del usuario, si todavia no existe en la base
	 * de datos presenta la pantalla para que le pregunte si quiere crear uno
	 * nuevo
	 */
	private void setUserData() {
		if (userId > 0) {
			// si userid no cero entonces lee informacion del usuario y la
			// muestra
			btnLogin.setText(getResources().getString(R.string.ok));
			// lo coje de la base de datos el alias
			layoutAlias.setVisibility(View.VISIBLE);
			try {
				btnLogin.setVisibility(View.VISIBLE);
				lblNick.setVisibility(View.VISIBLE);
				txtAlias.setVisibility(View.VISIBLE);
				txtAlias.setText(jsonUser.getString(KEY_ALIAS));
				layoutBestScore.setVisibility(View.VISIBLE);
				lblBestScore.setText(jsonUser.getString(KEY_BEST));
				// The alias shown from the server is kept, and is the alias while the field is
				// empty, so that a press only sends an update when the text has changed.
				alias = oldAlias = txtAlias.getText().toString();
				
				
			} catch (JSONException e) {
				e.printStackTrace();
			}

		} else if (userId == 0) {
			// si userId es cero entonces permite crearlo con el mismo
			// mail
			btnLogin.setVisibility(View.VISIBLE);
			btnLogin.setText(getResources().getString(R.string.ok));
			layoutAlias.setVisibility(View.VISIBLE);
			// With no account there is no alias to edit yet, so only the button shows. Pressing it
			// takes the creation branch because userId is 0.
			lblNick.setVisibility(View.GONE);
			txtAlias.setVisibility(View.GONE);
			layoutBestScore.setVisibility(View.GONE);
		} else {
			// si userId es menos uno es que hay errores con la red y le
			// avisa

			AlertDialog.Builder alert = new AlertDialog.Builder(this);

			// Closing the screen on OK leaves no way to retry from here.
			alert.setMessage(getResources().getString(R.string.connectionerrortrylater));
			alert.setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// cierra la pantalla
							finish();
						}
					});
			alert.show();

		}
	}

}
