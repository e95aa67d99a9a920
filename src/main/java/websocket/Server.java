/*
 * Runs a local WebSocket server that takes JSON commands and replies on the same connection with
 * printer names, a client code, Base64 file contents or print and preview results. onMessage reads
 * 'action' and calls the matching static handler. printPreview stores each PrintPreview in
 * printPreviewTaskList under the request id, and 'onePage' messages look it up there. For that
 * reason a preview or print request must come before the page commands that use its id. main
 * starts the server and relays console lines to all clients.
 */
package websocket;

import java.awt.print.PageFormat;
import java.awt.print.PrinterJob;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.print.PrintService;
import javax.print.attribute.HashPrintRequestAttributeSet;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONArray;
import org.json.JSONObject;

import pdf.PDFPrint;

import print.PrintPreview;
import print.WorkSheetView;

import util.Base64Coder;
import util.FF;
import util.HardInfo;
import util.Tools;

public class Server extends WebSocketServer {

    /**
     * Cache filled by getIP, empty until its first call.
     */
    public static String IP = "";
    public static JSONArray emptyJSONArray = new JSONArray();
    /**
     * Written by printPreview and read by setOnePageCommand. Hashtable synchronizes each call.
     */
    public static Hashtable<String, PrintPreview> printPreviewTaskList = new Hashtable<>();

    public Server(int port) throws UnknownHostException {
        super(new InetSocketAddress(port));
        setReuseAddr(true);
    }

    public Server(InetSocketAddress address) {
        super(address);
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        System.out.println(conn.getRemoteSocketAddress().getAddress().getHostAddress() + " entered the room!");
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        System.out.println(conn + " has left the room!");
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        // Text that is not JSON makes this throw before any action is read. Each check below is
        // independent, and an unknown action gets no reply.
        JSONObject cmd = new JSONObject(message);
        String action = cmd.optString("action", "");
        FF.log("收到消息：" + action);
        if (action.equals("getPrintServiceNameList")) {//获取打印服务名列表
            getPrintServiceNameList(conn);
        }
        if (action.equals("getClientCode")) {
            getClientCode(conn);
        }
        if (action.equals("preview")) {
            printPreview(conn, cmd, true);//打印预览
        }
        if(action.equals("print")) {
            printPreview(conn, cmd,false);//使用预览的方式进行打印
        }
        if (action.equals("onePage")) {//设置一页
            JSONArray pageCommand = cmd.optJSONArray("pageCommand", emptyJSONArray);
            setOnePageCommand(conn, cmd, pageCommand.toString());
        }

        if (action.equals("getFileBase64Content")) {//获取文件内容（base64格式）
            // Read failures are already answered inside getFileBase64Content.
            try {
                getFileBase64Content(conn, cmd.optString("fileName", ""));
            } catch (Exception e) {//文件不存在会有异常
            }
        }

        if (action.equals("pdfPrint")) {//pdfPrint
            PDFPrint.print(conn, cmd, "");
        }
    }

    @Override
    public void onMessage(WebSocket conn, ByteBuffer message) {
        // Binary frames go unchanged to every connected client, the sender included.
        broadcast(message.array());
    }

    public static void getPrintServiceNameList(WebSocket conn) {
        JSONArray serviceList = new JSONArray();
        PrinterJob.getPrinterJob();
        PrintService[] services = PrinterJob.lookupPrintServices();
        for (int i = 0; i < services.length; ++i) {
            String s = services[i].getName();
            serviceList.put(s);
        }
        JSONObject ret = new JSONObject();
        ret.put("action", "getPrintServiceNameList");
        ret.put("data", serviceList);
        ret.put("IP",getIP());
        conn.send(ret.toString());
    }

    /**
     * Caches the first address not starting with '127.0.0', falling back to the first listed one,
     * so the list must not be empty. Later calls return the cache.
     */
    public static String getIP() {
        if(!IP.isEmpty()){
            return IP;
        }
        ArrayList<String> ips = FF.getLocalIPList();
        for(int i=0; i<ips.size(); i++) {
            String ip = ips.get(i);
            if(ip.startsWith("127.0.0")) {
                continue;
            }
            else {
                IP = ip;
                break;
            }
        }
        if(!IP.isEmpty()){
            return IP;
        }
        IP = ips.get(0);
        return IP;
    }

    /**
     * Replies with the MAC address passed through FF.MD5 and then FF.encryptString.
     */
    public static void getClientCode(WebSocket conn) {
        String macAddress = HardInfo.getMACAddress();
        String t = FF.MD5(macAddress);
        t = FF.encryptString(t);
        JSONObject ret = new JSONObject();
        ret.put("action", "getClientCode");
        ret.put("data", t);
        conn.send(ret.toString());
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
    }

    @Override
    public void onStart() {
        System.out.println("Server started!");
        // The later call sets the value in effect: 100 seconds between lost-connection checks.
        setConnectionLostTimeout(0);
        setConnectionLostTimeout(100);
    }

