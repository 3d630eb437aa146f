package com.zaldaria.confluence.builder;

import host.Console;

import static org.junit.Assert.assertFalse;

/** Runs console lines in the started host, as a person would type them, failing on a host error. */
final class ConsoleLines {
    private ConsoleLines() {
    }

    static String run(String line) { return run(line, null); }

    static String run(String line, String content) {
        String out = Console.execute(line, content);
        assertFalse(out, out.startsWith("error:"));
        return out;
    }
}
