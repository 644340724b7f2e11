/*
 * Turns emoji names into inline images in two directions. Clicking an emoji button inserts the
 * emoji's name into the input field with an image span over it, and the delete button removes one
 * such span's text; the field's text holds the name, not the picture. For display, the static span
 * methods HTML-escape a message, wrap each known name from sEmoji in an img tag and let
 * Html.fromHtml fetch each picture through getResId. The names in sEmoji, the cases in onClick and
 * the branches in getResId therefore have to stay in step.
 */
package com.jalvaro.taoshu;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

public class EmojiLogic
{
    // EmojiText编辑框
    private EditText mInputEditText;

    /**
     * Wires all twenty emoji buttons and the delete button to the parent activity, not to this
     * object, so the parent must implement View.OnClickListener or the cast throws
     * ClassCastException; onClick here only runs if the parent passes the view on.
     */
    public EmojiLogic(EditText input, Activity parent)
    {
        this.mInputEditText = input;
        parent.findViewById(R.id.emoji_angry).setOnClickListener((View.OnClickListener) parent);
        parent.findViewById(R.id.emoji_bad).setOnClickListener((View.OnClickListener) parent);
        parent.findViewById(R.id.emoji_confused).setOnClickListener((View.OnClickListener) parent);
        parent.findViewById(R.id.emoji_delete_emoji).setOnClickListener((View.OnClickListener) parent);
        parent.findViewById(R.id.emoji_disdain).setOnClickListener((View.OnClickListener) parent);
        parent.findViewById(R.id.emoji_dizzy).setOnClickListener((View.OnClickListener) parent);
        parent.findViewById(R.id.emoji_embarrassed).setOnClickListener((View.OnClickListener) parent);
        parent.findViewById(R.id.emoji_kissing_heart).setOnClickListener((View.OnClickListener) parent);
        parent.findViewById(R.id.emoji_like).setOnClickListener((View.OnClickListener) parent);
        parent.findViewById(R.id.emoji_ok).setOnClickListener((View.OnClickListener) parent);
        parent.findViewById(R.id.emoji_pensive).setOnClickListener((View.OnClickListener) parent);
        parent.findViewById(R.id.emoji_sleeping).setOnClickListener((View.OnClickListener) parent);
        parent.findViewById(R.id.emoji_smile01).setOnClickListener((View.OnClickListener) parent);
        parent.findViewById(R.id.emoji_smile02).setOnClickListener((View.OnClickListener) parent);
        parent.findViewById(R.id.emoji_smirk).setOnClickListener((View.OnClickListener) parent);
        parent.findViewById(R.id.emoji_sob).setOnClickListener((View.OnClickListener) parent);
        parent.findViewById(R.id.emoji_sunglasses).setOnClickListener((View.OnClickListener) parent);
        parent.findViewById(R.id.emoji_thumbsup_gold).setOnClickListener((View.OnClickListener) parent);
        parent.findViewById(R.id.emoji_weary).setOnClickListener((View.OnClickListener) parent);
        parent.findViewById(R.id.emoji_wink).setOnClickListener((View.OnClickListener) parent);
        parent.findViewById(R.id.emoji_worship).setOnClickListener((View.OnClickListener) parent);
    }

    /**
     * Maps an emoji name to its drawable by exact string match; null, empty or unknown names all
     * fall back to emoji_smile02, so a misspelt name still renders a picture instead of failing.
     */
    private static int getResId(String imgname)
    {
        int resid = R.drawable.emoji_smile02;
        if(imgname == null || imgname.isEmpty())
            return resid;

        if(imgname.equals("emoji_angry")) resid = R.drawable.emoji_angry;
        else if(imgname.equals("emoji_bad")) resid = R.drawable.emoji_bad;
        else if(imgname.equals("emoji_confused")) resid = R.drawable.emoji_confused;
        else if(imgname.equals("emoji_disdain")) resid = R.drawable.emoji_disdain;
        else if(imgname.equals("emoji_dizzy")) resid = R.drawable.emoji_dizzy;
        else if(imgname.equals("emoji_embarrassed")) resid = R.drawable.emoji_embarrassed;
        else if(imgname.equals("emoji_kissing_heart")) resid = R.drawable.emoji_kissing_heart;
        else if(imgname.equals("emoji_like")) resid = R.drawable.emoji_like;
        else if(imgname.equals("emoji_ok")) resid = R.drawable.emoji_ok;
        else if(imgname.equals("emoji_pensive")) resid = R.drawable.emoji_pensive;
        else if(imgname.equals("emoji_sleeping")) resid = R.drawable.emoji_sleeping;
        else if(imgname.equals("emoji_smile01")) resid = R.drawable.emoji_smile01;
        else if(imgname.equals("emoji_smile02")) resid = R.drawable.emoji_smile02;
        else if(imgname.equals("emoji_smirk")) resid = R.drawable.emoji_smirk;
        else if(imgname.equals("emoji_sob")) resid = R.drawable.emoji_sob;
        else if(imgname.equals("emoji_sunglasses")) resid = R.drawable.emoji_sunglasses;
        else if(imgname.equals("emoji_thumbsup_gold")) resid = R.drawable.emoji_thumbsup_gold;
        else if(imgname.equals("emoji_weary")) resid = R.drawable.emoji_weary;
        else if(imgname.equals("emoji_wink")) resid = R.drawable.emoji_wink;
        else if(imgname.equals("emoji_worship")) resid = R.drawable.emoji_worship;

        return resid;
    }

