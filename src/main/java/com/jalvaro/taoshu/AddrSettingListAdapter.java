/*
 * Adapter for the saved-address list. Each row shows name, phone and full address, with delete,
 * edit and default buttons. Delete and edit clicks are forwarded to AddressSettingActivity, so the
 * context must be that activity or the cast throws. The row position travels in each button's tag.
 * The default radio state lives in the states map keyed by position string: it is seeded from each
 * item's default flag on first bind, then replaced by RefreshRadioButtonState. That method clears
 * all flags, records the chosen address id through ContactData.SetDefaultAddrId, marks the tapped
 * row and redraws.
 */
package com.jalvaro.taoshu;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class AddrSettingListAdapter extends BaseAdapter 
{
	private ArrayList<AddrSettingListData> list = new ArrayList<AddrSettingListData>();
	private Context context;
	/**
	 * Position (as a string) mapped to whether its default radio is checked; after the first bind
	 * it overrides the item's own flag.
	 */
	HashMap<String, Boolean> states = new HashMap<String, Boolean>();  
	public AddrSettingListAdapter(Context context, ArrayList<AddrSettingListData> list)
	{
		this.context = context;
		this.list = list;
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
		AddrSettingListData data = list.get(pos);
		final AddrSettingView cl;
		if (cv == null) 
		{
			cl = new AddrSettingView();			
			LayoutInflater lf = LayoutInflater.from(context);
			cv = lf.inflate(R.layout.addr_setting_list_item, vg, false);		
			cl.mNameView= (TextView) cv.findViewById(R.id.shouhuomingzi);
			cl.mPhoneView = (TextView) cv.findViewById(R.id.shouhuodianhua);
			cl.mAddrView = (TextView) cv.findViewById(R.id.shouhuodizhi);
			
			cl.mDeleteBtn = (Button)cv.findViewById(R.id.deleteAddressBtn);
			cl.mEditBtn = (Button)cv.findViewById(R.id.editAddressBtn);
			cl.mDefBtn = (RadioButton)cv.findViewById(R.id.defaultAddressBtn);
			cv.setTag(cl);
			
			cl.mDeleteBtn.setOnClickListener(new View.OnClickListener() 
			{
			    @Override
			    public void onClick(View v) 
			    {
			    	// The activity reads the position back from the button's tag.
			    	AddressSettingActivity activity = (AddressSettingActivity)context;
			    	activity.onDeleteBtnClick(v);
			    }	
			});
			cl.mEditBtn.setOnClickListener(new View.OnClickListener() 
			{
			    @Override
			    public void onClick(View v) 
			    {
			    	AddressSettingActivity activity = (AddressSettingActivity)context;
			    	activity.onEditBtnClick(v);
			    }			    
			});
		} 
		else 
		{
			cl = (AddrSettingView) cv.getTag();
		}
		// Set on every bind, so a recycled row reports its current position.
		cl.mDeleteBtn.setTag(pos);
		cl.mEditBtn.setTag(pos);
        cl.mNameView.setText(data.getName());
        cl.mPhoneView.setText(data.getPhone());
        cl.mAddrView.setText(data.getFullAddr());
        
        // A new listener is attached on every bind, so it captures this bind's position.
        cl.mDefBtn.setOnClickListener(new View.OnClickListener() {
        	 @Override
		     public void onClick(View v) 
		   {
		    	RefreshRadioButtonState(pos); 
		    }
        });
                  
        boolean res = false;
        // The first bind takes the item's own default flag; later binds use only the map, e.g.
        // after position 2 is chosen, position 0 shows unchecked even if it started as default.
        if(states.get(String.valueOf(pos)) == null){
        	if(data.getDefault()){
        		res = true;
        		states.put(String.valueOf(pos), true);
        	}
        	else{
        		states.put(String.valueOf(pos), false);  
        	}
        	
        }
        else{
        	if(states.get(String.valueOf(pos)) == true){
        		res = true;
        	}
        }
        
        cl.mDefBtn.setChecked(res);
		return cv;
	}

    public void RefreshRadioButtonState(int pos)
    {
    	// Unchecks every position recorded so far.
    	Iterator<String> iterator = states.keySet().iterator();  
    	while(iterator.hasNext())  
		{  
		    String key = iterator.next();  
		    states.put(key, false);  
		} 
    	
    	// Clears the default flag on every item; the chosen row shows as checked through states,
    	// not through its data.
    	for(int i=0; i<list.size(); i++){     	
    		AddrSettingListData adata = list.get(i);
			if(adata.getDefault()){
				adata.setDefault(false);
			}			
		}
    	
    	// list.get throws on an out-of-range position rather than returning null.
    	AddrSettingListData data = list.get(pos);
    	if(data != null){
    		ContactData.SetDefaultAddrId(data.getAddrId());
    	}
    	
    	
    	states.put(String.valueOf(pos), true);
        this.notifyDataSetChanged(); 	
    }
	
	class AddrSettingView
	{
		TextView mNameView;
		TextView mPhoneView;
	    TextView mAddrView;
	    Button mDeleteBtn;
		Button mEditBtn;
		RadioButton mDefBtn;
	}
}
