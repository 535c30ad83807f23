/*
 * Starts nodes with a licence in the configuration file and checks the validation issues that
 * refuse them, keyed by configuration key. refusal builds the licence content from a start date,
 * an expiry date and a signature, and returns the issues of the refused start as a map. The tests
 * cover a well-formed signature with no certificate, malformed signatures, and dates that exclude
 * today.
 */
package org.renvano.internal.node;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.time.LocalDate;
import java.util.Map;
import java.util.stream.Collectors;
import org.apache.ignite3.configuration.ConfigurationValidationException;
import org.apache.ignite3.configuration.validation.ValidationIssue;
import org.junit.jupiter.api.Test;

/** The licence in the node's configuration file: no licence can be verified in this build, so each is refused. */
class NodeLicenseTest {
    private static final LocalDate TODAY = LocalDate.now();

    /** Starts a node with the licence in its configuration file; returns the issues that refused it, by key. */
    private static Map<String, String> refusal(LocalDate start, LocalDate expire, String signature) {
        // LocalDate prints as ISO year-month-day, the form the content carries.
        String content = "limits { startDate = " + start + ", expireDate = " + expire + " }";
        // The content sits in a triple-quoted string so its braces and equals signs stay text.
        String hocon = "license { content = \"\"\"" + content + "\"\"\", signature = \"" + signature + "\" }";
        ConfigurationValidationException e = assertThrows(ConfigurationValidationException.class,
                () -> NodeMain.start(TestNodes.config(hocon).toString(), String.valueOf(TestNodes.freePort())));
        // toMap throws if two issues share a key, so each test expects at most one issue per key.
        return e.getIssues().stream().collect(Collectors.toMap(ValidationIssue::key, ValidationIssue::message));
    }

    @Test
    void wellFormedLicenceIsRefusedForTheMissingCertificate() {
        // Dates around today and a hexadecimal signature leave only the missing certificate.
        assertEquals(Map.of("license.signature", "Certificate not found."),
                refusal(TODAY.minusDays(1), TODAY.plusYears(1), "0a1B"));
    }

    @Test
    void malformedSignatureIsRefused() {
        // abc has odd length; 0g has even length but is not hexadecimal.
        assertEquals(Map.of("license.signature", "License signature length should be even"),
                refusal(TODAY, TODAY, "abc"));
        assertEquals(Map.of("license.signature", "License signature should be a hexadecimal string"),
                refusal(TODAY, TODAY, "0g"));
    }

    @Test
    void contentDatesMustIncludeToday() {
        // Only the content issue is read here; the map may also hold one for the signature.
        assertEquals("License is expired: limits { startDate = " + TODAY.minusYears(1) + ", expireDate = "
                + TODAY.minusDays(1) + " }", refusal(TODAY.minusYears(1), TODAY.minusDays(1), "0a").get("license.content"));
        assertEquals("License has not started yet: limits { startDate = " + TODAY.plusDays(1) + ", expireDate = "
                + TODAY.plusYears(1) + " }", refusal(TODAY.plusDays(1), TODAY.plusYears(1), "0a").get("license.content"));
        // The expiry day itself is still within the licence: only the signature is refused.
        assertEquals(Map.of("license.signature", "Certificate not found."), refusal(TODAY.minusDays(1), TODAY, "0a"));
    }
}
