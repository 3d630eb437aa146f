package com.zaldaria.confluence.builder.actions;

/**
 * Space ordering action derived from SetParentSpaceAction.
 *
 */
public class RootSpaceOrderAction extends SetParentSpaceAction {
}
