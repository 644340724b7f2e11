/*
 * Binds chat messages to rows of chat_list_item, each showing one message bubble in one of two
 * columns, an optional time label and, for failed sends, a resend button. ChatActivity creates a
 * new adapter on every rebuild, passing its message list or a reversed copy. The resend button
 * calls back into ChatActivity.ResendMsg. Rows are recycled through a ChatView holder stored as
 * the view's tag.
 */
package com.jalvaro.taoshu;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Renders FMessage items. A message whose fuid equals the current user's uid was received and is
 * shown in fromView; any other is the user's own and is shown in toView.
 */
public class ChatListAdapter extends BaseAdapter{
	private Context context;
	private ArrayList<Object> list = new ArrayList<Object>(); 
	/**
	 * Read only when a row view is first inflated, so it must be set before the list asks for
	 * views, as ChatActivity does right after construction.
	 */
	private boolean	mIsSystemChannel;
	public ChatListAdapter(Context context, ArrayList<Object> list){
		this.context = context;
		this.list = list;
	}	
	
	public void SetIsSystemChannel(boolean val){
		this.mIsSystemChannel = val;
	}
	
	
	class ChatView{	
		TextView getMsgTime;  
		TextView fromView; 
		TextView toView;
		TextView resendBtn;
	}
	
	@Override  
    public int getCount() {  
        return list.size();  
    }  
  
    @Override  
    public Object getItem(int position) {  
        return list.get(position);  
    }  
  
    @Override  
    public long getItemId(int position) {  
        // The position doubles as the id.
        return position;  
    }  

  
	@Override
	public View getView(int position, View convertView, ViewGroup parent){
		
		ChatView cView;
		
		// New rows are inflated and their views looked up once; recycled rows reuse the holder
		// from the tag.
		if(convertView == null){
			cView = new ChatView();
			convertView = LayoutInflater.from(context).inflate(R.layout.chat_list_item, parent, false);
			cView.getMsgTime = (TextView)convertView.findViewById(R.id.getMsgTime);
			cView.fromView = (TextView)convertView.findViewById(R.id.fromMsg);
			cView.toView = (TextView)convertView.findViewById(R.id.toMsg);	
			cView.resendBtn = (TextView)convertView.findViewById(R.id.resendBtn);
			if(!mIsSystemChannel){
				// Outside the system channel, bubbles are capped at 80% of the screen width, e.g.
				// 864 px on a 1080 px screen.
				cView.fromView.setMaxWidth((int)(MainApplication.sScreenWidth*0.8));
				cView.toView.setMaxWidth((int)(MainApplication.sScreenWidth*0.8));
			}
			convertView.setTag(cView);
		}else{
			cView = (ChatView) convertView.getTag();
		}
		
		final FMessage fmsg = (FMessage)list.get(position);
		// A recycled row keeps its previous visibility, so every part is hidden before the current
		// message shows its own.
		cView.fromView.setVisibility(View.GONE);
		cView.toView.setVisibility(View.GONE);
		cView.getMsgTime.setVisibility(View.GONE);

		// 16 dp converted to pixels, e.g. 48 at a density of 3.
		int emojiSize = (int) (16f * MainApplication.sDensity);
		if(String.valueOf(DataManager.myinfo.uid).equals(fmsg.fuid)){
			cView.fromView.setVisibility(View.VISIBLE);
			cView.fromView.setText(fmsg.content);
			EmojiLogic.SpanMyMessage(cView.fromView, fmsg.content, emojiSize);
		}else{
			cView.toView.setVisibility(View.VISIBLE);
			cView.toView.setText(fmsg.content);
			EmojiLogic.SpanMyMessage(cView.toView, fmsg.content, emojiSize);
		}
		// A start_date of 0 means no time label.
		if(fmsg.start_date != 0){
			cView.getMsgTime.setVisibility(View.VISIBLE);
			cView.getMsgTime.setText(AppUtils.GetSuitTime(fmsg.start_date));
		}
		cView.resendBtn.setVisibility(View.GONE);
		// failed messages get a resend button
		if(fmsg.send_State == 1){
			cView.resendBtn.setVisibility(View.VISIBLE);
			cView.resendBtn.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					v.setVisibility(View.GONE);
					// The context must be a ChatActivity, or this cast throws ClassCastException.
					ChatActivity ca = (ChatActivity)ChatListAdapter.this.context;
					ca.ResendMsg(fmsg);
				}
			});
		}

		return convertView;
	}
}
