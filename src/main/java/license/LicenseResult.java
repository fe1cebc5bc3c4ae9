/*
 * The outcomes of a licence check; getCode gives the int that LicenseManager.checkLicense returns
 * for each.
 */
package license;

public enum LicenseResult {
    SUCCESS(0), NOTFIND(1), MATCH(2), TIMEOUT(3), TIMEEXCEPTION(4), EXCETPION(5);

    private final int code;

    LicenseResult(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
