/*
 * Feeds a list view from a list of ServiceKb items, inflating service_kb_list_item rows and
 * filling each one with the item's icon resource, title and subtitle. The list is stored as given
 * and read on every call, so it must be non-null before the view asks for a count.
 */
package com.lantavan.lantavan.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lantavan.lantavan.R;
import com.lantavan.lantavan.model.ServiceKb;

import java.util.ArrayList;

public class ServiceKbListAdapter extends BaseAdapter {
	
	public final String TAG = "ServiceKbListAdapter";
	
	// Context variables
	private Context context = null;
	
	/*
	 * Service items related properties
	 */
	private ArrayList<ServiceKb> service_kb_items = null;
	
	public ServiceKbListAdapter(Context context, ArrayList<ServiceKb> service_kb_items) {
		super();
		this.context = context;
		this.service_kb_items = service_kb_items;
	}
	
	@Override
	public int getCount() {
		return service_kb_items.size();
	}
	
	@Override
	public Object getItem(int position) {
		return service_kb_items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
		
		TextView title;
		TextView subtitle;
	    ImageView icon;
	    
        View v = convertView;
        
        if (v == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated with no parent view; a recycled convertView is reused as it is, and only
            // its three child views are refilled below.
            v = inflater.inflate(R.layout.service_kb_list_item, null);
        }
        
		icon = (ImageView) v.findViewById(R.id.icon);
		title = (TextView) v.findViewById(R.id.title);
		subtitle = (TextView) v.findViewById(R.id.subtitle);
		ServiceKb service_kb_item = service_kb_items.get(position);
		// getIcon is used as a drawable resource ID.
		icon.setImageResource(service_kb_item.getIcon());
		title.setText(service_kb_item.getTitle());
		subtitle.setText(service_kb_item.getSubtitle());
		
        return v;
    }
}
