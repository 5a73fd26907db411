/*
 * Builds search-result rows for bus stops. Each getView call fills one search_item row from the
 * BusstopItem at that position, and reuses a recycled row when the list passes one in.
 */
package jp.tordenor.nishitetsubustime;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class BusstopAdapter extends ArrayAdapter<BusstopItem> {

    private LayoutInflater inflater;
    private TextView iconId, name, code, city;
    private ImageView icon;

    public BusstopAdapter(Context context, int textViewResourceId, ArrayList<BusstopItem> items) {
        super(context, textViewResourceId, items);
        this.inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }


    public View getView(final int position, View convertView, final ViewGroup parent) {

        // A new row is inflated only when no recycled row is given. A recycled row keeps its views
        // and is refilled below.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.search_item, null);
        }

        // A null item returns the row unchanged, whether it was just inflated or recycled.
        BusstopItem item = getItem(position);
        if (item != null) {
            icon = convertView.findViewById(R.id.img_icon);
            icon.setImageResource(item.getIcon());

            // The icon's drawable resource id is also shown as a decimal number in its own text
            // view.
            iconId = convertView.findViewById(R.id.txt_icon);
            iconId.setText(Integer.toString(item.getIcon()));

            name = convertView.findViewById(R.id.txt_busstop);
            name.setText(item.getName());

            code = convertView.findViewById(R.id.txt_stop_code);
            code.setText(item.getCode());

            city = convertView.findViewById(R.id.txt_city);
            city.setText(item.getCity());
        }

        return convertView;
    }
}
