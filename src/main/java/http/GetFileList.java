/*
 * Serves an HTTP request that lists the entries of one directory and computes an MD5 digest for
 * each regular file in it. process decodes the Base32 path parameter, checks that it names a
 * readable directory, and hands the entry names to asyncPool. asyncPool runs execFunc for each
 * name on a fixed-size thread pool and waits on a countdown latch. Each worker appends one JSON
 * object to the shared items array while holding that array's lock, so entries appear in
 * completion order, not listing order.
 */
package http;

import java.io.File;
import java.security.MessageDigest;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.NanoHTTPD.IHTTPSession;
import fi.iki.elonen.NanoHTTPD.Response;

import util.Base32Coder;
import util.FF;
import util.NamedThreadFactory;

/**
 * 批量获取一个文件夹下所有文件列表及MD5值
 *
 */
public class GetFileList implements HTTP {
	/**
	 * Failures are reported in the body as success false with the exception message. A path that
	 * does not exist still succeeds, with an empty items array and no totalCost.
	 */
	public Response process(IHTTPSession session) {
		JSONObject ret = new JSONObject().put("success", true);
		Map<String, String> param = session.getParms();
		String path = FF.getStringFromMap(param, "path", "");
		try {
			if (path.isEmpty())
				throw new Exception("path没有定义");
			path = new String(Base32Coder.decode(path));
			// Values below 1 become 1, and asyncPool further caps the count at the number of
			// entries, so 3 threads over 2 files run 2 threads.
			int threadCount = FF.String2Int(FF.getStringFromMap(param, "threadCount", "3"));
			if (threadCount < 1)
				threadCount = 1;
			JSONArray list = new JSONArray();
			ret.put("items", list);
			File p = new File(path);
			if (p.exists()) {
				MessageDigest.getInstance("MD5");
				// list() returns null when the path exists but is not a directory or cannot be
				// read.
				String[] files = p.list();
				if (files == null)
					throw new Exception(path + "不是合法的目录名称");
				long t1 = System.currentTimeMillis();
				asyncPool(threadCount, files, path, list);
				long t2 = System.currentTimeMillis();
				ret.put("totalCost", t2 - t1);
			}
		}
		catch (Exception e) {
			ret.put("success", false);
			ret.put("message", e.getMessage());
		}
		return NanoHTTPD.newFixedLengthResponse(ret.toString());
	}

	public void asyncPool(int poolLimit, final String[] array, final String path, final JSONArray list) {
		int maxQueueSize = array.length;
		if (maxQueueSize == 0)
			return;
		if (poolLimit > maxQueueSize)
			poolLimit = maxQueueSize;
		// The queue capacity equals the task count, so every submitted task fits and the
		// caller-runs fallback is not reached during submission.
		ExecutorService es = new ThreadPoolExecutor(poolLimit, poolLimit, 0L, TimeUnit.MILLISECONDS, new ArrayBlockingQueue<Runnable>(
				maxQueueSize), new NamedThreadFactory("script引擎asyncPool-" + System.currentTimeMillis()), new ThreadPoolExecutor.CallerRunsPolicy());
		int timeout = 3600;
		// 倒计时
		final CountDownLatch latch = new CountDownLatch(array.length);
		for (int i = 0; i < array.length; i++) {
			final String data = array[i];
			Runnable runnable = new Runnable() {
				public void run() {
					execFunc(path, data, list);
					latch.countDown();
				}
			};
			es.execute(runnable);
		}
		// Logs the remaining task count once per second whenever it has changed, and stops when
		// the count reaches zero or exit is set.
		class ProgressLogger extends Thread {
			public volatile boolean exit = false;

			public void run() {
				long lastCount = latch.getCount();
				while (!exit) {
					FF.delay(1000);
					long c = latch.getCount();
					if (c != lastCount) {
						FF.log("还有" + c + "个任务在执行中");
						lastCount = c;
					}
					if (c == 0)
						break;
				}
			}
		}
		ProgressLogger t = new ProgressLogger();
		t.setName("asyncPool.then回调");
		t.start();
		try {
			latch.await(timeout, TimeUnit.SECONDS);
			t.exit = true;
			// A non-zero count here means await timed out; unfinished tasks are interrupted, and
			// their entries may be absent from the result.
			long c = latch.getCount();
			if (c == 0) {
				es.shutdown();
			}
			else {
				t.exit = true;
				es.shutdownNow();
				FF.log("asyncPool 执行超时,剩下的" + c + "个任务被放弃");
			}
		}
		catch (Exception e) {
			t.exit = true;
			FF.log("asyncPool 执行异常" + FF.exceptionMessage(e));
			es.shutdownNow();
		}
		finally {
			es.shutdown();
		}
	}

	public void execFunc(String path, String fileName, final JSONArray list) {
		JSONObject o = new JSONObject();
		o.put("name", fileName);
		try {
			String fullName = FF.pathJoin(path, fileName);
			File f = new File(fullName);
			o.put("isDir", f.isDirectory());
			// Directories get only name and isDir; the MD5 and its cost in milliseconds are added
			// only for regular files.
			if (f.isFile()) {
				long t1 = System.currentTimeMillis();
				o.put("md5", FF.fileMD5(f.getPath()));
				long t2 = System.currentTimeMillis();
				o.put("cost", t2 - t1);
			}
			// 多个线程同时写入同一个列表
			synchronized (list) {
				list.put(o);
			}
		}
		catch (Exception e) {
			// The error entry still carries the name, so a failing file shows up in the result
			// instead of silently dropping out.
			o.put("error", e.getMessage());
			synchronized (list) {
				list.put(o);
			}
		}
	}
}