    public static void main(String[] args) throws InterruptedException, IOException {
        // Stays at 7999 when the argument is missing or not a number.
        int port = 7999;
        try {
            port = Integer.parseInt(args[0]);
        } catch (Exception ex) {
        }
        Server s = new Server(port);
        s.start();
        System.out.println("Server started on port: " + s.getPort());

        BufferedReader sysin = new BufferedReader(new InputStreamReader(System.in));
        while (true) {
            String in = sysin.readLine();
            if (in == null) {//输入已结束，服务继续运行
                break;
            }
            // Each line, including 'exit' itself, is broadcast. 'exit' then stops the server with
            // a 1000 ms wait, while end of input only leaves the loop.
            s.broadcast(in);
            if (in.equals("exit")) {
                s.stop(1000);
                break;
            }
        }
    }

    /**
     * cmds is the 'pageCommand' array as text, '[]' when that field is absent. An unknown id is
     * ignored. 'printover' follows the last page of the view, so with 3 pages it is sent after
     * pageIndex 2, whatever order the earlier pages arrived in.
     */
    public static void setOnePageCommand(WebSocket conn, JSONObject onePage, String cmds) {
        String id = onePage.optString("id", "");
        int pageIndex = onePage.optInt("pageIndex", 0);
        PrintPreview pp = printPreviewTaskList.get(id);
        if (pp == null) {
            return;
        }
        pp.View.setPageCommandSource(pageIndex, cmds);
        pp.printPreviewPane.getPageComponent(pageIndex).repaint();
        if (pageIndex == pp.View.getPageCount() - 1) {
            //发送
            String o = new JSONObject().put("action", "printover").put("url", "success").toString();
            conn.send(o);
        }
    }

    /**
     * 读取输入流的全部内容并转为Base64编码字符串
     */
    private static String inputStream2Base64(InputStream is) throws Exception {
        byte[] data = null;
        try {
            ByteArrayOutputStream swapStream = new ByteArrayOutputStream();
            byte[] buff = new byte[100]; // buff用于存放循环读取的临时数据
            int rc = 0;
            // read returns -1 at end of stream, and only the rc bytes actually read are copied.
            while ((rc = is.read(buff, 0, 100)) > 0) {
                swapStream.write(buff, 0, rc);
            }
            data = swapStream.toByteArray(); // 把读取的输入流转换成字节数组
        } catch (IOException e) {
            FF.log(FF.exceptionMessage(e));
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    // A close failure becomes a plain Exception, so the caller sends the failure
                    // reply.
                    throw new Exception("输入流关闭异常");
                }
            }
        }
        return new String(Base64Coder.encode(data));
    }

    /**
     * Any failure, a missing file included, is caught here and sent as 'success': false with the
     * message. The success reply has 'data' but no 'success' key.
     */
    public static void getFileBase64Content(WebSocket conn, String fileName) throws FileNotFoundException {
        try (
                FileInputStream fis = new FileInputStream(new File(fileName));
        ) {
            String t = inputStream2Base64(fis);
            JSONObject ret = new JSONObject();
            ret.put("action", "returnFileBase64Content");
            ret.put("data", t);
            conn.send(ret.toString());
        } catch (Exception e) {
            conn.send(new JSONObject().put("action", "returnFileBase64Content").put("success", false)
                    .put("message", FF.exceptionMessage(e)).toString());
        }
    }

    /**
     * 'preview' calls this with needPreview true and 'print' with false. The flag is passed to
     * PrintPreview.
     */
    public static boolean printPreview(WebSocket conn, JSONObject param, boolean needPreview) {
        JSONObject paper = param.optJSONObject("pageConfig", new JSONObject());
        JSONObject moreInfo = param.optJSONObject("moreInfo", null);
        String id = param.optString("id", "");
        JSONObject printOption = param.optJSONObject("printOption", new JSONObject());
        int pageCount = param.optInt("pageCount", 0);
        String printServiceName = printOption.optString("deviceName", ""); //选择的打印设备

        PrintService[] services = PrinterJob.lookupPrintServices();
        // With no print service at all, a dialog is shown and false returned, even for preview
        // only.
        if (services.length == 0) {
            Tools.ShowInfo(null, "请安装打印机（如果仅做预览，那么请随意安装一个打印机驱动程序）");
            return false;
        }
        // Resolves the device named in printOption.deviceName.
        PrintService service = Tools.findPrintService(services, printServiceName);

        PrintPreview pp = new PrintPreview(new WorkSheetView(id, pageCount), needPreview, conn,moreInfo);
        // Registered before running so 'onePage' messages can find it. A repeated id replaces the
        // earlier entry.
        printPreviewTaskList.put(id, pp);
        PrinterJob pj = PrinterJob.getPrinterJob();
        PageFormat page = Tools.createPageFormat(pj, paper);

        String sheetName = printOption.optString("sheetName", "");
        HashPrintRequestAttributeSet config = Tools.createHashPrintRequestAttributeSet(printOption, sheetName, pageCount);
        // The PrintPreview is both the job's Printable and the holder of service, format and
        // attributes.
        pj.setPrintable(pp, page);
        pp.setPrintParameter(service, page, config);

        try{
            pj.setPrintService(service);
            pp.run(page);
        } catch (Exception pe) {
            FF.log("打印失败 " + FF.exceptionMessage(pe));
            return false;
        }
        return true;
    }
}
