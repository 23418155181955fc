/*
 * Checks ASWear and RawDataFile, with ASWear.init run against the Robolectric application before
 * each test. It covers the storage folders init creates, preference round trips and defaults, and
 * the device ID format. It also checks how RawDataFile.save builds its header from
 * ASCloud.userInfo, that the saved file is closed, and how a file whose device ID fails the check
 * is marked.
 */
package com.teltetec.aswear;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.teltetec.ascloud.ASCloud;

import java.io.File;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ASWearTest {
	@Before
	public void init() {
		ASWear.init(RuntimeEnvironment.getApplication());
	}

	@Test
	public void initMakesTheStoreFolders() {
		File store = new File(Environment.getExternalStorageDirectory(), "Northwind");
		assertEquals(store.getAbsolutePath(), ASWear.AppSoreDir);
		assertTrue(store.isDirectory());
		// The face folder sits inside the store folder.
		assertEquals(new File(store, "Face").getAbsolutePath(), ASWear.getFaceImageDir());
		assertTrue(new File(ASWear.getFaceImageDir()).isDirectory());
		assertTrue(new File(ASWear.getCacheDir()).isDirectory());
	}

	@Test
	public void preferencesComeBackOrGiveTheDefault() {
		ASWear.putPreferencesString("s", "text");
		ASWear.putPreferencesInt("i", 3);
		ASWear.putPreferencesLong("l", 1L << 40);
		ASWear.putPreferencesFloat(ASWear.AppContext, "f", 1.5f);
		ASWear.putPreferencesBoolean("b", true);
		assertEquals("text", ASWear.getPreferencesString("s"));
		assertEquals(3, ASWear.getPreferencesInt("i"));
		assertEquals(1L << 40, ASWear.getPreferencesLong("l"));
		assertEquals(1.5f, ASWear.getPreferencesFloat("f"), 0);
		assertTrue(ASWear.getPreferencesBoolean("b"));
		ASWear.removePreferencesKey("s");
		assertNull(ASWear.getPreferencesString("s"));
		// With no default given, a missing string gives null and a missing int gives -1.
		assertEquals("none", ASWear.getPreferencesString("missing", "none"));
		assertEquals(-1, ASWear.getPreferencesInt("missing"));
		// a key read as another type gives the default too
		assertEquals(7, ASWear.getPreferencesInt("l", 7));
	}

	@Test
	public void deviceIdCheck() {
		// The leading letters may be lower case; each failing case below differs from a valid ID
		// by one character, in length or in case.
		assertTrue(ASWear.isValideDeviceID("ab12CDE12345678901"));
		assertFalse(ASWear.isValideDeviceID(null));
		assertFalse(ASWear.isValideDeviceID("AB12CDE1234567890"));  // 17 chars
		assertFalse(ASWear.isValideDeviceID("AB12CDe12345678901")); // no capital after six
	}

	/**
	 * Returns the RAW-folder path without the .data suffix. exists() is true while the file is
	 * being written and false once save has run.
	 */
	private File record(String name, String deviceID, String content) {
		RawDataFile raw = new RawDataFile(name);
		raw.create();
		assertTrue(raw.exists());
		raw.putHeader("DeviceID", deviceID);
		raw.putContent(content);
		raw.save();
		assertFalse(raw.exists());
		return new File(ASWear.AppSoreDir + "/RAW", name);
	}

	@Test
	public void rawDataFileCarriesTheUserInItsHeader() throws Exception {
		ASCloud.userInfo.ID = 42;
		ASCloud.userInfo.UserName = "Wang";
		String content = "1,512\n2,530\n";
		File raw = record("night", "AB12CDE12345678901", content);
		JSONObject head = RawDataFile.readHeader(new File(raw + ".data"));
		assertEquals(42, head.getLong("UserID"));
		assertEquals("Wang", head.getString("UserName"));
		assertEquals(ASCloud.userInfo.Birthday, head.getString("BirthDay"));
		// DataSize is the length of the content, here 12 characters for two lines.
		assertEquals(content.length(), head.getLong("DataSize"));
		assertEquals("1.2", head.getString("Version"));
		String path = new File(raw + ".data").getCanonicalPath();
		// No open descriptor of this process may point at the saved file, so save must have closed
		// it; listing /proc/self/fd works only on Linux.
		for (File fd : new File("/proc/self/fd").listFiles())
			assertNotEquals(path, fd.getCanonicalPath());

		// An 11-character device ID fails the check, and the file gets the .E2005 suffix instead.
		assertTrue(new File(record("bad", "AB12CDE1234", content) + ".E2005").exists());

		RawDataFile dropped = new RawDataFile("dropped");
		dropped.create();
		dropped.delete();
		assertFalse(dropped.exists());

		// A folder with the record's name is made first; the test passes as long as create and
		// save do not throw.
		new File(ASWear.AppSoreDir + "/RAW", "busy").mkdirs();
		RawDataFile busy = new RawDataFile("busy");
		busy.create();
		busy.save();
	}
}
