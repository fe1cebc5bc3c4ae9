/*
 * Finds this machine's product serial number and turns the verifier's result on it into a
 * LicenseResult code, logging setup hints on every outcome except SUCCESS. The constructor looks
 * up the serial once and stores it. It tries an environment variable named from the MD5 of the
 * machine code, then that name upper-cased, then the YAML key productSerialNumber. checkLicense
 * later passes the stored value to LicenseVerifier.verify and maps the integer it returns. decrypt
 * is a separate helper that runs a string through the ISecurity instance.
 */
package license;

import com.bellerex.util.lang.StringUtil;
import com.bellerex.util.security.Base64Util;
import com.bellerex.util.security.ISecurity;
import com.bellerex.util.security.MD5Util;
import com.bellerex.util.yaml.YamlUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LicenseManager {
    private String serialNumber;
    private final Base64Util base64Util = new Base64Util();
    private final Logger log = LoggerFactory.getLogger("MybatisLogger");
    private ISecurity security = new Base64Util();

    public LicenseManager() {
        // The variable name is lic_ plus the MD5 of the machine code, the same name checkLicense
        // logs so a user knows which variable to set.
        String envKey = "lic_" + MD5Util.getCrypt(new MachineInfo().getMachineCode());
        serialNumber = System.getenv(envKey);
        if (StringUtil.isBlank(serialNumber)) {
            // Retried with the whole name upper-cased, so both LIC_ and the upper-cased digest are
            // read.
            serialNumber = System.getenv(envKey.toUpperCase());
        }
        if (StringUtil.isBlank(serialNumber)) {
            // Reached only when both environment lookups are blank; the YAML result is stored as
            // it comes back.
            serialNumber = YamlUtil.getValue("productSerialNumber");
        }
    }

    private String getSerialNumber() {
        return serialNumber;
    }

    public Integer checkLicense() {
        LicenseVerifier verifier = new LicenseVerifier();
        String serial = getSerialNumber();

        // Each message goes through decryption on every call, before any branch runs.
        String msgUnregistered = base64Util.decryption("5pyq5Y+R546w5bqP5YiX5Y+3");
        String msgCase3 = base64Util.decryption("5peg5pWI5bqP5YiX5Y+3");
        String msgCase2 = base64Util.decryption("6K+V55So5pyf5bey57uT5p2f");
        String msgContact = base64Util.decryption("6K+36K6/6Zeu57O757uf5rOo5YaM6aG16Z2iLOS+neeFp+ezu+e7n+aPkOekuui/m+ihjOezu+e7n+azqOWGjOOAguS6jOasoeW8gOWPkeS6uuWRmOmcgOaJi+WKqOWwhuS6p+WTgeW6j+WIl+WPt+Whq+WFpeW3peS9nOWMuumXtGJvb3RzdHJhcC55bWzmlofku7bkuK0=");
        String msgCase1 = base64Util.decryption("57O757uf5pyq5rOo5YaM");
        String msgCase4 = base64Util.decryption("57O757uf5pe25pWI5byC5bi4");
        String msgPrefix = base64Util.decryption("5pys5py65rOo5YaM56CB5Li6");
        String msgLicenseLabel = base64Util.decryption("546v5aKD5Y+Y6YeP5Lit6YWN572u");

        try {
            // With no serial the verifier is never called and NOTFIND is returned.
            if (StringUtil.isEmpty(serial)) {
                log.info(msgUnregistered);
                log.info(msgContact);
                log.info("{} {}", msgPrefix, new MachineInfo().getMachineCode());
                log.info("{} :lic_{}", msgLicenseLabel, MD5Util.getCrypt(new MachineInfo().getMachineCode()));
                return LicenseResult.NOTFIND.getCode();
            }

            // 1 maps to MATCH, 2 to TIMEOUT and any negative value to TIMEEXCEPTION; every other
            // value, for example 0 or 3, falls through to SUCCESS.
            int i = verifier.verify(serial);
            if (i == 1) {
                log.info(msgCase1);
                log.info(msgContact);
                log.info("{} {}", msgPrefix, new MachineInfo().getMachineCode());
                log.info("{} :lic_{}", msgLicenseLabel, MD5Util.getCrypt(new MachineInfo().getMachineCode()));
                return LicenseResult.MATCH.getCode();
            } else if (i == 2) {
                log.info(msgCase2);
                log.info(msgContact);
                log.info("{} {}", msgPrefix, new MachineInfo().getMachineCode());
                log.info("{} :lic_{}", msgLicenseLabel, MD5Util.getCrypt(new MachineInfo().getMachineCode()));
                return LicenseResult.TIMEOUT.getCode();
            } else if (i < 0) {
                log.info(msgCase4);
                log.info(msgContact);
                log.info("{} {}", msgPrefix, new MachineInfo().getMachineCode());
                log.info("{} :lic_{}", msgLicenseLabel, MD5Util.getCrypt(new MachineInfo().getMachineCode()));
                return LicenseResult.TIMEEXCEPTION.getCode();
            } else if (i != 0) {
                return LicenseResult.SUCCESS.getCode();
            } else {
                return LicenseResult.SUCCESS.getCode();
            }
        } catch (Exception e) {
            // An exception thrown from verify or from the logging above lands here, logs the same
            // hints and yields EXCETPION.
            log.error("", e);
            log.info(msgCase3);
            log.info(msgContact);
            log.info("{} {}", msgPrefix, new MachineInfo().getMachineCode());
            log.info("{} :lic_{}", msgLicenseLabel, MD5Util.getCrypt(new MachineInfo().getMachineCode()));

            return LicenseResult.EXCETPION.getCode();
        }

    }

    public String decrypt(String s) {
        try {
            // Any failure is logged and turned into null, so callers must check for null.
            return security.decryption(s);
        } catch (Exception e) {
            log.error("", e);
            return null;
        }
    }
}
