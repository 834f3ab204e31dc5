/*
 * Adapts a list of per-app usage records into rows showing an app icon, label and data used. For
 * each row it resolves a package name, taken directly for kind 2 and from the uid otherwise. It
 * then looks up the label and icon through PackageManager and formats the byte count as KB or MB.
 * Rows are recycled through a view holder kept in each view's tag. The record list is held by
 * reference, not copied.
 */
package com.welvirio.internetmeter.adapter;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welvirio.internetmeter.R;
import com.welvirio.internetmeter.data.UsageRecord;

import java.util.List;

public class AppUsageAdapter extends BaseAdapter {
    private Context context;
    /**
     * appInfo and packageName are scratch fields overwritten on each getView call. They hold no
     * per-row state.
     */
    private ApplicationInfo appInfo = null;
    private LayoutInflater inflater;
    private String packageName;
    private List<UsageRecord> usages;
    private PackageManager packageManager;

    public AppUsageAdapter(Context context, List<UsageRecord> usages) {
        this.context = context;
        this.usages = usages;
        this.packageManager = context.getPackageManager();
        this.inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return this.usages.size();
    }

    @Override
    public Object getItem(int position) {
        return this.usages.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so ids are not stable if the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        AppViewHolder viewHolder;
        if(convertView == null) {
            convertView = this.inflater.inflate(R.layout.row_app_usage, parent, false);
            viewHolder = new AppViewHolder(convertView);
        } else {
            // The holder constructor stores itself in the tag, so any row inflated by this adapter
            // carries one.
            viewHolder = (AppViewHolder)convertView.getTag();
        }
        // A recycled row is cleared first, so a record that can't be filled shows no other app's
        // data.
        viewHolder.appNameView.setText("");
        viewHolder.usageView.setText("");
        viewHolder.iconView.setImageDrawable(null);

        try {
            // Kind 2 records carry a package name, others only a uid
            if(this.usages.get(position).getKind() == 2) {
                this.packageName = this.usages.get(position).getPackageName();
            } else {
                // Only the first package sharing the uid is shown; a null array throws and is
                // caught, which leaves the row blank.
                this.packageName = this.packageManager.getPackagesForUid(this.usages.get(position).getUid())[0];
            }

            // An empty name skips the fill and leaves the row blank.
            if(this.packageName != null && this.packageName.length() > 0) {
                // getApplicationInfo throws for a package that is not installed. The catch below
                // then leaves the already-cleared row blank.
                this.appInfo = this.packageManager.getApplicationInfo(this.packageName, 0);
                viewHolder.appNameView.setText("" + this.packageManager.getApplicationLabel(this.appInfo));
                long dataUsage = this.usages.get(position).getBytes();
                // 1048576 is 1024 × 1024. For example, 524288 bytes shows as "512.00 KB" and
                // 3145728 bytes as "3.00 MB". String.format uses the default locale, so the
                // decimal separator can differ.
                if(dataUsage < 1048576L) {
                    viewHolder.usageView.setText(String.format("%.2f", dataUsage / 1024.0D) + " KB");
                } else {
                    viewHolder.usageView.setText(String.format("%.2f", dataUsage / 1024.0D / 1024.0D) + " MB");
                }

                viewHolder.iconView.setImageDrawable(this.packageManager.getApplicationIcon(this.appInfo));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return convertView;
    }

    /**
     * Caches the three child views of a row so recycled rows skip the findViewById lookups.
     */
    private static class AppViewHolder {
        public ImageView iconView;
        public TextView appNameView;
        public TextView usageView;

        public AppViewHolder(View view) {
            this.appNameView = (TextView)view.findViewById(R.id.application_name_appdatausage);
            this.usageView = (TextView)view.findViewById(R.id.datause_appdatausage);
            this.iconView = (ImageView)view.findViewById(R.id.app_icon_appdatausage);
            // Ties the holder to the row view so getView can fetch it again when the view is
            // reused.
            view.setTag(this);
        }
    }
}
