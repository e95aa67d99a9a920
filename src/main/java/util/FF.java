/*
 * Static helpers for a client program: HTTP and HTTPS requests, a file download that reports
 * progress through callbacks and returns a JSON result, file and directory handling, DES string
 * encryption whose output passes through Base32Coder, MD5 hashing, a Swing input dialog, and
 * string, query and date conversions. The network methods first call trustAllHttpsCertificates,
 * which replaces the JVM-wide default HTTPS socket factory. postStringToURL also sets JVM-wide
 * timeout properties, so both affect other connections in the process. downloadFile signs
 * file-server URLs with QueryString2JSON, replaceAll and encryptString, then places the file with
 * MkDirs and pathJoin. The only mutable shared state in the class is defaultEncryptKey.
 */
package util;

import java.awt.Component;
import java.awt.Dimension;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.regexp.RE;
import org.json.JSONObject;

public class FF {
        /**
         * Key used by the one-argument encryptString and decryptString. It is a mutable public
         * static, so changing it alters both directions for every caller, and strings encrypted
         * before the change no longer decrypt.
         */
        public static String defaultEncryptKey = "DEFAULT_ENCRYPT_KEY";

        public static final String spaceToken = "~-~";
        /**
         * Key for the sign parameter that downloadFile appends to file-server URLs.
         */
        public static final String KEY_FileServer = "FILE_SERVER_KEY";

        /**
         * Keys of the JSON result built by downloadFile: SUCCESS holds a boolean, MESSAGE the
         * exception text on failure.
         */
        public static final String SUCCESS = "success";
        public static final String MESSAGE = "message";

        /**
         * Sends params, encoded with the given charset, as the body of a POST and reads the whole
         * response body into memory. The body is decoded with the same charset, or, when
         * needBase64Encode is set, the raw bytes go through Base64Coder.encode, which suits binary
         * responses. Any failure is logged with the URL and rethrown, so callers must handle it;
         * runTask does so by logging.
         */
        public static String postStringToURL(String surl, String params, String encoding, boolean needBase64Encode)
                throws Exception {
                try {
                        // Installs the JVM-wide default HTTPS socket factory before connecting, so
                        // an https URL opened below uses it.
                        trustAllHttpsCertificates();
                        URL url = new URL(surl);
                        HttpURLConnection http = (HttpURLConnection) url.openConnection();
                        http.setRequestMethod("POST");
                        http.setRequestProperty("Content-Type", "application/text");
                        http.setDoOutput(true);
                        http.setDoInput(true);
                        // These are JVM-wide system properties rather than settings on this
                        // connection, so they reach other URL connections in the process too.
                        System.setProperty("sun.net.client.defaultConnectTimeout", "5000");// 连接时间为5秒
                        System.setProperty("sun.net.client.defaultReadTimeout", "5000");// 读取时间为5秒
                        http.connect();
                        // The body must be written and closed before getInputStream, which sends
                        // the request and waits for the response status.
                        OutputStream os = http.getOutputStream();
                        os.write(params.getBytes(encoding));// 传入参数
                        os.flush();
                        os.close();

                        InputStream is = http.getInputStream();
                        // 读取完整的响应内容
                        ByteArrayOutputStream bos = new ByteArrayOutputStream();
                        byte[] buf = new byte[1024];
                        int rc;
                        // read returns -1 at end of stream; stopping on zero as well ends the loop
                        // on any non-positive count.
                        while ((rc = is.read(buf)) > 0) {
                                bos.write(buf, 0, rc);
                        }
                        is.close();
                        byte[] b = bos.toByteArray();
                        http.disconnect();
                        if (!needBase64Encode) {
                                return new String(b, encoding);
                        } else {
                                return new String(Base64Coder.encode(b));
                        }
                } catch (Exception ex) {
                        log(surl);
                        throw ex;
                }
        }

