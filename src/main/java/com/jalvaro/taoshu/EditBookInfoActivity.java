/*
 * Lets the user submit a correction for a book. The incoming intent's extras prefill the name,
 * author and category fields and supply the book id. The button sends the edited values through
 * RequestManager.errorbook while a loading dialog is shown. Replies come back through the base
 * class's network hooks: the dialog is dismissed and cleared, an errorbook message is logged
 * before a thanks toast closes the screen, and a network exception only shows a hint toast, so the
 * user can press the button again.
 */
package com.jalvaro.taoshu;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.EditText;

import org.json.JSONException;

public class EditBookInfoActivity extends BaseActivity implements View.OnClickListener{
    private ProgressDialog mDialog;
    private int mBkid;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_edit_book_info);

        SetTitle("书籍纠错");

        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        String name = bundle.getString("bk_name");
        EditText bookNameEdit = (EditText) findViewById(R.id.edit_book_name);
        bookNameEdit.setText(name);

        // Bundle.getInt yields 0 when no bkid extra was passed, and that 0 would then be sent with
        // the correction.
        mBkid = bundle.getInt("bkid");

        String author = bundle.getString("author");
        EditText authorNameEdit = (EditText) findViewById(R.id.edit_book_author);
        authorNameEdit.setText(author);

        String category = bundle.getString("category");
        EditText categoryNameEdit = (EditText) findViewById(R.id.edit_book_category);
        categoryNameEdit.setText(category);

        findViewById(R.id.editBookInfoBtn).setOnClickListener(this);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onClick(View v)
    {
        // Passes the click to BaseActivity before the switch; only the submit button is handled
        // here.
        super.onClick(v);

        switch (v.getId())
        {
            case R.id.editBookInfoBtn:
            {
                EditText bookNameEdit = (EditText) findViewById(R.id.edit_book_name);
                String bname = bookNameEdit.getText().toString();
                // Each field is checked in turn, and the first empty one shows its own toast and
                // breaks out, so no dialog or request is created until all three are filled.
                if(bname == null || bname.isEmpty())
                {
                    AppUtils.CreateToast(EditBookInfoActivity.this, "请填写正确的书籍名称");
                    break;
                }
                EditText authorNameEdit = (EditText) findViewById(R.id.edit_book_author);
                String author = authorNameEdit.getText().toString();
                if(author == null || author.isEmpty())
                {
                    AppUtils.CreateToast(EditBookInfoActivity.this, "请填写正确的作者名称");
                    break;
                }
                EditText categoryNameEdit = (EditText) findViewById(R.id.edit_book_category);
                String category = categoryNameEdit.getText().toString();
                if(category == null || category.isEmpty())
                {
                    AppUtils.CreateToast(EditBookInfoActivity.this, "请填写正确的书籍分类信息");
                    break;
                }
                // Kept in mDialog so that onBeforeHandleNetMsg can dismiss it when a network
                // message arrives.
                mDialog = AppUtils.CreateLoading(this, "通信中,请稍候...");
                RequestManager.errorbook(mNetHandler, bname, mBkid, author , category);
                break;
            }
        }
    }

    @Override
    protected void onBeforeHandleNetMsg(Message msg) {
        if(mDialog != null)
        {
            mDialog.dismiss();
            // Nulling the field keeps a later message from dismissing the same dialog again and
            // lets the next submit create a new one.
            mDialog = null;
        }
    }

    @Override
    protected void onHandleNetMsg(Message msg) throws InstantiationException, IllegalAccessException, ClassNotFoundException, JSONException {
        if (msg.what == MsgManager.id_errorbook)
            handleErrorBook(msg);
    }

    @Override
    protected void onHandleNetExp(Message msg) {
        AppUtils.CreateToast(EditBookInfoActivity.this, R.string.networkhint1);
    }

    @Override
    protected void onNetErrorClicked() {

    }

    private void handleErrorBook(Message msg)
    {
        // The toast and finish below do not depend on the parsed result; ret is only logged.
        NetResponseResult ret = ParseResponseResult(msg);
        Debug.Log(ret.message);

        AppUtils.CreateToast(EditBookInfoActivity.this, "非常感谢您的反馈,我们会在七天之内进行纠正的");
        finish();
    }
}
