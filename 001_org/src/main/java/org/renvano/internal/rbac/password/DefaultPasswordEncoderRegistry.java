/*
 * Looks encoders up in a map copied at construction, so later changes to the caller's map are not
 * seen. An encoding without an entry fails with IllegalArgumentException instead of returning
 * null.
 */
package org.renvano.internal.rbac.password;

import java.util.Map;

/**
 * Password encoder registry over a fixed map of encoders.
 */
class DefaultPasswordEncoderRegistry implements PasswordEncoderRegistry {
    private final Map<PasswordEncoding, PasswordEncoder> encoders;

    DefaultPasswordEncoderRegistry(Map<PasswordEncoding, PasswordEncoder> encoders) {
        this.encoders = Map.copyOf(encoders);
    }

    @Override
    public PasswordEncoder passwordEncoder(PasswordEncoding encoding) {
        PasswordEncoder encoder = encoders.get(encoding);
        if (encoder == null) {
            throw new IllegalArgumentException("No password encoder for encoding " + encoding);
        }
        return encoder;
    }
}
