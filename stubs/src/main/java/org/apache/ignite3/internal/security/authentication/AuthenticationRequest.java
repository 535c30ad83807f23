/* Stand-in of the host platform: written for this program from its callers, not the host's code. */
package org.apache.ignite3.internal.security.authentication;

/** Credentials: who and the proof of it. */
public interface AuthenticationRequest<I, S> {
    I getIdentity();

    S getSecret();
}
