/*
 * Stand-in, served by the host, for Ext 1.0.1's adaptor/yui/yui-utilities.js: the plug-ins call none of it.
 */
