/*
 * Runs an application server in this JVM on port 18080, connects the agent's WSClient to it, then
 * sends requests over the WebSocket and checks the replies and the callbacks. Replies from the
 * agent go into the replies queue in arrival order. Each POST to /runTask goes into tasks as the
 * task name, a space and the posted data. ask and task take from these queues, so each test must
 * use up exactly what it caused. connect must run first: it starts the agent and the server, sets
 * the home URL and browser path, and takes the register message off the queue.
 */
package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

import fi.iki.elonen.NanoWSD;
import util.Base32Coder;
import util.FF;

public class WSClientTest {
    /**
     * Filled by the WebSocket's message handler with one JSON object for each text frame from the
     * agent.
     */
    static final LinkedBlockingQueue<JSONObject> replies = new LinkedBlockingQueue<JSONObject>();
    static final LinkedBlockingQueue<String> tasks = new LinkedBlockingQueue<String>();
    /**
     * The WebSocket that opened last; ask sends requests to the agent through it.
     */
    static NanoWSD.WebSocket agent;
    /**
     * Temporary directory whose files are served under the /files/ URLs.
     */
    static File files;

    /**
     * A small application server: WebSocket /agent, POST /runTask, /files/<name> and /report.
     */
    static class AppServer extends NanoWSD {
        AppServer() {
            super(18080);
        }

        protected WebSocket openWebSocket(IHTTPSession handshake) {
            return new WebSocket(handshake) {
                protected void onOpen() {
                    agent = this;
                }

                protected void onClose(WebSocketFrame.CloseCode code, String reason, boolean remote) {
                }

                protected void onMessage(WebSocketFrame message) {
                    replies.add(new JSONObject(message.getTextPayload()));
                }

                protected void onPong(WebSocketFrame pong) {
                }

                protected void onException(IOException exception) {
                }
            };
        }

        /**
         * parseBody puts the POST content into body under "postData", which a /runTask request
         * queues together with its task parameter.
         */
        protected Response serveHttp(IHTTPSession session) {
            HashMap<String, String> body = new HashMap<String, String>();
            try {
                session.parseBody(body);
                if (session.getUri().startsWith("/files/")) {
                    // substring(6) keeps the leading slash, so /files/a.txt reads files +
                    // "/a.txt"; a file that cannot be read falls through to the page below.
                    return newFixedLengthResponse(FF.ReadFile(files + session.getUri().substring(6)));
                }
            } catch (Exception e) {
            }
            if (session.getUri().equals("/runTask")) {
                tasks.add(session.getParms().get("task") + " " + body.get("postData"));
            }
            // Every other path, /report included, gets a page that after 300 ms adds an input with
            // a fixed id whose value is the report PDF address plus the page's own query string;
            // toPDF reads that value back.
            return newFixedLengthResponse("<html><body><script>setTimeout(function () {"
                    + " var e = document.createElement('input'); e.id = 'pdf_url_spreadsheet_innervar';"
                    + " e.value = 'http://localhost:18080/report.pdf' + location.search; document.body.appendChild(e);"
                    + " }, 300);</script></body></html>");
        }
    }

    @BeforeClass
    public static void connect() throws Exception {
        Agent.start();
        files = Files.createTempDirectory("files").toFile();
        FF.SaveToFile(files + "/a.txt", "aaa");
        FF.SaveToFile(files + "/b.txt", "bbbb");
        new AppServer().start(0);
        MainForm.homeURL = "http://localhost:18080";
        MainForm.chromePath = "/usr/bin/chromium";
        // The first message after the connection is expected to be a register carrying this
        // agent's name.
        new WSClient(MainForm.homeURL).start();
        JSONObject register = replies.poll(20, TimeUnit.SECONDS);
        assertEquals("register", register.getString("action"));
        assertEquals(MainForm.myName, register.getString("name"));
    }

    static JSONObject ask(String action, int id, JSONObject param) throws Exception {
        // Replies are taken in the order they arrive, not looked up by id; the id and action
        // asserts catch a reply that belongs to another request.
        agent.send(new JSONObject().put("action", action).put("id", id).put("param", param).toString());
        JSONObject reply = replies.poll(60, TimeUnit.SECONDS);
        assertEquals(id, reply.getInt("id"));
        assertEquals(action, reply.getString("action"));
        return reply.getJSONObject("result");
    }

    static JSONObject task(String name) throws InterruptedException {
        String task = tasks.poll(30, TimeUnit.SECONDS);
        assertTrue(task, task.startsWith(name + " "));
        // Drops the name and the space and parses the posted data, e.g. "t1 {...}" gives the
        // object after the space.
        return new JSONObject(task.substring(name.length() + 1));
    }

