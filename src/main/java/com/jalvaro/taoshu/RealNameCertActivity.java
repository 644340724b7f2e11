/*
 * Checks a typed real name and ID-card number, sends them for certification, and on success saves
 * the name into the shared profile and closes. A top-right click runs cert, which calls validate
 * and, if it passes, shows a loading dialog and sends the request. validate normalizes the number
 * with CheckIdCard and stores it in mCardNumber, which the birth-date and check-character helpers
 * then read. Replies pass through onBeforeHandleNetMsg, which closes the dialog, and then to
 * handleCertification.
 */
package com.jalvaro.taoshu;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.EditText;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class RealNameCertActivity extends BaseActivity
				implements View.OnClickListener {

	private EditText mNameEditText;
	private EditText mIdEditText;
	private String mRealName;
	private String mId;
	private ProgressDialog mDialog;

	private static final String BIRTH_DATE_FORMAT = "yyyyMMdd";
	private static final int NEW_CARD_NUMBER_LENGTH = 18;
	private static final int OLD_CARD_NUMBER_LENGTH = 15;
	private static final Date MINIMAL_BIRTH_DATE = new Date(-2209017600000L);
	/**
	 * Check character picked by the weighted digit sum modulo 11, so the index always falls in 0
	 * to 10.
	 */
	private static final char[] VERIFY_CODE = { '1', '0', 'X', '9', '8', '7',
			'6', '5', '4', '3', '2' };
	private static final int[] VERIFY_CODE_WEIGHT = { 7, 9, 10, 5, 8, 4, 2, 1,
			6, 3, 7, 9, 10, 5, 8, 4, 2 };
	private String mCardNumber;
	private Date mCacheBirthDate = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_real_name_cert);
		// 设置标题
		SetTitle("实名认证");
		// 设置右上角按钮（保存）
		SetRightTopTv4("保存");
		mNameEditText = (EditText) findViewById(R.id.realNameEdt);
		mIdEditText = (EditText) findViewById(R.id.peoplenumberEdt);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.rightTvBtn4:
			cert();
			break;
		default:
			break;
		}

	}

	@Override
	protected void onBeforeHandleNetMsg(Message msg) {
		// 只要一收到网络消息，就Dismiss Dialog
		if (mDialog != null) {
			mDialog.dismiss();
			mDialog = null;
		}
	}

	@Override
	protected void onHandleNetMsg(Message msg) throws InstantiationException,
			IllegalAccessException, ClassNotFoundException, JSONException {
		if (msg.what == MsgManager.id_certification) {
			handleCertification(msg);
		}
	}

	@Override
	protected void onHandleNetExp(Message msg) {
		AppUtils.CreateToast(this, R.string.networkhint1);
	}

	@Override
	protected void onNetErrorClicked() {

	}

	private void handleCertification(Message msg) throws JSONException {
		String response = (String) msg.obj;
		// An empty reply is ignored. A missing code or message key makes getInt or getString throw
		// JSONException to the caller.
		if (!response.isEmpty()) {

			JSONObject object = new JSONObject(response);
			int code = object.getInt("code");
			String message = object.getString("message");

			if (code != 0) {
				// 认证失败
				AppUtils.CreateToast(this, message);
			} else {
				AppUtils.CreateToast(this, "身份验证通过,可以愉快玩耍啦");

				DataManager.myinfo.realname = mRealName;

				AppUtils.SaveObj(this, "people", DataManager.myinfo);

				finish();
			}
		}
	}

	private void cert() {
		mRealName = mNameEditText.getText().toString();
		mId = mIdEditText.getText().toString();

		// Empty fields, or a number that fails validate, stop here with a hint and no request is
		// sent.
		if (mRealName == null || mRealName.isEmpty() || mId == null
				|| mId.isEmpty() || !validate(mId)) {
			AppUtils.CreateToast(this, "请填写正确的身份证信息");
			return;
		}

		mDialog = AppUtils.CreateLoading(this, "认证中,请稍候...");
		RequestManager.certification(mNetHandler, mId, mRealName);
	}

	private boolean validate(String idCard) {
		mCardNumber = CheckIdCard(idCard);
		// 出生日期缓存只对当前号码有效
		mCacheBirthDate = null;
		// Each later check is joined with &&, so once valid is false the remaining tests
		// short-circuit. getBirthDate still runs, and any exception from it or a later step
		// becomes false through the catch.
		boolean valid = true;
		valid = valid && (mCardNumber != null);
		valid = valid && (NEW_CARD_NUMBER_LENGTH == mCardNumber.length());
		for (int i = 0; valid && i < NEW_CARD_NUMBER_LENGTH - 1; i++) {
			char n = mCardNumber.charAt(i);
			valid = valid && (n >= '0' && n <= '9');
		}
		try {
			valid = valid
					&& (calculateVerifyCode(mCardNumber) == mCardNumber
							.charAt(NEW_CARD_NUMBER_LENGTH - 1));
			Date birthDate = getBirthDate();
			valid = valid && (birthDate != null);
			valid = valid && (birthDate.before(new Date()));
			valid = valid && (birthDate.after(MINIMAL_BIRTH_DATE));
			{
				// SimpleDateFormat parses leniently by default, so an impossible date rolls over.
				// For example, 20010230 parses to 2 March 2001 and formats back as 20010302, which
				// differs, so the number is rejected.
				String birthdayPart = getBirthDayPart();
				String realBirthdayPart = createBirthDateParser().format(
						birthDate);
				valid = valid && (birthdayPart.equals(realBirthdayPart));
			}
		} catch (Exception e) {
			e.printStackTrace();
			valid = false;
		}
		return valid;
	}

	/**
	 * Trims the input and turns a 15-character number into the 18-character form. Other lengths
	 * come back trimmed but otherwise unchanged, and null stays null.
	 */
	public String CheckIdCard(String idCard) {
		if (idCard != null) {
			idCard = idCard.trim();
			if (idCard.length() == OLD_CARD_NUMBER_LENGTH) {
				idCard = convertToNewCardNumber(idCard);
			}
		}
		return idCard;
	}

	/**
	 * Parses once per number and caches the result. A parse failure becomes a RuntimeException
	 * that validate catches. Returns a copy so callers cannot change the cached Date.
	 */
	private Date getBirthDate() {
		if (mCacheBirthDate == null) {
			try {
				mCacheBirthDate = createBirthDateParser()
						.parse(getBirthDayPart());
			} catch (Exception e) {
				throw new RuntimeException("身份证的出生日期无效");
			}
		}
		return new Date(mCacheBirthDate.getTime());
	}

	private String getBirthDayPart() {
		return mCardNumber.substring(6, 14);
	}

	private SimpleDateFormat createBirthDateParser() {
		return new SimpleDateFormat(BIRTH_DATE_FORMAT);
	}

	/**
	 * Multiplies each of the first 17 digits by its weight and maps the sum modulo 11 to a
	 * character. For example, 10000000000000000 sums to 1×7 = 7, giving VERIFY_CODE[7] = '5'.
	 */
	private char calculateVerifyCode(CharSequence id17) {
		int sum = 0;
		for (int i = 0; i < NEW_CARD_NUMBER_LENGTH - 1; i++) {
			char n = id17.charAt(i);
			sum += (n - '0') * VERIFY_CODE_WEIGHT[i];
		}
		return VERIFY_CODE[sum % 11];
	}

	/**
	 * Expects 15 characters. Inserting 19 after the six-character prefix gives a four-digit year
	 * and 17 characters, and the appended check character makes 18.
	 */
	private String convertToNewCardNumber(String oldCardNumber) {
		StringBuilder buf = new StringBuilder(NEW_CARD_NUMBER_LENGTH);
		buf.append(oldCardNumber.substring(0, 6));
		buf.append("19");
		buf.append(oldCardNumber.substring(6));
		buf.append(calculateVerifyCode(buf));
		return buf.toString();
	}
}
