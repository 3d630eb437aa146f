// Stand-in for the host: where a user's profile picture is downloaded from.
package com.atlassian.confluence.user.actions;

public class ProfilePictureInfo {
    public static final String DEFAULT_PATH = "/images/icons/profilepics/default.png";

    private final String downloadPath;

    public ProfilePictureInfo(String downloadPath) { this.downloadPath = downloadPath; }

    public String getDownloadPath() { return downloadPath; }
}
