/*
 * Shows each LocationBalance in a two-line row: the location on the first line and the balance,
 * formatted through the location_balance string, on the second. ArrayAdapter keeps the given list
 * and recycles rows, and getView only overwrites the two texts.
 */
package lorbetec.example.com.supplos_q_track_client.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import lorbetec.example.com.supplos_q_track_client.R;
import lorbetec.example.com.supplos_q_track_client.objects.LocationBalance;

import java.util.ArrayList;

/**
 * Lists a document's balances, one row a location.
 */
public class LocationBalanceAdapter extends ArrayAdapter<LocationBalance> {
    public LocationBalanceAdapter(Context context, ArrayList<LocationBalance> locationBalances) {
        // text1 is passed so the base adapter knows which TextView in simple_list_item_2 to fill;
        // getView overwrites it anyway.
        super(context, android.R.layout.simple_list_item_2, android.R.id.text1, locationBalances);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The base call inflates or reuses the row and puts the item's toString in text1, which is
        // replaced below.
        View view = super.getView(position, convertView, parent);
        LocationBalance locationBalance = getItem(position);
        ((TextView) view.findViewById(android.R.id.text1)).setText(locationBalance.getLocation());
        ((TextView) view.findViewById(android.R.id.text2)).setText(getContext().getString(
                R.string.location_balance, locationBalance.getBalance()));
        return view;
    }
}
