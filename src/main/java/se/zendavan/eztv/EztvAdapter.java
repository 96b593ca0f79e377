/*
 * Array adapter for the feed list that styles each row by its item's state: date labels are bold
 * italic on dark grey, fetched items bold white, and all others as inflated from list_item.
 */
package se.zendavan.eztv;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

class EztvAdapter extends ArrayAdapter<TorrentItem> {
	private static final int TYPE_NORMAL = 0;
	private static final int TYPE_LABEL = 1;
	private static final int TYPE_FETCHED = 2;
	
	public EztvAdapter(Context context) {
		super(context, R.layout.list_item);
	}
	
	@Override
	public int getViewTypeCount()
	{
		return 3;
	}

	@Override 
	public int getItemViewType(int position) { 
		int ret = TYPE_NORMAL;
		
		TorrentItem ti = getItem(position);
		
		if (ti.isLabelOnly()) {
			ret = TYPE_LABEL;
		} else if (ti.isFetched()) {
			ret = TYPE_FETCHED;
		}
		
		return ret; 
	}
	
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = super.getView(position, convertView, parent);
		
		// The cast needs the list_item layout to be a single TextView, which ArrayAdapter fills
		// with the item's toString().
		TextView tv = (TextView) v;
		
		switch (getItemViewType(position)) {
			case TYPE_LABEL:
				v.setBackgroundColor(Color.DKGRAY);
				tv.setTypeface(tv.getTypeface(), Typeface.BOLD_ITALIC);
				break;
			
			case TYPE_FETCHED:
				tv.setTypeface(tv.getTypeface(), Typeface.BOLD);
				tv.setTextColor(Color.WHITE);
				break;
		}
		
		return v;
	}
}