        /**
         * Builds an "SSL" SSLContext with null key managers, trust managers and random source,
         * which makes it use the default ones. Its socket factory then becomes the default for
         * every HttpsURLConnection created afterwards in the JVM. Each network method here calls
         * it before opening a connection.
         */
        public static void trustAllHttpsCertificates() throws Exception {
                SSLContext sc = SSLContext.getInstance("SSL");
                sc.init(null, null, null);
                HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
        }


        /**
         * Treats what as a regular expression for org.apache.regexp.RE, replaces the first match,
         * then searches the new string from the start again until nothing matches. Example:
         * replaceAll("a-b-c", "-", "+") gives "a+b-c" after one pass and "a+b+c" after two.
         * Because it rescans from the start, the replacement must not itself match the pattern, or
         * the loop does not end.
         */
        public static String replaceAll(String source, String what, String to) {
                RE re = new RE(what);
                while (re.match(source)) {
                        source = source.substring(0, re.getParenStart(0)) + to
                                + source.substring(re.getParenEnd(0));
                }
                return source;
        }

        /**
         * Sleeps for ms milliseconds and ignores interruption; it behaves the same as sleep.
         */
        public static void delay(int ms) {
                try {
                        Thread.sleep(ms);
                } catch (Exception e) {
                }
        }

        /**
         * A missing file counts as deleted and gives true. Otherwise the result is that of
         * File.delete, which is false for a non-empty directory.
         */
        public static boolean deleteFile(String file) {
                File nextFile = new File(file);
                if (!nextFile.exists())
                        return true;
                return nextFile.delete();
        }


        /**
         * Fetches a URL and decodes the whole response body with charset. Setting doOutput and
         * writing a single zero byte makes an HTTP connection send a POST with that one-byte body
         * instead of a GET. Any failure is logged and gives null rather than an exception.
         */
        public static String getStringFromURL(String surl, String charset) {
                try {
                        trustAllHttpsCertificates();
                        URL url = new URL(surl);
                        URLConnection urlcon = url.openConnection();

                        urlcon.setDoOutput(true);
                        urlcon.setUseCaches(false);
                        OutputStream os = urlcon.getOutputStream();
                        os.write(0);
                        os.flush();
                        os.close();
                        InputStream is = urlcon.getInputStream();
                        byte[] b = new byte[1024];
                        ByteArrayOutputStream bos = new ByteArrayOutputStream();
                        while (true) {
                                int rc = is.read(b);
                                if (rc <= 0)
                                        break;
                                bos.write(b, 0, rc);
                        }
                        is.close();
                        bos.close();
                        // charset must be a name the platform supports; otherwise the exception is
                        // caught and null is returned.
                        return new String(bos.toByteArray(), charset);
                } catch (Exception e) {
                        log(e.getMessage());
                        return null;
                }
        }

        /**
         * Reads the file as UTF-8.
         */
        public static String ReadFile(String fileName) {
                return ReadFile(fileName, null);
        }

        /**
         * Reads a text file line by line and joins the lines with CRLF. Any line ending becomes
         * "\r\n" and a trailing line break is dropped, so "a\nb\n" becomes "a\r\nb". A missing
         * file gives "". Read or decode errors are swallowed and the text read so far is returned.
         * A null charsetName means UTF-8.
         */
        public static String ReadFile(String fileName, String charsetName) {
                if (!fileExists(fileName))
                        return "";
                StringBuffer sb = new StringBuffer(1024);
                BufferedReader in = null;
                if (charsetName == null)
                        charsetName = "UTF-8";
                try {
                        try (InputStream is = Files.newInputStream(Paths.get(fileName))) {
                                in = new BufferedReader(new InputStreamReader(is, charsetName));
                                String line;
                                boolean firstLine = true;
                                while ((line = in.readLine()) != null) {
                                        if (!firstLine) {
                                                sb.append("\r\n");
                                        }
                                        sb.append(line);
                                        firstLine = false;
                                }
                                in.close();
                        }
                } catch (Exception e) {
                } finally {
                        // Closes the reader also when reading failed; closing again after the
                        // normal close is harmless.
                        try {
                                if (in != null) {
                                        in.close();
                                }
                        } catch (Exception e) {
                        }
                }
                return sb.toString();
        }

