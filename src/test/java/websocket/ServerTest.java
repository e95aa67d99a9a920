/*
 * Tests the agent's WebSocket server on port 17999 and its printing: the service list, the client
 * code, file content, binary broadcast, preview and print jobs sent page by page, PDF printing
 * from a URL, and the standalone server reading stdin. Printing goes to the print service named
 * PDF, and printed finds the resulting file by job name in the PDF directory under
 * Agent.REAL_HOME. A local HTTP server, started once, serves a two-page PDF and records what the
 * agent posts to /increaseBillPrintTimes; job puts its address into moreInfo as homeURL. Tests
 * connect with Agent.connect and wait through next for a reply with a given action.
 */
package websocket;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Base64;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import main.Agent;
import main.MainForm;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import print.PrintPreview;
import print.WorkSheetView;
import util.FF;
import util.HardInfo;

public class ServerTest {
    /**
     * Started in start on a free port; tests read its port to build URLs.
     */
    static HttpServer web;
    /**
     * Bodies posted to /increaseBillPrintTimes, in arrival order.
     */
    static final LinkedBlockingQueue<String> posts = new LinkedBlockingQueue<String>();
    static File served;

    /**
     * A web server for the tests: /increaseBillPrintTimes keeps what is posted, /two.pdf is a
     * two-page PDF.
     */
    @BeforeClass
    public static void start() throws Exception {
        Agent.start();
        served = Files.createTempDirectory("served").toFile();
        PDDocument doc = new PDDocument();
        doc.addPage(new PDPage());
        doc.addPage(new PDPage());
        doc.save(new File(served, "two.pdf"));
        doc.close();
        web = HttpServer.create(new InetSocketAddress(0), 0);
        web.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws java.io.IOException {
                // Other paths are read from the served directory, and a missing file makes the
                // handler throw before it answers; recorded posts get an empty 200 answer.
                byte[] body = new byte[0];
                if (exchange.getRequestURI().getPath().equals("/increaseBillPrintTimes")) {
                    posts.add(new String(readAll(exchange.getRequestBody()), "UTF-8"));
                } else {
                    body = Files.readAllBytes(new File(served, exchange.getRequestURI().getPath()).toPath());
                }
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            }
        });
        web.start();
    }

    static byte[] readAll(InputStream is) throws java.io.IOException {
        java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream();
        byte[] b = new byte[4096];
        // Stops at the end of the stream, where read returns -1.
        for (int n; (n = is.read(b)) > 0; ) {
            bos.write(b, 0, n);
        }
        return bos.toByteArray();
    }

    static JSONObject ask(String message, String replyAction) throws Exception {
        Agent.Client c = Agent.connect(17999);
        c.send(message);
        return c.next(replyAction);
    }

    /**
     * Taken two seconds early so that a PDF written at the start of this run still passes the
     * lastModified check where file times are coarse, while files of the same name from earlier
     * runs are skipped.
     */
    static final long startedAt = System.currentTimeMillis() - 2000;

    /**
     * The PDF that cups-pdf writes for the job in this run, once it can be read.
     */
    static PDDocument printed(String jobName) throws Exception {
        File dir = new File(Agent.REAL_HOME, "PDF");
        // Up to 300 checks 200 ms apart, about a minute; a file that fails to load may still be
        // being written, so it is tried again on the next pass.
        for (int i = 0; i < 300; i++) {
            File[] files = dir.listFiles();
            for (File f : files == null ? new File[0] : files) {
                if (f.getName().startsWith(jobName) && f.lastModified() >= startedAt) {
                    try {
                        return PDDocument.load(f);
                    } catch (Exception e) {
                    }
                }
            }
            Thread.sleep(200);
        }
        throw new AssertionError("no PDF for " + jobName + " in " + dir);
    }

    @Test
    public void printServiceNamesAndIP() throws Exception {
        JSONObject reply = ask("{\"action\":\"getPrintServiceNameList\"}", "getPrintServiceNameList");
        // The list must include the PDF service that the print tests use.
        assertTrue(reply.toString(), reply.getJSONArray("data").toList().contains("PDF"));
        assertFalse(reply.getString("IP").isEmpty());
    }

    @Test
    public void clientCodeIsTheEncryptedMD5OfTheMACAddress() throws Exception {
        JSONObject reply = ask("{\"action\":\"getClientCode\"}", "getClientCode");
        // The data is the encrypted MD5 of the MAC address, so decrypting it gives back that MD5.
        assertEquals(FF.MD5(HardInfo.getMACAddress()), FF.decryptString(reply.getString("data")));
    }

    @Test
    public void fileContentInBase64() throws Exception {
        File f = new File(served, "two.pdf");
        JSONObject reply = ask(new JSONObject().put("action", "getFileBase64Content").put("fileName", f.getPath()).toString(),
                "returnFileBase64Content");
        assertArrayEquals(Files.readAllBytes(f.toPath()), Base64.getDecoder().decode(reply.getString("data")));
    }

    @Test
    public void binaryMessageReachesEveryClient() throws Exception {
        Agent.Client a = Agent.connect(17999);
        Agent.Client b = Agent.connect(17999);
        a.send(new byte[]{1, 2, 3});
        // The bytes sent by a reach b and also come back to a, so the broadcast includes the
        // sender.
        assertEquals(ByteBuffer.wrap(new byte[]{1, 2, 3}), b.received.poll(10, TimeUnit.SECONDS));
        assertEquals(ByteBuffer.wrap(new byte[]{1, 2, 3}), a.received.poll(10, TimeUnit.SECONDS));
    }

    static PrintPreview preview(String id) throws InterruptedException {
        // Up to 100 polls at 100 ms for the task's preview entry with a visible frame.
        for (int i = 0; i < 100; i++) {
            PrintPreview pp = Server.printPreviewTaskList.get(id);
            if (pp != null && pp.frame != null && pp.frame.isVisible()) {
                return pp;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no preview window for " + id);
    }

    static JSONObject job(String action, String id, int pageCount) {
        // Page sizes are millimetre strings; sheetName is the id, which names the job and so the
        // PDF file; the bill in moreInfo is the id that the preview test looks for among the
        // posts.
        return new JSONObject().put("action", action).put("id", id).put("pageCount", pageCount)
                .put("pageConfig", new JSONObject("{width:'100',height:'150',left:'10',right:'10',top:'10',bottom:'10',orientation:'纵向'}"))
                .put("printOption", new JSONObject().put("deviceName", "PDF").put("sheetName", id).put("copy", "1"))
                .put("moreInfo", new JSONObject().put("homeURL", "http://localhost:" + web.getAddress().getPort()).put("bill", id));
    }

    static String page(String id, int index) {
        // Each page draws in the red the preview test looks for and writes a text line holding the
        // one-based page number.
        JSONArray commands = new JSONArray("[[6,'rgb(255,0,0)'],[3,4],[11,20,20],[14,200,20],[8,'rgba(0,0,255,0.5)'],[20,20,40,100,60],"
                + "[24,20,120,200,20,'第" + (index + 1) + "页',0,'','rgb(0,0,0)','宋体',12,false,false,false,0,0]]");
        return new JSONObject().put("action", "onePage").put("id", id).put("pageIndex", index).put("pageCommand", commands).toString();
    }

    /**
     * Sends a two-page job and the first pages of it.
     */
    static Agent.Client send(String action, String id, int pages) throws Exception {
        Agent.Client c = Agent.connect(17999);
        // The job always declares two pages; sending fewer leaves it waiting for the rest, which
        // the cancel tests rely on.
        c.send(job(action, id, 2).toString());
        for (int i = 0; i < pages; i++) {
            c.send(page(id, i));
        }
        return c;
    }

    @Test
    public void previewShowsThePagesAndPrintsThemWhenAsked() throws Exception {
        // The printover reply comes for a preview too; the window is then looked up by id.
        send("preview", "agentPreviewTest", 2).next("printover");
        PrintPreview pp = preview("agentPreviewTest");
        // Page component 1 is painted into an image, which is then searched for a pure red pixel.
        JComponent pageView = pp.printPreviewPane.getPageComponent(1);
        BufferedImage shot = new BufferedImage(pageView.getWidth(), pageView.getHeight(), BufferedImage.TYPE_INT_RGB);
        pageView.paint(shot.getGraphics());
        boolean red = false;
        for (int x = 0; x < shot.getWidth() && !red; x++) {
            for (int y = 0; y < shot.getHeight() && !red; y++) {
                red = shot.getRGB(x, y) == Color.red.getRGB();
            }
        }
        assertTrue("the line is drawn in the preview", red);

        // The print button in the preview prints both pages to PDF at 100 mm wide, about 283
        // points.
        Agent.click(pp.frame, "打印");
        PDDocument doc = printed("agentPreviewTest");
        assertEquals(2, doc.getNumberOfPages());
        assertEquals(100 * 72 / 25.4, doc.getPage(0).getMediaBox().getWidth(), 1);
        doc.close();
        String post;
        // Posts from other jobs are skipped until one names this bill.
        while ((post = posts.poll(10, TimeUnit.SECONDS)) != null && !post.contains("agentPreviewTest")) {
        }
        assertEquals("agentPreviewTest", new JSONObject(post).getString("bill"));
    }

    @Test
    public void closingThePreviewBeforeTheLastPageCancels() throws Exception {
        // Only the first of two pages is sent, so closing the window while the job waits must be
        // answered with printCancel.
        Agent.Client c = send("preview", "agentCancelTest", 1);
        final PrintPreview pp = preview("agentCancelTest");
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                pp.frame.dispose();
            }
        });
        c.next("printCancel");
    }

    @Test
    public void printWritesThePagesWithoutAWindow() throws Exception {
        send("print", "agentPrintTest", 2).next("printover");
        PDDocument doc = printed("agentPrintTest");
        assertEquals(2, doc.getNumberOfPages());
        doc.close();
    }

    @Test
    public void aPrintThatFailsOrLosesItsSenderIsCancelledAndCleared() throws Exception {
        Agent.Client c = Agent.connect(17999);
        // A job with zero pages is cancelled at once.
        c.send(job("print", "agentNoPageTest", 0).toString());
        c.next("printCancel");
        // A job that is missing its second page and whose connection closes must leave
        // printPreviewTaskList within about ten seconds.
        send("print", "agentLeftTest", 1).closeBlocking();
        for (int i = 0; i < 100 && Server.printPreviewTaskList.containsKey("agentLeftTest"); i++) {
            Thread.sleep(100);
        }
        assertFalse("the print stops waiting for the missing page", Server.printPreviewTaskList.containsKey("agentLeftTest"));
    }

    @Test
    public void clearingAJobKeepsTheJobWhoseIdItBegins() {
        WorkSheetView one = new WorkSheetView("agent7", 1);
        WorkSheetView other = new WorkSheetView("agent71", 1);
        // One id begins the other; clearing the shorter one must leave the other's page 0, and the
        // last line removes what the test left.
        one.setPageCommandSource(0, "[]");
        other.setPageCommandSource(0, "[[1]]");
        one.clearCache();
        assertEquals("[[1]]", other.getPageCommandSource("0"));
        other.clearCache();
    }

    @Test
    public void pdfPrintPrintsTheDocumentOrSaysWhyNot() throws Exception {
        JSONObject option = new JSONObject().put("deviceName", "PDF").put("sheetName", "agentPdfPrintTest");
        JSONObject reply = ask(new JSONObject().put("action", "pdfPrint").put("printOption", option)
                .put("url", "http://localhost:" + web.getAddress().getPort() + "/two.pdf").toString(), "pdfPrint");
        assertTrue(reply.toString(), reply.getBoolean("success"));
        PDDocument doc = printed("agentPdfPrintTest");
        assertEquals(2, doc.getNumberOfPages());
        doc.close();
        // Port 1 on localhost is expected to refuse, so this print fails with a non-empty message.
        reply = ask(new JSONObject().put("action", "pdfPrint").put("printOption", option).put("url", "http://localhost:1/none.pdf").toString(), "pdfPrint");
        assertFalse(reply.getBoolean("success"));
        assertFalse(reply.getString("message").isEmpty());
    }

    @Test
    public void standaloneServerBroadcastsStdinUntilExit() throws Exception {
        // System.in is replaced with a pipe that the test writes lines into, and it is restored
        // after the server thread has been joined.
        InputStream stdin = System.in;
        PipedOutputStream typed = new PipedOutputStream();
        System.setIn(new PipedInputStream(typed));
        Thread main = new Thread() {
            public void run() {
                try {
                    Server.main(new String[]{"17995"});
                } catch (Exception e) {
                }
            }
        };
        main.start();
        Agent.Client a = Agent.connect(17995);
        Agent.Client b = Agent.connect(17995);
        PrintStream out = new PrintStream(typed, true);
        // A JSON line reaches both clients; the line exit ends Server.main and frees the port.
        out.println("{\"action\":\"hello\"}");
        assertNotNull(a.next("hello"));
        assertNotNull(b.next("hello"));
        out.println("exit");
        main.join(10000);
        System.setIn(stdin);
        assertFalse(main.isAlive());
        assertTrue(Agent.refused(17995));
    }
}
