/*
 * Adapts stored daily usage rows into list rows of date, wifi, mobile and total figures. Each
 * figure is treated as KB: below 1024 it is shown in KB, and at or above 1024 it is divided into
 * MB. Both cases are rounded to two places by NetworkUtils.roundTo. The row whose date string
 * equals today's formatted date gets the "Today" label and the highlight background. Today is
 * fixed when the adapter is built. Date strings match only if they use the same "EEE, dd MMM" US
 * pattern that the store writes.
 */
package com.welvirio.internetmeter.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welvirio.internetmeter.R;
import com.welvirio.internetmeter.data.MonthlyUsage;
import com.welvirio.internetmeter.util.NetworkUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class DataUsageAdapter extends BaseAdapter {
    private Context context;
    private LayoutInflater inflater;
    private List<MonthlyUsage> records;
    /**
     * The unit and value fields are per-row scratch state, rewritten in getView. The "KB" set in
     * the constructor applies only before any row is drawn.
     */
    private String wifiUnit;
    private String mobileUnit;
    private String totalUnit;
    private String today;
    private double wifiValue;
    private double mobileValue;
    private double totalValue;
    /**
     * The pattern and Locale.US must stay identical to the store's date format, or the today
     * comparison never matches.
     */
    private DateFormat dateFormat;

    public DataUsageAdapter(Context context, List<MonthlyUsage> records) {
        this.wifiUnit = "KB";
        this.mobileUnit = "KB";
        this.totalUnit = "KB";
        this.context = context;
        this.records = records;
        this.inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.dateFormat = new SimpleDateFormat("EEE, dd MMM", Locale.US);
        this.today = this.dateFormat.format(new Date());
    }

    @Override
    public int getCount() {
        return this.records.size();
    }

    @Override
    public Object getItem(int position) {
        return this.records.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MonthlyViewHolder viewHolder;
        if(convertView == null) {
            convertView = this.inflater.inflate(R.layout.row_data_usage_monthly, parent, false);
            viewHolder = new MonthlyViewHolder(convertView);
        } else {
            viewHolder = (MonthlyViewHolder)convertView.getTag();
        }

        try {
            // The getters return boxed Doubles. A null field throws on unboxing and is caught
            // below, so that row's texts are not set.
            this.wifiValue = this.records.get(position).getWifi();
            this.mobileValue = this.records.get(position).getMobile();
            this.totalValue = this.records.get(position).getTotal();
            // Example: a total of 1536.0 becomes 1.5 with unit "MB", and 512.0 stays 512.0 with
            // unit "KB".
            if(this.totalValue >= 1024.0D) {
                this.totalValue = NetworkUtils.roundTo(this.totalValue / 1024.0D, 2);
                this.totalUnit = "MB";
            } else {
                this.totalValue = NetworkUtils.roundTo(this.totalValue, 2);
                this.totalUnit = "KB";
            }

            if(this.wifiValue >= 1024.0D) {
                this.wifiValue = NetworkUtils.roundTo(this.wifiValue / 1024.0D, 2);
                this.wifiUnit = "MB";
            } else {
                this.wifiValue = NetworkUtils.roundTo(this.wifiValue, 2);
                this.wifiUnit = "KB";
            }

            if(this.mobileValue >= 1024.0D) {
                this.mobileValue = NetworkUtils.roundTo(this.mobileValue / 1024.0D, 2);
                this.mobileUnit = "MB";
            } else {
                this.mobileValue = NetworkUtils.roundTo(this.mobileValue, 2);
                this.mobileUnit = "KB";
            }

            // The value and unit are joined with no space, using Double's string form, so 1.5 MB
            // shows as "1.5MB".
            viewHolder.wifiView.setText(this.wifiValue + this.wifiUnit);
            viewHolder.totalView.setText(this.totalValue + this.totalUnit);
            viewHolder.mobileView.setText(this.mobileValue + this.mobileUnit);
            // This is a plain string comparison against the formatted date from construction time.
            // The year is not part of either string.
            if(this.records.get(position).getDate().equals(this.today)) {
                viewHolder.dateView.setText(R.string.Today);
                viewHolder.selectedLayout.setBackgroundColor(this.context.getResources().getColor(R.color.main_highlight_background_color));
            } else {
                viewHolder.dateView.setText("" + this.records.get(position).getDate());
                viewHolder.selectedLayout.setBackgroundColor(this.context.getResources().getColor(R.color.main_default_background_color));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return convertView;
    }

    /**
     * Caches the date, figure and background views of a row for reuse.
     */
    private static class MonthlyViewHolder {
        public TextView dateView;
        public TextView wifiView;
        public TextView mobileView;
        public TextView totalView;
        public LinearLayout selectedLayout;

        public MonthlyViewHolder(View view) {
            this.dateView = (TextView)view.findViewById(R.id.dates_mobiledata);
            this.mobileView = (TextView)view.findViewById(R.id.mobiledata_mobiledata);
            this.wifiView = (TextView)view.findViewById(R.id.wifidata_mobiledata);
            this.totalView = (TextView)view.findViewById(R.id.textView13_mobiledata);
            this.selectedLayout = (LinearLayout)view.findViewById(R.id.selected_layout);
            view.setTag(this);
        }
    }
}
