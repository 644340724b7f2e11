/*
 * Shows the provinces from AreaConfig as a single-choice list. Once one is tapped, the top-right
 * button opens CitySelectorActivity and passes on the chosen position, its name and the caller's
 * fromActivity value.
 */
package com.jalvaro.taoshu;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProvinceSelectorActivity extends BaseActivity implements View.OnClickListener
{
	private ArrayList<AddrSelectorListData> mDatas;
	private AddrSelectorListAdapter mAdapter;
	private int mProvinceSelectID;
	private String mProvinceSelectName;
	private String mFromActivity; 
	private boolean mIsSelect;
	@SuppressLint("ResourceAsColor") @Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);	
		setContentView(R.layout.activity_province_selector);
		SetTitle("选择省份");	
		SetRightTopTv4("下一步");
		mFromActivity = this.getIntent().getExtras().getString("fromActivity"); 
		mProvinceSelectID = 0;
		mIsSelect = false;
		showProvinceList();
	}
	
	private void showProvinceList()
	{
		JSONArray provinces = AreaConfig.GetProvinces();		
		mDatas = new ArrayList<AddrSelectorListData>();
		// Each array entry needs a text and an id. An entry that throws JSONException is logged
		// and skipped, so the list can be shorter than the array and later positions shift down.
		for(int i = 0; i < provinces.length(); i++)
		{
			try 
			{
				JSONObject province = provinces.getJSONObject(i);
				if(province != null)
				{
					String name = province.getString("text");
					int id = province.getInt("id"); 
					AddrSelectorListData data = new AddrSelectorListData();
					data.setName(name);
					data.setId(id);
					mDatas.add(data);
				}
			} 
			catch (JSONException e) 
			{
				e.printStackTrace();
			}
		}
		
		ListView lv = (ListView)findViewById(R.id.provinceSelectorList);
		mAdapter = new AddrSelectorListAdapter(this, mDatas);
		lv.setAdapter(mAdapter);
		// A cache color hint of 0 makes the list draw with a transparent background while it
		// scrolls.
		lv.setCacheColorHint(0);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{		
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
			{
				mIsSelect = true;
				// Stores the list position, not the entry's id field, and that position is what
				// goes to the next screen as pid.
				mProvinceSelectID = position;
				mProvinceSelectName = mDatas.get(position).getName(); 
				mAdapter.RefreshRadioButtonState(parent, position);
			}
			
		});
	}

	@Override
	public void onClick(View v) 
	{
		super.onClick(v);	
		
		switch(v.getId())
		{
		case R.id.rightTvBtn4:
			gotoCitySelectorActivity();
			break;
		}
	}
	
	private void gotoCitySelectorActivity()
	{
		// Pressing next before any tap does nothing, because mIsSelect stays false until an item
		// is clicked.
		if(mIsSelect)
		{
			Bundle bundle = new Bundle();
			bundle.putInt("pid",mProvinceSelectID); 
			bundle.putString("pname",mProvinceSelectName); 
			bundle.putString("fromActivity",mFromActivity); 
			Intent intent = new Intent(this, CitySelectorActivity.class);
			intent.putExtras(bundle);
			startActivity(intent);
		}
	}
}
