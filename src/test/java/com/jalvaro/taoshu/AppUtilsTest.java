/*
 * Checks how version strings are compared for the update offer, how reply JSON is copied onto
 * public fields by class name, and that a file's MD5 digest comes out as full 32-digit hex.
 */
package com.jalvaro.taoshu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;

/** The rules that the update offer and every reply parser rest on. */
public class AppUtilsTest {

	@Test
	public void compareVersionIsTrueOnlyForANewerFourPartVersion() {
		// Parts compare as numbers, so 10 beats 9 here, which a plain text comparison would get
		// wrong.
		assertTrue(AppUtils.CompareVersion("1.0.0.10", "1.0.0.9"));
		assertTrue(AppUtils.CompareVersion("2.0.0.0", "1.9.9.9"));
		assertFalse(AppUtils.CompareVersion("1.0.0.0", "1.0.0.0"));
		assertFalse(AppUtils.CompareVersion("1.0.0.8", "1.0.0.9"));
		// A version without four numeric parts, or a null one, never counts as newer.
		assertFalse(AppUtils.CompareVersion("1.1.0", "1.0.0.0"));
		assertFalse(AppUtils.CompareVersion("1.x.0.0", "1.0.0.0"));
		assertFalse(AppUtils.CompareVersion(null, "1.0.0.0"));
	}

	@Test
	public void parseJsonObjectFillsPublicFieldsByName() throws Exception {
		JSONObject j = new JSONObject("{\"code\":\"0\",\"message\":null,\"item\":[{\"bkid\":7,\"bk_name\":\"A\",\"score\":\"8.5\"},"
				+ "{\"bkid\":\"\",\"bk_name\":\"B\"}]}");
		RecommBooks r = (RecommBooks) AppUtils.ParseJsonObject("com.jalvaro.taoshu.RecommBooks", j);
		// Values are coerced by field type: the string "0" becomes int 0, null becomes an empty
		// string, an empty bkid becomes 0, "8.5" becomes 8.5, and the absent author stays null.
		assertEquals(0, r.code);
		assertEquals("", r.message);
		assertEquals(2, r.item.length);
		assertEquals(7, r.item[0].bkid);
		assertEquals(8.5, r.item[0].score, 0);
		assertEquals(0, r.item[1].bkid);
		assertNull(r.item[1].author);
	}

	@Test
	public void fileMd5KeepsItsLeadingZero() throws Exception {
		File f = File.createTempFile("md5", null);
		f.deleteOnExit();
		Files.write(f.toPath(), "a".getBytes("UTF-8"));
		// The digest of "a" begins with a 0, so all 32 hex digits must survive the conversion.
		assertEquals("0cc175b9c0f1b6a831c399e269772661", Downloader.getFileMD5(f));
	}

	@Test(expected = JSONException.class)
	public void parseJsonObjectRefusesANullList() throws Exception {
		AppUtils.ParseJsonObject("com.jalvaro.taoshu.RecommBooks", new JSONObject("{\"code\":0,\"item\":null}"));
	}
}
