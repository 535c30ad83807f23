/*
 * Typed view of the distributed license configuration root, exposing the license content and its
 * signature as separate string values that validators and listeners read.
 */
package org.renvano.internal.license.configuration;

import org.apache.ignite3.configuration.ConfigurationTree;
import org.apache.ignite3.configuration.ConfigurationValue;
import org.apache.ignite3.configuration.RootKey;

/**
 * Renvano license configuration tree.
 */
public interface LicenseConfiguration extends ConfigurationTree<LicenseView, LicenseChange> {
    /**
     * Root key bound to the schema class; the signature validator uses it to fetch the new root
     * and read content() when checking a signature.
     */
    RootKey<LicenseConfiguration, LicenseView> KEY = new RootKey<>(LicenseConfigurationSchema.class);

    @Override
    LicenseConfiguration directProxy();

    /** License content. */
    ConfigurationValue<String> content();

    /** License signature. */
    ConfigurationValue<String> signature();
}
