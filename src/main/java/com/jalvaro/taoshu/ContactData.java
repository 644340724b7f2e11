/*
 * Keeps the user's addresses and the chosen default in static fields shared across the app.
 * SetAddrList rebuilds the list from server contacts, resetDefault keeps every entry's default
 * flag in step with sDefaultAddrId, and Remove chooses a new default when the current default is
 * deleted.
 */
package com.jalvaro.taoshu;

import java.util.ArrayList;

//联系人管理 
public class ContactData {

	private static AddrSettingListData sDefaultAddr;
	private static int sDefaultAddrId = 0;
	private static ArrayList<AddrSettingListData> sAddrDatas;
	
	public static void Clear(){
		sDefaultAddrId = 0;
		sDefaultAddr = null;
		sAddrDatas = null;
	}
	
	public static boolean Has(){
		return sAddrDatas != null && sAddrDatas.size() > 0;
	}
	
	public static int GetDefaultAddrId(){
		return sDefaultAddrId;
	}
	
	public static void SetDefaultAddrId(int defaultId){
		sDefaultAddrId = defaultId;
		resetDefault();
	}
	
	public static AddrSettingListData GetDefaultData(){
		if(!Has())
			return null;
		return sDefaultAddr;
	}
	
	/**
	 * True only above ten entries; for example, eleven entries returns true.
	 */
	public static boolean isOverFlow(){
		return Has() && sAddrDatas.size() > 10;
	}
	
	public static ArrayList<AddrSettingListData> GetAddrList(){
		return sAddrDatas;
	}
	
	/**
	 * The position must be valid and the list non-null.
	 */
	public static void Remove(int position){
		AddrSettingListData data = sAddrDatas.get(position);
		sAddrDatas.remove(position);
		if (data == sDefaultAddr) {
			//原来默认地址被删除，选第一个做默认地址
			if (Has()) {
				sDefaultAddr = sAddrDatas.get(0);
				ContactData.SetDefaultAddrId(sDefaultAddr.getAddrId());
			}else
			{
				sAddrDatas = null;
				ContactData.SetDefaultAddrId(0);
			}
		}
	}
	
	public static void SetAddrList(PersonalContacts pcs){
		// Null or empty input leaves the current list and default unchanged.
		if (pcs == null || pcs.item == null || pcs.item.length== 0) {
			return;
		}
		if (sAddrDatas == null) {
			sAddrDatas = new ArrayList<AddrSettingListData>();
		}
		sDefaultAddr = null;
		sAddrDatas.clear();
		for (int i = 0;i<pcs.item.length;i++)
		{
			PersonalContact pc = pcs.item[i];
			if (pc == null) {
				continue;
			}
			AddrSettingListData data = new AddrSettingListData();
			data.setAddrId(pc.addrid);
			data.setAreaId(pc.areaid);
			data.setName(pc.contact);
			data.setPhone(pc.mobile);
			data.setDetailAddr(pc.address);
			data.setAreaAddr(AreaConfig.GetAddrByDistrictId(pc.areaid));
			boolean isDefault = (pc.def==1);
			data.setDefault(isDefault);
			if (isDefault) {
				sDefaultAddrId = pc.addrid;
				sDefaultAddr = data;
			}
			// The first entry is only a fallback. A flagged entry later in the loop replaces it,
			// so with flags 0,1 the second entry is the default.
			if (i == 0) {
				sDefaultAddr = data;
			}
			sAddrDatas.add(data);
		}
		// With no entry flagged, the first one becomes the default: its id and flag too.
		if (sDefaultAddr != null && !sDefaultAddr.getDefault())
			SetDefaultAddrId(sDefaultAddr.getAddrId());
	}
	
	/**
	 * The default is cleared first, so an id that matches no entry leaves every flag false and
	 * GetDefaultData returning null.
	 */
	private static void resetDefault(){
		sDefaultAddr = null;
		if (!Has()) {
			return;
		}
		for (int i = 0;i<sAddrDatas.size();i++){
			AddrSettingListData data = sAddrDatas.get(i);
			if (data.getAddrId() == sDefaultAddrId) {
				data.setDefault(true);
				sDefaultAddr = data;
			}else
				data.setDefault(false);
		}
	}
}
