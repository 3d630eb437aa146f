// Stand-in for the host: how a save is done; the stand-in saves every change the same way.
package com.atlassian.confluence.core;

public class DefaultSaveContext {
}
