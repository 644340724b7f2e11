/*
 * Shows a book looked up by ISBN or book id from the launching intent. The user rates it in whole
 * stars, sets a price, picks a category when the book has none and can toggle a praise, then
 * submits it as a new upload or as an edit. Requests go out through RequestManager with
 * mNetHandler, and onHandleNetMsg routes each reply by its message id. The get-book reply fills
 * mUploadBookInfo, which the upload, praise and edit-info actions all read. It also unlocks the
 * upload button and triggers the praise-count request.
 */
package com.jalvaro.taoshu;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadBookActivity extends BaseActivity implements View.OnClickListener{
	private TextView mBookName;
	private TextView mBookAuthor;
	private EditText mPrice;
	private Button mUploadBtn;
	private UploadBook mUploadBookInfo;
	private ProgressDialog mLoadingDialog;
	private RatingBar mRatingBar;
	/**
	 * Star rating chosen by the user; it is 0 until a star is picked, and onUploadBookClick
	 * refuses to upload while it is 0.
	 */
	private int mScore;
	private AlertDialog mAlertDialog;
	/**
	 * Set from the intent's isedit extra; when true, submission calls editbook, which sends no
	 * category, instead of uploadbook.
	 */
	private boolean mIsEdit;
	/**
	 * Text of the spinner row last selected; it stays null until the spinner reports a selection,
	 * and getCategoryIdByText turns null into id 8.
	 */
	private String mSelectCategory;
	private ArrayList<String> mCategoryList;
	
	/**
	 * Maps category ids, stored as the decimal strings "1" to "8", to display names;
	 * getCategoryById and getCategoryIdByText translate in both directions through it.
	 */
	private HashMap<String, String> mCategory;
	@SuppressLint("ResourceAsColor")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_upload_book);
		
		mCategory = new HashMap<String, String>();
		
		mCategory.put("1", "新书");
		mCategory.put("2", "畅销");
		mCategory.put("3", "小说");
		mCategory.put("4", "管理");
		mCategory.put("5", "心理");
		mCategory.put("6", "童书");
		mCategory.put("7", "科技");
		mCategory.put("8", "其他");
		
		// The spinner offers only ids 3 to 8, in that order, so spinner position 0 stands for id 3
		// and position 5 for id 8; ids 1 and 2 are never offered.
		mCategoryList = new ArrayList<String>();
		mCategoryList.add(getCategoryById(3));
		mCategoryList.add(getCategoryById(4));
		mCategoryList.add(getCategoryById(5));
		mCategoryList.add(getCategoryById(6));
		mCategoryList.add(getCategoryById(7));
		mCategoryList.add(getCategoryById(8));
		
		mScore = 0;
		mIsEdit = false;
		mBookName = (TextView)findViewById(R.id.reserveBookName);
		mBookAuthor = (TextView)findViewById(R.id.reserveBookAuthor);
		mPrice = (EditText) findViewById(R.id.priceView);
		mUploadBtn = (Button) findViewById(R.id.uploadStartBtn);
		mUploadBtn.setOnClickListener(this);
		// Must come after setOnClickListener, which marks a view clickable; the button stays inert
		// until handleGetBook has a usable book.
		mUploadBtn.setClickable(false);
		SetTitle("上传书籍");
		findViewById(R.id.pariseBookBtn).setOnClickListener(this);
		
		Spinner categorySpinner = (Spinner)findViewById(R.id.categorySpinner);  
	      
        if (categorySpinner != null) {  
            categorySpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {  
                  
                public void onItemSelected(AdapterView<?> parent, View view,  
                        int position, long id) {  
                    // position indexes mCategoryList, the same list the adapter shows, so the
                    // stored text matches the visible row.
                    mSelectCategory = mCategoryList.get(position);  
                }  
              
                public void onNothingSelected(AdapterView<?> parent) {  
                      
                }  
            });  
        }  
          
        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(this,R.layout.custom_spiner_text_item,mCategoryList);  
        spinnerAdapter.setDropDownViewResource(R.layout.custom_spinner_dropdown_item);  
        // This runs even when categorySpinner is null, which would throw here; the null check above only
        // guards the listener.
        categorySpinner.setAdapter(spinnerAdapter);  
		Bundle bundle = this.getIntent().getExtras();
		
		// If both the isbn and bkid extras are present, both lookups are sent; their replies are
		// handled later through mNetHandler, not here.
		if (bundle.containsKey("isbn")){
			String isbn = bundle.getString("isbn");
			RequestManager.getbookByISBN(mNetHandler, isbn);
		}
		if (bundle.containsKey("isedit")){
			mIsEdit = bundle.getBoolean("isedit");
		} 
		if(bundle.containsKey("price")){
			// String.valueOf on a double keeps a decimal part, so a price of 10 prefills the field
			// as "10.0".
			double price = bundle.getDouble("price");
			mPrice.setText(String.valueOf(price));
		}
		if (bundle.containsKey("bkid")){
			int bkid = bundle.getInt("bkid");
			RequestManager.getbookByBkid(mNetHandler, bkid);
		}
		findViewById(R.id.gapgrayview).setVisibility(View.VISIBLE);
		
		//rating bar
		mRatingBar = (RatingBar)findViewById(R.id.bookRatingBar);
		//change color
		LayerDrawable stars = (LayerDrawable) mRatingBar.getProgressDrawable();
		// Tints the third layer of the rating bar's layered progress drawable orange; SRC_ATOP
		// keeps the layer's shape and changes only its color.
		stars.getDrawable(2).setColorFilter(getResources().getColor(R.color.orange), PorterDuff.Mode.SRC_ATOP);
		//set five total
		mRatingBar.setNumStars(5);
		mRatingBar.setRating(mScore);
		//one whole star per step
		mRatingBar.setStepSize(1);
		
		mRatingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
		    @Override
		    public void onRatingChanged(RatingBar ratingBar, float rating,
		        boolean fromUser) {
		    	// With a step size of 1 the rating is always a whole number from 0 to 5, so the
		    	// cast loses nothing; for example, 3.0 becomes 3.
		    	mScore = (int)rating;
		    }
		});	
		ShowLoadingHint();
	}
	
	/**
	 * Looks the id up by its decimal string; any id outside 1 to 8, such as 0 for a book with no
	 * category, yields null.
	 */
	private String getCategoryById(int id){
		String sid = String.valueOf(id);
		return mCategory.get(sid);
	}
	
	/**
	 * Scans every entry for a name equal to text and returns that entry's key as an int; null or
	 * unmatched text falls back to 8. For example, the name stored under "6" returns 6.
	 */
	private int getCategoryIdByText(String text){
		Iterator<Map.Entry<String, String>> iter = mCategory.entrySet().iterator();  

        while (iter.hasNext()) {  
            Map.Entry<String, String> entry = iter.next();  
            String val = entry.getValue();  
            if(val.equals(text)){
            	return Integer.parseInt(entry.getKey());
            }
        }  
        return 8;
	}
	
	public void onClick(View v){
		// The base class's click handling runs first. correctInfoBtn only reaches this switch for
		// books with a category, because it gets this listener only in that case.
		super.onClick(v);
		switch(v.getId()){
		case R.id.correctInfoBtn:
			gotoEditInfoActivity();
			break;
		case R.id.uploadStartBtn:
			onUploadBookClick();
			break;
		case R.id.pariseBookBtn:
			praiseBook();
			break;
		}
	}
	@Override
	protected void onBeforeHandleNetMsg(Message msg) {
	}

	@Override
	protected void onHandleNetMsg(Message msg) throws InstantiationException,
			IllegalAccessException, ClassNotFoundException, JSONException {
		// Upload and edit replies share one handler, and the loading dialog is dismissed only if
		// onUploadBookClick created one.
		if(msg.what == MsgManager.id_getbook){
			handleGetBook(msg);
		}else if(msg.what == MsgManager.id_uploadbook || msg.what == MsgManager.id_editbook){
			if( null != mLoadingDialog){
				mLoadingDialog.dismiss();
			}
			handleUploadBook(msg);
		}else if(msg.what == MsgManager.id_getbookcpcount){
			handleGetBookCpCount(msg);
		}
		
	}
	
	@Override
	protected void onNetErrorClicked() {
		// Retries the same lookups that onCreate started, chosen by the same intent extras.
		Bundle bundle = this.getIntent().getExtras();
		if (bundle.containsKey("isbn")){
			String isbn = bundle.getString("isbn");
			RequestManager.getbookByISBN(mNetHandler, isbn);
		}
		if (bundle.containsKey("bkid")){
			int bkid = bundle.getInt("bkid");
			RequestManager.getbookByBkid(mNetHandler, bkid);
		}
	}

	private void handleGetBookCpCount(Message msg) throws InstantiationException, IllegalAccessException, ClassNotFoundException, JSONException {
		// Parses the JSON reply text into BookPraiseInfo by class name; a null result is ignored.
		BookPraiseInfo bpi =  (BookPraiseInfo)AppUtils.ParseJsonObject("com.jalvaro.taoshu.BookPraiseInfo", new JSONObject((String)msg.obj));
		if(bpi == null){
			return;
		}
		// Only a code of 0 updates the counts. mUploadBookInfo is already set here, because this
		// request is sent only after handleGetBook succeeds.
		if(bpi.code == 0){
			mUploadBookInfo.praise = bpi.praise;
			mUploadBookInfo.comment = bpi.comment;
			mUploadBookInfo.isprasied = bpi.ispraised;
			showPraise(mUploadBookInfo.isprasied, mUploadBookInfo.praise);
		}
	}

	/**
	 * Checks run in order: a rating, a non-empty name and author, the fetched book, then the
	 * price. After that the upload or edit is sent, followed by the score in a separate request.
	 */
	private void onUploadBookClick() { 
		if(mScore == 0){
			AppUtils.CreateToast(this, "请给书籍评星");
			return;
		}
		if(!isArgumentValid()){
			AppUtils.CreateToast(this, "输入参数不合法");
			return;
		}
		mLoadingDialog = AppUtils.CreateLoading(this, "上传中,请稍候...");
		if(null == mUploadBookInfo){
			AppUtils.CreateToast(this, "获取上传书籍信息失败!");
			return;
		}
		int selled = 1;
		String sprice = mPrice.getText().toString();
		// An empty price is sent as "0", which also marks the book as not for sale (selled = 0); a
		// non-numeric price, such as a lone ".", is refused like the other invalid input.
		if(sprice == null || sprice.isEmpty()){
			sprice = "0";
		}
		double price;
		try {
			price = Double.parseDouble(sprice);
		} catch (NumberFormatException e) {
			// Dismisses the loading dialog opened above before refusing the input.
			mLoadingDialog.dismiss();
			AppUtils.CreateToast(this, "输入参数不合法");
			return;
		}
		// Zero or a negative price marks the book as not for sale, but the price text is still
		// sent as typed. For example, "0.00" gives selled 0 and sends "0.00", while "25" gives
		// selled 1.
		if(price <= 0){
			selled = 0;
		}
		// Edit sends no category; a new upload passes the book's own category, or the id taken
		// from the spinner text when the book has none (cid 0, the spinner shown).
		if(mIsEdit == true){
			RequestManager.editbook(mNetHandler, mUploadBookInfo.bkid, selled, sprice);
		}else{
			RequestManager.uploadbook(mNetHandler, mUploadBookInfo.bkid, selled, sprice, mUploadBookInfo.cid != 0 ? mUploadBookInfo.cid : getCategoryIdByText(mSelectCategory));
		}
		// Sent on both the edit and the upload paths, without waiting for the upload reply.
		RequestManager.scorebook(mNetHandler, mUploadBookInfo.bkid, mScore);
	}
	/**
	 * Checks only that the name and author views have text; the price is checked separately in
	 * onUploadBookClick.
	 */
	private boolean isArgumentValid() {
		if(isTextViewEmpty(mBookName) || isTextViewEmpty(mBookAuthor)){
			return false;
		}
		return true;
	}

	/**
	 * A missing view counts as empty, as does text of length 0; whitespace alone counts as filled.
	 */
	private boolean isTextViewEmpty(TextView edit){
		if(edit == null)
			return true;
		String text = edit.getText().toString();
		if(text == null || text.length() == 0)
			return true;
		return false;
	}
	
	private void handleUploadBook(Message msg) throws JSONException {
		String response = (String)msg.obj;
		// An empty reply returns without leaving the screen; every parsed reply, success or error,
		// ends on the bookshelf.
		if(true == response.isEmpty()){
			return;
		}
		JSONObject object = new JSONObject(response);
		int code = object.getInt("code");
		String message = object.getString("message");
		ErrorCodeManager.Type_E tc = ErrorCodeManager.Type_E.valueOf(code);
		// These two codes show the app's own message for the code. Any other non-zero code shows
		// the server's message text, and 0 shows nothing.
		if(tc == ErrorCodeManager.Type_E.CAN_NOT_EDIT_PRICE || tc == ErrorCodeManager.Type_E.BOOK_ALREADY_UPLOAD){
			AppUtils.CreateToast(this, ErrorCodeManager.GetErrorMessage(tc));
		}else if(code != 0){
			AppUtils.CreateToast(this, message);
		}
		gotoMyBookshelfActivity();	
	}
	
	private void gotoMyBookshelfActivity() {	
		Intent intent = new Intent(this, MyBookshelfActivity.class);
		// REORDER_TO_FRONT brings an existing bookshelf activity forward rather than stacking a
		// new one.
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(intent);
	}

	private void gotoEditInfoActivity() {
		Intent intent = new Intent(this, EditBookInfoActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("bk_name", mUploadBookInfo.bk_name);
		bundle.putInt("bkid", mUploadBookInfo.bkid);
		bundle.putString("author", mUploadBookInfo.author);
		// cid is non-zero here, because the button that leads here is shown only for books with a
		// category, so a name is found for ids 1 to 8.
		bundle.putString("category", getCategoryById(mUploadBookInfo.cid));
		intent.putExtras(bundle);
		startActivity(intent);
	}	

	private void handleGetBook(Message msg) throws InstantiationException, IllegalAccessException, ClassNotFoundException, JSONException { 
		String response = (String)msg.obj;	
		if(null == response){
			return;
		}
		// The JSON is parsed into mUploadBookInfo before the code is checked, so the field is
		// replaced even when the reply is an error.
		mUploadBookInfo = (UploadBook)AppUtils.ParseJsonObject("com.jalvaro.taoshu.UploadBook", new JSONObject(response));
		ErrorCodeManager.Type_E tc = ErrorCodeManager.Type_E.valueOf(mUploadBookInfo.code);
		if(tc == ErrorCodeManager.Type_E.BOOK_NOT_EXIST){
			AppUtils.CreateToast(this, ErrorCodeManager.GetErrorMessage(tc));
			ShowEmpty();
		}else if(mUploadBookInfo.code == 0){
			// A successful reply without a name or author cannot be uploaded. The user is asked to
			// leave or send feedback, and the content view is never shown.
			if(mUploadBookInfo.bk_name == null || mUploadBookInfo.bk_name.isEmpty()||mUploadBookInfo.author == null || mUploadBookInfo.author.isEmpty()){ 
				String text = "无法获取该书籍信息,请反馈";
			    String leftbtn = "知道了";
			    String rightbtn = "反馈";
			    mAlertDialog = AppUtils.CreateDialog(this,text , leftbtn, rightbtn , new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						mAlertDialog.dismiss();
						mAlertDialog = null;
						switch(v.getId()){
						    case R.id.doubleBtn1: //left
						    	finish();
						    	break;
						    case R.id.doubleBtn2: //right
						    	AppUtils.GotoActivity(UploadBookActivity.this, FeedbackActivity.class);   
						    break;
						}
					}
			    }, new DialogInterface.OnKeyListener() {       
			        @Override
			        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {                   
			        	mAlertDialog.dismiss();
			        	mAlertDialog = null;
			        	finish();
			           return true;
			        }
			    });
				return;
			}
			ShowContent();
			// Unlocks the upload button that was left unclickable in onCreate.
			mUploadBtn.setClickable(true);
			SetBookCoverAndBg(mUploadBookInfo.coverurl);
			SetBookInfo(mUploadBookInfo.bk_name, mUploadBookInfo.publisher, mUploadBookInfo.author);
			showPraise(mUploadBookInfo.isprasied, mUploadBookInfo.praise);
			// cid 0 means the book has no category, so the spinner lets the user choose one for
			// the upload. Otherwise the category name is shown read-only, next to a correction
			// button.
			if(mUploadBookInfo.cid == 0){
				findViewById(R.id.categorySpinner).setVisibility(View.VISIBLE);
				findViewById(R.id.categoryTv).setVisibility(View.GONE);
				findViewById(R.id.correctInfoBtn).setVisibility(View.GONE);
			}else{
				findViewById(R.id.categorySpinner).setVisibility(View.GONE);
				TextView tView =(TextView)findViewById(R.id.categoryTv);
				tView.setVisibility(View.VISIBLE);
				tView.setText(getCategoryById(mUploadBookInfo.cid));
				View view = findViewById(R.id.correctInfoBtn);
				view.setVisibility(View.VISIBLE);
				view.setOnClickListener(this);

			}
			//get praise and comment count
			RequestManager.getbookcpcount(mNetHandler, mUploadBookInfo.bkid);
		}
	}

	/**
	 * Toggles the praise locally before the server answers. For example, praise 4 with isprasied 0
	 * becomes 5 and 1, and a second tap returns it to 4 and 0. The new state is then sent to the
	 * server. Nothing happens before a book is loaded.
	 */
	private void praiseBook(){
		UploadBook b = mUploadBookInfo;
		if(b != null){
			if(b.isprasied == 0){
				b.praise++;
				b.isprasied = 1;
			}else{
				b.praise--;
				b.isprasied = 0;
			}
			showPraise(b.isprasied, b.praise);
			RequestManager.praisebook(mNetHandler, mUploadBookInfo.bkid, b.isprasied);
		}
	}
	
	/**
	 * State 1 shows the praised icon and seagreen text; any other value shows the default icon and
	 * color.
	 */
	private void showPraise(int state, int num) {
		int imageId =  R.drawable.praise;
		int color =  getResources().getColor(R.color.authorName);
		if(state == 1){
			imageId = R.drawable.praise2;
			color =  getResources().getColor(R.color.seagreen);
		}
		ImageView pariseBookBtn = (ImageView)findViewById(R.id.pariseBookIcon);
		pariseBookBtn.setImageResource(imageId);
		TextView tv = (TextView)findViewById(R.id.pariseBookTv);
		tv.setTextColor(color);
		tv.setText(String.valueOf(num));
	}
}
