/*
 * Starts the in-memory player server, then finds the app's launcher activity through the package
 * manager, sets it up and prints its visible buttons and texts, plus any activity it opened over
 * itself. The server is started before the activity so it is already listening during setup, and
 * it is stopped in finally even when setup throws.
 */
package es.privotix.david.superinvaders;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import es.privotix.david.library.PlayerServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start under Robolectric, its host here: launches the manifest's launcher activity,
 * with the player server stand-in running, and prints what the screen shows. Run it with
 * mvn -B -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		PlayerServer server = new PlayerServer(1);
		server.start();
		try {
			Context context = RuntimeEnvironment.getApplication();
			Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
			// asSubclass fails with ClassCastException if the manifest's launcher is not an
			// Activity.
			Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
			// Robolectric's setup drives the activity through create, start and resume so its
			// views exist before printing.
			Activity screen = Robolectric.buildActivity(launcher, launch).setup().get();
			System.out.println("[" + context.getString(R.string.app_name) + "] " + launcher.getSimpleName());
			print(screen.getWindow().getDecorView());
			// Robolectric records activities started through this one; only the next one is
			// printed.
			Intent opened = shadowOf(screen).getNextStartedActivity();
			if (opened != null) {
				System.out.println("opened over it: " + opened.getComponent().getShortClassName());
			}
		} finally {
			server.stop();
		}
	}

	/**
	 * Walks the view tree depth first; a view that is not visible is skipped along with all its
	 * children.
	 */
	private static void print(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Button is checked before TextView because Button extends TextView, so buttons get the
		// brackets.
		if (view instanceof Button) {
			System.out.println("  [ " + ((Button) view).getText() + " ]");
		} else if (view instanceof TextView) {
			System.out.println("  " + ((TextView) view).getText());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
