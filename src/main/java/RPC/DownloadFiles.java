/*
 * Accepts a download request, creates and checks the Base32-decoded target directory, and hands
 * the real work to DelayRun, so the reply only says whether the request was accepted. asyncPool
 * then downloads every entry of the files array on a fixed-size thread pool, one execFunc per
 * file. It waits on a CountDownLatch while a helper thread logs the remaining count each second.
 * Each execFunc reports progress, completion with MD5, or failure to the callbackTask script, and
 * asyncPool ends with one downloadAllOver callback.
 */
package RPC;

import java.io.File;
import java.io.IOException;
import java.util.TimerTask;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

import util.Base32Coder;
import util.DelayRun;
import util.DownloadOver;
import util.DownloadProgress;
import util.FF;
import util.NamedThreadFactory;

//\u5e76\u53d1\u4e0b\u8f7d\u6587\u4ef6\u5217\u8868
public class DownloadFiles implements RPCCall {

	/**
	 * Returns success false with the exception message when the path decodes to empty or still
	 * does not exist after FF.MkDirs; success true only means the downloads were handed to
	 * DelayRun.
	 */
	@Override
	public JSONObject run(String homeURL, JSONObject param) {
		JSONObject ret = new JSONObject().put("success", true);
		try {
			String path = new String(Base32Coder.decode(param.optString("path", "")));
			if (path.isEmpty()) {
				throw new Exception("path没有定义");
			}
			String callback = param.optString("callbackTask", "");
			// Values below one are raised to one, e.g. threadCount 0 or -2 gives a single worker.
			final int threadCount = Math.max(1, param.optInt("threadCount", 3));
			final JSONObject callbackParam = param.optJSONObject("callbackParam", new JSONObject());
			final JSONArray files = param.optJSONArray("files", new JSONArray());
			FF.MkDirs(path);
			File p = new File(path);
			if (!p.exists()) {
				throw new Exception(path + "不是合法的目录名称");
			} else {
				DelayRun.delayRun(System.currentTimeMillis() + "", new TimerTask() {
					public void run() {
						asyncPool(threadCount, files, homeURL, path, callback, callbackParam);
					}
				}, 100);
			}
		} catch (Exception e) {
			ret.put("success", false);
			ret.put("message", e.getMessage());
		}
		return ret;
	}

