/*
 * Percent-encodes URL query values in UTF-8 and leaves the path and parameter names as given.
 * URLEncoder splits the input at the first '?' using getBaseURL and getParameterStringOfURL. It
 * parses the query with splitParameter and encodes a value only when hasUrlEncoded, backed by the
 * dontNeedEncoding table, finds characters outside the encoded form. Values that are already
 * encoded are therefore not encoded twice.
 */
package util;

import java.net.URLEncoder;
import java.util.BitSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public class URLUtil {
    /**
     * Joins the base and the pairs with '?' before the first pair and '&' between later pairs, in
     * first-seen key order. A URL with no usable pair comes back as the trimmed base alone.
     */
    public static String URLEncoder(String url) {
        String pureUrl = getBaseURL(url);
        String params = getParameterStringOfURL(url);
        LinkedHashMap<String, String> paramMap = splitParameter(params);
        Iterator<String> it = paramMap.keySet().iterator();
        StringBuffer ret = new StringBuffer(1024);
        ret.append(pureUrl);
        boolean isFirst = true;
        while (it.hasNext()) {
            String pName = it.next();
            String pValue = paramMap.get(pName);
            try {
                //空格先替换为~-~，已编码过的值不再重复编码
                pValue = FF.replaceAll(pValue, " ", FF.spaceToken);
                // An empty value is written as 'name=' with no check. For example, '凭证.pdf' fails
                // hasUrlEncoded and is encoded, while 'a%2Fb' passes and is kept as it is.
                if(!pValue.isEmpty()) {
                    if(URLUtil.hasUrlEncoded(pValue)) {
                        //do nothing
                    }
                    else {
                        pValue = URLEncoder.encode(pValue, "UTF-8");
                    }
                }
            } catch (Exception e) {
                FF.log(" URLUtil.URLEncoder异常：url=" + url + "  " + "错误：" + e.getMessage());
                // On failure the raw value from the map is restored, which also drops the space
                // replacement.
                pValue = paramMap.get(pName);
            }

            ret.append(isFirst == true ? "?" : "&");
            ret.append(pName).append("=").append(pValue);
            isFirst = false;
        }
        return ret.toString();
    }

    /**
     * Only the first '?' splits, so any later '?' stays in the query part.
     */
    public static String getBaseURL(String url) {
        url = url.trim();
        int p = url.indexOf("?");
        if (p < 0) {
            return url;
        }
        return url.substring(0, p);
    }

    public static String getParameterStringOfURL(String url) {
        url = url.trim();
        int p = url.indexOf("?");
        if (p < 0) {
            return "";
        }
        return url.substring(p + 1);

    }

    /**
     * Splits at the first '=', so 'a=b=c' gives key 'a' and value 'b=c'. Pieces without '=' are
     * dropped, and "" yields an empty map. A repeated key keeps its first position but takes the
     * last value.
     */
    public static LinkedHashMap<String, String> splitParameter(String param) {
        LinkedHashMap<String, String> ret = new LinkedHashMap<>();
        String[] s = param.split("[&]");
        for (String t : s) {
            int p = t.indexOf("=");
            if (p >= 0) {
                String k = t.substring(0, p);
                String v = t.substring(p + 1);
                ret.put(k, v);
            }
        }
        return ret;
    }

    /**
     * Sorts the pairs by key in natural String order and leaves values untouched. For example,
     * 'b=2&a=1&a=3' becomes 'a=3&b=2'.
     */
    public static String rebuildParameterToSorted(String param) {
        SortedMap<String, String> sm = new TreeMap<>();
        String[] s = param.split("[&]");
        for (String t : s) {
            int p = t.indexOf("=");
            if (p >= 0) {
                String k = t.substring(0, p);
                String v = t.substring(p + 1);
                sm.put(k, v);
            }
        }
        StringBuffer sb = new StringBuffer(1024);
        Iterator<Map.Entry<String, String>> it = sm.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, String> entry = it.next();
            String k = entry.getKey();
            String v = entry.getValue();
            if (sb.length() > 0) {
                sb.append("&");
            }
            sb.append(k + "=" + v);
        }
        return sb.toString();
    }

    /**
     * Characters allowed unescaped in an encoded value, including '+', which URLEncoder.encode
     * writes for a space. Chars above 255 read as false.
     */
    private static BitSet dontNeedEncoding = new BitSet(256);
    static {
        int i;
        for (i = 'a'; i <= 'z'; i++) {
            dontNeedEncoding.set(i);
        }
        for (i = 'A'; i <= 'Z'; i++) {
            dontNeedEncoding.set(i);
        }
        for (i = '0'; i <= '9'; i++) {
            dontNeedEncoding.set(i);
        }
        dontNeedEncoding.set('+');
        dontNeedEncoding.set('-');
        dontNeedEncoding.set('_');
        dontNeedEncoding.set('.');
        dontNeedEncoding.set('*');
        dontNeedEncoding.set('!');
        dontNeedEncoding.set('(');
        dontNeedEncoding.set(')');
    }

    /**
     * Returns true when every character is in the table or starts a '%' plus two hex digits.
     * 'a%2F' gives true, while 'a%2', '%zz' or any non-ASCII character gives false, and "" gives
     * true.
     */
    public static boolean hasUrlEncoded(String str) {
        boolean needEncode = false;
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            if(dontNeedEncoding.get(c)) {
                continue;
            }
            if (c == '%' && (i + 2) < str.length()) {
                char c1 = str.charAt(++i);
                char c2 = str.charAt(++i);
                if (isDigit16Char(c1) && isDigit16Char(c2)) {
                    continue;
                }
            }
            needEncode = true;
            break;
        }
        return !needEncode;
    }

    private static boolean isDigit16Char(char c) {
        return (c >= '0' && c <= '9') || (c >= 'A' && c <= 'F') || (c >= 'a' && c <= 'f');
    }

    /**
     * Encodes one sample three times, so the later output shows whether already encoded values are
     * left alone.
     */
    public static void main(String arg[]){
        String t = "fileServer?bucketName=default&objectName=凭证归档/202107/210700008[v5].pdf&fileName=210700008.pdf&serverIndex=1&action=view";
        System.out.println(t);
        t = URLEncoder(t);
        System.out.println(t);
        t = URLEncoder(t);
        System.out.println(t);
        t = URLEncoder(t);
        System.out.println(t);
    }
}
