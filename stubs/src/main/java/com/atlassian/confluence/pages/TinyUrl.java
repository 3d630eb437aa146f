// Stand-in for the host: the short identifier of a page for its "/x/" address.
package com.atlassian.confluence.pages;

import java.util.Arrays;
import java.util.Base64;

public class TinyUrl {
    private final long id;

    public TinyUrl(AbstractPage page) { this.id = page.getId(); }

    /** The page id's bytes, lowest first and without trailing zero bytes, in URL-safe base64. */
    public String getIdentifier() {
        byte[] bytes = new byte[8];
        int length = 0;
        for (int i = 0; i < 8; i++) {
            bytes[i] = (byte) (id >>> (8 * i));
            if (bytes[i] != 0) length = i + 1;
        }
        return Base64.getUrlEncoder().withoutPadding().encodeToString(Arrays.copyOf(bytes, length));
    }
}
