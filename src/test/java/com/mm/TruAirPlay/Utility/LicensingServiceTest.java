/*
 * Checks trial and purchase licensing end to end under Robolectric. Each test builds HomeActivity
 * with an AndroidHost and reads LicensingService answers, toasts, dialogs, broadcasts and
 * notifications. Expiry is forced by writing a start time eight days back into START_FILE. The one
 * purchase here comes from handing receivedActivityResult a paid result. tearDown destroys the
 * activity, stops the host and empties the billing singleton's purchases, which would otherwise
 * carry into the next test.
 */
package com.mm.TruAirPlay.Utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.BillingService;
import com.mm.TruAirPlay.Activity.HomeActivity;
import com.mm.TruAirPlay.AndroidHost;
import com.mm.TruAirPlay.Audio.R;
import com.mm.TruAirPlay.Service.AirPlayService;

import java.io.DataOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.Set;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LicensingServiceTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private final LicensingService licensing = LicensingService.getInstance();
	private AndroidHost host;
	private ActivityController<HomeActivity> home;

	private HomeActivity launch() throws Exception {
		host = new AndroidHost();
		home = Robolectric.buildActivity(HomeActivity.class).setup();
		host.pump();
		return home.get();
	}

	/** The test's own call: a trial that started eight days ago. */
	private void expireTrial() throws Exception {
		// Mode 0 is MODE_PRIVATE, which overwrites the file with one long: now minus 8 × 24 × 60 ×
		// 60 × 1000 = 691,200,000 ms.
		DataOutputStream out = new DataOutputStream(context.openFileOutput(LicensingService.START_FILE, 0));
		out.writeLong(System.currentTimeMillis() - 8L * 24 * 60 * 60 * 1000);
		out.close();
	}

	@After
	public void tearDown() throws Exception {
		if (home != null) {
			home.destroy();
			host.stopAll();
		}
		// Reflection is used because the purchase set is private and has no clear method; the
		// field name must match BillingService's.
		Field purchases = BillingService.class.getDeclaredField("purchases");
		purchases.setAccessible(true);
		((Set<?>) purchases.get(BillingService.getInstance())).clear();
	}

	@Test
	public void freshTrialLaunchesAndShowsTimeRemaining() throws Exception {
		launch();
		assertTrue(licensing.shouldLaunch(context, licensing.get_FULL_LICENSE_URI()));
		assertEquals("Trial: 6 days 23 hours left", ShadowToast.getTextOfLatestToast());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		licensing.saveStartTimeStamp(context);
		assertEquals("Trial: 6 days 23 hours left", licensing.timeRemaining(context));
	}

	@Test
	public void expiredTrialRefusesAndTheHandlerAnswersNothing() throws Exception {
		launch();
		expireTrial();
		assertFalse(licensing.shouldLaunch(context, licensing.get_FULL_LICENSE_URI()));
		assertEquals("Trial expired", licensing.timeRemaining(context));

		// Port 7007 is expected to give no answer once the trial has expired. A closed stream (-1)
		// or a 1.5 s timeout both pass, and any byte read fails the test.
		Socket socket = new Socket("127.0.0.1", 7007);
		socket.setSoTimeout(1500);
		socket.getOutputStream().write("POST /stop HTTP/1.1\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
		InputStream in = socket.getInputStream();
		try {
			assertEquals(-1, in.read());
		} catch (SocketTimeoutException expected) {
		}
		socket.close();
		// Runs queued main-looper work so that pending broadcasts are recorded before the scan.
		shadowOf(Looper.getMainLooper()).idle();
		boolean expiredSent = false;
		for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			expiredSent |= "license.expired".equals(intent.getAction());
		}
		assertTrue(expiredSent);
		assertTrue(host.pumpUntil(() -> !AirPlayService.isAirPlayServiceRunning()));

		// Stop and start re-run the activity's start path, where the expired-trial dialog is
		// expected.
		home.stop().start();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Trial expired", shadowOf(dialog).getTitle().toString());
		NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		assertNotNull(shadowOf(notifications).getNotification(R.string.advtrise_name));
	}

	@Test
	public void purchaseFlowAnswersUnpaid() throws Exception {
		expireTrial();
		HomeActivity activity = launch();
		// Under Robolectric, startActivityForResult is recorded rather than throwing
		// ActivityNotFoundException, so the stub's purchase intent can be read back.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent flow = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(BillingService.ACTION_PURCHASE, flow.getAction());
		// A cancelled result records nothing in the billing stub.
		shadowOf(activity).receiveResult(flow, Activity.RESULT_CANCELED, null);
		assertFalse(licensing.isLicensePurchased(licensing.get_FULL_LICENSE_URI(), context));
		assertFalse(licensing.shouldLaunch(context, licensing.get_FULL_LICENSE_URI()));
		// Request code 1 is not BillingService.REQUEST_CODE, so the stub rejects the result.
		assertFalse(licensing.receivedActivityResult(1, Activity.RESULT_OK, flow));
	}

	@Test
	public void testSetPurchaseLaunchesPastExpiry() throws Exception {
		expireTrial();
		// A paid intent naming the product, delivered with REQUEST_CODE and RESULT_OK, is what the
		// stub records as bought.
		Intent paid = new Intent().putExtra(BillingService.EXTRA_PRODUCT_ID, licensing.get_FULL_LICENSE_URI());
		licensing.saveStartTimeStamp(context);
		assertTrue(licensing.receivedActivityResult(BillingService.REQUEST_CODE, Activity.RESULT_OK, paid));
		assertTrue(licensing.shouldLaunch(context, licensing.get_FULL_LICENSE_URI()));
		// license.purchased must be the first broadcast sent in this test.
		assertEquals("license.purchased", shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0).getAction());
		launch();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}
}
