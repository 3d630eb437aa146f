package com.zaldaria.confluence.compat23.bandana;

import com.atlassian.bandana.BandanaContext;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaConfigMap;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.thoughtworks.xstream.XStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;

import org.apache.log4j.Logger;

/**
 * Keeps pseudo-Bandana values in XML files under the host's home folder, one file per context:
 * &lt;home&gt;/&lt;directory&gt;/&lt;global file&gt; for the global context and
 * &lt;home&gt;/&lt;directory&gt;/spaces/&lt;SPACEKEY&gt;/&lt;space file&gt; for a space. Each file
 * holds one config map (XStream XML) of the values by key.
 */
public class PseudoBandanaPersister
{
    private static final Logger log = Logger.getLogger(PseudoBandanaPersister.class);

    private final PseudoBandanaConfiguration config;
    private XStream xStream;
    private BootstrapManager bootstrapManager;

    public PseudoBandanaPersister(final PseudoBandanaConfiguration config)
    {
        this.config = config;
    }

    public void setxStream(final XStream xStream)
    {
        this.xStream = xStream;
    }

    public void setBootstrapManager(final BootstrapManager bootstrapManager)
    {
        this.bootstrapManager = bootstrapManager;
    }

    /**
     * A context that is not a space context is taken as the global one.
     */
    private File getFile(final BandanaContext context)
    {
        final File directory = new File(bootstrapManager.getConfluenceHome(), config.getDirectoryName());
        String spaceKey = null;
        if (context instanceof ConfluenceBandanaContext)
        {
            spaceKey = ((ConfluenceBandanaContext) context).getSpaceKey();
        }
        if (spaceKey == null)
        {
            return new File(directory, config.getGlobalFilename());
        }
        return new File(new File(new File(directory, "spaces"), spaceKey), config.getSpaceFilename());
    }

    /**
     * A missing or unreadable file gives null, as does a file holding anything but a config map.
     */
    private ConfluenceBandanaConfigMap load(final File file)
    {
        if (!file.isFile())
        {
            return null;
        }
        try
        {
            final Reader reader = new InputStreamReader(new FileInputStream(file), "UTF-8");
            try
            {
                final Object data = xStream.fromXML(reader);
                if (data instanceof ConfluenceBandanaConfigMap)
                {
                    return (ConfluenceBandanaConfigMap) data;
                }
                log.warn("No config map in " + file.getAbsolutePath());
            }
            finally
            {
                reader.close();
            }
        }
        catch (final IOException e)
        {
            log.error("Unable to read " + file.getAbsolutePath(), e);
        }
        catch (final RuntimeException e)
        {
            // XStream reports unreadable XML and unknown classes this way
            log.error("Unable to read " + file.getAbsolutePath(), e);
        }
        return null;
    }

    public synchronized Object retrieve(final BandanaContext context, final String key)
    {
        final ConfluenceBandanaConfigMap configMap = load(getFile(context));
        return configMap == null ? null : configMap.getValue(key);
    }

    /**
     * Reads the context's file, sets the value and writes the whole file back.
     */
    public synchronized void store(final BandanaContext context, final String key, final Object value)
    {
        final File file = getFile(context);
        ConfluenceBandanaConfigMap configMap = load(file);
        if (configMap == null)
        {
            configMap = new ConfluenceBandanaConfigMap();
        }
        configMap.setValue(key, value);
        file.getParentFile().mkdirs();
        try
        {
            final Writer writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
            try
            {
                xStream.toXML(configMap, writer);
            }
            finally
            {
                writer.close();
            }
        }
        catch (final IOException e)
        {
            log.error("Unable to write " + file.getAbsolutePath(), e);
        }
    }
}
