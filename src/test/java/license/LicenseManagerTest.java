/*
 * Drives LicenseManager.checkLicense through each path. mockStatic replaces the serial read
 * through YamlUtil.getValue("productSerialNumber"), and mockConstruction replaces every
 * LicenseVerifier created inside a try, so each verifier answer maps to its LicenseResult code.
 */
package license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.Mockito.mockConstruction;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.when;

import com.bellerex.util.yaml.YamlUtil;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.mockito.MockedConstruction;
import org.mockito.MockedStatic;

class LicenseManagerTest {
    @Test
    void noSerialAnswersNotFind() {
        // Runs unmocked, so it relies on the test classpath's application.yml having no
        // productSerialNumber.
        assertEquals(LicenseResult.NOTFIND.getCode(), new LicenseManager().checkLicense());
    }

    @Test
    void eachVerifierAnswerComesBackAsItsCode() {
        Map<Integer, LicenseResult> answers = Map.of(1, LicenseResult.MATCH, 2, LicenseResult.TIMEOUT,
                -5, LicenseResult.TIMEEXCEPTION, 0, LicenseResult.SUCCESS);
        try (MockedStatic<YamlUtil> yaml = mockStatic(YamlUtil.class)) {
            yaml.when(() -> YamlUtil.getValue("productSerialNumber")).thenReturn("SERIAL");
            answers.forEach((answer, result) -> {
                // A new construction mock per answer, closed after the check, so each
                // LicenseManager meets only a verifier with that answer.
                try (MockedConstruction<LicenseVerifier> verifier = mockConstruction(LicenseVerifier.class,
                        (mock, context) -> when(mock.verify("SERIAL")).thenReturn(answer))) {
                    assertEquals(result.getCode(), new LicenseManager().checkLicense(), "answer " + answer);
                }
            });
            try (MockedConstruction<LicenseVerifier> verifier = mockConstruction(LicenseVerifier.class,
                    (mock, context) -> when(mock.verify("SERIAL")).thenThrow(new IllegalStateException()))) {
                assertEquals(LicenseResult.EXCETPION.getCode(), new LicenseManager().checkLicense());
            }
        }
    }
}
