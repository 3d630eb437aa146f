// Stand-in for the host: the user macros of the site.
package com.atlassian.confluence.renderer;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public interface UserMacroLibrary {
    /** Adds the macro, or replaces the one of the same name. */
    void addUpdateMacro(UserMacroConfig macro);

    UserMacroConfig getMacro(String name);

    Set<String> getMacroNames();

    /** The user macros held in memory for one run. */
    class Memory implements UserMacroLibrary {
        private final Map<String, UserMacroConfig> macros = new LinkedHashMap<>();

        public void addUpdateMacro(UserMacroConfig macro) { macros.put(macro.getName(), macro); }

        public UserMacroConfig getMacro(String name) { return macros.get(name); }

        public Set<String> getMacroNames() { return new TreeSet<>(macros.keySet()); }
    }
}
