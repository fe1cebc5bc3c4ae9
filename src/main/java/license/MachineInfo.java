/*
 * Fingerprints the machine: the host name plus its sorted hex interface addresses, MD5-hashed and
 * upper-cased to 32 hex characters.
 */
package license;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.TreeSet;

import cn.hutool.core.util.HexUtil;

import com.bellerex.util.security.MD5Util;

/**
 * Computes this machine's code from its host name and the hardware addresses of its network
 * interfaces, so it is the same on every call on the same machine.
 */
public class MachineInfo {
    public String getMachineCode() {
        StringBuilder source = new StringBuilder();
        try {
            source.append(InetAddress.getLocalHost().getHostName());
            // A TreeSet sorts and drops duplicates, so the order in which interfaces are listed
            // never changes the code.
            TreeSet<String> macs = new TreeSet<>();
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                byte[] mac = ni.getHardwareAddress();
                if (mac != null && mac.length > 0) {
                    macs.add(HexUtil.encodeHexStr(mac));
                }
            }
            // Appends the set's toString, so host h with one address 001122334455 gives
            // h[001122334455] before hashing.
            source.append(macs);
        } catch (IOException e) {
            // the code is made of what could be read
        }
        // On IOException the hash covers whatever was appended before it, e.g. the host name alone
        // if listing interfaces fails.
        return MD5Util.getCrypt(source.toString()).toUpperCase();
    }
}
