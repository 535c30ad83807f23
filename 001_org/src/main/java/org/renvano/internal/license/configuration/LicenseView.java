package org.renvano.internal.license.configuration;

/**
 * The license configuration, read.
 */
public interface LicenseView {
    /** License content, HOCON text. */
    String content();

    /** License signature, hex. */
    String signature();
}
