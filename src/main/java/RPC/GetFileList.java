/*
 * Lists the direct entries of a Base32-encoded directory and computes an MD5 for each regular
 * file, spreading the entries over a fixed-size thread pool. run waits for asyncPool, so items and
 * totalCost are complete when it returns, unless the one-hour wait runs out. Each execFunc appends
 * its entry to the shared items array under a lock. When callbackTask is set, it also pushes that
 * entry to the script.
 */
package RPC;

import java.io.File;
import java.security.MessageDigest;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

import util.Base32Coder;
import util.FF;
import util.NamedThreadFactory;

//并发获取文件列表,并计算MD5;
public class GetFileList implements RPCCall {

	/**
	 * A path that does not exist gives success true with an empty items array and no totalCost; an
	 * existing non-directory makes list() return null and is reported as an error.
	 */
	@Override
	public JSONObject run(String homeURL, JSONObject param) {
		JSONObject ret = new JSONObject().put("success", true);
		String path = param.optString("path", "");
		try {
			if (path.isEmpty()) {
				throw new Exception("path没有定义");
			}
			path = new String(Base32Coder.decode(path));
			String callback = param.optString("callbackTask", "");
			final JSONObject callbackParam = param.optJSONObject("callbackParam", new JSONObject());
			int threadCount = param.optInt("threadCount", 3);
			if (threadCount < 1) {
				threadCount = 1;
			}
			final JSONArray list = new JSONArray();
			ret.put("items", list);
			File p = new File(path);
			if (p.exists()) {
				// Throws if the runtime has no MD5 digest, failing the request before any work
				// starts.
				MessageDigest.getInstance("MD5");
				String[] files = p.list();
				if (files == null) {
					throw new Exception(path + "不是合法的目录名称");
				}
				long t1 = System.currentTimeMillis();
				asyncPool(threadCount, files, homeURL, path, callback, list, callbackParam);
				long t2 = System.currentTimeMillis();
				ret.put("totalCost", t2 - t1);
			}
		} catch (Exception e) {
			ret.put("success", false);
			ret.put("message", e.getMessage());
		}
		return ret;
	}

	public void asyncPool(int poolLimit, String[] array, String homeURL, String path, String callback, JSONArray list,
			JSONObject callbackParam) {
		int maxQueueSize = array.length;
		if (maxQueueSize == 0) {
			return;
		}
		if (poolLimit > maxQueueSize) {
			poolLimit = maxQueueSize;
		}
		ExecutorService es = new ThreadPoolExecutor(poolLimit, poolLimit, 0, TimeUnit.MILLISECONDS,
				new ArrayBlockingQueue<Runnable>(maxQueueSize),
				new NamedThreadFactory("script引擎asyncPool-" + System.currentTimeMillis()),
				new ThreadPoolExecutor.CallerRunsPolicy());
		// 3600 seconds, one hour.
		int timeout = 60 * 60;
		final CountDownLatch latch = new CountDownLatch(array.length);
		for (int i = 0; i < array.length; i++) {
			final String data = array[i];
			Runnable runnable = new Runnable() {
				public void run() {
					// The per-task JSON copy keeps concurrent callbacks from sharing one
					// callbackParam.
					execFunc(homeURL, path, callback, data, list, new JSONObject(callbackParam.toString()));
					latch.countDown();
				}
			};
			es.execute(runnable);// 提交到线程池执行
		}
		class ProgressLogger extends Thread {
			volatile boolean exit = false;

			public void run() {
				long lastCount = latch.getCount();
				while (!exit) {
					FF.delay(1000);
					long c = latch.getCount();
					if (c != lastCount) {
						FF.log("还有" + c + "个任务在执行中");
						lastCount = c;
					}
					if (c == 0) {
						return;
					}
				}
			}
		}
		ProgressLogger t = new ProgressLogger();
		t.setName("asyncPool.then回调");
		t.start();
		try {
			latch.await(timeout, TimeUnit.SECONDS);
			t.exit = true;
			long c = latch.getCount();
			if (c == 0) {
				es.shutdown();
			} else {
				t.exit = true;
				es.shutdownNow();
				FF.log("asyncPool 执行超时,剩下的" + c + "个任务被放弃");
			}
		} catch (Exception e) {
			t.exit = true;
			FF.log("asyncPool 执行异常" + FF.exceptionMessage(e));
			es.shutdownNow();
			return;
		} finally {
			es.shutdown();
		}
	}

	/**
	 * Entries land in completion order, not directory order, and directories get isDir true and no
	 * md5. On an exception the entry carries error and is still listed, but no callback is sent.
	 */
	public void execFunc(String homeURL, String path, String callback, String fileName, JSONArray list,
			JSONObject callbackParam) {
		JSONObject o = new JSONObject();
		o.put("name", fileName);
		try {
			String fullName = FF.pathJoin(path, fileName);
			File f = new File(fullName);
			o.put("isDir", f.isDirectory());
			if (f.isFile()) {
				final long t1 = System.currentTimeMillis();
				o.put("md5", FF.fileMD5(f.getPath()));
				final long t2 = System.currentTimeMillis();
				o.put("cost", t2 - t1);
			}
			if (callback.isEmpty() == false) {
				//推送给回调程序
				callbackParam.put("file", o);
				FF.runTask(homeURL, callback, callbackParam.toString());
			}
			//返回给脚本处理
			synchronized (list) {
				list.put(o);
			}
		} catch (Exception e) {
			o.put("error", e.getMessage());
			synchronized (list) {
				list.put(o);
			}
		}
	}
}
