/*
 * Callback that receives a key and a JSON payload through progress.
 */
package util;

import org.json.JSONObject;

public interface DownloadOver {
    void progress(String key, JSONObject data);
}
