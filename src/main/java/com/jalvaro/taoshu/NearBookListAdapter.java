/*
 * Adapter for NearBookData rows: the note shows the distance label, the button reads 借入, and the
 * author slot shows the lender's name. Each getter casts, so the list must hold only NearBookData.
 */
package com.jalvaro.taoshu;

import android.content.Context;

import java.util.ArrayList;

public class NearBookListAdapter extends BaseBookListAdapter{

    public NearBookListAdapter(Context context, ArrayList<BaseBookData> data,
            RightBtnClickListener rightbtnlistener) {
        super(context, data, rightbtnlistener);
    }


    @Override
    protected String getNote(BaseBookData data) {
        NearBookData sData=(NearBookData)data;
        return sData.GetDistance();
    }


    @Override
    protected String getBtnText(BaseBookData data) {    
        return "借入";
    }


    @Override
    protected String getAuthorName(BaseBookData data) {
        NearBookData ndata=(NearBookData)data;
        return ndata.getLendName();
    }
}
