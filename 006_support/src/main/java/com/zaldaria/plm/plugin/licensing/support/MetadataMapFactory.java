package com.zaldaria.plm.plugin.licensing.support;

import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class MetadataMapFactory {

    public static final String PREFIX = "[PLM]:";
    public static final String METADATA_EXT_KEY = "2.16.840.1.113730.1.13";
    private static final String EQUALS = "=";

    private MetadataMapFactory() {
    }

    /**
     * Attempts to locate metadata from inside the provided certificate. Places the metadata inside
     * a map and returns the unmodifiable map.
     *
     * @param certificate the certificate to attempt extract the metadata from
     * @return metadata key-values stored inside an unmodifiable map. If no metadata can be found
     * the map is returned empty.
     */
    public static Map<String, String> parseCertificate(X509Certificate certificate) {
        byte[] extValue = certificate.getExtensionValue(METADATA_EXT_KEY);
        if (extValue == null) {
            return Collections.emptyMap();
        }

        // getExtensionValue returns the DER-encoded octet string, so tag and length bytes precede
        // the text; searching for PREFIX skips them.
        String metadataString = new String(extValue);
        if (!metadataString.contains(PREFIX)) {
            return Collections.emptyMap();
        }

        Map<String, String> map = generateMap(metadataString);

        return Collections.unmodifiableMap(map);
    }

    /**
     * Convert the provided metadata string into a key-value map. Each element in the string is extracted
     * into its element and added to the map. If a value is not provided a null reference is added, if
     * more than one = character is provided then only the text between the first and second
     * = is used as the value.
     *
     * @param metadataString '|' separated string of metadata elements in the format of key=value.
     * @return a map of metadata key-values
     */
    static Map<String, String> generateMap(String metadataString) {
        Map<String, String> map = new HashMap<String, String>();
        // Anything before the prefix is discarded.
        String contents = removePrefix(metadataString);

        // A string holding only the prefix yields an empty map.
        if (contents.length() > 0) {
            String[] pairs = splitIntoPairs(contents);
            for (String pair : pairs) {
                String[] components = splitPair(pair);
                // A repeated key keeps the value of its last occurrence.
                map.put(components[0], components[1]);
            }
        }

        return map;
    }

    private static String removePrefix(String metadataString) {
        int prefixIndex = metadataString.indexOf(PREFIX);
        if (prefixIndex == -1) {
            throw new IllegalArgumentException("metadata string must have prefix: " + PREFIX);
        }
        return metadataString.substring(prefixIndex + PREFIX.length());
    }

    private static String[] splitIntoPairs(String contents) {
        // The bar must be escaped because split takes a regex; trailing empty pairs are dropped.
        return contents.indexOf("|") == -1 ? new String[]{contents} : contents.split("\\|");
    }

    private static String[] splitPair(String pair) {
        int indexOfEquals = pair.indexOf(EQUALS);
        // A trailing "=" must be caught here, because split drops trailing empty strings and would
        // give a one-element array. All "=" are then removed, so "a=b=" becomes key "ab" with a
        // null value.
        if (indexOfEquals == -1 || pair.endsWith(EQUALS)) {
            return new String[]{pair.replace(EQUALS, ""), null};
        }
        // "a=b=c" splits into three parts, and only "a" and "b" are used.
        return pair.split(EQUALS);
    }
}
