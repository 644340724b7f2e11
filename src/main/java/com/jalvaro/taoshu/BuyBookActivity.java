/*
 * Purchase screen for a borrowed book that shows the price, the account balance and an optional
 * coupon, then sends a buy request. onCreate reads the book from the "bdata" extra, clears the
 * shared coupon choice in DataManager, shows the cached balance, and requests the live balance and
 * the user info for getOuid(). Replies reach the NetMsgHandler built in createHandler, which
 * dismisses any loading dialog and then dispatches by message id. onResume recomputes the coupon
 * and total each time the screen comes back to the front. A successful purchase closes the screen.
 */
package com.jalvaro.taoshu;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

public class BuyBookActivity extends Activity implements View.OnClickListener 
{
    private NetMsgHandler mHandler;

    private TextView mTotalMoneyTextView;
    private TextView mAccountMoneyTextView;
    private TextView mBuyBookMoneyTextView;
    private BorrowBookData mBookData;
    /**
     * Starts from DataManager.myinfo.balance, is replaced by the getuserbalance reply, and is what
     * the buy check compares against.
     */
    private double mBalance;
    private double mCouponValue;
    /**
     * 0 means no coupon is chosen; mCouponValue is then expected to be 0.0.
     */
    private int mCouponID;
    private ProgressDialog mDialog;

