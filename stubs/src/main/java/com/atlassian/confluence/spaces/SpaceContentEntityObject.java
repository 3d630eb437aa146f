// Stand-in for the host: content that lives in a space (the name the newer API gives it).
package com.atlassian.confluence.spaces;

public abstract class SpaceContentEntityObject extends com.atlassian.confluence.core.SpaceContentEntityObject {
}
