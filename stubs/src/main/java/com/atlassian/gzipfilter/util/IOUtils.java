// Stand-in for the host: stream helpers.
package com.atlassian.gzipfilter.util;

import java.io.IOException;
import java.io.InputStream;

public class IOUtils {
    public static void closeQuietly(InputStream in) {
        try {
            if (in != null) in.close();
        } catch (IOException e) {
            // closing is best effort
        }
    }
}
