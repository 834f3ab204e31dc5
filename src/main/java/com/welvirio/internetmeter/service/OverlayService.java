/*
 * Shows a draggable floating window over other apps with download and upload values, and
 * optionally a total, built from a layout and styled from stored settings in onCreate. A repeating
 * handler task copies the speeds and total that UpdateService keeps in static fields into the text
 * views, and widens every row to the widest text measured so far. Touch handling moves the window
 * through the shared layout parameters and stores the drop point, which the next onCreate
 * restores. A long press on any value or icon opens MainActivity, and onDestroy stops the task and
 * broadcasts a restart action.
 */
package com.welvirio.internetmeter.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welvirio.internetmeter.MainActivity;
import com.welvirio.internetmeter.R;
import com.welvirio.internetmeter.util.AppConstants;
import com.welvirio.internetmeter.util.PreferenceHelper;

public class OverlayService extends Service implements View.OnLongClickListener, View.OnTouchListener 
{
	private LinearLayout valueWrapper;
	/**
	 * Static, so the overlay views can be reached without the service instance; each onCreate
	 * replaces them.
	 */
	public static LinearLayout parentOverlayLayout;
	public static View overlayView;
	private LayoutInflater layoutInflater;

	public static WindowManager windowManager;
	private ImageView downloadIcon;
	private TextView downloadValue;
	private ImageView uploadIcon;
	private TextView uploadValue;
	private ImageView totalIcon;
	private TextView totalValue;

	private RelativeLayout totalWrapper;
	private RelativeLayout downloadWrapper;
	private RelativeLayout uploadWrapper;

	/**
	 * Widest value text measured so far, in pixels; it only grows, starting again at 1 on each
	 * onCreate.
	 */
	private int maxTextWidth = 1;

	private Handler handler;
	/**
	 * Delay between widget refreshes, read once in onCreate with a default of 1000 ms.
	 */
	private long refreshIntervalMs;

	/**
	 * Static and shared: the constructor points it at a fresh params object, and onCreate, onTouch
	 * and the window manager all read and change its x and y.
	 */
	private static WindowManager.LayoutParams overlayLayoutParams;
	/**
	 * Window position and raw finger position captured on ACTION_DOWN; each move is applied as an
	 * offset from these.
	 */
	private int dragStartY;
	private int dragStartX;
	private float touchStartRawX;
	private float touchStartRawY;

	private boolean showTotal;

	private PreferenceHelper preferences;

	@Override
	public IBinder onBind(Intent intent) 
	{
		// Not bindable; the service is only started.
		return null;
	}

