/*
 * Per-tag file logging that runs only when Const.TEST_FLAG is set. startLog starts one WriteThread
 * per tag and registers it in a static map. log looks up that thread and queues a timestamped
 * line, and the thread drains its queue into its own file under Util.getLocalPath(). stopLog
 * interrupts the thread, which ends its write loop, but leaves it in the map, so a later startLog
 * with the same tag does not start a new one.
 */
package tw.com.belnonex.util;

import android.os.Environment;
import android.util.Log;

import com.calrenix.myfami.util.Const;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

public class LogFactory {
    /**
     * nameDf builds the time part of each file name and df stamps each line; SimpleDateFormat is
     * not thread-safe, which is why log locks df.
     */
    private static SimpleDateFormat nameDf = new SimpleDateFormat(
            "MM-dd-HH-mm-ss"), df = new SimpleDateFormat(
            "yyyy-MM-dd HH:mm:ss");


	/**
	 * Shared by all writer threads, so it holds the file opened by whichever thread ran that line
	 * last.
	 */
	private static File logFile;

	private static Map<String, WriteThread> threads = new HashMap<String, WriteThread>();

	public static void startLog(String tag) {
		if (!Const.TEST_FLAG)
			return;

		WriteThread thread;
		// A repeated startLog for the same tag does nothing, so each tag keeps one thread and one
		// file.
		if (!threads.containsKey(tag)) {
			thread = new WriteThread(tag);
			thread.start();
			threads.put(tag, thread);
		}

	}

	public static void stopLog(String tag) {
		WriteThread thread = threads.get(tag);
		if (thread != null)
			thread.interrupt();
	}

	/**
	 * Messages for a tag with no started thread are discarded without notice.
	 */
	public static void log(String tag, String msg) {
		WriteThread thread = threads.get(tag);
		if (thread != null)
			thread.log(msg);
	}

	static class WriteThread extends Thread {
		/**
		 * Holds at most 1000 pending lines. When full, new lines are dropped instead of blocking
		 * the caller.
		 */
		private ArrayBlockingQueue requests = new ArrayBlockingQueue<String>(1000);

		private String tag;

		public WriteThread(String tag) {
			super();
			this.tag = tag;
		}

		public void log(String msg) {
			if (!Const.TEST_FLAG)
				return;

			
            try {
				String time;
				synchronized (df) {
					time = df.format(new Date());
				}
				// Each line reads as time, a full-width colon, then the message.
				requests.offer(time + "：" + msg, 0, TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {
				Log.e("write log fail", e.toString());
			}	
		}

		public void run() {
			File logdir = new File(Util.getLocalPath());

			String status = Environment.getExternalStorageState();

			// Without mounted external storage, run returns at once and queued lines are never
			// written.
			if (status.equals(Environment.MEDIA_MOUNTED)) {
				if (!logdir.exists()) {
					boolean result = logdir.mkdirs();
					Log.i("mkdirs", result + "");
				}
				FileOutputStream fos = null;
				try {
					String fileName = nameDf.format(new Date());
					// File names follow the pattern tag_MM-dd-HH-mm-ss-log.txt.
					logFile = new File(logdir, tag + "_" + fileName + "-log.txt");
					fos = new FileOutputStream(logFile, true);
					while (!Thread.currentThread().isInterrupted()) {
						try {
							// take blocks until a line arrives, and an interrupt while waiting
							// throws InterruptedException, which breaks the loop; each line is
							// flushed as soon as it is written.
							fos.write((((String)requests.take()) + "\n").getBytes());
							fos.flush();
						} catch (InterruptedException e) {
							break;
						} catch (IllegalMonitorStateException e) {
						} catch (Exception e) {
							Log.e(e.toString(), e.toString());
						}
					}
				} catch (Exception e) {
					Log.e("write log fail", "an error occured while writing file..." + e.toString());
				} finally {
					try {
						if (fos != null) {
							fos.close();
						}
					} catch (IOException e) {
					}
				}
			}

		}
	};
}
