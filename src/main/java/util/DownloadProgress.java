/*
 * Callback that reports an integer current value for a given key.
 */
package util;

public interface DownloadProgress {
    public void progress(String key, int current);
}
