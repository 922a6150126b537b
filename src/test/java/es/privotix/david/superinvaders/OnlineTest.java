/*
 * Tests the online screens against a local PlayerServer, started before each test with a minimum
 * version of 1 and stopped after it. The tests treat the screens' network work as AsyncTasks: they
 * idle the main looper in a polling loop, or wait on the serial executor, until the background
 * work and what it posted are done. Alerts for an outdated version or for no reply are matched by
 * their message, and pressing OK must finish their screen.
 */
package es.privotix.david.superinvaders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import es.privotix.david.library.PlayerServer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OnlineTest {

	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * The current server. Tests that need another minimum version, or no server at all, stop it
	 * and may replace it; stopServer then stops whichever one is current.
	 */
	private PlayerServer server;

	@Before
	public void startServer() throws Exception {
		server = startServer(1);
	}

	@After
	public void stopServer() {
		server.stop();
	}

	private PlayerServer startServer(int minVersion) throws Exception {
		PlayerServer started = new PlayerServer(minVersion);
		started.start();
		return started;
	}

	/** Runs the main looper until the condition holds, while the AsyncTasks work in the background. */
	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Polls up to 500 times, 20 ms apart, so about 10 seconds. The final assert makes a
		// timeout fail with the condition still false.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertTrue(condition.getAsBoolean());
	}

	/** Waits until the AsyncTasks started so far have run, then runs what they posted. */
	private static void afterTheBackgroundTasks() throws InterruptedException {
		// SERIAL_EXECUTOR runs tasks one at a time in order, so this countDown runs only after
		// every task queued on it earlier. 30 seconds bounds the wait, and idling then runs the
		// results those tasks posted to the main thread.
		CountDownLatch done = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
		assertTrue(done.await(30, TimeUnit.SECONDS));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static AlertDialog waitForAlert(String message) throws InterruptedException {
		// Waits for any dialog, then checks the newest one's message, so a different alert fails
		// the test.
		waitFor(() -> ShadowDialog.getLatestDialog() != null);
		AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(message, shadowOf(alert).getMessage().toString());
		return alert;
	}

	/**
	 * Clicks OK, runs the work it posted, and requires the screen to be finishing.
	 */
	private static void pressOk(Activity screen, AlertDialog alert) {
		alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(screen.isFinishing());
	}

	private OnlineLogin2 login(String email) {
		// The login screen takes the account e-mail as the "user" extra, the same one OnlineLogin1
		// sends.
		Intent intent = new Intent(context, OnlineLogin2.class).putExtra("user", email);
		return Robolectric.buildActivity(OnlineLogin2.class, intent).setup().get();
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	@Test
	public void introOpensTheAccountScreenAndCloses() {
		OnlineIntro intro = Robolectric.buildActivity(OnlineIntro.class).setup().get();
		intro.findViewById(R.id.btnStartOnline).performClick();
		assertEquals(OnlineLogin1.class.getName(), shadowOf(intro).getNextStartedActivity().getComponent().getClassName());
		assertTrue(intro.isFinishing());
	}

	@Test
	public void listsTheGmailAccountsOnceAndOpensTheLoginWithTheChosenOne() throws Exception {
		// Four google-type accounts are added: a duplicate ann, a non-gmail address and bob.
		for (String name : new String[] {"ann@gmail.com", "ann@gmail.com", "work@example.com", "bob@gmail.com"}) {
			shadowOf(AccountManager.get(context)).addAccount(new Account(name, "com.google"));
		}
		OnlineLogin1 accounts = Robolectric.buildActivity(OnlineLogin1.class).setup().get();
		ListView list = (ListView) accounts.findViewById(R.id.lstUsers);
		waitFor(() -> list.getAdapter() != null);
		// The list keeps only the gmail addresses, each once, so it has 2 entries with bob second.
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("bob@gmail.com", list.getAdapter().getItem(1));

		shadowOf(list).performItemClick(1);
		Intent next = shadowOf(accounts).getNextStartedActivity();
		assertEquals(OnlineLogin2.class.getName(), next.getComponent().getClassName());
		assertEquals("bob@gmail.com", next.getStringExtra("user"));
		assertTrue(accounts.isFinishing());
	}

	@Test
	public void anOutdatedVersionOrNoReplyShowsItsAlertWhoseOkCloses() throws Exception {
		// Restarting the server with a minimum version of 2 makes the version check fail. The
		// update alert appears and no account list is built.
		server.stop();
		server = startServer(2);
		OnlineLogin1 accounts = Robolectric.buildActivity(OnlineLogin1.class).setup().get();
		pressOk(accounts, waitForAlert(context.getString(R.string.youneedtoupdateyourversion)));
		assertNull(((ListView) accounts.findViewById(R.id.lstUsers)).getAdapter());

		// With no server at all, the connection error alert appears instead. ShadowDialog is reset
		// first, so waitForAlert sees only the new dialog.
		server.stop();
		ShadowDialog.reset();
		accounts = Robolectric.buildActivity(OnlineLogin1.class).setup().get();
		pressOk(accounts, waitForAlert(context.getString(R.string.connectionerrortrylater)));
	}

	@Test
	public void aKnownPlayerSeesNickAndBestScoreAndAChangedNickIsStored() throws Exception {
		// A stored player sees their best score and nick. Editing the nick and pressing continue
		// sends it, and the server's siAlias field then holds Annie.
		server.addPlayer("ann@gmail.com", "Ann", 1200);
		OnlineLogin2 screen = login("ann@gmail.com");
		waitFor(() -> screen.findViewById(R.id.linearBestScore).getVisibility() == View.VISIBLE);
		assertEquals("1200", text(screen, R.id.lblBestScore));
		assertEquals("Ann", text(screen, R.id.editAlias));

		((EditText) screen.findViewById(R.id.editAlias)).setText("Annie");
		screen.findViewById(R.id.btnContinueLogin).performClick();
		afterTheBackgroundTasks();
		assertEquals("Annie", server.getPlayer("ann@gmail.com").getString("siAlias"));
	}

	@Test
	public void anUnchangedOrClearedNickSendsNoUpdate() throws Exception {
		server.addPlayer("ann@gmail.com", "Ann", 0);
		OnlineLogin2 screen = login("ann@gmail.com");
		waitFor(() -> "Ann".equals(text(screen, R.id.editAlias)));
		// The nick is changed on the server alone, so any update sent from the screen would
		// overwrite it. Pressing continue with the nick unchanged, and then with it cleared, must
		// leave Changed elsewhere in place.
		server.getPlayer("ann@gmail.com").put("siAlias", "Changed elsewhere");
		screen.findViewById(R.id.btnContinueLogin).performClick();
		((EditText) screen.findViewById(R.id.editAlias)).setText("");
		screen.findViewById(R.id.btnContinueLogin).performClick();
		afterTheBackgroundTasks();
		assertEquals("Changed elsewhere", server.getPlayer("ann@gmail.com").getString("siAlias"));
	}

	@Test
	public void anUnknownPlayerIsCreatedWithTheNickFromTheEmail() throws Exception {
		// An unknown player sees only the continue button, with the nick field and best score
		// hidden.
		OnlineLogin2 screen = login("bob@gmail.com");
		View button = screen.findViewById(R.id.btnContinueLogin);
		waitFor(() -> button.getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, screen.findViewById(R.id.editAlias).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.linearBestScore).getVisibility());

		// The click must return within a second, so it does not wait for the server. A toast then
		// confirms the creation, and the nick shows the part of the e-mail before the @, with a
		// best score of 0.
		long pressed = System.nanoTime();
		button.performClick();
		assertTrue(System.nanoTime() - pressed < TimeUnit.SECONDS.toNanos(1));
		waitFor(() -> context.getString(R.string.usercreatedsuccessfully).equals(ShadowToast.getTextOfLatestToast()));
		waitFor(() -> screen.findViewById(R.id.editAlias).getVisibility() == View.VISIBLE);
		assertEquals("bob", text(screen, R.id.editAlias));
		assertEquals("0", text(screen, R.id.lblBestScore));
	}

	@Test
	public void noReplyToTheLoginShowsTheAlertWhoseOkCloses() throws Exception {
		// With no server, the login lookup gets no reply, and the connection alert's OK closes the
		// screen.
		server.stop();
		OnlineLogin2 screen = login("ann@gmail.com");
		pressOk(screen, waitForAlert(context.getString(R.string.connectionerrortrylater)));
	}

	@Test
	public void noReplyToACreateOrANickUpdateLeavesTheAppRunning() throws Exception {
		// Uncaught exceptions from any thread are collected in a list instead of reaching the
		// host's handler, which the finally block restores.
		List<Throwable> crashes = new ArrayList<Throwable>();
		Thread.UncaughtExceptionHandler host = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler((thread, crash) -> crashes.add(crash));
		try {
			server.addPlayer("ann@gmail.com", "Ann", 0);
			OnlineLogin2 unknown = login("bob@gmail.com");
			OnlineLogin2 known = login("ann@gmail.com");
			waitFor(() -> unknown.findViewById(R.id.btnContinueLogin).getVisibility() == View.VISIBLE
					&& "Ann".equals(text(known, R.id.editAlias)));
			// The server is stopped only after both screens are ready, so both the create and the
			// nick update meet no reply, and no crash may be recorded.
			server.stop();
			unknown.findViewById(R.id.btnContinueLogin).performClick();
			((EditText) known.findViewById(R.id.editAlias)).setText("Annie");
			known.findViewById(R.id.btnContinueLogin).performClick();
			afterTheBackgroundTasks();
			// A failed task's thread reaches the crash handler just after the next task has started.
			Thread.sleep(200);
			assertEquals(new ArrayList<Throwable>(), crashes);
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(host);
		}
	}
}
