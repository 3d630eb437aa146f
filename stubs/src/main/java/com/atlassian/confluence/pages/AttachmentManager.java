// Stand-in for the host: the files attached to content.
package com.atlassian.confluence.pages;

public class AttachmentManager {
}
