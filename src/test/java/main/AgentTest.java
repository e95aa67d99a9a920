/*
 * Drives the agent started in this JVM through its window, menus, message boxes and settings file,
 * and starts further agent JVMs through AgentLauncher to test the single-instance lock and a start
 * from a saved settings file. Agent.start runs once for the class, so the window, the ini file
 * under Agent.home and the service on port 17999 are shared by every test in it. Child processes
 * get their own user.home and are read line by line from their merged output, matched on the
 * "title:" and "message:" prefixes that AgentLauncher prints.
 */
package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.util.concurrent.TimeUnit;

import javax.swing.JCheckBox;

import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import util.FF;
import util.INIFile;

public class AgentTest {

    @BeforeClass
    public static void startAgent() throws Exception {
        Agent.start();
    }

    private static INIFile ini() {
        return new INIFile(Agent.home + "/paintAgent.ini");
    }

    @Test
    public void firstStartWritesAutoRunOpensTheWindowAndHidesIt() throws Exception {
        // iniAtStart is also the assertion message, so a failure shows the ini text that was
        // written at start.
        assertTrue(Agent.iniAtStart, Agent.iniAtStart.contains("autoRun=true"));
        assertEquals("应用助手: " + FF.getHostName(), MainForm.jf.getTitle());
        assertEquals(2, MainForm.jf.getJMenuBar().getMenuCount());
        // A getClientCode round trip on port 17999 shows the service is up before the window's
        // visibility at start is checked.
        Agent.Client c = Agent.connect(17999);
        c.send("{\"action\":\"getClientCode\"}");
        c.next("getClientCode");
        assertTrue(Agent.visibleAtStart);
        Agent.waitForTheAutoHide();
        assertFalse(MainForm.jf.isVisible());
    }

    @Test
    public void fileMenuHidesTheWindow() throws Exception {
        // Waiting for the automatic hide first keeps it from hiding the window partway through
        // this test and making the check pass on its own.
        Agent.waitForTheAutoHide();
        MainForm.jf.setVisible(true);
        Agent.click(MainForm.jf.getJMenuBar(), "缩小到托盘区");
        // Polls up to 50 times at 100 ms, about five seconds, because the menu action may hide the
        // window after click returns.
        for (int i = 0; i < 50 && MainForm.jf.isVisible(); i++) {
            Thread.sleep(100);
        }
        assertFalse(MainForm.jf.isVisible());
    }

