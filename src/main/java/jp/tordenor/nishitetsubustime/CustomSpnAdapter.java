/*
 * Supplies spinner views for SpnDropdownItem entries. getView builds the closed spinner from
 * spn_layout, and getDropDownView builds each open-list row from spn_dropdown_layout. Both fill a
 * name label and a drawable icon from the list given to the constructor.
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

public class CustomSpnAdapter extends ArrayAdapter<SpnDropdownItem> {

    private LayoutInflater inflater;
    private ArrayList<SpnDropdownItem> data;
    SpnDropdownItem item = null;

    public CustomSpnAdapter(Context context, int textViewResourceId,
                            ArrayList<SpnDropdownItem> objects) {
        super(context, textViewResourceId, objects);
        // The same list goes to the superclass and is kept here, so a position from the spinner
        // indexes this list directly.
        data = objects;
        inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }


    /**
     * This only forwards to the superclass. The drop-down rows come from getCustomView, which
     * inflates its own layout instead.
     */
    public void setDropDownViewResource(int resource) {
        super.setDropDownViewResource(resource);
    }

    @Override
    public View getDropDownView(int position, View convertView,
                                ViewGroup parent) {
        return getCustomView(position, convertView, parent);
    }

    private View getCustomView(int position, View convertView, ViewGroup parent) {
        // Each call inflates a new row and ignores convertView, so recycled rows are never reused.
        View row = inflater.inflate(R.layout.spn_dropdown_layout, parent, false);
        TextView label = row.findViewById(R.id.txt_name);
        label.setText(data.get(position).getName());

        ImageView icon = row.findViewById(R.id.img_icon);
        icon.setImageDrawable(data.get(position).getDrawable());
        return row;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = inflater.inflate(R.layout.spn_layout, parent, false);
        // Holds the item that getView displayed last.
        item = data.get(position);
        TextView label = v.findViewById(R.id.txt_name);
        ImageView icon = v.findViewById(R.id.img_icon);

        label.setText(item.getName());
        icon.setImageDrawable(item.getDrawable());
        return v;

    }

}
