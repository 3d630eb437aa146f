// Stand-in for the outside licence service's API.
package com.zaldaria.plm.api;

import java.util.Map;

public interface License {

    /**
     * @return the licence certificate's metadata, e.g. "plmProductName"
     */
    Map<String, String> getMetadata();
}
