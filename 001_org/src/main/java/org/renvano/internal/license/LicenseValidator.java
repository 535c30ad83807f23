package org.renvano.internal.license;

import com.typesafe.config.Config;
import com.typesafe.config.ConfigRenderOptions;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.Collection;

import org.apache.ignite3.internal.cluster.management.topology.api.LogicalNode;
import org.apache.ignite3.internal.logger.IgniteLogger;
import org.apache.ignite3.internal.logger.Loggers;
import org.apache.ignite3.internal.util.Lazy;
import org.apache.ignite3.internal.util.StringUtils;

/**
 * Provides license-related checks.
 */
public class LicenseValidator {
    /** Logger. */
    private static final IgniteLogger LOG = Loggers.forClass(LicenseValidator.class);

    /** Resource name of the certificate containing the public key used to check the signature. */
    private static final String PUBLIC_KEY_FILE_NAME = "gg9license.cer";

    /** Signature algorithm. */
    private static final String SIGN_ALG = "SHA256withDSA";

    /** Public key, read at the first signature verification.  */
    private final static Lazy<PublicKey> publicKey = new Lazy<>(LicenseValidator::readPublicKeyFromResources);

    /**
     * Validates a license signature and license constraints. Throws LicenseViolationException if needed.
     *
     * @param licenseObj A license object.
     * @param digitalSignature Digital signature.
     * @param nodes Logical topology.
     * @throws LicenseViolationException If the license is violated.
     */
    void verify(
            Config licenseObj,
            String digitalSignature,
            Collection<LogicalNode> nodes
    ) throws LicenseViolationException {
        // Checked before the signature, so an absent license is reported as missing rather than as
        // badly signed.
        if (licenseObj.isEmpty()) {
            LOG.error("Failed to find the license. Use cluster configuration to set it up.");
            throw new MissingLicenseException();
        }

        // The signature is checked first, so limits are never evaluated on an altered license.
        verifyLicenseIntegrity(licenseObj, digitalSignature);

        LicenseViolationInfo violationInfo = verifyLicenseViolation(licenseObj, nodes);

        if (!violationInfo.getErrorMessages().isEmpty()) {
            throw new LicenseViolationException(violationInfo.formatViolationMessage());
        }
    }

    /**
     * Verifies a license signature.
     *
     * @throws InvalidLicenseSignatureException If a license signature is invalid.
     */
    public static void verifyLicenseIntegrity(Config config, String digitalSignature) throws LicenseViolationException {
        try {
            // A fresh Signature is made per call because Signature objects hold per-verification
            // state.
            Signature sig = Signature.getInstance(SIGN_ALG);

            sig.initVerify(publicKey.get());

            sig.update(cleanDataForSignature(config).getBytes(StandardCharsets.UTF_8));

            // The signature arrives as a hex string. verify returns false on a mismatch, which
            // maps to the same exception as a verification error.
            if (!sig.verify(StringUtils.fromHexString(digitalSignature))) {
                throw new InvalidLicenseSignatureException();
            }
        } catch (GeneralSecurityException e) {
            // Errors such as malformed signature bytes are logged, then reported exactly like a
            // mismatched signature.
            LOG.error("Failed to validate license.", e);

            throw new InvalidLicenseSignatureException();
        }
    }

    /**
     * Reads a public key for an integrity check from resources.
     *
     * @return Public key.
     * @throws LicenseViolationException If there are problem with reading a certificate.
     */
    private static PublicKey readPublicKeyFromResources() {
        // Runs at the first signature verification. Any exception here fails that verification,
        // and the next one reads the certificate again.
        try (InputStream in = LicenseValidator.class.getClassLoader().getResourceAsStream(PUBLIC_KEY_FILE_NAME)) {
            if (in == null) {
                throw new LicenseViolationException("Certificate not found.");
            }

            byte[] cert = in.readAllBytes();

            try {
                CertificateFactory cf = CertificateFactory.getInstance("X.509");

                return cf.generateCertificate(new ByteArrayInputStream(cert)).getPublicKey();
            } catch (CertificateException e) {
                throw new LicenseViolationException("Invalid X509 certificate.", e);
            }
        } catch (IOException e) {
            throw new LicenseViolationException("Problem with reading a certificate.", e);
        }
    }

    /**
     * Renders the HOCON object into the text form that is signed.
     *
     * @param config HOCON object.
     * @return HOCON object in text representation.
     */
    private static String cleanDataForSignature(Config config) {
        // These exact bytes are what the signature covers. Any change to the render options
        // changes the bytes, and existing signatures stop verifying.
        return config
                .root()
                .render(ConfigRenderOptions.concise().setJson(false));
    }

    /**
     * Verifies license constraints.
     *
     * @param licenseObj A license object.
     * @param nodes Logical topology.
     * @return A {@code LicenseViolationInfo} instance that contains information about license constraints.
     */
    static LicenseViolationInfo verifyLicenseViolation(
            Config licenseObj,
            Collection<LogicalNode> nodes
    ) {
        LicenseViolationInfo violationInfo = new LicenseViolationInfo();

        // Every checker runs, so all violations are collected instead of stopping at the first.
        for (LicenseLimitChecker limitChecker : LicenseLimitChecker.values()) {
            limitChecker.check(licenseObj, violationInfo, nodes);
        }

        return violationInfo;
    }
}
