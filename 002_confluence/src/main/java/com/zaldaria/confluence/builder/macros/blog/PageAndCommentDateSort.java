/*
 * Empty class with no fields, methods or behaviour.
 */
package com.zaldaria.confluence.builder.macros.blog;

public class PageAndCommentDateSort {

}
