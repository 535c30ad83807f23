/* Stand-in of the host platform: written for this program from its callers, not the host's code. */
package org.apache.ignite3.internal.security.authentication;

/** A user name and password. */
public class UsernamePasswordRequest implements AuthenticationRequest<String, String> {
    private final String username;

    private final String password;

    public UsernamePasswordRequest(String username, String password) {
        this.username = username;
        this.password = password;
    }

    @Override
    public String getIdentity() {
        return username;
    }

    @Override
    public String getSecret() {
        return password;
    }
}
