/*
 * Builds list rows for an IncidentList, one per incident, using a row layout resource passed to
 * the constructor. getView inflates a new row on each call, fills in the title and overview texts,
 * and finds the incident's icon drawable by name at runtime. The count and the items come straight
 * from the list, and each row's id is its position.
 */
package com.selnetor.beepbeep;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class SingleTextRowListAdapter extends BaseAdapter {
    Context _context;
    IncidentList _list;
    private int _layoutResourceId;

    public SingleTextRowListAdapter(Context context, int layoutResourceId, IncidentList incidentList) {
        _context = context;
        _list = incidentList;
        _layoutResourceId = layoutResourceId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // convertView is ignored, so a new row is inflated on every call; passing the parent with
        // attachToRoot set to false applies its layout params without adding the row to it.
        View rowView = inflater.inflate(_layoutResourceId, parent, false);
        final Incident incident = _list.get(position);
        final TextView titleView = (TextView) rowView.findViewById(R.id.textViewTitle);
        titleView.setText(incident.getTitle());
        ((TextView) rowView.findViewById(R.id.textViewOverview)).setText(incident.getOverview());
        // The lookup is by name in this app's package, so getIconIdName must match the name of a
        // drawable resource.
        final int id = _context.getResources().getIdentifier(incident.getIconIdName(), "drawable", _context.getPackageName());
        final ImageView imageView = (ImageView) rowView.findViewById(R.id.imageViewIcon);
        imageView.setImageResource(id);
        return rowView;
    }

    @Override
    public int getCount() {
        return _list.size();
    }

    @Override
    public Object getItem(int i) {
        return _list.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Uses the position as the id, so ids change whenever the list is reordered.
        return i;
    }
}