    /**
     * The names the display methods search for, in the order they are replaced; a new emoji needs
     * an entry here as well as a getResId branch and an onClick case.
     */
    private static String [] sEmoji = {
        "emoji_angry",
        "emoji_bad",
        "emoji_confused",
        "emoji_disdain",
        "emoji_dizzy",
        "emoji_embarrassed",
        "emoji_kissing_heart",
        "emoji_like",
        "emoji_ok",
        "emoji_pensive",
        "emoji_sleeping",
        "emoji_smile01",
        "emoji_smile02",
        "emoji_smirk",
        "emoji_sob",
        "emoji_sunglasses",
        "emoji_thumbsup_gold",
        "emoji_weary",
        "emoji_wink",
        "emoji_worship",
    };

    public void onClick(View v)
    {
        // Stays empty for the delete button and for any id not listed, which makes the guard below
        // return before anything is inserted.
        String imgname = "";
        switch (v.getId())
        {
            case R.id.emoji_smile01:
                imgname = "emoji_smile01";
                break;
            case R.id.emoji_smile02:
                imgname = "emoji_smile02";
                break;
            case R.id.emoji_smirk:
                imgname = "emoji_smirk";
                break;
            case R.id.emoji_sob:
                imgname = "emoji_sob";
                break;
            case R.id.emoji_ok:
                imgname = "emoji_ok";
                break;
            case R.id.emoji_sunglasses:
                imgname = "emoji_sunglasses";
                break;
            case R.id.emoji_thumbsup_gold:
                imgname = "emoji_thumbsup_gold";
                break;
            case R.id.emoji_weary:
                imgname = "emoji_weary";
                break;
            case R.id.emoji_wink:
                imgname = "emoji_wink";
                break;
            case R.id.emoji_worship:
                imgname = "emoji_worship";
                break;
            case R.id.emoji_angry:
                imgname = "emoji_angry";
                break;
            case R.id.emoji_bad:
                imgname = "emoji_bad";
                break;
            case R.id.emoji_confused:
                imgname = "emoji_confused";
                break;
            case R.id.emoji_disdain:
                imgname = "emoji_disdain";
                break;
            case R.id.emoji_dizzy:
                imgname = "emoji_dizzy";
                break;
            case R.id.emoji_embarrassed:
                imgname = "emoji_embarrassed";
                break;
            case R.id.emoji_kissing_heart:
                imgname = "emoji_kissing_heart";
                break;
            case R.id.emoji_like:
                imgname = "emoji_like";
                break;
            case R.id.emoji_pensive:
                imgname = "emoji_pensive";
                break;
            case R.id.emoji_sleeping:
                imgname = "emoji_sleeping";
                break;
            case R.id.emoji_delete_emoji:
                onDeleteClick();
                break;
        }

        if(imgname == null || imgname.isEmpty())
            return;

        Bitmap bitmap = BitmapFactory.decodeResource(MainApplication.scontext.getResources(), getResId(imgname));
        ImageSpan imageSpan = new ImageSpan(MainApplication.scontext, bitmap);
        SpannableString spannableString = new SpannableString(imgname);
        // The span covers the whole name, all eight characters for emoji_ok for example, so the
        // field shows one picture while its text keeps the name that SpanMyMessage later
        // recognises.
        spannableString.setSpan(imageSpan, 0, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        Editable editable = this.mInputEditText.getText();
        // When nothing is selected, start equals end and the name is inserted at the cursor; with
        // a selection, the selected text is replaced. For example, a cursor at 5 puts emoji_ok at
        // positions 5 to 13.
        int start = this.mInputEditText.getSelectionStart();
        int end = this.mInputEditText.getSelectionEnd();
        editable.replace(start, end, spannableString);
    }

    public static void SpanMyMessage(TextView tv, String text, final int size)  {
        // A null or empty message returns without calling setText, so tv keeps whatever it showed
        // before.
        if(text == null || text.isEmpty())
            return;

        // Plain String.replace means any name that is a substring of another would be replaced
        // inside it too. The current names have no such overlap. The message is plain text: it is
        // escaped and its line breaks kept before the emoji names become <img> tags.
        text = TextUtils.htmlEncode(text).replace("\n", "<br>");
        for (int i = 0; i < sEmoji.length; i++) {
            if (text.contains(sEmoji[i]))
            {
                // The tag's src is the bare name, which Html.fromHtml hands back to the
                // ImageGetter as source, and getResId turns it into a drawable.
                String ns = "<img src=" + sEmoji[i] + ">";
                text = text.replace(sEmoji[i], ns);
            }
        }
        //把带html标签的字符串转换为Spanned类型
        Spanned spanned = Html.fromHtml(text, new Html.ImageGetter() {
            @Override
            public Drawable getDrawable(String source) {
                Drawable draw = MainApplication.scontext.getResources().getDrawable(getResId(source));
                // Every emoji is forced to a size-by-size square regardless of the drawable's
                // intrinsic size.
                draw.setBounds(0,0,size,size);
                return draw;
            }
        }, null);
        // Only when fromHtml returns a SpannableStringBuilder can the spans be swapped in place;
        // otherwise the plain ImageSpans are shown as they are.
        if (spanned instanceof SpannableStringBuilder) {
            //获取Spanned中的表情对象imageSpan
            ImageSpan[] imageSpans = spanned.getSpans(0, spanned.length(), ImageSpan.class);
            // Each ImageSpan is replaced by a VerticalImageSpan over the same start, end and
            // drawable, and the old span is removed afterwards, so only one span covers each
            // emoji.
            for (ImageSpan imageSpan:imageSpans) {
                //获取imageSpan开始的位置
                int start = spanned.getSpanStart(imageSpan);
                //获取imageSpan结束的位置
                int end = spanned.getSpanEnd(imageSpan);
                //获取imageSpan的Drawable对象
                Drawable d = imageSpan.getDrawable();
                //把原来的imageSpan转换为自己的VerticalImageSpan对象
                VerticalImageSpan newImageSpan = new VerticalImageSpan(d, ImageSpan.ALIGN_BASELINE);
                ((SpannableStringBuilder) spanned).setSpan(newImageSpan,start,end,Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                ((SpannableStringBuilder) spanned).removeSpan(imageSpan);
            }
        }
        //把Spanned的text设置给TextView来显示
        tv.setText(spanned);
    }

    /**
     * Same conversion as SpanMyMessage, but without the empty check or the span swap, and with a
     * separate width and height; a zero in either keeps the drawable's intrinsic size for that
     * side.
     */
    public static void SpanTextView(TextView tv, String text, final int w , final int h)  {
        text = TextUtils.htmlEncode(text).replace("\n", "<br>");
        for (int i = 0; i < sEmoji.length; i++) {
            if (text.contains(sEmoji[i]))
            {
                String ns = "<img src=" + sEmoji[i] + ">";
                text = text.replace(sEmoji[i], ns);
            }
        }

        //把带html标签的字符串转换为Spanned类型
        Spanned spanned = Html.fromHtml(text, new Html.ImageGetter() {
            @Override
            public Drawable getDrawable(String source) {
                Drawable draw = MainApplication.scontext.getResources().getDrawable(getResId(source));
                int width = draw.getIntrinsicWidth();
                // For example, w = 40 and h = 0 with a 64 by 64 drawable give bounds of 40 by 64.
                if(w != 0)
                    width = w;
                int height = draw.getIntrinsicHeight();
                if(h != 0)
                    height = h;
                draw.setBounds(0,0,width,height);
                return draw;
            }
        }, null);

        //把Spanned的text设置给TextView来显示
        tv.setText(spanned);
    }

    // 点击删除按钮
    private void onDeleteClick()
    {
        Spanned s = mInputEditText.getEditableText();
        // 获取Spanned中的表情对象imageSpan
        ImageSpan[] imageSpans = s.getSpans(0, s.length(), ImageSpan.class);
        // Only the last entry of the array returned by getSpans is deleted, so one click removes
        // one emoji; the loop does nothing when the field has no image spans.
        for (int i = imageSpans.length - 1; i >= 0; i--)
        {
            if (i == imageSpans.length - 1)
            {
                // 获取imageSpan开始的位置
                int start = s.getSpanStart(imageSpans[i]);
                // 获取imageSpan结束的位置
                int end = s.getSpanEnd(imageSpans[i]);
                Editable text = mInputEditText.getText();
                // Deleting the characters the span covers removes the emoji name itself from the
                // field's text, not just its picture.
                text.delete(start, end);
            }
        }

        // Requests a redraw of the field after the edit.
        mInputEditText.invalidate();
    }
}