        /**
         * Returns File.exists, so a plain file at the path also gives true.
         */
        public static boolean DirExists(String path) {
                File dir = new File(path);
                if (dir == null)
                        return false;
                return dir.exists();
        }

        /**
         * Creates the directory and any missing parents, logging only when it had to create them.
         * The result is whether the path exists afterwards, which is also true when a plain file
         * is there.
         */
        public static boolean MkDirs(String path) {
                File nextFile = new File(path);
                if (!nextFile.exists()) {
                        log("创建目录：" + path);
                        nextFile.mkdirs();
                }
                return nextFile.exists();
        }

        /**
         * Posts param as a UTF-8 body to homeURL + "/runTask?task=" + task. task is appended as
         * given, without URL encoding. Errors are logged rather than thrown, and the response is
         * discarded.
         */
        public static void runTask(String homeURL, String task, String param) {
                String url = homeURL + "/runTask?task=" + task;
                try {
                        postStringToURL(url, param, "UTF-8", false);
                } catch (Exception e) {
                        log(e.getMessage());
                }
        }

        /**
         * Ensures path exists and creates an empty file named filename in it if absent. An
         * existing file is left untouched, and failures are ignored.
         */
        public static void makeSignFile(String path, String filename) {
                try {
                        MkDirs(path);
                        File f = new File(path, filename);
                        if (!f.exists()) {
                                f.createNewFile();
                        }

                } catch (Exception ex) {
                }
        }

        /**
         * Deletes a file or a whole directory tree, depth first. Children are removed by recursion
         * before the directory itself, since File.delete fails on a non-empty directory. A null
         * path gives false and a missing path gives true. The result reflects only the final
         * delete, so a child that could not be removed shows up as false from that step.
         */
        public static boolean DelTree(String path) {
                if (path == null)
                        return false;
                File dir = new File(path);
                if (!dir.exists())
                        return true;
                if (!dir.isDirectory()) {
                        return DeleteFile(path);
                } else {
                        String[] files = dir.list();
                        for (int i = 0; i < files.length; i++) {
                                if (files[i].equals(".") || files[i].equals(".."))
                                        continue;
                                String f = files[i];
                                DelTree(path + File.separator + f);
                        }
                        return dir.delete();
                }

        }

        /**
         * Same as deleteFile: a missing file counts as success.
         */
        public static boolean DeleteFile(String file) {
                File nextFile = new File(file);
                if (!nextFile.exists())
                        return true;
                return nextFile.delete();
        }

        // 文件是否存在
        public static boolean fileExists(String file) {
                File nextFile = new File(file);
                return nextFile.exists();
        }

        /**
         * Creates the directory part of fileName, the text before the last '/', so "a/b/c.txt"
         * creates "a/b". Only '/' is recognised here, unlike SaveToFile. With no '/' after the
         * first character, the whole name is passed to MkDirs.
         */
        public static void makeSurePathOfFileExists(String fileName) {
                int p = fileName.lastIndexOf("/");
                String path = fileName;
                if (p > 0) {
                        path = fileName.substring(0, p);
                }
                FF.MkDirs(path);
        }

        /**
         * All logging in this class goes to standard output.
         */
        public static void log(Object s) {
                System.out.println(s);
        }

        public static void sleep(int ms) {
                try {
                        Thread.sleep(ms);
                } catch (Exception ex) {
                }
        }