    @Test
    public void getFileListAnswersAndCallsBackOnceAFile() throws Exception {
        File dir = Files.createTempDirectory("list").toFile();
        for (int i = 0; i < 60; i++) {
            // Each file holds its own number, so the MD5 of the name without ".txt" is the MD5 of
            // its content, e.g. 7.txt holds "7".
            FF.SaveToFile(dir + "/" + i + ".txt", "" + i);
        }
        // The path is sent Base32 encoded; with eight threads over sixty files, the set below
        // comes up short if one file is called back twice and another not at all.
        JSONObject result = ask("GetFileList", 1, new JSONObject().put("path", Base32Coder.encode(dir.getPath()))
                .put("threadCount", 8).put("callbackTask", "t1"));
        assertTrue(result.getBoolean("success"));
        assertEquals(60, result.getJSONArray("items").length());
        HashSet<String> called = new HashSet<String>();
        for (int i = 0; i < 60; i++) {
            JSONObject file = task("t1").getJSONObject("file");
            assertEquals(FF.MD5(file.getString("name").replace(".txt", "")), file.getString("md5"));
            called.add(file.getString("name"));
        }
        assertEquals("each file is called back once", 60, called.size());
    }

    @Test
    public void downloadFilesWritesThemAndCallsBack() throws Exception {
        // The target is a subdirectory that does not exist yet; reading b.txt from it at the end
        // shows that the download creates it.
        File dir = new File(Files.createTempDirectory("download").toFile(), "new");
        JSONObject a = new JSONObject().put("name", "a.txt").put("url", "http://localhost:18080/files/a.txt").put("fileSize", 3);
        JSONObject b = new JSONObject().put("name", "b.txt").put("url", "http://localhost:18080/files/b.txt").put("fileSize", 4);
        // c.txt: the connection drops in the middle of the file.
        final ServerSocket broken = new ServerSocket(0);
        new Thread() {
            public void run() {
                try (Socket s = broken.accept()) {
                    // Reading the request first lets the client finish sending before the reply
                    // starts; the reply then declares a chunked body, sends one three-byte chunk
                    // and closes without the final zero-length chunk.
                    s.getInputStream().read(new byte[4096]);
                    s.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n3\r\nccc\r\n".getBytes());
                } catch (IOException e) {
                }
            }
        }.start();
        JSONObject c = new JSONObject().put("name", "c.txt").put("url", "http://localhost:" + broken.getLocalPort() + "/c.txt");
        JSONObject result = ask("DownloadFiles", 2, new JSONObject().put("path", Base32Coder.encode(dir.getPath()))
                .put("files", new org.json.JSONArray().put(a).put(b).put(c)).put("callbackTask", "t2"));
        assertTrue(result.getBoolean("success"));
        HashMap<String, JSONObject> over = new HashMap<String, JSONObject>();
        // The three per-file callbacks may come in any order, so they are keyed by name;
        // downloadAllOver must come after all three.
        for (int i = 0; i < 3; i++) {
            JSONObject one = task("t2");
            assertEquals("downloadOver", one.getString("action"));
            over.put(one.getJSONObject("file").getString("name"), one.getJSONObject("file"));
        }
        assertEquals("downloadAllOver", task("t2").getString("action"));
        broken.close();
        assertEquals(FF.MD5("aaa"), over.get("a.txt").getString("MD5"));
        assertEquals(FF.MD5("bbbb"), over.get("b.txt").getString("MD5"));
        assertTrue("the broken download is reported", over.get("c.txt").has("error"));
        assertEquals("bbbb", FF.ReadFile(dir + "/b.txt"));
    }

    @Test
    public void toPDFReturnsTheAddressThePageWrote() throws Exception {
        // The agent is expected to open the page with the token added as innerAccessToken, because
        // the page copies its query string into the address it writes.
        JSONObject result = ask("toPDF", 3, new JSONObject("{url:'/report?id=7',token:'x',headless:true,timeout:20}"));
        assertTrue(result.toString(), result.getBoolean("success"));
        assertTrue(result.getString("url"), result.getString("url").startsWith("http://localhost:18080/report.pdf?id=7&innerAccessToken=x"));
    }

    @Test
    public void anUnknownActionFails() throws Exception {
        // An unknown action still gets a reply with the same id and action, and its result has
        // success false.
        assertFalse(ask("NoSuchCall", 4, new JSONObject()).getBoolean("success"));
    }
}
