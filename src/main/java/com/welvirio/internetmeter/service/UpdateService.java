/*
 * Meters device traffic on a repeating handler loop and records it per day, in KB, in a usage
 * store. On each tick where the start setting is "true", it reads the cumulative TrafficStats
 * counters, turns the change since the last tick into KB, and adds it to today's WiFi or mobile
 * column, depending on which network is connected. updateTotals then converts the tick's KB to KB
 * per second and publishes the speeds and the day's MB total in static fields that OverlayService
 * reads. It can also refresh a notification and send a local broadcast. The loop starts from
 * onStartCommand and stops in onDestroy, which broadcasts a restart action.
 */
package com.welvirio.internetmeter.service;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.TrafficStats;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import com.welvirio.internetmeter.MainActivity;
import com.welvirio.internetmeter.R;
import com.welvirio.internetmeter.data.MonthlyUsage;
import com.welvirio.internetmeter.data.UsageStore;
import com.welvirio.internetmeter.util.AppConstants;
import com.welvirio.internetmeter.util.NetworkUtils;
import com.welvirio.internetmeter.util.PreferenceHelper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

@SuppressLint("DefaultLocale")
public class UpdateService extends IntentService 
{
	private UsageStore usageDatabase;

	/**
	 * Counter readings from the current tick; lastRxBytes and lastTxBytes keep the previous ones.
	 */
	private long totalRxBytes;

	private long totalTxBytes;

	/**
	 * Today's date key in the "EEE, dd MMM" US form, set by prepareTodayRecord only when two or
	 * more dates are stored.
	 */
	private String todayKey;
	private double uploadDeltaKb = 0;
	private double downloadDeltaKb = 0;

	/**
	 * Static: read in onCreate with a default of 1000 ms, and used both as the loop delay and as
	 * the divisor that turns a tick's KB into KB per second.
	 */
	public static long refreshIntervalMs;
	private NotificationManager notificationManager;
	public UpdateService() 
	{
		super("NoraUpdateService");
	}

	private List<String> dateKeys;

	private PreferenceHelper preferences;
	/**
	 * Speeds are whole KB per second; the total is a one-decimal MB string.
	 */
	public static int downloadSpeed, uploadSpeed;
	/**
	 * Formatted by updateTotals; empty until the first tick that writes usage.
	 */
	public static String totalDataMb = "";

	@Override
	public IBinder onBind(Intent intent) 
	{
		return null;
	}

	@Override
	public void onCreate() 
	{
		super.onCreate();
		preferences = PreferenceHelper.getInstance(UpdateService.this);
		refreshIntervalMs = preferences.getLong(AppConstants.timeIntervalNotification, 1000);

		usageDatabase = new UsageStore(this);
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		// Makes sure the store holds the current month before the loop needs today's row.
		prepareTodayRecord();
	}
	
	// Resets and refills the stored month when the last stored date is today or today is not
	// stored, or fills it when at most one date is stored
	private void prepareTodayRecord()
	{
		dateKeys = usageDatabase.getAllDates();
		// lastIndex > 0 needs at least two stored dates; with zero or one, the month is filled
		// without clearing and todayKey is not recomputed here.
		int lastIndex = dateKeys.size() - 1;
		if(lastIndex > 0)
		{
			String lastDate = dateKeys.get(lastIndex);
			// Locale.US keeps the day and month names independent of the device language.
			todayKey = new SimpleDateFormat("EEE, dd MMM", Locale.US).format(new Date());
			if(todayKey.equals(lastDate) || !dateKeys.contains(todayKey))
			{
				usageDatabase.clearAll();
				usageDatabase.fillCurrentMonth();
				// Tells in-process listeners that the stored data changed.
				sendDataBroadcast();
			}

		}
		else
		{
			usageDatabase.fillCurrentMonth();
			sendDataBroadcast();
		}
	}

	/**
	 * Previous counter readings; 0 means there is no baseline yet, so the first counted tick adds
	 * nothing.
	 */
	private double lastRxBytes = 0;
	private double lastTxBytes = 0;

	/**
	 * Does nothing: onStartCommand is overridden without calling super, so the work runs on the
	 * handler loop instead.
	 */
	@Override
	protected void onHandleIntent(Intent intent) 
	{
	}

	/**
	 * Created with the service instance, so the refresh task runs on that thread's looper.
	 */
	private Handler handler = new Handler();

