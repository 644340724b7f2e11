/*
 * Settings screen that sends each row to its screen or web page and handles logging out. The quit
 * button records a stats event, shows a loading dialog and sends a logout request; the reply
 * returns through onHandleNetMsg after onBeforeHandleNetMsg has closed the dialog. A successful
 * reply runs quit, which clears the local session and goes to login, while a failed reply or
 * network error only shows a toast.
 */
package com.jalvaro.taoshu;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.Button;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.json.JSONException;

public class SettingActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Loading dialog shown while logout is pending; null when none is showing.
     */
    private AlertDialog mDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        findViewById(R.id.undoBtn).setOnClickListener(this);
        findViewById(R.id.loshouhuodizhi).setOnClickListener(this);
        findViewById(R.id.loquanxianshezhi).setOnClickListener(this);
        findViewById(R.id.loguanyuwomen).setOnClickListener(this);
        findViewById(R.id.loyonghuxieyi).setOnClickListener(this);
        findViewById(R.id.lochongzhixieyi).setOnClickListener(this);
        findViewById(R.id.loyajinxieyi).setOnClickListener(this);
        findViewById(R.id.lojianyifankui).setOnClickListener(this);
        Button quitBtn = (Button) findViewById(R.id.QuitBtn);
        quitBtn.setOnClickListener(this);
        AppUtils.SetTitle(this, "系统设置");
    }

    @Override
    protected void onBeforeHandleNetMsg(Message msg) {
        if (mDialog != null) {
            mDialog.dismiss();
            mDialog = null;
        }
    }

    @Override
    protected void onHandleNetMsg(Message msg) throws InstantiationException,
            IllegalAccessException, ClassNotFoundException, JSONException {
        // Only logout replies are handled; other message ids are ignored here.
        if (msg.what == MsgManager.id_logout) {
            handleLogout(msg);
        }
    }

    private void handleLogout(Message msg) {
        // Only Ok counts as logged out; any other result code leaves the session in place and asks
        // the user to retry.
        NetResponseResult ret = ParseResponseResult(msg);
        if (ret.code == NetResponseResult.Result_E.Ok) {
            quit();
        } else {
            AppUtils.CreateToast(this, "退出失败,请重试");
        }
    }

    @Override
    protected void onHandleNetExp(Message msg) {
        AppUtils.CreateToast(this, R.string.networkhint1);
    }

    @Override
    protected void onNetErrorClicked() {

    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.loshouhuodizhi:
                AppUtils.GotoActivity(this, AddressSettingActivity.class);
                break;
            case R.id.loquanxianshezhi:
                AppUtils.GotoActivity(this, PermissionsSettingActivity.class);
                break;
            case R.id.lojianyifankui:
                AppUtils.GotoActivity(this, FeedbackActivity.class);
                break;
            case R.id.loguanyuwomen:
                // The four document rows open in-app web pages whose addresses AppUtils.GetFullUrl
                // builds from a page name.
                AppUtils.GotoWebViewActivity(this,
                        "关于我们", AppUtils.GetFullUrl("aboutus.html"));

                break;
            case R.id.loyonghuxieyi:
                AppUtils.GotoWebViewActivity(this,
                        "用户协议", AppUtils.GetFullUrl("protocol.html"));
                break;
            case R.id.lochongzhixieyi:
                AppUtils.GotoWebViewActivity(this,
                        "充值说明", AppUtils.GetFullUrl("recharge.html"));
                break;
            case R.id.loyajinxieyi:
                AppUtils.GotoWebViewActivity(this,
                        "押金协议", AppUtils.GetFullUrl("deposit.html"));
                break;
            case R.id.QuitBtn:
                // The stats event goes out before the logout request, both through mNetHandler.
                GlobalStats.Stats(mNetHandler, GlobalStats.EventType.Quit);
                mDialog = AppUtils.CreateLoading(this, "退出中,请稍候...");
                RequestManager.logout(mNetHandler);
                break;
        }
    }

    private void quit() {
        // Clears the launcher badge count and cached contacts before touching the account.
        ShortcutBadger.removeCount(this);
        ContactData.Clear();
        // The token is reset and saved under "people" before myinfo is nulled; nulling first would
        // hand SaveObj null instead of the cleared account.
        DataManager.myinfo.token = "0";
        AppUtils.SaveObj(this, "people", DataManager.myinfo);
        AppUtils.ClearCache(this, "userinfo");
        DataManager.myinfo = null;
        Debug.Log("quit success...");
        AppUtils.GotoLoginActivity();
    }
}
