package lorbetec.example.com.supplos_q_track_client.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import lorbetec.example.com.supplos_q_track_client.R;
import lorbetec.example.com.supplos_q_track_client.objects.Machine;
import lorbetec.example.com.supplos_q_track_client.objects.ScheduleItem;

import java.util.ArrayList;

/**
 * Lists a job order's pending schedule items, each under the name of its machine. The list is
 * used as it is, so removing an item from it and notifying removes its row.
 */
public class PendingScheduleItemAdapter extends ArrayAdapter<ScheduleItem> {
    private final Machine[] machines;

    public PendingScheduleItemAdapter(Context context, ArrayList<ScheduleItem> scheduleItems, Machine[] machines) {
        super(context, android.R.layout.simple_list_item_2, android.R.id.text1, scheduleItems);
        this.machines = machines;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        ScheduleItem item = getItem(position);
        // An item whose machine is not in the list shows its machine id instead.
        String machineName = item.optString("machine_id");
        for (Machine machine : machines) {
            if (machine.getId() == item.optInt("machine_id")) {
                machineName = machine.toString();
            }
        }
        ((TextView) view.findViewById(android.R.id.text1)).setText(machineName);
        ((TextView) view.findViewById(android.R.id.text2)).setText(getContext().getString(
                R.string.schedule_item_summary, item.optString("process_id"), item.optString("quantity")));
        return view;
    }
}