	/**
	 * TrafficStats returns UNSUPPORTED when the device has no counters. In that case no refresh
	 * loop starts and an error toast is shown instead. A repeated start keeps a single loop.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		try
		{
			long rxBytes = TrafficStats.getTotalRxBytes();
			long txBytes = TrafficStats.getTotalTxBytes();
			if(rxBytes != TrafficStats.UNSUPPORTED && txBytes != TrafficStats.UNSUPPORTED)
			{
				handler.removeCallbacks(refreshTask);
				handler.post(refreshTask);
			}
			else
			{
				Toast.makeText(this, getApplication().getString(R.string.didntsupport), Toast.LENGTH_LONG).show();
			}	
		}
		catch(Exception e)
		{
			e.printStackTrace();
			Toast.makeText(this, getApplication().getString(R.string.didntsupport), Toast.LENGTH_LONG).show();
		}

		return START_STICKY;
	}

	private Runnable refreshTask = new Runnable() 
	{

		public void run() 
		{
			// Rescheduled before any work, so a failed tick or a disabled start setting keeps the
			// loop alive.
			handler.postDelayed(refreshTask, refreshIntervalMs);
			String startFlag = preferences.getString(AppConstants.startFlagSetting, "false");
			if(startFlag.equals("true")) 
			{
				try 
				{
					// WiFi wins when both report connected; with neither, nothing is recorded and
					// the baselines stay put, so the next counted tick's delta covers the whole
					// gap.
					if(NetworkUtils.isWifiConnected(UpdateService.this)) 
					{
						updateWifiUsage();
					} 
					else if(NetworkUtils.isMobileConnected(UpdateService.this)) 
					{
						updateMobileUsage();
					}									
				} 
				catch(Exception e1) 
				{
					e1.printStackTrace();
				}
			}
		}
	};

	private void updateTotals(double localUploadDeltaKb, 
			double localDownloadDeltaKb, double wifiSum, double mobileSum) 
	{
		// The interval's KB become KB per second for the speeds and the notification
		localUploadDeltaKb = localUploadDeltaKb * 1000 / refreshIntervalMs;
		localDownloadDeltaKb = localDownloadDeltaKb * 1000 / refreshIntervalMs;
		// Casting truncates: 50 KB over a 2000 ms interval gives 25 KB/s, and 10.9 KB/s shows as
		// 10.
		downloadSpeed = (int) localDownloadDeltaKb;
		uploadSpeed = (int) localUploadDeltaKb;
		// The sums are in KB, so 1536 KB in total becomes "1.5" MB, with the decimal mark of the
		// default locale.
		double totalData = wifiSum + mobileSum;
		totalData = totalData / 1024;
		totalDataMb = String.format("%.1f", totalData);
		// Broadcasts on every tick only while auto refresh is "true".
		String flag = preferences.getString(AppConstants.autoRefreshNotificationSetting, "false");
		if(flag.equals("true")) 
		{
			sendDataBroadcast();
		}	
		flag = preferences.getString(AppConstants.showNotificationBarSetting, "false");
		// Any value other than "false" shows the notification; "false" removes every notification
		// this app posted.
		if(flag.equals("false")) 
		{
			notificationManager.cancelAll();
		} 
		else 
		{
			showNotification(localUploadDeltaKb, localDownloadDeltaKb, wifiSum, mobileSum);
		}
	}

	public static int getDownloadSpeed() 
	{
		return downloadSpeed;
	}

	public static int getUploadSpeed() 
	{
		return uploadSpeed;
	}


	private void updateWifiUsage() 
	{
		totalRxBytes = TrafficStats.getTotalRxBytes();
		totalTxBytes = TrafficStats.getTotalTxBytes();
		// The long readings mix with double baselines, so the delta keeps fractions: 1536 new
		// bytes give 1.5 KB.
		if(lastRxBytes > 0) 
		{
			downloadDeltaKb = (totalRxBytes - lastRxBytes) / 1024;
		} 
		else 
		{
			downloadDeltaKb = 0;
		}
		if(lastTxBytes > 0) 
		{
			uploadDeltaKb = (totalTxBytes - lastTxBytes) / 1024;
		} 
		else 
		{
			uploadDeltaKb = 0;
		}
		// Refreshes the month record and today's key before reading today's row.
		prepareTodayRecord();
		MonthlyUsage todayUsage = usageDatabase.getUsageByDate(todayKey);
		// With no row for today, nothing is written and the baselines are not advanced, so these
		// bytes carry into the next tick.
		if(todayUsage != null) 
		{
			// Download and upload both add to the WiFi column, and the stored total is recomputed
			// from both columns.
			double wifiSum = todayUsage.getWifi() + downloadDeltaKb + uploadDeltaKb;

			String wifiFinal = wifiSum + "";
			double mobileUsage = todayUsage.getMobile();

			String mobileFinal = mobileUsage + "";
			// The numbers are added before the string concatenation because + is evaluated left to
			// right.
			String allTotalFinal = wifiSum + mobileUsage + "";

			usageDatabase.updateUsage(todayKey, mobileFinal, wifiFinal, allTotalFinal);
			updateTotals(uploadDeltaKb, downloadDeltaKb, wifiSum, mobileUsage);
			// Baselines move only after a successful write.
			lastRxBytes = totalRxBytes;
			lastTxBytes = totalTxBytes;
		}
	}

	/**
	 * Same steps as updateWifiUsage, but it adds the tick's bytes to the mobile column and leaves
	 * WiFi unchanged.
	 */
	public void updateMobileUsage() 
	{
		totalRxBytes = TrafficStats.getTotalRxBytes();
		totalTxBytes = TrafficStats.getTotalTxBytes();
		if(lastRxBytes > 0) 
		{
			downloadDeltaKb = (totalRxBytes - lastRxBytes) / 1024;
		} 
		else 
		{
			downloadDeltaKb = 0;
		}
		if(lastTxBytes > 0) 
		{
			uploadDeltaKb = (totalTxBytes - lastTxBytes) / 1024;
		} 
		else 
		{
			uploadDeltaKb = 0;
		}
		prepareTodayRecord();
		MonthlyUsage todayUsage = usageDatabase.getUsageByDate(todayKey);
		if(todayUsage != null) 
		{
			double mobileSum = todayUsage.getMobile() + uploadDeltaKb + downloadDeltaKb;
			String mobileFinal = mobileSum + "";
			double wifiUsage = todayUsage.getWifi();
			String wifiFinal = wifiUsage + "";
			String allTotalFinal = wifiUsage + mobileSum + "";

			usageDatabase.updateUsage(todayKey, mobileFinal, wifiFinal, allTotalFinal);
			updateTotals(uploadDeltaKb, downloadDeltaKb, wifiUsage, mobileSum);
			lastRxBytes = totalRxBytes;
			lastTxBytes = totalTxBytes;
		}
	}

