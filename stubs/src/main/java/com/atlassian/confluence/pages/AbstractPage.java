// Stand-in for the host: a page or a blog post.
package com.atlassian.confluence.pages;

import com.atlassian.confluence.spaces.SpaceContentEntityObject;

public abstract class AbstractPage extends SpaceContentEntityObject {
}
