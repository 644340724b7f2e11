/*
 * Shares an invitation link to the app through the WeChat and QQ SDKs and forwards WeChat payment
 * requests. Each public entry point first calls initWxApi, which once per process fills the two
 * share titles, the Tencent instance and the registered IWXAPI kept in static fields. A share
 * pairs a randomly chosen title with a fixed description and a link to share.html carrying the
 * value of DataManager.TryGetMyUid, plus an embedded thumbnail for WeChat or an image URL for QQ
 * and Qzone.
 */
package com.jalvaro.taoshu;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.tauth.Tencent;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Random;

public class ShareLogic {

    private static String QQ_APP_ID = "YOUR_QQ_APP_ID";
    private static Tencent sTencent;

    // IWXAPI 是第三方app和微信通信的openapi接口
    private static IWXAPI wxapi;

    private static String APP_ID = "YOUR_WX_APP_ID";
    private static String[] sTitles;
    /**
     * Launcher icon, used as the source of the WeChat thumbnail.
     */
    private static int sImageId = R.drawable.ic_launcher;
    private static String sDescription = "共享的不止是图书";
    /**
     * Thumbnail edge in pixels; the icon is scaled to 150 by 150 whatever its shape.
     */
    private static final int THUMB_SIZE = 150;
    /**
     * Set at the start of initWxApi so the setup body runs at most once.
     */
    private static boolean sIsInit = false;

    private static void initWxApi() {
        try {
            if (!sIsInit) {
                sIsInit = true;
                sTitles = new String[2];
                sTitles[0] = "我有书，你有时间看么？";
                sTitles[1] = "要不要晒晒你的书？可能已经发霉啦...";
                sTencent = Tencent.createInstance(QQ_APP_ID,
                        MainApplication.scontext);

                wxapi = WXAPIFactory.createWXAPI(MainApplication.scontext,
                        APP_ID, true);
                // Registers the app id with WeChat before any sendReq, including the payment
                // requests sent by Recharge.
                wxapi.registerApp(APP_ID);
            }
        } catch (Exception e) {
            Debug.LogError(e.toString());
        }
    }

    public static IWXAPI GetWxApi() {
        initWxApi();
        return wxapi;
    }

    private static String getTitle() {
        Random r = new Random();
        // sTitles exists only after initWxApi, so every caller initialises first; nextInt(2) picks
        // index 0 or 1.
        return sTitles[r.nextInt(2)];
    }

    public static void Share2WX(int targetScene) {
        initWxApi();
        // 用一个网页对象来初始化一个WXMediaMessage对象
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = getUrl();
        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = getTitle();
        msg.description = sDescription;

        // 设置缩略图
        Bitmap bmp = BitmapFactory.decodeResource(MainApplication.scontext
                .getResources(), sImageId);
        // The source bitmap is recycled right after scaling, and the thumbnail is recycled inside
        // bmpToByteArray once its bytes are taken.
        Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, THUMB_SIZE,
                THUMB_SIZE, true);
        bmp.recycle();
        msg.thumbData = bmpToByteArray(thumbBmp, true);
        // 构造一个Req
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // Tags the request with its type followed by the current time in milliseconds, so each
        // share gets its own transaction string.
        req.transaction = buildTransaction("webpage");
        req.message = msg;
        // 调用api接口发送数据到微信
        req.scene = targetScene;
        wxapi.sendReq(req);
    }

    private static String getUrl() {
        return "http://" + AppUtils.GetDomain() + "/share.html?uid="
                + DataManager.TryGetMyUid(1);
    }

    private static String getImageUrl() {
         return "http://" + AppUtils.GetDomain() + "/images/ic_launcher.png";
    }

    private static byte[] bmpToByteArray(final Bitmap bmp,
            final boolean needRecycle) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value 100 does not change the bytes.
        bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
        if (needRecycle) {
            bmp.recycle();
        }

        // The bytes are copied out before closing; closing a ByteArrayOutputStream has no effect,
        // so the catch only logs.
        byte[] result = output.toByteArray();
        try {
            output.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    private static String buildTransaction(final String type) {
        // A null type gives just the millisecond timestamp.
        return (type == null) ? String.valueOf(System.currentTimeMillis())
                : type + System.currentTimeMillis();
    }

    public static void ShareToQQ(Activity activity) {
        initWxApi();
        Bundle params = new Bundle();
        params.putInt("req_type", 1);
        params.putString("title", getTitle());
        params.putString("summary", sDescription);
        params.putString("targetUrl", getUrl());
        params.putString("imageUrl", getImageUrl());
        String appName = MainApplication.scontext
                .getString(R.string.app_name);
        params.putString("appName", appName);
        params.putInt("cflag", 0);
        // The QQ bundle takes a single imageUrl string, while shareToQzone below passes a list
        // under the same key.
        sTencent.shareToQQ(activity, params, new BaseUiListener());
    }

    public static void shareToQzone(Activity activity) {
        initWxApi();
        ArrayList<String> list = new ArrayList<String>();
        list.add(getImageUrl());
        Bundle params = new Bundle();
        params.putInt("req_type", 1);
        params.putString("title", getTitle());
        params.putString("summary", sDescription);
        params.putString("targetUrl", getUrl());
        params.putStringArrayList("imageUrl", list);
        sTencent.shareToQzone(activity, params, new BaseUiListener());
    }

    /**
     * Payment requests go through the same registered IWXAPI used for sharing.
     */
    public static void Recharge(PayReq req) {
        initWxApi();
        wxapi.sendReq(req);
    }
}
