/*
 * Runs a desktop agent as a small non-modal dialog with a tray icon. main binds a local port as a
 * single-instance lock and then builds the form. The form reads settings from paintAgent.ini in
 * the user's home folder, starts a WebSocket server and an HTTP server on the configured ports,
 * and sets up an Ehcache string cache under the application folder. Settings live in public static
 * fields: the constructor fills them from the ini file and each menu setter saves the ini file
 * before updating its field. Auto start is switched by adding or deleting a value under the
 * Windows Run registry key, and exit stops the servers before ending the process.
 */
package main;

import java.awt.AWTException;
import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLDecoder;
import java.net.UnknownHostException;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import org.ehcache.Cache;
import org.ehcache.PersistentCacheManager;
import org.ehcache.config.builders.CacheConfigurationBuilder;
import org.ehcache.config.builders.CacheManagerBuilder;
import org.ehcache.config.builders.ResourcePoolsBuilder;
import org.ehcache.config.units.EntryUnit;
import org.ehcache.config.units.MemoryUnit;
import org.ehcache.expiry.Duration;
import org.ehcache.expiry.Expirations;

import util.DelayRun;
import util.FF;
import util.INIFile;
import util.Tools;

import http.HTTPServer;

import websocket.Server;

public class MainForm extends JDialog {
    /**
     * Process-wide string cache, assigned in the constructor; it is null until the form has been
     * constructed.
     */
    public static Cache<String, String> cache;
    /**
     * The single form instance, assigned in main; alert uses it as the parent of its message box.
     */
    public static MainForm jf;
    /**
     * Address of the application server; while it is empty, no WebSocket client is started.
     */
    public static String homeURL = "";
    public static String homePath;
    public static String chromePath = "";
    public static String servicePort = "";
    /**
     * WebSocket server port; the constructor overwrites this initializer with the ini value, whose
     * default is the same 17999.
     */
    public static String port = "17999";
    /**
     * Fixed port that main binds only to detect a running instance; unlike the other ports, it is
     * never read from the ini file.
     */
    public static int lockPort = 8014;
    /**
     * Holds the lock socket in a static field so it stays reachable for the life of the process
     * and the port stays bound.
     */
    private static ServerSocket listenerSocket;
    /**
     * Stays null when no home address is set or when the connection thread fails before the
     * assignment.
     */
    public static WSClient wsClient;
    public static String myName = "";
    public static String myIP = "";
    Server server;
    HTTPServer httpServer;

