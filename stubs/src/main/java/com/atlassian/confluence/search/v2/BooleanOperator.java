// Stand-in for the host: how the words of a text query combine.
package com.atlassian.confluence.search.v2;

public enum BooleanOperator { AND, OR }
