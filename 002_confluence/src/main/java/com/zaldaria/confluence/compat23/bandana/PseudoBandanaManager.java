/*
 * Reads and writes values by Bandana context and key through a persister, with one manager shared
 * per equal configuration. The constructor wires an XStream instance and the container's bootstrap
 * manager into the persister before any call can use it. Reads may climb from a context to its
 * ancestors; writes touch only the given context.
 */
package com.zaldaria.confluence.compat23.bandana;

import com.atlassian.bandana.BandanaContext;
import com.atlassian.confluence.mail.PopMailAccount;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaConfigMap;
import com.atlassian.confluence.setup.settings.Settings;
import com.atlassian.confluence.themes.ColourScheme;
import com.atlassian.spring.container.ContainerManager;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.converters.reflection.PureJavaReflectionProvider;

import java.util.HashMap;

public class PseudoBandanaManager
{
    private PseudoBandanaPersister persister;

    public PseudoBandanaManager(final PseudoBandanaConfiguration config)
    {
        // The component is fetched from the Spring container at construction, so the container
        // must be up before a manager is first requested for a configuration.
        final BootstrapManager bootstrapManager = (BootstrapManager) ContainerManager.getComponent("bootstrapManager");
        XStream xStream = new XStream(new PureJavaReflectionProvider());
        // Aliases map these XML element names to the listed classes for XStream.
        xStream.alias("confluence-config-map" , ConfluenceBandanaConfigMap.class);
        xStream.alias("popMailAccount", PopMailAccount.class);
        xStream.alias("settings", Settings.class);
        xStream.alias("colourScheme", ColourScheme.class);
        // Resolves classes through this class's own loader rather than XStream's default.
        xStream.setClassLoader(getClass().getClassLoader());

        // The persister receives XStream and the bootstrap manager through setters, so both are
        // set here before the manager is returned to callers.
        persister = new PseudoBandanaPersister(config);
        persister.setxStream(xStream);
        persister.setBootstrapManager(bootstrapManager);
    }

    public Object getValue(final BandanaContext context, final String key)
    {
        return getValue(context, key, true);
    }

    /**
     * With lookup false, only the given context is consulted. Example: a key missing in a context
     * whose parent holds it returns the parent's value when lookup is true, and null otherwise.
     */
    public Object getValue(final BandanaContext context, final String key, final boolean lookup)
    {
        // Also ends the upward walk when a lookup reaches past the root.
        if (context == null)
        {
            return null;
        }
        final Object value = persister.retrieve(context, key);
        // A stored null cannot be told apart from an absent key, so it falls through to the
        // parent.
        if (value != null)
        {
            return value;
        }
        // Fall back to the parent context when no value is stored here
        if (lookup && context.hasParentContext())
        {
            return getValue(context.getParentContext(), key, true);
        }
        return null;
    }

    public void setValue(final BandanaContext context, final String key, final Object value)
    {
        persister.store(context, key, value);
    }

    /**
     * Keyed by configuration equality, so equal configurations share one manager.
     */
    private static HashMap instances = new HashMap();

    /**
     * Synchronized so concurrent first requests for the same configuration create only one
     * manager.
     */
    public static synchronized PseudoBandanaManager getBandanaManager(final PseudoBandanaConfiguration config)
    {
        PseudoBandanaManager manager = (PseudoBandanaManager) instances.get(config);
        if (manager == null)
        {
            manager = new PseudoBandanaManager(config);
            instances.put(config, manager);
        }
        return manager;
    }
}
