package util;

import java.net.NetworkInterface;
import java.util.Collections;

public class HardInfo {
    /**
     * The hardware address of the first interface that is up, not loopback and has one, as hex
     * pairs joined by '-'; "" when there is none.
     */
    public static String getMACAddress() {
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                byte[] mac = ni.getHardwareAddress();
                if (!ni.isUp() || ni.isLoopback() || mac == null || mac.length == 0) {
                    continue;
                }
                StringBuffer sb = new StringBuffer();
                for (int i = 0; i < mac.length; i++) {
                    sb.append(i > 0 ? "-" : "").append(String.format("%02X", mac[i]));
                }
                return sb.toString();
            }
        } catch (Exception e) {
            FF.log(FF.exceptionMessage(e));
        }
        return "";
    }
}
