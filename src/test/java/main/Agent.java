package main;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONObject;

import util.FF;

/**
 * Test helpers: the agent started once per test JVM as its main starts it, a WebSocket client
 * that keeps what it receives, and the handling of message boxes and menus.
 */
public class Agent {
    public static final String REAL_HOME = System.getProperty("user.home");
    public static File home;
    public static String iniAtStart;
    public static boolean visibleAtStart;

    /**
     * Starts the agent with a fresh home folder and waits until its WebSocket server answers.
     */
    public static synchronized void start() throws Exception {
        if (MainForm.jf != null) {
            return;
        }
        home = Files.createTempDirectory("agent-home").toFile();
        System.setProperty("user.home", home.getPath());
        MainForm.main(new String[0]);
        connect(17999).close();
        visibleAtStart = MainForm.jf.isVisible();
        iniAtStart = FF.ReadFile(home + "/paintAgent.ini");
    }

    /**
     * Waits until the agent's 10 s auto-hide has run (at most 20 s), then lets the event thread
     * carry out the hide that it queued.
     */
    public static void waitForTheAutoHide() throws Exception {
        for (int i = 0; i < 200 && util.DelayRun.map.containsKey("main"); i++) {
            Thread.sleep(100);
        }
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
            }
        });
    }

    public static Client connect(int port) throws Exception {
        for (int i = 0; ; i++) {
            Client c = new Client(new URI("ws://localhost:" + port));
            if (c.connectBlocking(2, TimeUnit.SECONDS)) {
                return c;
            }
            if (i == 30) {
                throw new AssertionError("no WebSocket server on port " + port);
            }
            Thread.sleep(300);
        }
    }

    public static boolean refused(int port) throws Exception {
        return !new Client(new URI("ws://localhost:" + port)).connectBlocking(2, TimeUnit.SECONDS);
    }

    public static class Client extends WebSocketClient {
        public final LinkedBlockingQueue<Object> received = new LinkedBlockingQueue<Object>();

        Client(URI uri) {
            super(uri);
        }

        public void onOpen(ServerHandshake handshake) {
        }

        public void onMessage(String message) {
            received.add(new JSONObject(message));
        }

        public void onMessage(ByteBuffer bytes) {
            received.add(bytes);
        }

        public void onClose(int code, String reason, boolean remote) {
        }

        public void onError(Exception ex) {
        }

        /**
         * The next message with that action, skipping others; fails after 60 s.
         */
        public JSONObject next(String action) throws InterruptedException {
            while (true) {
                Object o = received.poll(60, TimeUnit.SECONDS);
                if (o == null) {
                    throw new AssertionError("no " + action + " message");
                }
                if (o instanceof JSONObject && action.equals(((JSONObject) o).optString("action"))) {
                    return (JSONObject) o;
                }
            }
        }
    }

    /**
     * Waits for a message box, types text into its field when text is given, presses its button
     * number button and returns its message; null when none shows within 15 s.
     */
    public static String answer(String text, int button) throws Exception {
        for (int i = 0; i < 150; i++) {
            for (Window w : Window.getWindows()) {
                final JOptionPane pane = w instanceof JDialog && w.isShowing() ? find(w, JOptionPane.class, null) : null;
                if (pane == null) {
                    continue;
                }
                Object message = pane.getMessage();
                if (message instanceof Object[]) {
                    message = ((Object[]) message)[0];
                }
                final JTextField field = find(pane, JTextField.class, null);
                final JButton b = (JButton) ((Container) find(pane, JButton.class, null).getParent()).getComponent(button);
                SwingUtilities.invokeAndWait(new Runnable() {
                    public void run() {
                        if (text != null) {
                            field.setText(text);
                        }
                        b.doClick();
                    }
                });
                return String.valueOf(message);
            }
            Thread.sleep(100);
        }
        return null;
    }

    /**
     * The first component of that type, and with that text when text is given, below c.
     */
    public static <T extends Component> T find(Component c, Class<T> type, String text) {
        if (type.isInstance(c) && (text == null || (c instanceof AbstractButton && text.equals(((AbstractButton) c).getText())))) {
            return type.cast(c);
        }
        Component[] children = c instanceof javax.swing.JMenu ? ((javax.swing.JMenu) c).getMenuComponents()
                : c instanceof Container ? ((Container) c).getComponents() : new Component[0];
        for (Component child : children) {
            T found = find(child, type, text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Clicks the button or menu item with that text later on the event thread, as a user does.
     */
    public static void click(Component root, String text) {
        final AbstractButton b = find(root, AbstractButton.class, text);
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                b.doClick();
            }
        });
    }
}
