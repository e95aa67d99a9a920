/*
 * Debounces named tasks: each key has at most one pending Timer, and a new request for a pending
 * key cancels it and restarts the full delay. While a key's task executes, the key sits in
 * runningMap and any request for that key is dropped rather than queued.
 */
package util;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

public class DelayRun {

    public static ConcurrentHashMap<String, Timer> map = new ConcurrentHashMap<String, Timer>();
    public static ConcurrentHashMap<String, String> runningMap = new ConcurrentHashMap<String, String>();

    public static void delayRun(String key, TimerTask task, int delay) {
        if (runningMap.containsKey(key)) { // 已经在运行中
            log(key + "延时任务已经在运行中，不需要重复运行");
            return;
        }
        if (map.containsKey(key)) {
            log("历史延时任务" + key + "被取消，并重新开始记时，于" + delay + " ms后重新执行");
            map.get(key).cancel();
            map.remove(key);
        } else {
            log("新建延时任务" + key + "于" + delay + " ms后开始执行");
        }
        // A separate Timer per key means cancelling one key never stops another key's task.
        Timer timer = new Timer();
        map.put(key, timer);
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                runningMap.put(key, "1");
                // The finally block clears both maps even if the task throws, so the key can be
                // scheduled again.
                try {
                    task.run();
                } finally {
                    runningMap.remove(key);
                    map.remove(key);
                    // Ends the timer's thread, which would otherwise wait for tasks forever.
                    timer.cancel();
                }
            }
        }, delay);
    }

    public static void log(String info) {
        System.out.println(info);
    }
}
