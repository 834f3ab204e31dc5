/*
 * Holds the preference keys and default values that the services read through PreferenceHelper,
 * plus a check for whether a given service is running. Several settings are read with getString
 * and compared to "true" or "false", so they must be stored as strings.
 */
package com.welvirio.internetmeter.util;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

public class AppConstants
{
	public static String widgetLastPositionX = "widget_last_position_x";
	
	public static String widgetLastPositionY = "widget_last_position_y";
	
	/**
	 * Scans the running services that ActivityManager reports and matches on the fully qualified
	 * class name; returns false when nothing matches or the list is empty.
	 */
	public static boolean isServiceRunning(Context context, Class<?> serviceClass) 
	{
	    ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
	    List<ActivityManager.RunningServiceInfo> list = manager.getRunningServices(Integer.MAX_VALUE);
	    boolean serviceRunning = false;
	    for (int i = 0; i < list.size(); i++) 
	    {
	        if (list.get(i).service.getClassName().equals(serviceClass.getName())) 
	        {
	            serviceRunning = true;
	            break;
	        }
	    }
	    return serviceRunning;
	}
	
	private static String unitKb = "KB";
	
	private static String unitKbSecondary = "KB";
	
	private static String unitKbTertiary = "KB";
	
	public static String appIntroductionFlag = "app_data_introduction_flag";
	
	public static String autoRefreshNotificationSetting = "auto_refresh_data_notification_setting";
	
	public static String showNotificationBarSetting = "show_notification_bar_setting";
	
	public static String timeIntervalNotification = "timeinter_notification";

	public static String totalDataUsageSetting = "total_data_usage_setting";
	
	public static String startFlagSetting = "start_flag_setting";
	
	public static String widgetEnableFlagSetting = "widget_enable_flag_setting";
	
	public static String widgetTextSizeSetting = "widget_text_size_setting";
	
	public static String widgetIconSizeSetting = "widget_icon_size_setting";

	public static String widgetPaddingValueSetting = "widget_padding_value_setting";
	
	/**
	 * Text size in sp and icon size in dp, both applied by OverlayService.
	 */
	public static int defaultWidgetTextSize = 10;
	
	public static int defaultWidgetIconSize = 10;
	
	public static String widgetIconHorizontal = "widget_icon_horizontal";
	
	/**
	 * Margin in dp around the widget's value rows.
	 */
	public static int defaultWidgetPadding = 1;
	
	public static String notiTextColorValueSetting = "noti_text_color_value_setting";
	
	/**
	 * Any value other than 1 selects the default notification icon.
	 */
	public static int defaultNotiTextColor = 0;
}