    @Test
    public void settingsAreSavedAndCancelOrEmptyInputKeepsThem() throws Exception {
        Agent.click(MainForm.jf.getJMenuBar(), "设置本机名称");
        // The name prompt is answered with a new name, and a box asking for a restart follows; the
        // empty answer and the answer with button index 1 that come next must leave the saved name
        // as it is, as the ini check below shows.
        assertEquals("请输入本机名称", Agent.answer("测试机", 0));
        assertEquals("请退出程序，重新运行", Agent.answer(null, 0));
        Agent.click(MainForm.jf.getJMenuBar(), "设置本机名称");
        Agent.answer("", 0);
        Agent.click(MainForm.jf.getJMenuBar(), "设置本机名称");
        Agent.answer("另一个", 1);
        Agent.click(MainForm.jf.getJMenuBar(), "设置浏览器路径");
        Agent.answer("/usr/bin/chromium", 0);
        // Each port setting is followed by one more box, which is closed without its message being
        // checked.
        Agent.click(MainForm.jf.getJMenuBar(), "设置本机对外服务端口");
        Agent.answer("17980", 0);
        Agent.answer(null, 0);
        Agent.click(MainForm.jf.getJMenuBar(), "设置本机HTTP服务端口");
        Agent.answer("17981", 0);
        Agent.answer(null, 0);
        Agent.click(MainForm.jf.getJMenuBar(), "设置应用服务器地址");
        // Port 1 on localhost is expected to refuse, so the address is rejected and no home key is
        // written, which the null check below confirms.
        Agent.answer("http://localhost:1", 0);
        assertEquals("该地址无法访问", Agent.answer(null, 0));

        INIFile ini = ini();
        assertEquals("测试机", ini.getStringProperty("printAgent", "myName", ""));
        assertEquals("/usr/bin/chromium", ini.getStringProperty("printAgent", "chromePath", ""));
        assertEquals("17980", ini.getStringProperty("printAgent", "port", ""));
        assertEquals("17981", ini.getStringProperty("printAgent", "servicePort", ""));
        assertNull(ini.getStringProperty("printAgent", "home", null));
        assertTrue(ini.getBooleanProperty("printAgent", "autoRun", false));

        // Port 0 lets the system pick a free port; the handler answers every path with a two-byte
        // body, so this address is reachable when the agent checks it.
        HttpServer server = HttpServer.create(new InetSocketAddress(0), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws java.io.IOException {
                exchange.sendResponseHeaders(200, 2);
                exchange.getResponseBody().write("ok".getBytes());
                exchange.close();
            }
        });
        server.start();
        String home = "http://localhost:" + server.getAddress().getPort();
        Agent.click(MainForm.jf.getJMenuBar(), "设置应用服务器地址");
        Agent.answer(home, 0);
        assertEquals("请退出程序，重新运行", Agent.answer(null, 0));
        // The server is stopped only after the restart box has been read, because the agent checks
        // the address before that box appears.
        server.stop(0);
        assertEquals(home, ini().getStringProperty("printAgent", "home", ""));
    }

    @Test
    public void autorunCheckboxWritesTheIniAndTheRunEntry() throws Exception {
        JCheckBox box = Agent.find(MainForm.jf.getContentPane(), JCheckBox.class, "系统启动后自动运行");
        // The run entry written by the checkbox is looked for in this file under HOME, as a line
        // containing "\printAgent=".
        File reg = new File(System.getenv("HOME"), ".reg-standin");
        Agent.click(box, box.getText());
        // Each click flips the box, and the first click is expected to turn auto run off because
        // the first start wrote autoRun=true; the loops poll the file for up to about five seconds
        // because the entry is written after the click returns.
        for (int i = 0; i < 50 && FF.ReadFile(reg.getPath()).contains("\\printAgent="); i++) {
            Thread.sleep(100);
        }
        assertFalse(ini().getBooleanProperty("printAgent", "autoRun", true));
        assertFalse(FF.ReadFile(reg.getPath()).contains("\\printAgent="));
        Agent.click(box, box.getText());
        for (int i = 0; i < 50 && !FF.ReadFile(reg.getPath()).contains("\\printAgent="); i++) {
            Thread.sleep(100);
        }
        assertTrue(ini().getBooleanProperty("printAgent", "autoRun", false));
        assertTrue(FF.ReadFile(reg.getPath()).contains("\\printAgent=") && FF.ReadFile(reg.getPath()).contains("run.bat"));
    }

    private static Process launch(File home, String lockPort) throws Exception {
        // The child gets its own user.home and this JVM's class path, and runs AgentLauncher with
        // the given lock port; merging stderr into stdout keeps all of the child's output in the
        // one stream the test reads.
        ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Duser.home=" + home,
                "-cp", System.getProperty("java.class.path"), "main.AgentLauncher", lockPort);
        return pb.redirectErrorStream(true).start();
    }

    private static String lineStarting(BufferedReader out, String start) throws Exception {
        // Returns the first line with the prefix, or null if the child closes its output first.
        String line;
        while ((line = out.readLine()) != null && !line.startsWith(start)) {
        }
        return line;
    }

    @Test
    public void aSecondStartIsRefused() throws Exception {
        // The child gets an empty home but the lock port this JVM already holds, so it must report
        // that the program is already running and then end within 20 seconds.
        Process p = launch(java.nio.file.Files.createTempDirectory("agent-home").toFile(), "" + MainForm.lockPort);
        BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream(), "UTF-8"));
        assertEquals("message:程序已经启动，不能重复启动！", lineStarting(out, "message:"));
        assertTrue(p.waitFor(20, TimeUnit.SECONDS));
    }

    @Test
    public void theNextStartUsesTheSavedValuesAndCloseEndsTheProcess() throws Exception {
        File home = java.nio.file.Files.createTempDirectory("agent-home").toFile();
        // The saved file names port 17990 and a different machine name; the title and the
        // connection on 17990 show that both were read.
        FF.SaveToFile(home + "/paintAgent.ini", "[printAgent]\nautoRun=true\nport=17990\nservicePort=17991\nmyName=第二台\n");
        Process p = launch(home, "18014");
        BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream(), "UTF-8"));
        assertEquals("title:应用助手: 第二台", lineStarting(out, "title:"));
        Agent.connect(17990).close();
        // AgentLauncher reads one line from stdin and clicks the menu item with that text, here
        // the close item; the process must then end and its port must refuse connections.
        Writer in = new OutputStreamWriter(p.getOutputStream(), "UTF-8");
        in.write("关闭应用助手\n");
        in.flush();
        assertTrue(p.waitFor(20, TimeUnit.SECONDS));
        assertTrue(Agent.refused(17990));
    }
}