    @SuppressLint("ResourceAsColor")
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_buy_book);

        // Must come before the requests at the end of onCreate, which post their replies to
        // mHandler.
        this.createHandler();
        
        View bookinfolo2 = findViewById(R.id.bookinfolo2);
        bookinfolo2.setVisibility(View.GONE);        
        Intent intent = getIntent();
        mBookData = intent.getParcelableExtra("bdata");
        BaseActivity.SetBookCoverAndBg(this, mBookData.getCoverUrl());

        findViewById(R.id.undoBtn).setOnClickListener(this);
        AppUtils.SetTitle(this, "购买书籍");
        mAccountMoneyTextView = (TextView)findViewById(R.id.countMoneyText);
        mBuyBookMoneyTextView = (TextView)findViewById(R.id.buyBookMoneyText);
        mTotalMoneyTextView = (TextView)findViewById(R.id.totalMoneyText);
        mBuyBookMoneyTextView.setText(String.valueOf(mBookData.getPrice())+"(元)");
        mTotalMoneyTextView.setText(String.valueOf(mBookData.getPrice())+"(元)");
        findViewById(R.id.gotoRechargeBtn).setOnClickListener(this);
        findViewById(R.id.buyBookBtn).setOnClickListener(this);
        findViewById(R.id.selectCouponLo).setOnClickListener(this);

        AppUtils.ChangePraiseBtn2ChatAndComment(this,false);

        // Replies are dispatched by message id, so the two may arrive in either order.
        RequestManager.getuserbalance(mHandler);
        RequestManager.getuserinfo(mHandler,String.valueOf(mBookData.getOuid()));

        mCouponID = 0;
        mCouponValue = 0.0;
        // Clears a choice left from an earlier purchase; onResume runs after onCreate, so
        // showCoupon then reads 0 and shows the prompt.
        DataManager.selectCouponID = 0;
        DataManager.selectCouponValue = 0.0; 
        mBalance = DataManager.myinfo.balance;
        mAccountMoneyTextView.setText(String.valueOf(mBalance)+"(元)");
    }

    @Override
    protected void onResume() 
    {
        super.onResume();

        this.showCoupon();        
    }

    /**
     * The coupon screen returns its choice through DataManager fields, cleared in onCreate; they
     * keep the choice, so every resume (after the recharge screen too) reads the same coupon.
     */
    private void showCoupon()
    {
        mCouponID = DataManager.selectCouponID;
        mCouponValue = DataManager.selectCouponValue;
        // A coupon worth 5 shows "-5.0(元)"; an ID of 0 shows the prompt whatever the value.
        String tip = mCouponID==0?"请选择":String.format("-%.1f(元)",mCouponValue);
        TextView selectCoupon = (TextView)this.findViewById(R.id.selectCoupon);
        selectCoupon.setText(tip);

        // Clamped at zero: a 5.0 coupon on a 3.0 book shows 0.0.
        double money = mBookData.getPrice() - mCouponValue;
        if(money<0.0) money = 0.0;
        String str = String.format("%.1f",money);
        mTotalMoneyTextView.setText(str+"(元)");
    }
    
    private void createHandler() 
    {
        mHandler=new NetMsgHandler(this)
        {
            @Override
            protected void onBeforeHandle(Message msg)
            {
                // Runs for every reply, including the balance and user info replies that have no
                // dialog, so the null check is needed.
                if(mDialog!=null)
                {
                    mDialog.dismiss();
                    mDialog=null;
                }
            }

            @Override
            protected void onHandleMsg(Message msg)throws InstantiationException,IllegalAccessException,
                ClassNotFoundException,JSONException
            {
                if(msg.what==MsgManager.id_getuserbalance)
                    handleGetUserBalance(msg);
                else if(msg.what==MsgManager.id_buybook)
                    handleBuyBook(msg);
                else if(msg.what==MsgManager.id_getuserinfo)
                    handleGetUserInfo(msg);
            }

            @Override
            protected void onHandleExp(Message msg)
            {
                AppUtils.CreateToast(BuyBookActivity.this,R.string.networkhint1);    
            }
        };
    }

    private void handleGetUserInfo(Message msg) throws JSONException,InstantiationException,IllegalAccessException,ClassNotFoundException
    {
        String response=(String)msg.obj;
        // A null or empty reply leaves the book info as it is.
        if(response!=null&&!response.isEmpty())
        {            
            JSONObject json = new JSONObject(response);
            UserInfo userinfo=(UserInfo)AppUtils.ParseJsonObject("com.jalvaro.taoshu.UserInfo",json);        
            String location=AppUtils.GetLocationDesc(userinfo.location);
            BaseActivity.SetBookInfo(this,mBookData.getBookName(),"书友:"+userinfo.username,location);            
        }
    }

    private void handleGetUserBalance(Message msg)throws JSONException 
    {
        String response = (String)msg.obj;
        if(!response.isEmpty())
        {
            JSONObject result=new JSONObject(response);
            int code = result.getInt("code");
            String message = result.getString("message");
            // A nonzero code is reported, but the balance is still read; getDouble throws
            // JSONException if the field is missing.
            if(code!=0)
                AppUtils.CreateToast(BuyBookActivity.this, message);

            mBalance = result.getDouble("balance");
            mAccountMoneyTextView.setText(String.valueOf(mBalance)+"(元)");
        }
    }

    private void handleBuyBook(Message msg) throws JSONException 
    {
        String response = (String)msg.obj;
        if(!response.isEmpty())
        {
            JSONObject result=new JSONObject(response);
            int code = result.getInt("code");
            String message = result.getString("message");
            // The balance shortage code shows ErrorCodeManager's message instead of the server's;
            // other nonzero codes show the server message, and only code 0 closes the screen.
            ErrorCodeManager.Type_E tcode = ErrorCodeManager.Type_E.valueOf(code);
            if(tcode == ErrorCodeManager.Type_E.BALANCE_NOT_ENOUGH)
            {
                AppUtils.CreateToast(BuyBookActivity.this, ErrorCodeManager.GetErrorMessage(tcode));                
            }
            else if(code!=0)
                AppUtils.CreateToast(BuyBookActivity.this, message);
            else
            {                
                finish();
            }
        }
    }

    @Override
    public void onClick(View v) 
    {        
        switch(v.getId())
        {
            case R.id.selectCouponLo:
                // Passes the current choice; the new one comes back through DataManager and is
                // read by showCoupon on resume.
                AppUtils.GotoCouponActivity(this,true,2,mCouponID);
                break;
            case R.id.gotoRechargeBtn:
                // On return only the coupon is refreshed by onResume; the balance is not requested
                // again.
                AppUtils.GotoActivity(this, RechargeActivity.class);
                break;
            case R.id.buyBookBtn:
                {
                    // Example: balance 10.0 plus a 5.0 coupon covers a 12.0 price, so the request
                    // goes out with 7.0.
                    if(mBalance + mCouponValue< mBookData.getPrice())
                        AppUtils.CreateToast(this, "账户余额不足,请充值");
                    else
                    {
                        // Same clamped amount as the total shown by showCoupon.
                        double money = mBookData.getPrice() - mCouponValue;
                        if(money<0.0) money = 0.0;

                        mDialog=AppUtils.CreateLoading(this,"购买中, 请稍候...");
                        // The coupon ID is sent together with the reduced amount; 0 means no
                        // coupon.
                        RequestManager.buybook(mHandler, mBookData.getBkId(),mBookData.getOuid(),money,mCouponID);
                    }
                }
                break;
            case R.id.undoBtn:
                finish();
                break;
            
            case R.id.pariseBookIcon:
            {
                // Opens a chat using the book's lender name and luid.
                AppUtils.gotoChatActivity(this, mBookData.getLendName(), mBookData.getLuid());                
            }
                break;

            case R.id.commentBookIcon:
                gotoBookReviewActivity(mBookData);
                break;
                
            default:
                break;            
        }
    }

    /**
     * Opens BookReviewActivity in review-only mode, so it sends only a comment and never a logbook
     * request.
     */
    private void gotoBookReviewActivity(BaseBookData bookdata) 
    {
        Intent intent=new Intent(this,BookReviewActivity.class);
        Bundle bundle=new Bundle();
        bundle.putBoolean("onlyreview",true);
        intent.putExtra("bdata",bookdata);
        intent.putExtras(bundle);
        startActivity(intent);
    }    
}
