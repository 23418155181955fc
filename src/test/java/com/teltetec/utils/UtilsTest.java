/*
 * Tests the utils helpers under Robolectric: logging to logcat and to a file, the SQL builders on
 * an in-memory SQLite database, and DownloadTask against a local CloudServer. It also covers
 * EventHandler delivery order, MediaPlayerMgr pausing players during a phone call, and
 * RunnableDialog running work on another thread while a dialog shows. Robolectric's main looper
 * runs queued work only when a test idles it. That is why the tests call idle or idleFor, or poll
 * with idleUntil, before checking results posted there.
 */
package com.teltetec.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.teltetec.aswear.ASWear;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import stubs.CloudServer;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
	@Before
	public void init() {
		ASWear.init(RuntimeEnvironment.getApplication());
	}

	/**
	 * Idles the main looper and sleeps 10 ms per round, stopping once done[0] is set or after 500
	 * rounds, about 5 seconds.
	 */
	private static void idleUntil(boolean[] done) throws InterruptedException {
		for (int i = 0; i < 500 && !done[0]; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	@Test
	public void logGoesToLogcatAndFile() throws Exception {
		// Each call logs under the tag and also appends a line to log.txt in the store folder,
		// holding a timestamp and the message.
		ALog.i("Belt", "started");
		ALog.e("Belt", "lost");
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Belt");
		assertEquals(Log.INFO, logs.get(0).type);
		assertEquals("lost", logs.get(1).msg);
		assertEquals(Log.ERROR, logs.get(1).type);
		List<String> lines = Files.readAllLines(new File(ASWear.AppSoreDir, "log.txt").toPath());
		String last = lines.get(lines.size() - 1);
		// Each line is a timestamp, a tab and the message, so the second-to-last line is the
		// earlier info message.
		assertTrue(lines.get(lines.size() - 2).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\tstarted"));
		assertTrue(last.endsWith("\tlost"));
	}

	@Test
	public void sqlRunsOnSqlite() {
		// A null path gives an in-memory database that is discarded with the test.
		SQLiteDatabase db = SQLiteDatabase.create(null);
		db.execSQL("create table belt(id integer primary key, name text, score real, note text)");
		// The table name is matched after trimming spaces, and a prefix such as bel does not
		// match.
		assertTrue(DBUtil.tableIsExist(db, " belt "));
		assertFalse(DBUtil.tableIsExist(db, "bel"));
		String[][] rows = {{"1", "a", "1.5"}, {"2", "b", "2.5"}, {"3", "c", "3.5"}};
		for (String[] row : rows) {
			HashMap<String, Object> record = new HashMap<>();
			record.put("id", Long.valueOf(row[0]));
			record.put("name", row[1]);
			record.put("score", Double.valueOf(row[2]));
			// A null value is stored as SQL NULL, so every row's note is empty until the update.
			record.put("note", null);
			DBUtil.addRecord(db, "belt", record);
		}

		// Only row 2 meets both conditions, so it alone gets name z and note n.
		DBUtil.update("belt").set("name", "z").set("note", "n").where("id=", 2).and("score>", 1).execute(db);
		// Rows 1 and 2 pass the filters, and ordering by id descending with limit 1 leaves row 2.
		Cursor cursor = DBUtil.select("belt").where("score>", 1).and("id<>", 3).orderByDesc("id").limit(1).execute(db);
		assertTrue(cursor.moveToNext());
		HashMap<String, Object> record = new HashMap<>();
		DBUtil.getRecord(cursor, record);
		assertEquals("z", record.get("name"));
		assertEquals(2L, (long) DBUtil.getColumn(cursor, "id", 0L));
		// A column that is not in the result gives the default instead.
		assertEquals("none", DBUtil.getColumn(cursor, "missing", "none"));
		assertFalse(cursor.moveToNext());
		cursor.close();

		cursor = DBUtil.select("belt").where("id=", 1).execute(db);
		cursor.moveToNext();
		record.put("note", "kept");
		// Row 1's note is NULL, and the kept value shows that getRecord leaves an existing entry
		// alone for a null column.
		DBUtil.getRecord(cursor, record);
		assertEquals("kept", record.get("note"));
		assertEquals("a", record.get("name"));
		cursor.close();

		// All three scores exceed 1, so the count is 3.
		assertEquals(3, DBUtil.select("belt", "count(*)").where("score>", 1).execScale(db, -1));
		// No row has name d, so the default -1 is returned.
		assertEquals(-1, DBUtil.select("belt", "id").where("name=", "d").execScale(db, -1));
		// Only row 2 got note n in the update.
		assertEquals(1, DBUtil.execScale(db, "select count(*) from belt where note='n'"));
	}

	private static class Download extends DownloadTask {
		final boolean[] done = new boolean[1];
		Boolean ok;

		Download(String url, File file) {
			super(url, file);
		}

		@Override
		public void success() {
			// ok is true only when success runs on the main looper's thread.
			ok = Looper.myLooper() == Looper.getMainLooper();
			done[0] = true;
		}

		@Override
		public void error() {
			ok = false;
			done[0] = true;
		}
	}

	@Test
	public void downloadSavesTheFileOrGivesError() throws Exception {
		File served = Files.createTempDirectory("served").toFile();
		Files.write(new File(served, "a.bin").toPath(), new byte[] {1, 2, 3});
		CloudServer server = new CloudServer(served, 0);
		File file = new File(ASWear.getCacheDir(), "a.bin");
		try {
			Download task = new Download(server.url() + "a.bin", file);
			task.execute();
			idleUntil(task.done);
			assertTrue(task.ok);
			assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(file.toPath()));

			File missing = new File(ASWear.getCacheDir(), "b.bin");
			task = new Download(server.url() + "b.bin", missing);
			task.execute();
			idleUntil(task.done);
			assertFalse(task.ok);
			// A failed download leaves no file behind.
			assertFalse(missing.exists());

			task = new Download(server.url() + "a.bin", missing);
			task.execute();
			// The task is cancelled right after starting; after 200 ms and an idle, neither
			// callback may have run.
			task.cancel();
			Thread.sleep(200);
			shadowOf(Looper.getMainLooper()).idle();
			assertFalse(task.done[0]);
		} finally {
			server.stop();
		}
	}

	@Test
	public void eventHandlerDeliversOnTheLooper() {
		final List<Integer> got = new ArrayList<>();
		EventHandler handler = new EventHandler() {
			@Override
			public void handleMessage(Message msg) {
				got.add(msg.what);
			}
		};
		handler.sendMessage(1, "one");
		// Message 4 is removed before the looper runs, so it is never delivered.
		handler.sendEmptyMessageDelayed(4, 1000);
		Message msg = new Message();
		msg.what = 3;
		handler.sendMessageDelayed(msg, 500);
		handler.sendEmptyMessage(2);
		handler.removeMessages(4);
		// Nothing is delivered until the paused main looper is idled.
		assertTrue(got.isEmpty());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		// Immediate messages arrive in the order they were sent, then message 3 once its 500 ms
		// delay has passed.
		assertEquals(List.of(1, 2, 3), got);
	}

	/**
	 * Registers media info for the data source so the shadow player can prepare and start it.
	 */
	private static MediaPlayer playing() throws Exception {
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("song"), new ShadowMediaPlayer.MediaInfo());
		MediaPlayer player = new MediaPlayer();
		player.setDataSource("song");
		player.prepare();
		player.start();
		return player;
	}

	@Test
	public void mediaPausesDuringACall() throws Exception {
		MediaPlayerMgr mgr = new MediaPlayerMgr();
		MediaPlayer first = playing();
		MediaPlayer second = playing();
		MediaPlayer gone = playing();
		MediaPlayer held = playing();
		MediaPlayer stopped = playing();
		held.pause();
		stopped.stop();
		mgr.add(first);
		mgr.add(second);
		mgr.add(gone);
		mgr.add(held);
		mgr.add(stopped);
		mgr.release(gone);
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(gone).getState());

		TelephonyManager phone = (TelephonyManager) ASWear.AppContext.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
		// Ringing pauses every player that was playing.
		assertFalse(first.isPlaying() || second.isPlaying());
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
		// When the call ends, only the players paused for it resume; held stays paused and stopped
		// stays stopped.
		assertTrue(first.isPlaying() && second.isPlaying());
		assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(held).getState());
		assertEquals(ShadowMediaPlayer.State.STOPPED, shadowOf(stopped).getState());

		second.pause();
		// releaseAll ends players whether they are playing or paused.
		mgr.releaseAll();
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(second).getState());
	}

	private static class Work extends RunnableDialog {
		/**
		 * The latch keeps the background work running until the test releases it.
		 */
		final CountDownLatch go = new CountDownLatch(1);
		Thread worker;
		int posted;

		@Override
		public void doInBackground() {
			worker = Thread.currentThread();
			setMessage("working");
			try {
				go.await();
			} catch (InterruptedException e) {
				// Cancel interrupts the work
			}
		}

		@Override
		public void onPostExecute() {
			posted++;
		}

		/**
		 * Shows the cancellable dialog and waits for the worker thread to start. It then idles the
		 * main looper so the dialog and the message set from the worker take effect.
		 */
		AlertDialog started() throws InterruptedException {
			show(RuntimeEnvironment.getApplication(), "wait", true);
			while (worker == null) Thread.sleep(5);
			shadowOf(Looper.getMainLooper()).idle();
			return ShadowAlertDialog.getLatestAlertDialog();
		}
	}

	@Test
	public void dialogRunsTheWorkThenCloses() throws Exception {
		Work work = new Work();
		AlertDialog dialog = work.started();
		assertTrue(dialog.isShowing());
		// The work runs on its own thread, not on the test thread.
		assertNotSame(Thread.currentThread(), work.worker);
		assertEquals("working", shadowOf(dialog).getMessage().toString());
		work.go.countDown();
		work.worker.join(10000);
		shadowOf(Looper.getMainLooper()).idle();
		// After the work ends, idling closes the dialog and runs onPostExecute once.
		assertFalse(dialog.isShowing());
		assertEquals(1, work.posted);
	}

	@Test
	public void cancelRunsPostExecuteOnce() throws Exception {
		Work work = new Work();
		AlertDialog dialog = work.started();
		// The negative button cancels, which interrupts the waiting work; onPostExecute still
		// runs, and only once.
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		work.worker.join(10000);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
		assertEquals(1, work.posted);
	}
}
