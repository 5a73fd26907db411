/*
 * Fills timetable rows from TimetableItem entries with the departure, arrival, bus location or
 * departure time, and route number. Under theme 1, each filled row gets black text and the arrow_b
 * arrow. Then, under any theme, a row whose location text equals the departed string gets grey
 * text and the arrow_g arrow.
 */
package jp.tordenor.nishitetsubustime;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class ListAdapter extends ArrayAdapter<TimetableItem> {

    private LayoutInflater inflater;
    /**
     * These fields are reassigned on every call and only hold the current row's views.
     */
    private TextView location, busNumber, departure, arrival;
    /**
     * A theme number chosen by the caller. Only the value 1 changes how rows are made and
     * coloured.
     */
    private int theme;

    public ListAdapter(Context context, ArrayList<TimetableItem> items, int theme) {
        super(context, 0, items);
        this.theme = theme;
        this.inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null || theme != 1) {
            // Only theme 1 sets every row's colours below, so only its rows are refilled from a
            // recycled view. Other themes inflate each row anew, keeping the layout's colours.
            convertView = inflater.inflate(R.layout.timetable, null);
        }

        TimetableItem item = getItem(position);

        // A null item leaves the row unfilled.
        if (item != null) {
            // 進路（バスの方向）
            departure = convertView.findViewById(R.id.txtDeparture);
            departure.setText(item.getDeparture());
            // 終点
            arrival = convertView.findViewById(R.id.txtArrival);
            arrival.setText(item.getArrival());
            // バスが現在いる場所 or 出発時刻
            location = convertView.findViewById(R.id.txtLocation);
            location.setText(item.getLocation());
            // 系統
            busNumber = convertView.findViewById(R.id.txtBusNumber);
            busNumber.setText(item.getBusNumber());

            ImageView imgArrow = convertView.findViewById(R.id.imgArrow);

            // Only theme 1 sets colours here. Other themes keep the colours from the layout.
            if (theme == 1) {
                departure.setTextColor(Color.parseColor("#000000"));
                arrival.setTextColor(Color.parseColor("#000000"));
                location.setTextColor(Color.parseColor("#000000"));
                busNumber.setTextColor(Color.parseColor("#000000"));
                imgArrow.setImageResource(R.drawable.arrow_b);
            }

            // This check runs after the theme 1 colours, so a departed row ends up grey under
            // every theme. Under theme 1, the black step also clears any grey left on a recycled
            // row from a departed bus.
            if (location.getText().equals(getContext().getString(R.string.txt_departed))) {
                departure.setTextColor(Color.parseColor("#666666"));
                arrival.setTextColor(Color.parseColor("#666666"));
                location.setTextColor(Color.parseColor("#666666"));
                busNumber.setTextColor(Color.parseColor("#666666"));
                imgArrow.setImageResource(R.drawable.arrow_g);
            }
        }

        return convertView;
    }
}
