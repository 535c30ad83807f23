package org.renvano.internal.license.configuration;

/**
 * The license configuration, changed.
 */
public interface LicenseChange extends LicenseView {
    /** Changes the license content. */
    LicenseChange changeContent(String content);

    /** Changes the license signature. */
    LicenseChange changeSignature(String signature);
}