        /**
         * Writes the bytes to path + "/" + fileName, replacing any existing content. The directory
         * must already exist, and errors are thrown to the caller.
         */
        public static void SaveToFile(String path, String fileName, byte[] what) throws Exception {
                String file = path + "/" + fileName;
                BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file));
                bos.write(what);
                bos.flush();
                bos.close();
        }

        /**
         * Joins path and fileName with "/" and delegates to the string overload, which creates the
         * directory and logs errors instead of throwing them.
         */
        public static void SaveToFile(String path, String fileName, String what) throws Exception {
                String file = path + "/" + fileName;
                SaveToFile(file, what, false);
        }

        public static void SaveToFile(String fullFileName, String what) {
                SaveToFile(fullFileName, what, false);
        }

        /**
         * Writes what as UTF-8, appending when append is set and replacing the file otherwise. The
         * directory part, up to whichever of the last '/' or '\\' comes later, is created first.
         * For out\logs/x.txt the slash at index 8 beats the backslash at 3, so "out\logs" is
         * created. Failures are logged with the exception chain and not thrown.
         */
        public static void SaveToFile(String fullFileName, String what, boolean append) {
                try {
                        int p1 = fullFileName.lastIndexOf("/");
                        int p2 = fullFileName.lastIndexOf("\\");
                        int p = Math.max(p1, p2);
                        if (p > 0) {
                                String path = fullFileName.substring(0, p);
                                FF.MkDirs(path);
                        }

                        try (OutputStreamWriter fw = new OutputStreamWriter(
                                new FileOutputStream(fullFileName, append), "UTF-8")) {
                                fw.write(what);
                        }

                } catch (Exception ex) {
                        log("保存文件失败 " + fullFileName + " " + exceptionMessage(ex));
                }

        }

        /**
         * Hashes s in the platform default charset.
         */
        public static final String MD5(String s) {
                return MD5(s, null);
        }

        /**
         * Returns the MD5 digest of s as 32 lowercase hex characters, or null if the charset is
         * unknown. Each of the 16 digest bytes yields two characters, high nibble first.
         */
        public static final String MD5(String s, String charset) {
                char hexDigits[] = {
                        '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c',
                        'd', 'e', 'f'
                };
                try {
                        byte[] strTemp;
                        if (charset == null)
                                strTemp = s.getBytes();
                        else
                                strTemp = s.getBytes(charset);
                        MessageDigest mdTemp = MessageDigest.getInstance("MD5");
                        mdTemp.update(strTemp);
                        byte[] md = mdTemp.digest();
                        int j = md.length;
                        char str[] = new char[j * 2];
                        int k = 0;
                        for (int i = 0; i < j; i++) {
                                byte byte0 = md[i];
                                // byte0 is sign-extended to int, so the mask is needed to keep
                                // only the high nibble. For 0xAB (-85) the shift gives 0x0FFFFFFA,
                                // and & 0xf leaves 10, giving 'a'; the next line gives 'b'.
                                str[k++] = hexDigits[byte0 >>> 4 & 0xf];
                                str[k++] = hexDigits[byte0 & 0xf];
                        }
                        return new String(str);
                } catch (Exception e) {
                        return null;
                }
        }

        /**
         * Returns the local host name, or a fixed failure text (not null) when the local host
         * cannot be resolved.
         */
        public static String getHostName() {
                try {
                        InetAddress localHost = InetAddress.getLocalHost();
                        String hostName = localHost.getHostName();
                        return hostName;
                } catch (UnknownHostException e) {
                        return "获取本机名称失败";
                }
        }

        public static String encryptString(String s) {
                return encryptString(s, defaultEncryptKey);
        }

        /**
         * DES-encrypts s with a key built from keys and returns the ciphertext through
         * Base32Coder.encode. Key and text become bytes in the platform default charset.
         * DESKeySpec uses only the first 8 key bytes, so longer keys are cut to 8. Because a
         * failure returns the input unchanged, callers cannot tell an error from the output.
         */
        public static String encryptString(String s, String keys) {
                // Keys shorter than 8 characters are padded with '0', so "abc" becomes "abc00000".
                if (keys.length() < 8) {
                        keys = keys + "00000000".substring(0, 8 - keys.length());
                }
                try {
                        byte[] rawKeyData = keys.getBytes();
                        // 创建一个安全随机数生成器
                        SecureRandom sr = new SecureRandom();
                        // 从原始密钥数据创建DESKeySpec对象
                        DESKeySpec dks = new DESKeySpec(rawKeyData);
                        // 创建一个密匙工厂，然后用它把DESKeySpec转换成SecretKey对象
                        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
                        SecretKey key = keyFactory.generateSecret(dks);
                        // Cipher对象实际完成加密操作
                        Cipher cipher = Cipher.getInstance("DES");
                        // 用密匙初始化Cipher对象
                        cipher.init(Cipher.ENCRYPT_MODE, key, sr);
                        byte data[] = s.getBytes();
                        // 正式执行加密操作
                        byte[] encryptedData = cipher.doFinal(data);

                        return new String(Base32Coder.encode(encryptedData));
                } catch (Exception e) {
                        return s; //加密失败返回原字符串
                }

        }

        /**
         * null and empty input are returned as they are; anything else is decrypted with
         * defaultEncryptKey.
         */
        public static String decryptString(String s) {
                if (s == null)
                        return s;
                if (s.isEmpty())
                        return s;
                return decryptString(s, defaultEncryptKey);
        }

        /**
         * Reverses encryptString. It pads the key the same way, passes s through
         * Base32Coder.decode, DES-decrypts the result and builds the text in the platform default
         * charset. The text is only recovered when the same key and charset were used to encrypt
         * it. null or empty input is returned unchanged, and any failure, including a wrong key or
         * malformed input, gives "".
         */
        public static String decryptString(String s, String keys) {
                if (s == null)
                        return s;
                if (s.isEmpty())
                        return s;
                if (keys.length() < 8) {
                        keys = keys + "00000000".substring(0, 8 - keys.length());
                }
                try {
                        SecureRandom sr = new SecureRandom();
                        byte[] rawKeyData = keys.getBytes();// 密钥
                        // 从原始密钥数据创建DESKeySpec对象
                        DESKeySpec dks = new DESKeySpec(rawKeyData);
                        // 创建一个密匙工厂，然后用它把DESKeySpec转换成SecretKey对象
                        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
                        SecretKey key = keyFactory.generateSecret(dks);
                        Cipher cipher = Cipher.getInstance("DES");
                        // 用密匙初始化Cipher对象
                        cipher.init(Cipher.DECRYPT_MODE, key, sr);
                        byte[] encryptedData = Base32Coder.decode(s);
                        // 正式执行解密操作
                        byte decryptedData[] = cipher.doFinal(encryptedData);

                        return new String(decryptedData);
                } catch (Exception e) {
                        return "";
                }
        }

        /**
         * Concatenates the messages along the cause chain, outermost first, with no separator, and
         * a null message counts as "". An exception "outer" caused by "inner" gives "outerinner";
         * a null argument gives "".
         */
        public static String exceptionMessage(Throwable e) {
                if (e == null)
                        return "";
                String msg = e.getMessage();
                if (msg == null)
                        msg = "";
                return msg + exceptionMessage(e.getCause());
        }

        /**
         * Shows a modal dialog with tipInfo above a single-line field, a password field or a
         * 10-row text area. It returns the entered text when the first button is pressed, or ""
         * when the dialog is cancelled or closed. isMultiRow wins over isPassword.
         */
        public static String inputBox(Component pf, String title, String tipInfo, String defaultValue, boolean isPassword, boolean isMultiRow) {
                if (isMultiRow)
                        isPassword = false;
                JTextArea ja = null;
                Object[] message = new Object[2];
                message[0] = tipInfo;
                JComponent input;
                if (isPassword) {
                        input = new JPasswordField(defaultValue);
                        message[1] = input;
                } else if (isMultiRow) {
                        ja = new JTextArea(defaultValue);
                        ja.setRows(10);
                        ja.setWrapStyleWord(true);
                        ja.setPreferredSize(new Dimension(400, 100));
                        JScrollPane jsp = new JScrollPane(ja, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
                        message[1] = jsp;
                        input = jsp;
                } else {
                        input = new JTextField(defaultValue);
                        input.setPreferredSize(new Dimension(400, 32));
                        message[1] = input;
                }
                input.requestFocusInWindow();
                // A parent narrower than 100 pixels is dropped, so the dialog is shown without a
                // parent, on the default frame.
                if (pf != null && pf.getWidth() < 100) pf = null;
                int result = JOptionPane.showOptionDialog(pf, message, title, JOptionPane.YES_NO_OPTION, JOptionPane.INFORMATION_MESSAGE, null, null, null);
                // OK_OPTION has the same value as YES_OPTION, so the first of the YES_NO buttons
                // counts as confirmation.
                if (result == JOptionPane.OK_OPTION) {
                        if (isPassword) {
                                // message[1] holds the field itself in the password and
                                // single-line cases, but the scroll pane in the multi-row case,
                                // which is why that case reads from ja instead.
                                return new String(((JPasswordField) message[1]).getPassword());
                        } else if (isMultiRow) {
                                return ja.getText();
                        } else {
                                return ((JTextField) message[1]).getText();
                        }

                }
                return "";
        }


        /**
         * Collects the IPv4 addresses of every network interface, loopback included, as dotted
         * strings. On a SocketException the stack trace is printed and the addresses gathered so
         * far are returned.
         */
        public static ArrayList<String> getLocalIPList() {
                ArrayList<String> ipList = new ArrayList<>();
                try {
                        Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
                        while (networkInterfaces.hasMoreElements()) {
                                NetworkInterface networkInterface = networkInterfaces.nextElement();
                                // 遍历当前网络接口下的IP地址
                                Enumeration<InetAddress> inetAddresses = networkInterface.getInetAddresses();
                                while (inetAddresses.hasMoreElements()) {
                                        InetAddress inetAddress = inetAddresses.nextElement();
                                        // 只保留IPv4地址
                                        if (inetAddress != null && inetAddress instanceof Inet4Address) {
                                                String ip = inetAddress.getHostAddress();
                                                ipList.add(ip);
                                        }
                                }
                        }
                } catch (SocketException e) {
                        e.printStackTrace();
                }
                return ipList;
        }

        /**
         * Downloads with defaults: no headers, no callbacks and 64 KiB blocks.
         */
        public static JSONObject downloadFile(String homeURL, String localPath, String file) {
                return downloadFile(homeURL, localPath, file, null, 0, 0, null, null);
        }

        /**
         * Downloads homeURL to localPath/file, overwriting that file, and reports the outcome as
         * JSON. On success, success is true, fileSize holds the bytes written and file the local
         * path. On failure, success is false and message holds the exception chain; no exception
         * escapes. call receives percentages below 100 during the transfer. overCall receives the
         * result JSON only after a complete transfer, and an exception thrown by it is also
         * reported as a failure.
         */
        public static JSONObject downloadFile(String homeURL, String localPath, String file, JSONObject config, long fileSize, int blockSize,
                                              DownloadProgress call, DownloadOver overCall) {
                JSONObject ret = new JSONObject()
                        .put(FF.SUCCESS, true);
                // Blocks are at least 65536 bytes: 0 becomes 65536, while 131072 stays as it is.
                blockSize = Math.max(65536, blockSize);
                int bytesum = 0;
                int byteread = 0;
                try {

                        // For file-server URLs that are not signed yet, this removes the
                        // bucketName parameter and appends sign, computed from serverIndex
                        // (default "1") and objectName with KEY_FileServer. It also turns a view
                        // action into a download. The removal goes through replaceAll, so the
                        // bucket name is read as part of a regular expression, and only a
                        // bucketName followed by '&' is removed.
                        if (homeURL.indexOf("fileServer?") >= 0 && homeURL.indexOf("sign") < 0) {
                                JSONObject queryParam = QueryString2JSON(homeURL);
                                String serverIndex = queryParam.optString("serverIndex", "1");
                                String objectName = queryParam.optString("objectName", "");
                                String bucketName = queryParam.optString("bucketName", "");
                                if (!bucketName.isEmpty()) {
                                        homeURL = replaceAll(homeURL, "bucketName=" + bucketName + "&", "");
                                }
                                String sign = FF.encryptString(serverIndex + "." + objectName, FF.KEY_FileServer);
                                homeURL += "&sign=" + sign;
                                FF.log("objectgName=" + objectName);
                                FF.log("sign=" + sign);
                                if (homeURL.indexOf("&action=view") > 0)
                                        homeURL = FF.replaceAll(homeURL, "&action=view", "&action=download");
                        }

                        trustAllHttpsCertificates();
                        URL url = new URL(homeURL);
                        URLConnection conn = url.openConnection();
                        conn.setUseCaches(false);
                        if (config == null) config = new JSONObject();
                        // Each entry of config.header becomes a request property. The cast
                        // requires an HTTP or HTTPS URL; otherwise the ClassCastException is
                        // reported as a failure.
                        JSONObject header = config.optJSONObject("header", null);
                        if (header != null) {
                                Iterator<String> it = header.toMap().keySet().iterator();
                                while (it.hasNext()) {
                                        String key = it.next();
                                        String value = header.optString(key, "");
                                        ((HttpURLConnection) conn).setRequestProperty(key, value);
                                }
                        }
                        InputStream inStream = conn.getInputStream();
                        FF.MkDirs(localPath);

                        String localFile = pathJoin(localPath, file);
                        // Without a known size the divisor is 99999999, which avoids dividing by
                        // zero and keeps the percentages small.
                        if (fileSize <= 0) fileSize = 99999999;

                        int lastLength = 0;
                        try (InputStream is = inStream; FileOutputStream fs = new FileOutputStream(localFile)) {
                                byte[] buffer = new byte[blockSize];
                                while ((byteread = is.read(buffer)) != -1) {
                                        bytesum += byteread;
                                        fs.write(buffer, 0, byteread);
                                        // Progress is reported only after more than blockSize
                                        // bytes since the last report. Example with fileSize
                                        // 1000000 and blockSize 65536: when bytesum first exceeds
                                        // 65536, say at 70000, percent is 7, and the next report
                                        // needs at least 135537 bytes.
                                        if (bytesum - lastLength > blockSize) {
                                                int percent = (int) (bytesum * 100.0 / fileSize);
                                                if (percent > 100) percent = 100;
                                                // 100 is never sent through call; completion is
                                                // signalled through overCall instead.
                                                if (call != null && percent < 100) {
                                                        call.progress(file, percent);
                                                }
                                                lastLength = bytesum;
                                        }
                                }
                        }
                        ret.put("fileSize", bytesum);
                        ret.put("file", localFile);
                        if (overCall != null) overCall.progress(file, ret);
                } catch (Exception e) {
                        FF.log("下载失败 " + FF.exceptionMessage(e));
                        ret.put(FF.SUCCESS, false);
                        ret.put(FF.MESSAGE, FF.exceptionMessage(e));
                }
                return ret;
        }

        /**
         * Joins two path parts with exactly one separator. One leading '/' or '\\' is stripped
         * from path2, and "/" is added to path1 if it has no trailing separator. pathJoin("data",
         * "/a.txt") gives "data/a.txt"; an empty path2 returns path1 unchanged.
         */
        public static String pathJoin(String path1, String path2) {
                if (path2.isEmpty()) return path1;
                if (path2.startsWith("/") || path2.startsWith("\\")) path2 = path2.substring(1);
                if (path2.isEmpty()) return path1;
                if (!path1.endsWith("/") && !path1.endsWith("\\")) path1 = path1 + "/";
                return path1 + path2;
        }


        /**
         * Parses the text after the first '?', or the whole string if there is none, into a
         * JSONObject of names to values. Each pair splits at its first '=', so "a=b=c" gives a =
         * "b=c". Pairs without '=' or with an empty name are skipped, and a later duplicate name
         * replaces the earlier value.
         */
        public static JSONObject QueryString2JSON(String url) {
                JSONObject ret = new JSONObject();
                int p = url.indexOf("?");
                if (p >= 0) url = url.substring(p + 1);
                String[] t = url.split("&");
                for (int i = 0; i < t.length; i++) {
                        String s = t[i];
                        p = s.indexOf("=");
                        if (p > 0) {
                                try {
                                        String name = URLDecoder.decode(s.substring(0, p).trim(), "UTF-8");
                                        String value = URLDecoder.decode(s.substring(p + 1).trim(), "UTF-8");
                                        ret.put(name, value);
                                } catch (Exception ex) {
                                        String name = s.substring(0, p).trim();
                                        String value = s.substring(p + 1).trim();
                                        ret.put(name, value);
                                }

                        }

                }
                return ret;
        }

        /**
         * null and "" both give valueReplaceNull, while strings of only whitespace are returned as
         * they are.
         */
        public static String isnull(String value, String valueReplaceNull) {
                if (value == null) return valueReplaceNull;
                if (value.isEmpty()) return valueReplaceNull;
                return value;
        }

        /**
         * Returns the value's toString, or defaultValue when the map is null or the key is absent
         * or mapped to null.
         */
        public static String getStringFromMap(Map map, String key, String defaultValue) {
                if (map == null) {
                        return defaultValue;
                } else {
                        if (map.containsKey(key)) {
                                Object obj = map.get(key);
                                if (obj == null)
                                        return defaultValue;
                                else return obj.toString();
                        } else {
                                return defaultValue;
                        }
                }
        }

        /**
         * Streams the file through MD5 and returns 32 lowercase hex characters, or "" if the file
         * cannot be read.
         */
        public static String fileMD5(String fileName) {
                try (InputStream is = Files.newInputStream(Paths.get(fileName))) {
                        return DigestUtils.md5Hex(is);
                } catch (Exception ex) {
                        return "";
                }
        }

        public static String get_MMdd_HHmm_FormatedDate(Date d) {
                return date2String(d, "MM.dd HH:mm");
        }

        public static String get_HHmm_FormatedDate(Date d) {
                return date2String(d, "HH:mm");
        }

        public static String get_MMdd_FormatedDate(Date d) {
                return date2String(d, "MM月dd日");
        }

        public static String get_yyyyMMdd_HH_FormatedDate(Date d) {
                return date2String(d, "yyyy.MM.dd HH时");
        }

        public static String get_yyyyMMdd_HHmm_FormatedDate(Date d) {
                return date2String(d, "yyyy.MM.dd HH:mm");
        }

        public static String get_yyyyMMddHHmmss_noDotFormatedString(Date d) {
                return date2String(d, "yyyyMMddHHmmss");
        }

        /**
         * A new SimpleDateFormat is made on each call, so calls from several threads share no
         * formatter. An invalid pattern throws even for a null date, since the formatter is built
         * before the null check; a null date otherwise gives "".
         */
        public static String date2String(Date d, String format) {
                SimpleDateFormat SDF = new SimpleDateFormat(format);
                if (d == null) return "";
                return SDF.format(d);
        }

        /**
         * Surrounding whitespace is trimmed. null, non-numeric or out-of-range text gives 0, so a
         * parsed 0 and a failure look the same.
         */
        public static int String2Int(String s) {
                if (s == null) return 0;
                try {
                        s = s.trim();
                        return Integer.parseInt(s);
                } catch (Exception e) {
                        return 0;
                }
        }

        /**
         * Unlike String2Int, this does not trim, so " 5" gives 0; null and non-numeric text also
         * give 0.
         */
        public static long String2Long(String s) {
                try {
                        return Long.parseLong(s);
                } catch (Exception e) {
                        return 0;
                }
        }
}
