/*
 * Lists the districts of a province and city given in the intent and lets the user tick one. The
 * pick is held in static fields so that the launching activity can read it after this one is gone.
 * Confirming does nothing until a district is tapped, then returns to the activity named by
 * "fromActivity". GetFullAddrAndClearCache builds the address text and resets the names.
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

public class DistrictSelectorActivity extends BaseActivity implements View.OnClickListener
{
	/**
	 * 0 means no district chosen yet; reset on each onCreate.
	 */
	public static int sAreaID;
	private int mProvinceSelectID;
	private int mCitySelectID;
	/**
	 * Static so the names outlive this activity; they are read and cleared together by
	 * GetFullAddrAndClearCache.
	 */
	private static String sProvinceSelectName;
	private static String sCitySelectName;
	private static String sDistrictSelectName;
	private String mFromActivity;
	private ArrayList<AddrSelectorListData> mDatas;
	private AddrSelectorListAdapter mAdapter;
	@Override
	@SuppressLint("ResourceAsColor")
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_district_selector);
		AppUtils.SetTitle(this, "选择地区");
		SetRightTopTv4("确定");
		Bundle bundle =  getIntent().getExtras();
		mProvinceSelectID = bundle.getInt("pid");
		mCitySelectID = bundle.getInt("cid");
		sProvinceSelectName = bundle.getString("pname");
		sCitySelectName = bundle.getString("cname");
		mFromActivity = bundle.getString("fromActivity");
		sAreaID = 0 ;
		showDistrictList();
	}
	/**
	 * Must follow a selection, since all three names are concatenated. The province is dropped
	 * when it equals the city: province "A", city "A", district "B" give "AB"; otherwise it is
	 * "P"+"C"+"D".
	 */
	public static String GetFullAddrAndClearCache()
	{
		String addr = null;
		if(sProvinceSelectName.equals(sCitySelectName))
		{
			addr = sCitySelectName + sDistrictSelectName;
		}
		else
		{
			addr = sProvinceSelectName+sCitySelectName + sDistrictSelectName;
		}
		sProvinceSelectName = null;
		sCitySelectName = null;
		sDistrictSelectName = null;
		return addr ;
	}
	private void showDistrictList() 
	{
		// When null, no list is set up and nothing can be chosen.
		JSONArray districts = AreaConfig.GetDistricts(mProvinceSelectID, mCitySelectID);
		if(districts != null)
		{
			mDatas = new ArrayList<AddrSelectorListData>();
			for(int i = 0 ; i < districts.length() ; i++)
			{	
				// An entry that fails to parse is skipped and the rest are still listed.
				try
				{
					JSONObject district = districts.getJSONObject(i);
					if(district != null)
					{
						String name = district.getString("text");
						int  id     = district.getInt("id");
						AddrSelectorListData d = new AddrSelectorListData();
						d.setName(name); 
						d.setId(id);
						mDatas.add(d);
					}
				}
				catch(JSONException e)
				{
					e.printStackTrace();
				}
			}
			
			ListView lv = (ListView) findViewById(R.id.districtSelectorList);
			mAdapter = new AddrSelectorListAdapter(DistrictSelectorActivity.this, mDatas);
			lv.setAdapter(mAdapter);
			lv.setCacheColorHint(0);
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() 
			{
				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1,int arg2, long arg3) 
				{
					// The click position indexes mDatas directly, as the adapter shows the entries
					// in that order.
					sAreaID = mDatas.get(arg2).getId();
					sDistrictSelectName = mDatas.get(arg2).getName();
					mAdapter.RefreshRadioButtonState(arg0, arg2);
				}
			});
		}
	}
	@Override
	public void onClick(View v)
	{
		super.onClick(v);
		switch(v.getId())
		{
		case R.id.rightTvBtn4:
			{
				if(sAreaID != 0)
				{
					gotoSuitActivity();
				}
				break ;
			}
		default:
			break ;
		}
	}
	private void gotoSuitActivity()
	{
		// Any other or unknown caller name leaves the user on this screen.
		if(mFromActivity.equals("ReserveBookActivity"))
		{
			gotoReserveBookActivity();
		}
		else if(mFromActivity.equals("AddContactActivity"))
		{
			gotoAddContactActivity();
		}
		else if(mFromActivity.equals("ExpressInfoActivity"))
		{
			gotoExpressInfoActivity();
		}
	}
	private void gotoExpressInfoActivity()
	{
		Intent  intent = new Intent(this, ExpressInfoActivity.class);
		// If the target is already in the task, CLEAR_TOP closes the activities above it, this one
		// included.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}
	private void gotoAddContactActivity()
	{
		Intent  intent = new Intent(this,AddContactActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}
	private void gotoReserveBookActivity()
	{
		Intent  intent = new Intent(this,ReserveBookActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}
	
}
