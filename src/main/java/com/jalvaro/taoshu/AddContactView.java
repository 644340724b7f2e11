package com.jalvaro.taoshu;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * Binds the address form widgets in the parent activity's layout to a private AddrSettingListData
 * copy. Text watchers write every edit into that copy, and clicks open the province selector,
 * toggle the default flag or go to AddressSettingActivity. On resume, a district id handed over
 * through the static DistrictSelectorActivity.sAreaID is applied once and then reset. SetContact
 * then shows either a read-only summary of a saved address or the editable form. The constructors
 * call findViewById, so the activity's content view must already be set.
 */
public class AddContactView
{
	private EditText mNameEdit;
    private EditText mPhoneEdit;
    private EditText mDetailAddrEdit;
    private RelativeLayout mAddrSelectorView;
    private RadioButton mDefaultRadioButton;
    private Activity mParentActivity;
    /**
     * The view's own copy of the address; the caller's object is only read at construction and on
     * SetAddrData.
     */
    private AddrSettingListData mData ;
    private String mFromActivity;
    private RelativeLayout mDefaultLayout;
    /**
     * Set when the user leaves for AddressSettingActivity, so the next onResume reloads from
     * ContactData.
     */
    private boolean mIsChangeAddr;
    /**
     * True only when the four-argument constructor receives data with a nonzero id; it forces the
     * editable form even for a saved address.
     */
    private boolean mIsEdit = false;
    private LinearLayout mAddContactLayout;
    private LinearLayout mdefaultContactLayout;
    /**
     * Seeds from ContactData's default entry, and mIsEdit stays false, so a default with a nonzero
     * id is shown as a summary.
     */
    public AddContactView(Activity activity, Handler handler,String fromActivity)
	{		
    	AddrSettingListData dData = ContactData.GetDefaultData();
    	init(activity,handler,fromActivity, dData);
	}
    
    public AddContactView(Activity activity, Handler handler,String fromActivity, AddrSettingListData data)
   	{
    	  if(data != null ){
    		  mIsEdit = (data.getAddrId() != 0);
    	  }
   		  init(activity,handler,fromActivity, data);
   	}
    private void init(Activity activity, Handler handler,String fromActivity, AddrSettingListData data)
	{
    	mIsChangeAddr = false;
		// A fresh object, so edits never touch the caller's instance; with null data it keeps its
		// defaults (id 0, empty strings).
		mData = new AddrSettingListData();	
		if(data != null){
			data.copyTo(mData);
		}	
		mFromActivity = fromActivity;
		mParentActivity = activity;
		mNameEdit = (EditText)mParentActivity.findViewById(R.id.addContactName);
		mPhoneEdit = (EditText)mParentActivity.findViewById(R.id.addContactPhone);
		mAddrSelectorView = (RelativeLayout)mParentActivity.findViewById(R.id.loxuanzeshengfen);
		mDetailAddrEdit = (EditText)mParentActivity.findViewById(R.id.addDetialAddr);
		mDefaultLayout = (RelativeLayout)mParentActivity.findViewById(R.id.loshezhimoren);
		mDefaultRadioButton = (RadioButton)mParentActivity.findViewById(R.id.RadioButtonSheZhiMoRen);
		
		// Initial text is set before the watchers are attached, so filling the fields does not
		// re-run the setters.
		mNameEdit.setText(mData.getName());		
		mPhoneEdit.setText(mData.getPhone());
		mDetailAddrEdit.setText(mData.getDetailAddr());
		
		mNameEdit.addTextChangedListener(new TextWatcher() 
		{

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count)
			{
				 // Each keystroke is mirrored into mData, so GetAddrData and isArgValid always see
				 // the current form contents.
				 mData.setName(s.toString());		
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after)
			{
				
			}
			@Override
			public void afterTextChanged(Editable s)
			{
				
			}
		});
		
		mPhoneEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count)
			{
				 mData.setPhone(s.toString());		
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after)
			{
				
			}
			@Override
			public void afterTextChanged(Editable s)
			{
				
			}
		});
		
		mDetailAddrEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count)
			{
				 mData.setDetailAddr(s.toString());		
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after)
			{
				
			}
			@Override
			public void afterTextChanged(Editable s)
			{
				
			}
		});
		
		// One listener is shared by four views and dispatches on view id.
		View.OnClickListener listener = new View.OnClickListener() 
		{
			
			@Override
			public void onClick(View v)
			{	
				switch (v.getId()) 
				{
					case R.id.loxuanzeshengfen:
						{
							gotoAddrSelectorActivity();		
						}
						 break;		
					case R.id.loshezhimoren:
					// Tapping the row or the radio button toggles the same flag.
					case R.id.RadioButtonSheZhiMoRen:
					{
						setDefault();
					}					    
					    break;
					case R.id.changeAddrBtn:
					{
						mIsChangeAddr = true;
						AppUtils.GotoActivity(mParentActivity, AddressSettingActivity.class);
					}
					default:
						break;
				}	
			}		
		};
		mDefaultLayout.setOnClickListener(listener);
		mDefaultRadioButton.setOnClickListener(listener);
		mAddrSelectorView.setOnClickListener(listener);
		mParentActivity.findViewById(R.id.changeAddrBtn).setOnClickListener(listener);
		
		mAddContactLayout = (LinearLayout)mParentActivity.findViewById(R.id.AddContactLayout);
		// Both layouts start hidden; SetContact makes one of them visible.
		mAddContactLayout.setVisibility(View.GONE);
		mdefaultContactLayout = (LinearLayout)mParentActivity.findViewById(R.id.detailContactLayout);
		mdefaultContactLayout.setVisibility(View.GONE);		
		
		return ;
	}   
   
	public void onResume()
	{
		// A nonzero sAreaID means a new district was picked; it is reset to 0 so it is applied
		// only once.
		if(DistrictSelectorActivity.sAreaID != 0){
    		mData.setAreaId(DistrictSelectorActivity.sAreaID);
    		mData.setAreaAddr(AreaConfig.GetAddrByDistrictId(mData.getAreaId()));
    		DistrictSelectorActivity.sAreaID = 0;
    		mData.setAreaAddr(DistrictSelectorActivity.GetFullAddrAndClearCache());
    	}
		
		if(mIsChangeAddr){
			mIsChangeAddr = false;
			// Coming back from the address list, mData takes ContactData's default if there is
			// one; otherwise every field is blanked, and clearing the EditTexts also fires the
			// watchers.
			if(ContactData.Has()){
				AddrSettingListData data = ContactData.GetDefaultData();
				data.copyTo(mData);				
			}
			else{
				mData.setAddrId(0);
				mData.setAreaId(0);
				mData.setAreaAddr("");
				mData.setPhone("");
				mData.setName("");
				mData.setDetailAddr("");
				mNameEdit.setText("");
				mPhoneEdit.setText("");
				mDetailAddrEdit.setText("");
			}
			
		}
		
		// Runs on every resume, because the area or the whole address may have changed while away.
		SetContact();
	}
	
	public boolean isArgValid()
	{
		// All four fields are required, e.g. area 12, name "A" and an empty phone gives false.
		if(mData.getAreaId() == 0){
			return false;
		}
		if(mData.getName().isEmpty()){
			return false;
		}
		if(mData.getPhone().isEmpty()){
			return false;
		}
		
		if(mData.getDetailAddr().isEmpty()){
			return false;
		}
		
		return true;
	}
	
	private void setDefault()
	{
		// Flips the stored flag and sets the radio button to match, so tapping a checked button
		// unchecks it.
		boolean def = mData.getDefault();
		boolean nDef = !def;
		mData.setDefault(nDef);
		mDefaultRadioButton.setChecked(nDef);	
	}
	
	private void gotoAddrSelectorActivity()
	{
		Bundle bdl = new Bundle();
		// Tells ProvinceSelectorActivity which screen opened it.
		bdl.putString("fromActivity", mFromActivity);
		Intent intent = new Intent(mParentActivity, ProvinceSelectorActivity.class);
		intent.putExtras(bdl);
		mParentActivity.startActivity(intent);
	}
	
	public AddrSettingListData GetAddrData()
	{
		// Returns the live instance, not a copy, so changes by the caller change the form's data.
		return mData;
	}
	
	public void SetAddrData(AddrSettingListData data)
	{
		if(data != null){
			data.copyTo(mData);
		}
	}
	
	public String GetDetailAddr()
	{
		return (mData == null)?"":mData.getDetailAddr();
	}
	
	public void SetContact()
	{
		// The summary shows only for a saved address outside edit mode, e.g. id 5 from the
		// three-argument constructor gives the summary, while id 5 passed to the four-argument one
		// gives the form.
		if((mData.getAddrId() != 0) && (!mIsEdit)){
			String name = mData.getName();		
			String addr = mData.getFullAddr();
			Debug.LogError("full " + addr);
			mdefaultContactLayout.setVisibility(View.VISIBLE);
			mAddContactLayout.setVisibility(View.GONE);
			TextView tv = (TextView)mParentActivity.findViewById(R.id.reserveBookShouHuoRen);
			tv.setVisibility(View.VISIBLE);
			tv.setText(name);
			tv =(TextView)mParentActivity.findViewById(R.id.reserveBookPhone);
			tv.setVisibility(View.VISIBLE);
			tv.setText(mData.getPhone());
			tv = (TextView)mParentActivity.findViewById(R.id.reserveBookAddress);
			tv.setVisibility(View.VISIBLE);
			tv.setText(addr);
		}
		else{
			mdefaultContactLayout.setVisibility(View.GONE);
			mAddContactLayout.setVisibility(View.VISIBLE);
			String areaName = mData.getAreaAddr();
			TextView tv = (TextView)mParentActivity.findViewById(R.id.suozaidiqu);
			
			// With no area yet, the label is plain; otherwise the area name is added in
			// parentheses.
			if((areaName == null) ||areaName.isEmpty()){
				tv.setText("所在地区");
			}
			else{
				tv.setText("所在地区"+"("+areaName+")");
			}
		}
	}
	
	public void SetTitle(String title)
	{
		// Uses the same test as SetContact, so the title goes to whichever layout is visible; a
		// missing view is skipped.
		if((mData.getAddrId() != 0) && (!mIsEdit)){
			TextView tv = (TextView)mParentActivity.findViewById(R.id.addrTitle2);
			if(tv != null){
				tv.setText(title);
			}
		}
		else{
			TextView tv = (TextView)mParentActivity.findViewById(R.id.addrTitle1);
			if(tv != null){
				tv.setText(title);
			}
		}
	}
	
	
}
