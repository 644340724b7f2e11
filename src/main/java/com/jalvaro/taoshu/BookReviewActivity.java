/*
 * Screen that either posts a review of a book or registers the return of a borrowed book with an
 * optional review, chosen by the "onlyreview" extra. onCreate reads the book from the "bdata"
 * extra and sets the title, button text and cover. Pressing the button shows a loading dialog,
 * sends a logbook request in return mode and sends a commentbook request when the review text is
 * not empty. Replies come back through the inherited hooks: onBeforeHandleNetMsg dismisses the
 * dialog first, then onHandleNetMsg dispatches by message id.
 */
package com.jalvaro.taoshu;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import org.json.JSONException;

public class BookReviewActivity extends BaseActivity
{
    /**
     * Set only when the passed book is exactly a BorrowBookData; for any other BaseBookData it
     * stays null.
     */
    private BorrowBookData  mBorrowData;
    private BaseBookData    mBaseData;
    /**
     * True means review only; false means the return flow, which also sends logbook.
     */
    private boolean         mOnlyReview;
    /**
     * Null whenever no dialog is showing, so the reply hook and the empty-text path dismiss it at
     * most once.
     */
    private ProgressDialog  mDialog;

    @Override
    @SuppressLint("ResourceAsColor")
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_book_review);

        Button bookReviewBtn=(Button)findViewById(R.id.bookReviewBtn);
        bookReviewBtn.setOnClickListener(this);

        Intent intent=getIntent();
        mBaseData=intent.getParcelableExtra("bdata");
        // Exact class comparison, so a subclass of BorrowBookData would also leave mBorrowData
        // null.
        if(mBaseData.getClass()==BorrowBookData.class)   
            mBorrowData=(BorrowBookData)mBaseData;
        // A missing key reads as false, which selects the return flow.
        mOnlyReview=intent.getExtras().getBoolean("onlyreview");

        if(mOnlyReview)
        {
            SetTitle("评论书籍");
            bookReviewBtn.setText("确定");
            SetBookCoverAndBg(mBaseData.getCoverUrl());
            SetBookInfoActive(this,false);
        }
        else
        {
            SetTitle("还书登记");
            SetBookCoverAndBg(mBorrowData.getCoverUrl());
            SetBookInfoActive(this,false);            
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onBeforeHandleNetMsg(Message msg)
    {
        // Runs before each reply; in return mode with a review, two replies arrive, and the null
        // check keeps the second from dismissing again.
        if(mDialog!=null)
        {
            mDialog.dismiss();
            mDialog=null;
        }
    }

    @Override
    protected void onHandleNetExp(Message msg)
    {
        AppUtils.CreateToast(this,R.string.networkhint1);        
    }

    @Override
    protected void onHandleNetMsg(Message msg)throws InstantiationException,IllegalAccessException,ClassNotFoundException,JSONException 
    {
        if(msg.what==MsgManager.id_logbook)
        {
            this.handleLogBook(msg);
        }
        else if(msg.what==MsgManager.id_commentbook)
        {
            NetResponseResult ret=ParseResponseResult(msg);
            if(ret.code==NetResponseResult.Result_E.Error)
            {
                AppUtils.CreateToast(this,ret.message);
            }

            // In return mode the logbook reply closes the screen, so a comment reply closes only a
            // review-only screen.
            if(mOnlyReview)
                finish();
        }
    }
    
    private void handleLogBook(Message msg)throws JSONException 
    {
        NetResponseResult ret=GetResponseResult(msg);
        
        if(ret.code!=NetResponseResult.Result_E.Ok)
        {
            AppUtils.CreateToast(this,ret.message);
        }

        // Closes whether or not the return succeeded; the toast above is the only error report.
        finish();
    }

    @Override
    public void onClick(View v) 
    {
        super.onClick(v);
              
        switch(v.getId())
        {
            case R.id.bookReviewBtn:
                {
                    // Shown before either request is sent; if neither is sent (review-only with
                    // empty text) it is dismissed below.
                    mDialog=AppUtils.CreateLoading(this,"通信中, 请稍候...");    
                    
                    // The null check skips the return request when the book was not a
                    // BorrowBookData.
                    if(!mOnlyReview&&mBorrowData!=null)
                    {
                        RequestManager.logbook(mNetHandler,
                            mBorrowData.getLuid(),
                            mBorrowData.getBkId(),
                            mBorrowData.getOuid());
                    }
                    
                    EditText eText=(EditText)this.findViewById(R.id.detailedBookIntroContent);
                    String text=eText.getText().toString();
                    // Empty text sends no comment; in return mode the logbook reply still
                    // dismisses the dialog.
                    if(text!=null&&!text.isEmpty())
                        RequestManager.commentbook(mNetHandler,
                            mBaseData.getBkId(),
                            text);
                    else if(mOnlyReview)
                    {
                        mDialog.dismiss();
                        mDialog=null;
                    }
                }
                break;
            default:
                break;
        }
    }

}
