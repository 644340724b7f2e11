/*
 * Second step of an address picker: takes a province id and name plus the name of the starting
 * activity, lists that province's cities from AreaConfig, and lets the user mark one. The "next"
 * button in the title bar forwards the province, the chosen city and the starting activity's name
 * to DistrictSelectorActivity, but only once a city has been picked.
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

public class CitySelectorActivity extends BaseActivity  implements View.OnClickListener  {

	/**
	 * Passed through unchanged to the next step.
	 */
	private String mFromActivity;
	private int mProvinceSelectID;
	private String mProvinceSelectName;
	/**
	 * Row position of the picked city in mDatas, 0 until a row is clicked.
	 */
	private int mCitySelectID;
	private String mCitySelectName;	
	private boolean mIsSelect;
	private ArrayList<AddrSelectorListData> mDatas;
	private AddrSelectorListAdapter mAdapter;
	
	@SuppressLint("ResourceAsColor")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_city_selector);
		
		AppUtils.SetTitle(this, "选择城市");
		SetRightTopTv4("下一步");
		
		Bundle bundle = this.getIntent().getExtras();
		mProvinceSelectID = bundle.getInt("pid");
		mProvinceSelectName = bundle.getString("pname");
		mFromActivity = bundle.getString("fromActivity");

		mCitySelectID = 0; // default
		mIsSelect = false;
		
		showCityList();
	}

	private void showCityList() {
		JSONArray cityJsonArray = AreaConfig.GetCitys(mProvinceSelectID);
		// With no city array, no list is built, mIsSelect stays false, and next does nothing.
		if(cityJsonArray == null)
			return;
		
        mDatas = new ArrayList<AddrSelectorListData>();  
        for(int i=0;i<cityJsonArray.length();i++){  
        	// A row that fails to parse is logged and skipped, so positions in mDatas can differ
        	// from the JSON array's indices.
        	try {
				JSONObject cityJson = cityJsonArray.getJSONObject(i);
				if(cityJson != null){
					String name = cityJson.getString("text");
					int id = cityJson.getInt("id");
					AddrSelectorListData d = new AddrSelectorListData();
					d.setName(name);
					d.setId(id);
					this.mDatas.add(d);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}   	
        } 
        ListView lv = (ListView)this.findViewById(R.id.citySelectorList);
        mAdapter = new AddrSelectorListAdapter(this, mDatas);  
        lv.setAdapter(mAdapter);  
        lv.setCacheColorHint(0);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
          @Override
          public void onItemClick(AdapterView<?> parent, View view, final int position,long id) {
        	  mIsSelect = true;
        	  mCitySelectID = position;
        	  mCitySelectName = mDatas.get(position).getName();
        	  mAdapter.RefreshRadioButtonState(parent,position);
          }  
    	});	
	}  
	
	@Override
	public void onClick(View v) {
		// super.onClick runs first for every click.
		super.onClick(v);
		switch (v.getId()) {
			case R.id.rightTvBtn4:
				gotoDistrictSelectorActivity();
				break;
		}
	}

	private void gotoDistrictSelectorActivity() {
		// Next is ignored until a city row has been clicked.
		if(!mIsSelect)
			return;
		Bundle bundle = new Bundle();
		bundle.putInt("pid", mProvinceSelectID);
		bundle.putInt("cid", mCitySelectID);
		bundle.putString("pname", mProvinceSelectName);
		bundle.putString("cname", mCitySelectName);
		bundle.putString("fromActivity", this.mFromActivity);
		Intent intent = new Intent(this, DistrictSelectorActivity.class);
		intent.putExtras(bundle );		
		this.startActivity(intent);
	}

}
