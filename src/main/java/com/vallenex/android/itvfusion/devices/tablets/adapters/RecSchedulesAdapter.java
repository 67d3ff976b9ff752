/*
 * Shows a flat list of recording tasks as rows that look like a tree. Each row is a task forced to
 * single, a master task, or a sub-item under the nearest master above it. Each kind sets its own
 * tree icon, add or remove button, title line, subtitle line and background. Rows cannot be
 * clicked; only each row's button reacts, and it carries its task and the shared details object as
 * tags. Times are formatted in the device locale from a start in milliseconds and a duration in
 * seconds.
 */
package com.vallenex.android.itvfusion.devices.tablets.adapters;

import android.content.Context;
import androidx.annotation.NonNull;
import androidx.core.view.ViewCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.vallenex.android.interfaces.VideoDetails;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.remotescheduler.ExtendedRecTask;
import com.vallenex.android.remotescheduler.RecTask;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * Adapter for displaying recording schedules
 */
public class RecSchedulesAdapter extends ArrayAdapter<ExtendedRecTask> {
    /**
     * This details object is attached to every row's button, next to that row's task.
     */
    private final VideoDetails mDetails;
    /**
     * One listener serves every button and receives the tagged task and details through the
     * clicked view.
     */
    private View.OnClickListener mListener;

    public RecSchedulesAdapter(Context context, int layout, List<ExtendedRecTask> list, VideoDetails details) {
        super(context, layout, list);
        mDetails = details;
    }

    public void setOnClickListener(View.OnClickListener listener) {
        mListener = listener;
    }

