package org.renvano.internal.rbac.password;

import java.util.Map;

/**
 * Registry for the password encoder services. Allows finding one by encoding.
 */
public interface PasswordEncoderRegistry {

    /**
     * Default implementation with fixed encoders.
     */
    PasswordEncoderRegistry DEFAULT = new DefaultPasswordEncoderRegistry(Map.of(
            PasswordEncoding.PLAIN, new NoOpPasswordEncoder(),
            PasswordEncoding.BCRYPT, new BlowfishPasswordEncoder()));

    /**
     * Finds a password encoder for the given encoding.
     *
     * @param encoding Password encoding.
     * @return Password encoder for the encoding.
     */
    PasswordEncoder passwordEncoder(PasswordEncoding encoding);

    /**
     * Returns default password encoder.
     */
    default PasswordEncoder getDefault() {
        // The encoding named by PasswordEncoding.getDefault() must have an encoder in this
        // registry. DEFAULT only holds PLAIN and BCRYPT.
        return passwordEncoder(PasswordEncoding.getDefault());
    }
}