    public MainForm(String[] args) {
        super((JFrame) null, false);
        Tools.initAllFontSon9();
        this.setSize(300, 300);
        setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
        setLocationRelativeTo(null);

        Container cc = this.getContentPane();
        JPanel jp1 = new JPanel();
        jp1.setLayout(new BorderLayout());
        cc.add(jp1, BorderLayout.CENTER);

        JMenuBar MBar = new JMenuBar();
        JMenu mFile = buildFileMenu(); // build file menu
        JMenu mSetting = buildSettingMenu(); // build settings menu
        MBar.add(mFile);
        MBar.add(mSetting);
        this.setJMenuBar(MBar);

        try {
            ImageIcon img = new ImageIcon(ImageIO.read(this.getClass().getClassLoader().getResource("res/logo.png")));
            JLabel label = new JLabel(img);
            label.setPreferredSize(new Dimension(250, 250));
            jp1.add(label);
            label.setLocation(10, 10);
        } catch (Exception e1) {
        }

        JCheckBox chk_autoStart = new JCheckBox("系统启动后自动运行");
        jp1.add(chk_autoStart, BorderLayout.PAGE_END);
        chk_autoStart.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                boolean autoRun = chk_autoStart.isSelected();
                setAutoRun(autoRun);
            }
        });

        try {
            initTrayIcon();
        } catch (Exception e1) {
        }

        this.setAlwaysOnTop(false);
        this.setResizable(true);

        // Every setter below rebuilds this same file path, so a rename must be made in all of
        // them.
        String userPath = System.getProperty("user.home");
        String file = userPath + "/paintAgent.ini";
        // On first run, with no settings file yet, auto start is registered and autoRun=true is
        // saved before the ini file is read, so the checkbox below starts ticked.
        if (!FF.fileExists(file)) {
            this.setAutoRun(true);
        }
        final INIFile ini = new INIFile(file);
        // The default of true ticks the box even when the key is missing, but the registry changes
        // only on first run or when the box is clicked.
        if (ini.getBooleanProperty("printAgent", "autoRun", true)) {
            chk_autoStart.setSelected(true);
        }

        // Example: a jar at /C:/app/agent.jar yields "/C:/app", and dropping the leading slash
        // gives "C:/app", which becomes homePath and the root of the cache folder.
        String path = getAppPath(MainForm.class);

        if (path.startsWith("/")) {
            path = path.substring(1);
        }
        homePath = path;
        chromePath = ini.getStringProperty("printAgent", "chromePath", "");
        servicePort = ini.getStringProperty("printAgent", "servicePort", "18000");
        port = ini.getStringProperty("printAgent", "port", "17999");
        // When the ini file has no name, the host name is used, and the window title shows it.
        myName = ini.getStringProperty("printAgent", "myName", FF.getHostName());
        this.setTitle("应用助手: " + myName);

        // 非线程，正常执行
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                try {
                    // Runs after the constructor and main's setVisible, because it is queued on
                    // the event thread. A port failure therefore exits after the form has
                    // appeared. UnknownHostException is reported against port and any other
                    // IOException against servicePort; the subclass must be caught first for this
                    // to compile.
                    server = new Server(FF.String2Int(port));
                    server.start();
                    httpServer = new HTTPServer(FF.String2Int(servicePort));
                    httpServer.start();
                } catch (UnknownHostException e) {
                    Tools.ShowInfo(null, "端口" + port + "已被占用，请稍后再试");
                    System.exit(0);
                } catch (IOException e) {
                    Tools.ShowInfo(null, "端口" + servicePort + "已被占用，请稍后再试");
                    System.exit(0);
                }
            }
        });

        String cacheName = "printAgent";
        // Tier sizes used below: up to 300 entries on heap, 256 MB off-heap and 1014 MB on disk.
        long maxElementsInMemory = 300L;
        long offHeapSize = 256L;
        long diskSpoolBufferSizeMB = 1014L;
        String cachePath = path + "/cache";
        String cacheFileName = "printContent";
        long timeToIdleSeconds = 600L;
        //过期时间
        long timeToLiveSeconds = 600L;
        // Passed as the disk tier's persistent flag, so the disk tier is not declared persistent.
        boolean persistent = false;
        FF.log("磁盘缓存目录：" + cachePath);
        FF.log("创建目录：" + cachePath);
        FF.DelTree(cachePath);

        FF.MkDirs(cachePath);
        // build(true) creates and initializes the manager in one step. The store sits at
        // path/cache/printContent, keys and values are Strings, and both the idle and the live
        // duration are 600 seconds.
        PersistentCacheManager persistentCacheManager =
                CacheManagerBuilder.newCacheManagerBuilder()
                        .with(CacheManagerBuilder.persistence(cachePath + File.separatorChar + cacheFileName))
                        .withCache(cacheName,
                                CacheConfigurationBuilder.newCacheConfigurationBuilder(String.class, String.class,
                                        ResourcePoolsBuilder.newResourcePoolsBuilder()
                                                .heap(maxElementsInMemory, EntryUnit.ENTRIES)
                                                .offheap(offHeapSize, MemoryUnit.MB)
                                                .disk(diskSpoolBufferSizeMB, MemoryUnit.MB, persistent)
                                )
                                        .withExpiry(Expirations.timeToIdleExpiration(Duration.of(timeToIdleSeconds, TimeUnit.SECONDS)))
                                        .withExpiry(Expirations.timeToLiveExpiration(Duration.of(timeToLiveSeconds, TimeUnit.SECONDS)))
                        )
                        .build(true);

        // Published through the static field only after the manager has been initialized.
        cache = persistentCacheManager.getCache(cacheName, String.class, String.class);
        FF.log("缓存开启成功");

        // Queues a task under the key "main" that hides the dialog into the tray, with 10 * 1000 =
        // 10000 passed as the delay.
        DelayRun.delayRun("main", new TimerTask() {
            @Override
            public void run() {
                trayIcon();
            }
        }, 10 * 1000);
        homeURL = ini.getStringProperty("printAgent", "home", "");
        // The client connects on its own named thread so the constructor, which runs on the event
        // thread, is not blocked. Any exception is ignored and leaves wsClient null.
        if (!homeURL.isEmpty()) {
            Thread t = new Thread() {
                @Override
                public void run() {
                    try {
                        wsClient = new WSClient(homeURL);
                        wsClient.start();
                    } catch (Exception e) {
                    }
                }
            };
            t.setName("开启websocket连接");
            t.start();
        }
    }


    /**
     * Both items reuse the methods that the tray popup calls: one hides the dialog and the other
     * shuts everything down.
     */
    public JMenu buildFileMenu() {
        JMenu thefile = new JMenu("文件");
        thefile.setCursor(new Cursor(Cursor.HAND_CURSOR));
        JMenuItem m1 = new JMenuItem("缩小到托盘区");
        m1.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                trayIcon();
            }
        });
        JMenuItem m2 = new JMenuItem("关闭应用助手");
        m2.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                exit();
            }
        });
        thefile.add(m1);
        thefile.add(m2);
        return thefile;
    }

    public JMenu buildSettingMenu() {
        // "that" lets the anonymous listeners pass the form as the input box parent and call its
        // setters.
        final MainForm that = this;
        JMenu thefile = new JMenu("设置");
        thefile.setCursor(new Cursor(Cursor.HAND_CURSOR));
        JMenuItem m1 = new JMenuItem("设置应用服务器地址");
        m1.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Each settings item follows one pattern: prefill the box with the current value
                // or a default, return on a null result, ignore an empty answer, and otherwise
                // call the matching setter, which saves the value and updates the field.
                String t = homeURL;
                if (t.isEmpty()) {
                    t = "http://localhost:8080";
                }
                String str = FF.inputBox(that, "请输入", "请输入服务地址", t, false, false);
                if (str == null) {
                    return;
                }
                if (!str.isEmpty()) {
                    that.setHomeURL(str);
                }
            }
        });
        JMenuItem m0 = new JMenuItem("设置本机对外服务端口");
        m0.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                String t = port;
                if (t.isEmpty()) {
                    t = "17999";
                }
                String str = FF.inputBox(that, "请输入", "请输入本机对外服务端口", t, false, false);
                if (str == null) {
                    return;
                }
                if (!str.isEmpty()) {
                    that.setPort(str);
                }
            }
        });
        JMenuItem m2 = new JMenuItem("设置浏览器路径");
        m2.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Only a macOS name gets a default browser path; on other systems an empty
                // chromePath leaves the box empty.
                String t = chromePath;
                if (t.isEmpty()) {
                    String OSName = System.getProperty("os.name");

                    if (OSName.toLowerCase().indexOf("window") >= 0) {
                    }

                    if (OSName.toLowerCase().indexOf("mac") >= 0) {
                        t = "/Applications/Google Chrome.app/Contents/MacOS/Google Chrome";
                    }

                    if (OSName.toLowerCase().indexOf("linux") >= 0) {
                    }
                }
                String str = FF.inputBox(that, "请输入", "请输入浏览器执行文件地址", t, false, false);
                if (str == null) {
                    return;
                }
                if (!str.isEmpty()) {
                    that.setChromePath(str);
                }
            }
        });
        JMenuItem m3 = new JMenuItem("设置本机HTTP服务端口");
        m3.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                String t = servicePort;
                if (t.isEmpty()) {
                    t = "18000";
                }
                String str = FF.inputBox(that, "请输入", "请输入本机HTTP服务端口", t, false, false);
                if (str == null) {
                    return;
                }
                if (!str.isEmpty()) {
                    that.setServicePort(str);
                }
            }
        });
        JMenuItem m4 = new JMenuItem("设置本机名称");
        m4.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                String t = myName;
                String str = FF.inputBox(that, "请输入", "请输入本机名称", t, false, false);
                if (str == null) {
                    return;
                }
                if (!str.isEmpty()) {
                    that.setMyName(str);
                }
            }
        });
        // The menu shows the items in this order, not the order they are built in: server address,
        // browser path, external port, HTTP port, name.
        thefile.add(m1);
        thefile.add(m2);
        thefile.add(m0);
        thefile.add(m3);
        thefile.add(m4);
        return thefile;
    }

    /**
     * The address is fetched before anything is saved; a null result shows a message and leaves
     * both the ini file and homeURL unchanged. The running client keeps the old address, which is
     * why a restart is requested.
     */
    public void setHomeURL(String t) {
        String s = FF.getStringFromURL(t, "UTF-8");
        if (s == null) {
            JOptionPane.showMessageDialog(this, "该地址无法访问");
            return;
        }
        String userPath = System.getProperty("user.home");
        String file = userPath + "/paintAgent.ini";
        INIFile ini = new INIFile(file);
        ini.setStringProperty("printAgent", "home", t, "服务地址");
        ini.save();
        homeURL = t;
        JOptionPane.showMessageDialog(this, "请退出程序，重新运行");

    }

    /**
     * The value is saved as typed. The WebSocket server already bound keeps the old port until the
     * program is restarted, hence the prompt.
     */
    public void setPort(String t) {
        String userPath = System.getProperty("user.home");
        String file = userPath + "/paintAgent.ini";
        INIFile ini = new INIFile(file);
        ini.setStringProperty("printAgent", "port", t, "对外服务端口");
        ini.save();
        port = t;
        JOptionPane.showMessageDialog(this, "请退出程序，重新运行");

    }

    /**
     * Unlike the other setters, this one shows no restart prompt.
     */
    public void setChromePath(String t) {
        String userPath = System.getProperty("user.home");
        String file = userPath + "/paintAgent.ini";
        INIFile ini = new INIFile(file);
        ini.setStringProperty("printAgent", "chromePath", t, "服务地址");
        ini.save();
        chromePath = t;
    }

    /**
     * The HTTP server keeps listening on its old port until restart; the new value takes effect
     * only when the constructor runs again.
     */
    public void setServicePort(String t) {
        String userPath = System.getProperty("user.home");
        String file = userPath + "/paintAgent.ini";
        INIFile ini = new INIFile(file);
        ini.setStringProperty("printAgent", "servicePort", t, "本机服务端口");
        ini.save();
        servicePort = t;
        JOptionPane.showMessageDialog(this, "请退出程序，重新运行");
    }

    /**
     * The new name is saved and stored, but the window title set in the constructor keeps the old
     * name until restart.
     */
    public void setMyName(String t) {
        String userPath = System.getProperty("user.home");
        String file = userPath + "/paintAgent.ini";
        INIFile ini = new INIFile(file);
        ini.setStringProperty("printAgent", "myName", t, "本机名称");
        ini.save();
        myName = t;
        JOptionPane.showMessageDialog(this, "请退出程序，重新运行");
    }

    /**
     * Saves the flag first, then registers or removes run.bat in the application folder. Trace:
     * "/C:/app" becomes "C:/app", then "C:\app", the drive is "C", and the value is
     * "\"C:\app\run.bat  C   C:\app\"". Exceptions from launching reg are ignored, so the ini file
     * can change even when the registry does not.
     */
    public void setAutoRun(boolean autoRun) {
        String userPath = System.getProperty("user.home");
        String file = userPath + "/paintAgent.ini";
        INIFile ini = new INIFile(file);
        ini.setBooleanProperty("printAgent", "autoRun", autoRun, "自动启动");
        ini.save();
        String path = getAppPath(MainForm.class);
        if (path.startsWith("/")) {
            path = path.substring(1);
        }
        path = FF.replaceAll(path, "/", "\\");
        // The first character is taken as the drive letter, which relies on the path starting with
        // one, such as "C:".
        String driver = path.substring(0, 1);
        try {
            ChangeStart("printAgent", "\"" + path + "\\run.bat  " + driver + "   " + path + "\"", autoRun);
        } catch (Exception e) {
        }
    }

    /**
     * Builds a reg command on the current user's Run key. add writes a REG_SZ value named appName
     * with execPath as its data, and delete removes that value; /f suppresses the confirmation
     * prompt. Example: ("printAgent", x, false) gives "reg delete HKEY_CURRENT_USER\...\Run /v
     * printAgent /f". The process output and exit status are not read.
     */
    public static void ChangeStart(String appName, String execPath, boolean isStartAtLogon) throws IOException {
        String regKey = "HKEY_CURRENT_USER\\SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Run";
        String cmd = "reg " +
                (isStartAtLogon ? "add " : "delete ") +
                regKey + " /v " + appName +
                (isStartAtLogon ? " /t reg_sz /d " + execPath + " /f"
                        : " /f");

        System.out.println(cmd);

        Runtime.getRuntime().exec(cmd);
    }

    /**
     * Same leading-slash handling as the constructor and setAutoRun, returning for example
     * "C:/app".
     */
    public static String getHomePath() {
        String path = getAppPath(MainForm.class);
        if (path.startsWith("/")) {
            path = path.substring(1);
        }
        return path;
    }

    /**
     * Finds the folder that holds cls: for a jar, the folder containing the jar; for loose
     * classes, the classes root. It locates the class file as a resource and cuts off its
     * package-relative part.
     */
    public static String getAppPath(Class cls) {

        if (cls == null) {
            throw new IllegalArgumentException("参数不能为空！");
        }

        ClassLoader loader = cls.getClassLoader();

        //Class 文件的完整名字
        String clsName = cls.getName() + ".class";
        //获取该Class文件所放置的包对象
        Package pack = cls.getPackage();
        String path = "";
        //if not ,it is in the root paht
        if (pack != null) {
            //获得该Class文件所对应的包名
            String packName = pack.getName();

            //if it is not under the root path ，remove those package path
            if (packName.startsWith("java.") || packName.startsWith("javax.")) {
                throw new IllegalArgumentException("不要传送系统类！");
            }

            //remove the package path
            clsName = clsName.substring(packName.length() + 1);

            //found out the dir under root path
            if (packName.indexOf(".") < 0) {
                path = packName + "/";
            } else {
                // Turns dots into slashes one segment at a time: "a.b.c" becomes "a/", then
                // "a/b/", then "a/b/c/".
                int start = 0, end = 0;
                end = packName.indexOf(".");
                while (end != -1) {
                    path = path + packName.substring(start, end) + "/";
                    start = end + 1;
                    end = packName.indexOf(".", start);
                }
                path = path + packName.substring(start) + "/";
            }
        }

        URL url = loader.getResource(path + clsName);

        String realPath = url.getPath();

        // A jar resource's path looks like "file:/C:/app/agent.jar!/main/MainForm.class"; removing
        // "file:" leaves "/C:/app/agent.jar!/main/MainForm.class".
        int pos = realPath.indexOf("file:");
        if (pos > -1) {
            realPath = realPath.substring(pos + 5);
        }
        pos = realPath.indexOf(path + clsName);
        // Cuts the package-relative class path and the slash before it: "/C:/app/agent.jar!" for a
        // jar, or "/C:/app/classes" for a folder.
        realPath = realPath.substring(0, pos - 1);
        // A trailing "!" marks a jar, so the jar's file name is dropped to leave its folder:
        // "/C:/app/agent.jar!" becomes "/C:/app".
        if (realPath.endsWith("!")) {
            realPath = realPath.substring(0, realPath.lastIndexOf("/"));
        }

        try {

            /*------------------------------------------------------------
             ClassLoader的getResource方法使用了utf-8对路径信息进行了编码，当中文文件名（或路径名）时,
             就可能出现空格,和中文乱码的情况。那么就需要转换。
             -------------------------------------------------------------*/

            realPath = URLDecoder.decode(realPath, "utf-8");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return realPath;

    }

    /**
     * Where the tray is unsupported, only a console message is printed. The constructor ignores
     * any exception thrown from here, so a tray failure does not stop startup.
     */
    public void initTrayIcon() throws Exception {
        //判断系统是否支持系统托盘
        if (SystemTray.isSupported()) {
            TrayIcon trayIcon = null;
            SystemTray tray = SystemTray.getSystemTray();
            PopupMenu popupMenu = new PopupMenu();
            MenuItem openItem = new MenuItem("Open");
            MenuItem hideItem = new MenuItem("Hide");
            MenuItem exitItem = new MenuItem("Exit");
            openItem.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // Open reshows the dialog hidden by trayIcon, queuing the change on the event
                    // thread.
                    java.awt.EventQueue.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            MainForm.this.setVisible(true);
                        }
                    });
                }
            });
            hideItem.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    trayIcon();
                }
            });
            exitItem.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    exit();
                }
            });

            popupMenu.add(openItem);
            popupMenu.add(exitItem);

            try {
                // The icon image is read from res/icon.png on the classpath, and the popup is
                // attached to the icon.
                trayIcon = new TrayIcon(ImageIO.read(this.getClass().getClassLoader().getResource("res/icon.png")), "应用助手", popupMenu);
            } catch (IOException e1) {
                System.out.println("图片加载失败！");
            }
            // Scales the image to the size of the tray slot.
            trayIcon.setImageAutoSize(true);
            try {
                //将TrayIcon添加到系统托盘
                tray.add(trayIcon);
            } catch (AWTException e1) {

            }
        } else {
            System.out.println("当前系统不支持系统托盘");
        }
    }

    /**
     * Hides the dialog instead of disposing it, so the servers and the process keep running. It is
     * called from the menu, the tray and the delayed task; invokeLater makes the task thread's
     * call change the dialog on the event thread.
     */
    public void trayIcon() {

        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                setVisible(false);
            }
        });
    }

    /**
     * Stops the WebSocket server, giving it 1000 ms, and the HTTP service, then closes the client. wsClient stays null
     * when no server address is configured, so close() then throws; the catch lets the dialog
     * still be disposed and the process end.
     */
    public void exit() {
        // Each stop runs only if the previous line did not throw; the catch still reaches dispose
        // and exit.
        try {
            server.stop(1000);
            httpServer.stop();
            wsClient.close();
        } catch (Exception e) {

        }
        dispose();
        System.exit(0);
    }

    /**
     * Static helper for showing a message; before main assigns jf, the message box has no parent.
     */
    public static void alert(String info) {
        JOptionPane.showMessageDialog(jf, info);
    }

    /**
     * Everything runs on the event thread: first the lock, then the form, which is shown right
     * after its constructor returns.
     */
    public static void main(String[] args) {
        java.awt.EventQueue.invokeLater(new Runnable() {
            @Override
            public void run() {
                try {
                    // Any Throwable while binding lockPort, such as the port already being held by
                    // an earlier instance, shows a message and ends the process before a form is
                    // built.
                    listenerSocket = new ServerSocket(lockPort);
                } catch (Throwable e) {
                    JOptionPane.showMessageDialog(null, "程序已经启动，不能重复启动！");
                    System.exit(0);
                }
                jf = new MainForm(args);
                jf.setVisible(true);
            }
        });

    }
}