	@SuppressWarnings("deprecation")
	public void showNotification(double localUploadDeltaKb, 
			double localDownloadDeltaKb, double wifiSum, double mobileSum)
	{
		try
		{
			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this);
			int txtColor = preferences.getInt(AppConstants.notiTextColorValueSetting, AppConstants.defaultNotiTextColor);

			// The notification icon level is the combined KB per second, rounded down, and
			// it selects a level inside the drawable.
			int notiTextValue = (int) (localDownloadDeltaKb + localUploadDeltaKb);
			// A color setting of 1 picks the alternate icon drawable; any other value uses the
			// default one.
			if(txtColor == 1)
			{
				mBuilder.setSmallIcon(R.drawable.notification_between_2, notiTextValue);
			}
			else
			{
				mBuilder.setSmallIcon(R.drawable.notification_between, notiTextValue);
			}
			Bitmap bIcon = BitmapFactory.decodeResource(this.getResources(), R.drawable.app_icon);
			mBuilder.setLargeIcon(bIcon);
			mBuilder.setContentTitle(
					"U: " + (int) localUploadDeltaKb + " KB/s  " + 
							"D: " + (int) localDownloadDeltaKb + " KB/s"
					);
			// The KB sums become one-decimal MB here as well.
			String wifiData = String.format("%.1f", (wifiSum / 1024));
			String mobileData = String.format("%.1f", (mobileSum / 1024));
			mBuilder.setContentText("WiFi: " + wifiData + " MB  Mobile: " + mobileData + " MB");
			mBuilder.setAutoCancel(true);
			mBuilder.setPriority(Notification.PRIORITY_HIGH);
			// Ongoing keeps the user from dismissing it while the meter runs.
			mBuilder.setOngoing(true);
			mBuilder.setWhen(0);
			mBuilder.setContentIntent(PendingIntent
					.getActivity(this, 0, new Intent(this, MainActivity.class), 0));
			Notification notification;
			// build() is used from Jelly Bean on; older releases use the deprecated
			// getNotification.
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
				notification = mBuilder.getNotification();
			else
				notification = mBuilder.build();
			// Hide the small icon shown at the right of the expanded notification
			try
			{
				int iconid = getResources().
						getIdentifier("right_icon", "id", android.R.class.getPackage().getName());
				// getIdentifier returns 0 when the platform has no such id; any other failure,
				// such as a missing content view, is caught so the notification is still posted.
				if (iconid != 0)
				{
					notification.contentView.setViewVisibility(iconid, android.view.View.INVISIBLE);
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}

			// A fixed id makes each tick replace the previous notification rather than add another
			// one.
			notificationManager.notify(5678, notification);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

	}

	public void sendDataBroadcast() 
	{
		Intent intent = new Intent();
		intent.setAction("com.intent.PassedData");
		// Local broadcast: only receivers registered in this process get it.
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	@Override
	public void onDestroy() {
		// Stop the loop first so no tick runs against the destroyed service, then broadcast the
		// restart action.
		handler.removeCallbacks(refreshTask);
		Intent intent = new Intent();
		intent.setAction("com.kunkunsoft.internetmeter.RestartUpdateService");
		sendBroadcast(intent);
		super.onDestroy();
	}
}
