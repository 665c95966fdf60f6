// Stand-in for the Facebook SDK (not Facebook's code): a sign-in service that cannot be had here.
package com.facebook;

import java.util.Set;

public class AccessToken {
    private final String token;
    private final Set<String> permissions;

    public AccessToken(String token, Set<String> permissions) {
        this.token = token;
        this.permissions = permissions;
    }

    public String getToken() {
        return token;
    }

    /** The permissions the user granted. */
    public Set<String> getPermissions() {
        return permissions;
    }
}