	public OverlayService()
	{
		// Wrap-content window of the system alert type that never takes focus, so key input still
		// goes to the app underneath, laid out against the whole screen.
		defaultLayoutParams = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
				WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
				PixelFormat.TRANSLUCENT);
		overlayLayoutParams = defaultLayoutParams;
	}

	@Override
	public void onCreate() 
	{
		super.onCreate();
		// Any exception skips the rest of the setup, including addView, so the window is left
		// unattached while the service keeps running.
		try
		{
			maxTextWidth = 1;
			preferences = PreferenceHelper.getInstance(OverlayService.this);
			refreshIntervalMs = preferences.getLong(AppConstants.timeIntervalNotification, 1000);
			windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
			layoutInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Created on the thread running onCreate, so the update task runs on that thread's
			// looper and may touch the views.
			handler = new Handler();

			overlayView = layoutInflater.inflate(R.layout.service_overlay, null);
			parentOverlayLayout = (LinearLayout) overlayView.findViewById(R.id.parent_overlay_widget_ll);
			parentOverlayLayout.setLongClickable(true);
			parentOverlayLayout.setClickable(true);
			
			downloadValue = (TextView) overlayView.findViewById(R.id.widget_download_value_tv);
			downloadIcon = (ImageView) overlayView.findViewById(R.id.widget_download_icon_iv);
			uploadValue = (TextView) overlayView.findViewById(R.id.widget_upload_value_tv);
			uploadIcon = (ImageView) overlayView.findViewById(R.id.widget_upload_icon_iv);
			totalIcon = (ImageView) overlayView.findViewById(R.id.widget_total_icon_iv);
			totalValue = (TextView) overlayView.findViewById(R.id.widget_total_value_tv);

			uploadWrapper = (RelativeLayout) overlayView.findViewById(R.id.widget_upload_wrapper);
			downloadWrapper = (RelativeLayout) overlayView.findViewById(R.id.widget_download_wrapper);
			totalWrapper = (RelativeLayout) overlayView.findViewById(R.id.widget_total_wrapper);

			// Setting a long-click listener makes each child long-clickable, so a child consumes
			// its own touches; each therefore also needs the drag listener, or dragging from it
			// would do nothing.
			downloadValue.setOnLongClickListener(this);
			downloadIcon.setOnLongClickListener(this);
			uploadValue.setOnLongClickListener(this);
			uploadIcon.setOnLongClickListener(this);
			totalIcon.setOnLongClickListener(this);
			totalValue.setOnLongClickListener(this);

			downloadValue.setOnTouchListener(this);
			downloadIcon.setOnTouchListener(this);
			uploadValue.setOnTouchListener(this);
			uploadIcon.setOnTouchListener(this);
			totalIcon.setOnTouchListener(this);
			totalValue.setOnTouchListener(this);

			valueWrapper = (LinearLayout) overlayView.findViewById(R.id.value_wrapper_ll);
			parentOverlayLayout.setOnTouchListener(this);
			parentOverlayLayout.setOnLongClickListener(this);
			// Stored as a string; any value other than "true", ignoring case, hides the total row.
			showTotal = Boolean.parseBoolean(preferences.getString(AppConstants.totalDataUsageSetting, "false"));
			if(!showTotal)
			{
				totalWrapper.setVisibility(View.GONE);
				totalIcon.setVisibility(View.GONE);
			}
			else
			{
				totalWrapper.setVisibility(View.VISIBLE);
				totalIcon.setVisibility(View.VISIBLE);
			}
			String iconSetting = 
					preferences.getString(AppConstants.widgetIconHorizontal, "false");
			if(iconSetting.equalsIgnoreCase("true"))
				valueWrapper.setOrientation(LinearLayout.HORIZONTAL);
			else
				valueWrapper.setOrientation(LinearLayout.VERTICAL);

			int paddingValue = 
					preferences.getInt(AppConstants.widgetPaddingValueSetting, AppConstants.defaultWidgetPadding);
			// Settings hold dp; a stored padding of 1 dp on a density 2.0 screen becomes 2 px
			// after truncation.
			paddingValue = (int) dpToPx(this, paddingValue);
			// The same pixel value is used as the margin on all four sides.
			LinearLayout.LayoutParams padParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
			padParams.setMargins(paddingValue, paddingValue, paddingValue, paddingValue);
			valueWrapper.setLayoutParams(padParams);

			int textsize = 
					preferences.getInt(AppConstants.widgetTextSizeSetting, AppConstants.defaultWidgetTextSize);
			// Sizes are applied in sp, so they follow the user's font scale.
			downloadValue.setTextSize(TypedValue.COMPLEX_UNIT_SP, textsize);
			uploadValue.setTextSize(TypedValue.COMPLEX_UNIT_SP, textsize);
			if(showTotal)
				totalValue.setTextSize(TypedValue.COMPLEX_UNIT_SP, textsize);

			// Icons are square: width and height both take the converted size.
			int iconSize = preferences.getInt(AppConstants.widgetIconSizeSetting, AppConstants.defaultWidgetIconSize);
			iconSize = (int) dpToPx(this, iconSize);
			ViewGroup.LayoutParams params = uploadIcon.getLayoutParams();
			params.height = iconSize;
			params.width = iconSize;
			uploadIcon.setLayoutParams(params);

			params = downloadIcon.getLayoutParams();
			params.height = iconSize;
			params.width = iconSize;
			downloadIcon.setLayoutParams(params);

			// The total icon is resized only when the total row is shown.
			if(showTotal)
			{
				params = totalIcon.getLayoutParams();
				params.height = iconSize;
				params.width = iconSize;
				totalIcon.setLayoutParams(params);
			}
				
			// Posted before addView but run only after onCreate returns, since it goes through
			// this thread's queue, so the window is attached by the first tick.
			handler.post(updateTask);

			// Restore the position where the user last dropped the widget
			int lastX = preferences.getInt(AppConstants.widgetLastPositionX, 0);
			int lastY = preferences.getInt(AppConstants.widgetLastPositionY, 0);
			// Both fall back to 0 when no drop point was ever stored.
			overlayLayoutParams.x = lastX;
			overlayLayoutParams.y = lastY;
			
			windowManager.addView(overlayView, overlayLayoutParams);

		}
		catch(Exception ex) 
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Converts using the screen density: 10 dp at density 1.5 gives 15.0 px, which callers
	 * truncate to int.
	 */
	public static float dpToPx(Context context, int valueInDp) 
	{
		DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, valueInDp, displayMetrics);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		// Asks the system to recreate the service after it is killed; the intent itself is
		// ignored.
		return Service.START_STICKY;
	}

	private Runnable updateTask = new Runnable() 
	{
		public void run() 
		{
			try
			{
				// Rescheduled first, so an exception below or a disabled widget never stops the
				// loop.
				handler.postDelayed(updateTask, refreshIntervalMs);
				String flag = preferences.getString(AppConstants.widgetEnableFlagSetting, "false");					
				// When the enable setting is anything but "true", the shown values stay as they
				// were.
				if(flag.equals("true"))
				{
					downloadValue.setText(UpdateService.getDownloadSpeed() + " KB/s");
					uploadValue.setText(UpdateService.getUploadSpeed() + " KB/s");
					if(showTotal)
					{
						String dataTotal = UpdateService.totalDataMb + " MB";
						totalValue.setText(dataTotal);
					}

					// Keep all rows as wide as the widest text seen so far
					int textWidth = (int) downloadValue.getPaint().
							measureText(downloadValue.getText().toString());
					if(textWidth > maxTextWidth) 
						maxTextWidth = textWidth;

					textWidth = (int) uploadValue.getPaint().
							measureText(uploadValue.getText().toString());
					if(textWidth > maxTextWidth) 
						maxTextWidth = textWidth;

					if(showTotal)
					{
						textWidth = (int) totalValue.getPaint().
								measureText(totalValue.getText().toString());
						if(textWidth > maxTextWidth) 
							maxTextWidth = textWidth;
					}
					// Width is in pixels and rows never shrink back: after showing "1234 KB/s" the
					// rows keep that width when the text drops to "5 KB/s".
					ViewGroup.LayoutParams params = uploadWrapper.getLayoutParams();
					params.width = maxTextWidth;
					uploadWrapper.setLayoutParams(params);

					params = downloadWrapper.getLayoutParams();
					params.width = maxTextWidth;
					downloadWrapper.setLayoutParams(params);

					if(showTotal)
					{
						params = totalWrapper.getLayoutParams();
						params.width = maxTextWidth;
						totalWrapper.setLayoutParams(params);
					}
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	};

	@Override
	public boolean onTouch(View v, MotionEvent event) 
	{
		switch (event.getAction()) 
		{
		// Remember where the window and finger started, so each move is an absolute offset rather
		// than an accumulated one.
		case MotionEvent.ACTION_DOWN:
			dragStartX = overlayLayoutParams.x;
			dragStartY = overlayLayoutParams.y;
			touchStartRawX = event.getRawX();
			touchStartRawY = event.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			// Window at (10, 20) with the finger down at raw (100, 200): moving to (130, 180) puts
			// the window at (40, 0).
			overlayLayoutParams.x = dragStartX + (int) (event.getRawX() - touchStartRawX);
			overlayLayoutParams.y = dragStartY + (int) (event.getRawY() - touchStartRawY);
			windowManager.updateViewLayout(overlayView, overlayLayoutParams);
			break;
		case MotionEvent.ACTION_UP:
			// Stores the drop point for the next onCreate, then falls through to the default
			// break.
			preferences.setInt(AppConstants.widgetLastPositionX, overlayLayoutParams.x);
			preferences.setInt(AppConstants.widgetLastPositionY, overlayLayoutParams.y);
		default:
			break;
		}
		// Returning false lets the view's own touch handling run, which is what delivers long
		// clicks.
		return false;
	}

	@Override
	public boolean onLongClick(View v) 
	{
		// The parent layout's id matches none of these cases, so a long press on its padding does
		// nothing.
		switch(v.getId())
		{
		case R.id.widget_upload_icon_iv:
		case R.id.widget_upload_value_tv:
		case R.id.widget_download_icon_iv:
		case R.id.widget_download_value_tv:
		case R.id.widget_total_icon_iv:
		case R.id.widget_total_value_tv:
			Intent i = new Intent(this, MainActivity.class);
			// Needed to start an activity from a service context.
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(i);
			break;
		default:
			break;
		}
		return false;
	}

	/**
	 * Assigned by every constructor call; overlayLayoutParams points at the same object.
	 */
	private static WindowManager.LayoutParams defaultLayoutParams;

	@Override
	public void onDestroy() 
	{
		// Stop the refresh loop first, so the task no longer runs once the service is gone.
		handler.removeCallbacks(updateTask);
		Intent intent = new Intent();
		// Sent under the restart action; whatever receiver handles it decides whether a service
		// comes back.
		intent.setAction("com.kunkunsoft.internetmeter.RestartOverlayService");
		sendBroadcast(intent);
		super.onDestroy();
	}

}