    @Override
    public boolean isEnabled(int position) {
        // Every row is disabled, so taps on a row do nothing and all actions go through its
        // button.
        return false;
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        if (convertView == null) {
            // The row is inflated without a parent, so layout params on the XML root are not
            // applied.
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.rec_schedule_item, null);
        }
        ExtendedRecTask task = getItem(position);
        ImageView actionView, button = (ImageView) convertView.findViewById(R.id.rec_schedule_item_button);
        // The forced-single check runs first, so such a task is shown as a standalone row even if
        // it is also a master task.
        if (task.isForcedToSingle()) {
            String title = task.getTitle();
            if (title == null || title.equals("")) {
                ((TextView) convertView.findViewById(R.id.rec_schedule_item_name)).setText(R.string.no_title);
            } else {
                ((TextView) convertView.findViewById(R.id.rec_schedule_item_name)).setText(title);
            }
            String deviceName = task.getDeviceName();
            long start = task.getStartDateTime();
            // The duration is given in seconds and converted to milliseconds. For example, a start
            // at 20:00 with a duration of 5400 gives an end of 21:30.
            long end = task.getStartDateTime() + (task.getDuration() * 1000L);
            String value = SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT).format(new Date(start)) + " - "
                    + SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT).format(new Date(end));
            // Without a device name, the unknown-device text leads the time range.
            if (deviceName != null) {
                value = getContext().getString(R.string.rec_schedule_on) + " " + deviceName + ", " + value;
            } else {
                value = getContext().getString(R.string.rec_schedule_on_unknown) + ", " + value;
            }
            ((TextView) convertView.findViewById(R.id.rec_schedule_item_time)).setText(value);
            // An enabled task shows the remove button and the recording icon; a disabled one shows
            // the add button and the disabled icon.
            if (task.isEnabled()) {
                button.setImageResource(R.drawable.remove_item);
                actionView = (ImageView) convertView.findViewById(R.id.rec_schedule_item_tree);
                actionView.setImageResource(R.drawable.rec);
            } else {
                button.setImageResource(R.drawable.add_item);
                actionView = (ImageView) convertView.findViewById(R.id.rec_schedule_item_tree);
                actionView.setImageResource(R.drawable.rec_disabled);
            }
            convertView.setBackgroundResource(R.drawable.rec_schedule_master_bg);
        } else if (task.isMasterTask()) {
            if (task.isSeries()) {
                actionView = (ImageView) convertView.findViewById(R.id.rec_schedule_item_tree);
                actionView.setImageResource(R.drawable.rec_ser);
            } else {
                actionView = (ImageView) convertView.findViewById(R.id.rec_schedule_item_tree);
                actionView.setImageResource(R.drawable.rec);
            }
            if (task.isForcedToSingle() && !task.isEnabled()) {
                // Disabled single task
                button.setImageResource(R.drawable.add_item);
            } else {
                // Active master task
                button.setImageResource(R.drawable.remove_item);
            }
            String title = task.getTitle();
            if (title == null || title.equals("")) {
                ((TextView) convertView.findViewById(R.id.rec_schedule_item_name)).setText(R.string.no_title);
            } else {
                ((TextView) convertView.findViewById(R.id.rec_schedule_item_name)).setText(title);
            }
            String deviceName = task.getDeviceName();
            String value;
            if (deviceName != null) {
                // Master rows show only the device; dates and times appear on their sub-item rows.
                value = getContext().getString(R.string.rec_schedule_on) + " " + deviceName;
            } else {
                value = getContext().getString(R.string.rec_schedule_on_unknown);
            }
            ((TextView) convertView.findViewById(R.id.rec_schedule_item_time)).setText(value);
            convertView.setBackgroundResource(R.drawable.rec_schedule_master_bg);
        } else {
            // Sub-item of a master task
            if (position != (getCount() - 1) && !getItem(position + 1).isMasterTask()) {
                if (task.isEnabled()) {
                    actionView = (ImageView) convertView.findViewById(R.id.rec_schedule_item_tree);
                    actionView.setImageResource(R.drawable.rec_subitem);
                } else {
                    actionView = (ImageView) convertView.findViewById(R.id.rec_schedule_item_tree);
                    actionView.setImageResource(R.drawable.rec_subitem_disabled);
                }
            } else {
                if (task.isEnabled()) {
                    actionView = (ImageView) convertView.findViewById(R.id.rec_schedule_item_tree);
                    actionView.setImageResource(R.drawable.rec_subitem_endlist);
                } else {
                    actionView = (ImageView) convertView.findViewById(R.id.rec_schedule_item_tree);
                    actionView.setImageResource(R.drawable.rec_subitem_endlist_disabled);
                }
            }
            if (task.isEnabled()) {
                button.setImageResource(R.drawable.remove_subitem);
            } else {
                button.setImageResource(R.drawable.add_subitem);
            }

            ((TextView) convertView.findViewById(R.id.rec_schedule_item_name)).setText(getEventDate(task));
            ((TextView) convertView.findViewById(R.id.rec_schedule_item_time)).setText(getEventDuration(task));
            // Only the current task is highlighted. Other sub-items have their background cleared
            // because the row may be a recycled master row.
            if (task.isCurrentTask()) {
                convertView.setBackgroundResource(R.drawable.rec_schedule_current_bg);
            } else {
                ViewCompat.setBackground(convertView, null);
            }
        }
        // The tags and the listener are set again on every bind so a recycled button acts on this
        // row's task.
        button.setTag(R.id.recording_task, task);
        button.setTag(R.id.detailed_object, mDetails);
        button.setOnClickListener(mListener);
        return convertView;
    }

    /**
     * Returns the event_on label followed by the start date in the locale's medium date format.
     */
    private String getEventDate(RecTask task) {
        long start = task.getStartDateTime();
        return getContext().getString(R.string.rec_schedule_event_on) + " "
                + SimpleDateFormat.getDateInstance(SimpleDateFormat.MEDIUM).format(new Date(start));
    }

    /**
     * Converts the duration the same way as the single-task row: seconds times 1000 added to the
     * start in milliseconds, shown as a short time range after the duration label.
     */
    private String getEventDuration(RecTask task) {
        long start = task.getStartDateTime();
        long end = task.getStartDateTime() + (task.getDuration() * 1000L);
        return getContext().getString(R.string.rec_schedule_duration) + " "
                + SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT).format(new Date(start)) + " - "
                + SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT).format(new Date(end));
    }
}
