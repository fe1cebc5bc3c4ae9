/*
 * LicenseManager turns this int into a LicenseResult code; LicenseManagerTest shows 1 becoming
 * MATCH.
 */
package license;

/**
 * STAND-IN for the licence authority's verifier. This project holds no key material, so it
 * refuses every serial: it answers 1, not registered to this machine.
 */
public class LicenseVerifier {
    public int verify(String serial) {
        return 1;
    }
}
