// Stand-in for the host: a POP mail account whose mail a space archives.
package com.atlassian.confluence.mail;

public class PopMailAccount {
    private String name;
    private String hostname;
    private String username;

    public PopMailAccount() { }

    public PopMailAccount(String name, String hostname, String username) {
        this.name = name;
        this.hostname = hostname;
        this.username = username;
    }

    public String getName() { return name; }

    public String getHostname() { return hostname; }

    public String getUsername() { return username; }

    public String toString() { return name; }
}
