// Stand-in for the host: the site's own description, the content the site's logo and
// properties hang on.
package com.atlassian.confluence.setup.settings;

import com.atlassian.confluence.core.ContentEntityObject;

public class GlobalDescription extends ContentEntityObject {
    public String getType() { return "globaldescription"; }
}