	/**
	 * Blocks until every file finishes or the latch wait ends. An empty array returns at once,
	 * with no downloadAllOver callback. The pool is capped at the file count, e.g. 3 threads for 2
	 * files becomes 2.
	 */
	public void asyncPool(int poolLimit, JSONArray array, String homeURL, String path, String callback,
			JSONObject callbackParam) {
		int maxQueueSize = array.length();
		if (maxQueueSize == 0) {
			return;
		}
		if (poolLimit > maxQueueSize) {
			poolLimit = maxQueueSize;
		}
		// The queue holds exactly as many tasks as there are files, so execute should not reject;
		// if it ever did, CallerRunsPolicy would run the download on this thread.
		ExecutorService es = new ThreadPoolExecutor(poolLimit, poolLimit, 0, TimeUnit.MILLISECONDS,
				new ArrayBlockingQueue<Runnable>(maxQueueSize),
				new NamedThreadFactory("script引擎asyncPool-" + System.currentTimeMillis()),
				new ThreadPoolExecutor.CallerRunsPolicy());
		// Seconds passed to latch.await: 600*60 = 36000, ten hours.
		int timeout = 600 * 60;
		final CountDownLatch latch = new CountDownLatch(array.length());
		final int N = array.length();
		for (int i = 0; i < N; i++) {
			final JSONObject data = array.getJSONObject(i);
			Runnable runnable = new Runnable() {
				public void run() {
					// Each task gets its own copy of callbackParam through a JSON round trip, so
					// concurrent callbacks write into separate objects; currentIndex is the count
					// of files not yet finished when the task starts.
					execFunc(homeURL, path, callback, data, (int) latch.getCount(), N, new JSONObject(callbackParam.toString()));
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
			// await returns false on timeout rather than throwing, so the remaining count is read
			// below to tell completion from abandonment.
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
		} finally {
			es.shutdown();
		}
		// Sent after completion, timeout or interruption alike, using the caller's original
		// callbackParam rather than a per-task copy.
		if (callback.isEmpty() == false) {
			callbackParam.put("action", "downloadAllOver");
			FF.runTask(homeURL, callback, callbackParam.toString());
		}
	}

	public void execFunc(String homeURL, String path, String callback, JSONObject oneFile, int currentIndex,
			int totalCount, JSONObject callbackParam) {
		JSONObject o = new JSONObject();
		String name = oneFile.optString("name", "");
		String url = oneFile.optString("url", "");
		int fileSize = oneFile.optInt("fileSize", 0);
		// The default block size is 10*1024*1024 = 10485760 bytes; fileSize defaults to 0.
		int blockSize = oneFile.optInt("blockSize", 10 * 1024 * 1024);
		o.put("name", name);
		o.put("url", url);
		try {
			//删除存在的文件
			{
				String fullName =FF.pathJoin(path, name);
				// Rejects names that resolve outside path, e.g. "../x", before anything is
				// deleted.
				if (!isInsideDir(path, fullName)) {
					throw new Exception(name + "不是合法的文件名称");
				}
				File f=new File(fullName);
				if(f.exists())
				{
					f.delete();
				}
			}
			// Both callbacks share d1, so cost always counts from the start of this file's
			// download, not from the previous progress event.
			final long d1 = System.currentTimeMillis();
			//下载时返回当前进度
			JSONObject result = FF.downloadFile(url, path, name, null, fileSize, blockSize, new DownloadProgress() {
				public void progress(String name, int percent) {
					if (callback.isEmpty() == false) {
						//输出到日志
						long d2 = System.currentTimeMillis();
						FF.log("下载" + url + " 耗时：" + (d2 - d1) + "ms");
						//推送回调程序
						o.put("cost", d2 - d1);
						o.put("currentIndex", currentIndex);
						o.put("totalCount", totalCount);
						callbackParam.put("action", "downloadInProgress");
						//当前下载进度
						callbackParam.put("percent", percent);
						//当前文件
						callbackParam.put("file", o);
						//原始下载参数
						callbackParam.put("source", oneFile);
						FF.runTask(homeURL, callback, callbackParam.toString());
					}
				}
			}, new DownloadOver() {
				public void progress(String name, JSONObject result) {
					if (callback.isEmpty() == false) {
						//输出到日志
						long d2 = System.currentTimeMillis();
						FF.log("下载" + url + " 耗时：" + (d2 - d1) + "ms");
						//推送回调程序
						o.put("cost", d2 - d1);
						o.put("currentIndex", currentIndex);
						o.put("totalCount", totalCount);
						//返回文件MD5
						o.put("MD5", FF.fileMD5(FF.pathJoin(path, name)));
						callbackParam.put("action", "downloadOver");
						//当前文件
						callbackParam.put("file", o);
						//原始下载参数
						callbackParam.put("source", oneFile);
						FF.runTask(homeURL, callback, callbackParam.toString());
					}
				}
			});
			if (!result.optBoolean(FF.SUCCESS, false)) {
				throw new Exception(result.optString(FF.MESSAGE, ""));
			}
		} catch (Exception e) {
			o.put("error", e.getMessage());
			if (callback.isEmpty() == false) {
				//推送回调程序：这个文件没有下载成功
				callbackParam.put("action", "downloadOver");
				callbackParam.put("file", o);
				callbackParam.put("source", oneFile);
				FF.runTask(homeURL, callback, callbackParam.toString());
			}
		}
	}

	/**
	 * Compares canonical paths element by element, so .. and links are resolved first, and
	 * /data/dir2 is not inside /data/dir even though the string starts the same.
	 */
	private static boolean isInsideDir(String base, String fullName) throws IOException {
		File b = new File(base).getCanonicalFile();
		File f = new File(fullName).getCanonicalFile();
		return f.toPath().startsWith(b.toPath());
	}

}
