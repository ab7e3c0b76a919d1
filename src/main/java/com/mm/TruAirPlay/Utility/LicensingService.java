/*
 * Keeps the trial state in a private file that holds the first launch's time as one long. From it
 * the class derives the remaining time, the expiry test and the text shown to the user, and
 * shouldLaunch combines that with the billing service's purchase check. startInAppBilling and the
 * expiry dialog open the purchase flow. The hosting activity must pass its results to
 * receivedActivityResult, which broadcasts license.purchased once the full licence is owned.
 * saveStartTimeStamp or startInAppBilling must run before that broadcast can go out, since they
 * capture the application context.
 */
package com.mm.TruAirPlay.Utility;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;

import com.android.vending.billing.BillingService;
import com.mm.TruAirPlay.Audio.R;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * The trial licence: the trial starts at the first launch and runs TRIAL_PERIOD_MS; after it the
 * receiver runs only with the full licence bought through the billing service.
 */
public class LicensingService {
	public static final String FULL_LICENSE_URI = "com.mm.truairplay.audio.licence";
	/**
	 * Seven days in ms: 7 * 24 * 60 * 60 * 1000 = 604800000.
	 */
	public static final long TRIAL_PERIOD_MS = 7L * 24 * 60 * 60 * 1000;
	static final String START_FILE = "trial_start";
	private static final String CHANNEL_ID = "licence";
	/**
	 * Created eagerly, so every caller shares the same appContext and billing instance.
	 */
	private static final LicensingService instance = new LicensingService();
	private final BillingService billingService = BillingService.getInstance();
	private Context appContext;

	public static LicensingService getInstance() {
		return instance;
	}

	public String get_FULL_LICENSE_URI() {
		return FULL_LICENSE_URI;
	}

	/** Stores the trial's start in the app's private files on the first call; later calls keep it. */
	public void saveStartTimeStamp(Context context) throws IOException {
		appContext = context.getApplicationContext();
		File file = new File(context.getFilesDir(), START_FILE);
		// An existing start is never overwritten, so relaunching cannot lengthen the trial.
		if (file.exists()) {
			return;
		}
		DataOutputStream out = new DataOutputStream(context.openFileOutput(START_FILE, Context.MODE_PRIVATE));
		try {
			out.writeLong(System.currentTimeMillis());
		} finally {
			out.close();
		}
	}

	/** Milliseconds of the trial left; 0 once over, or when no start was ever saved. */
	private long remainingMs(Context context) {
		File file = new File(context.getFilesDir(), START_FILE);
		try {
			DataInputStream in = new DataInputStream(new FileInputStream(file));
			try {
				long start = in.readLong();
				// Example: a start saved at T and read at T + 6 days leaves 86400000 ms; after T +
				// 7 days the difference turns negative and is clamped to 0.
				return Math.max(0, start + TRIAL_PERIOD_MS - System.currentTimeMillis());
			} finally {
				in.close();
			}
		} catch (IOException e) {
			// A missing or too-short file lands here, so a device with no saved start counts as
			// expired.
			return 0;
		}
	}

	public boolean isTrialExpired(Context context) {
		return remainingMs(context) == 0;
	}

	public String timeRemaining(Context context) {
		long remaining = remainingMs(context);
		if (remaining == 0) {
			return context.getString(R.string.TruAirPlay_Audio_Trial_Expired);
		}
		long hours = remaining / (60 * 60 * 1000);
		// Whole hours, truncated, split into days and hours: 100000000 ms gives 27 hours, shown as
		// 1 day and 3 hours.
		return context.getString(R.string.trial_time_remaining, hours / 24, hours % 24);
	}

	public boolean isLicensePurchased(String licenseUri, Context context) {
		return billingService.isPurchased(licenseUri);
	}

	public boolean shouldLaunch(Context context, String licenseUri) {
		// While the trial runs, the billing service is not asked.
		return !isTrialExpired(context) || isLicensePurchased(licenseUri, context);
	}

	/** Starts the billing service's purchase flow for the full licence. */
	public void startInAppBilling(Context context, Activity activity, String payload, boolean fromExpiry) {
		appContext = context.getApplicationContext();
		billingService.launchPurchaseFlow(activity, FULL_LICENSE_URI);
	}

	/** True when the result belongs to the purchase flow; a purchase sends "license.purchased". */
	public boolean receivedActivityResult(int requestCode, int resultCode, Intent data) {
		// False means the result belongs to another request and is left for the caller.
		if (!billingService.handleActivityResult(requestCode, resultCode, data)) {
			return false;
		}
		if (appContext != null && billingService.isPurchased(FULL_LICENSE_URI)) {
			appContext.sendBroadcast(new Intent("license.purchased"));
		}
		return true;
	}

	/** Shows the expiry dialog, whose button starts the purchase flow. */
	public void trialExpired(final Context context, final Activity activity) {
		new AlertDialog.Builder(activity)
				.setTitle(context.getString(R.string.TruAirPlay_Audio_Trial_Expired))
				.setIcon(R.drawable.market)
				.setMessage(context.getString(R.string.download_TruAirPlay_Audio_License_from_Android_Market))
				.setPositiveButton(context.getString(R.string.Get_from_Market), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						startInAppBilling(context, activity, "purchase_license", true);
					}
				}).show();
	}

	/** Posts the expiry notification under the id R.string.advtrise_name. */
	public void notifyTrialExpired(Context context) {
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Android 8 and later post only through a channel; creating it again with the same id
			// on a later call keeps the existing channel.
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
					context.getString(R.string.advtrise_name), NotificationManager.IMPORTANCE_DEFAULT));
			builder = new Notification.Builder(context, CHANNEL_ID);
		} else {
			builder = new Notification.Builder(context);
		}
		builder.setSmallIcon(R.drawable.market)
				.setContentTitle(context.getString(R.string.TruAirPlay_Audio_Trial_Expired))
				.setContentText(context.getString(R.string.download_TruAirPlay_Audio_License_from_Android_Market));
		// A fixed id, so a second expiry notice replaces the first instead of stacking.
		manager.notify(R.string.advtrise_name, builder.build());
	}
}
