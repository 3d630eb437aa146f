// Stand-in for the host: a kind of licence of the host itself (commercial, evaluation…).
package com.atlassian.license;

public class LicenseType {
    private final String name;

    public LicenseType(String name) { this.name = name; }

    public String getDescription() { return name; }

    public String toString() { return name; }
}
