// Stand-in for the host: a downloadable resource whose text is changed by transform before it is sent.
package com.atlassian.plugin.webresource.transformer;

import com.atlassian.plugin.servlet.DownloadableResource;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public abstract class CharSequenceDownloadableResource implements DownloadableResource {
    private final DownloadableResource original;

    public CharSequenceDownloadableResource(DownloadableResource original) {
        this.original = original;
    }

    /** The text to send in place of the original's text (read as UTF-8). */
    protected abstract CharSequence transform(CharSequence originalContent);

    public void streamResource(OutputStream out) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        original.streamResource(buffer);
        CharSequence transformed = transform(new String(buffer.toByteArray(), StandardCharsets.UTF_8));
        out.write(transformed.toString().getBytes(StandardCharsets.UTF_8));
    }
}
