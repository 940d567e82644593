// Stand-in for the mail-client library's Identity: the name and address an account sends as.
package com.melletix.k9;

public class Identity {
    private final String name;
    private final String email;

    public Identity(String name, String email) {
        this.name = name;
        this.email = email;
    }

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }
}
