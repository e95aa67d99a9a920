/*
 * Drives the agent's HTTP service over real connections to localhost:18000, with the agent started
 * once for the class. Folder paths go Base32-encoded in the query, and every response body is
 * parsed as JSON.
 */
package http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Scanner;

import main.Agent;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

import util.Base32Coder;
import util.FF;

public class HTTPServerTest {

    @BeforeClass
    public static void startAgent() throws Exception {
        // Agent.start returns at once when the agent is already running, so test classes in the
        // same JVM share one agent.
        Agent.start();
    }

    static JSONObject get(String path) throws Exception {
        // The \A delimiter makes next() return the whole body as one token.
        return new JSONObject(new Scanner(new URL("http://localhost:18000" + path).openStream(), "UTF-8").useDelimiter("\\A").next());
    }

    @Test
    public void getFileListListsTheFolderWithMD5s() throws Exception {
        File dir = Files.createTempDirectory("list").toFile();
        FF.SaveToFile(dir + "/a.txt", "a");
        FF.SaveToFile(dir + "/b.txt", "bb");
        new File(dir, "sub").mkdir();
        JSONObject ret = get("/GetFileList?threadCount=2&path=" + Base32Coder.encode(dir.getPath()));
        assertTrue(ret.getBoolean("success"));
        assertTrue(ret.has("totalCost"));
        JSONArray items = ret.getJSONArray("items");
        // Items are keyed by name because their order is not asserted. Two files and the subfolder
        // make three.
        HashMap<String, JSONObject> byName = new HashMap<String, JSONObject>();
        for (int i = 0; i < items.length(); i++) {
            byName.put(items.getJSONObject(i).getString("name"), items.getJSONObject(i));
        }
        assertEquals(3, byName.size());
        assertTrue(byName.get("sub").getBoolean("isDir"));
        assertFalse(byName.get("b.txt").getBoolean("isDir"));
        assertEquals(FF.MD5("bb"), byName.get("b.txt").getString("md5"));
        assertEquals(FF.MD5("a"), byName.get("a.txt").getString("md5"));
    }

    @Test
    public void aMissingFolderHasNoEntriesAndNoPathIsAnError() throws Exception {
        JSONObject ret = get("/GetFileList?path=" + Base32Coder.encode("/no/such/folder"));
        assertTrue(ret.getBoolean("success"));
        assertEquals(0, ret.getJSONArray("items").length());
        // With no path parameter at all, the service reports failure instead of an empty list.
        ret = get("/GetFileList");
        assertFalse(ret.getBoolean("success"));
        assertEquals("path没有定义", ret.getString("message"));
    }

    @Test
    public void anUnknownServiceIsNotFound() throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:18000/NoSuchService").openConnection();
        // getResponseCode sends the request. /HTTP names the handler type itself, which also gets
        // 404.
        assertEquals(404, c.getResponseCode());
        c = (HttpURLConnection) new URL("http://localhost:18000/HTTP").openConnection();
        assertEquals(404, c.getResponseCode());
    }
}
