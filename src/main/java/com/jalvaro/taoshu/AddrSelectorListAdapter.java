/*
 * Single-choice list adapter: each row shows an AddrSelectorListData name and a radio button.
 * Checked state is kept apart from the data in the states map, keyed by the row position as a
 * string, and getView reads it so recycled rows show the right state. RefreshRadioButtonState
 * clears every recorded entry, marks one position and redraws. GetSelected reports that position,
 * or -1 before any choice.
 */
package com.jalvaro.taoshu;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class AddrSelectorListAdapter extends BaseAdapter 
{
	private ArrayList<AddrSelectorListData> list = new ArrayList<AddrSelectorListData>();
	private Context context;
	/**
	 * Last position passed to RefreshRadioButtonState; -1 until then.
	 */
	private int mSelected;
	/**
	 * Row position (as a string) mapped to its checked state; a position gets an entry the first
	 * time it is bound or selected.
	 */
	HashMap<String, Boolean> states = new HashMap<String, Boolean>();  
	public AddrSelectorListAdapter(Context context, ArrayList<AddrSelectorListData> list)
	{
		this.context = context;
		this.list = list;
		mSelected = -1;
	}

	@Override
	public int getCount()
	{
		return list.size();
	}

	@Override
	public Object getItem(int pos) 
	{
		return list.get(pos);
	}

	@Override
	public long getItemId(int pos) 
	{
		return pos;
	}

	@Override
	public View getView(final int pos, View cv, ViewGroup vg)
	{
		AddrSelectorListData data = list.get(pos);
		final AddrSelectorView cl;
		// A new row inflates the layout and caches its widgets in the tag; a recycled row reuses
		// that holder.
		if (cv == null) 
		{
			cl = new AddrSelectorView();			
			LayoutInflater lf = LayoutInflater.from(context);
			cv = lf.inflate(R.layout.addr_selector_list_item, vg, false);		
			cl.mName= (TextView) cv.findViewById(R.id.listaddressName);
			cl.mRadioButton = (RadioButton) cv.findViewById(R.id.listaddressRadioButton);
			cv.setTag(cl);
		} 
		else 
		{
			cl = (AddrSelectorView) cv.getTag();
		}
        cl.mName.setText(data.getName());
        boolean res = false;
        // The first bind of a position records false; later binds use the stored value.
        if(states.get(String.valueOf(pos)) == null){
        	states.put(String.valueOf(pos), false);  
        }
        else{
        	if(states.get(String.valueOf(pos)) == true){
        		res = true;
        	}
        }
        
        cl.mRadioButton.setChecked(res);
		return cv;
	}

    /**
     * Unchecks every known row, then checks pos; parent is not used.
     */
    public void RefreshRadioButtonState(View parent, int pos)
    {
    	Iterator<String> iterator = states.keySet().iterator();  
    	while(iterator.hasNext())  
		{  
		    String key = iterator.next();  
		    // Only positions already in the map are reset, which is enough because just one is
		    // ever true.
		    states.put(key, false);  
		} 
    	
    	mSelected = pos;
    	states.put(String.valueOf(pos), true);
        this.notifyDataSetChanged(); 	
    }
    
    public int GetSelected()
    {
    	return mSelected;
    }
	
	/**
	 * Row view holder stored in the convertView tag.
	 */
	class AddrSelectorView
	{
		TextView mName;
		RadioButton mRadioButton;
		boolean mstate;
	}
}
