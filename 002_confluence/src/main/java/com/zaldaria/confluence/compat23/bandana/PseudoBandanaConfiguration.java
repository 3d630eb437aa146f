/*
 * Holds an immutable set of three names: a directory, a global file name and a space file name.
 * Equality and hashing both cover all three names, so two separately built instances with the same
 * names act as one map key, as the manager's instance cache requires.
 */
package com.zaldaria.confluence.compat23.bandana;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

public class PseudoBandanaConfiguration
{
    private final String directoryName;
    private final String globalFilename;
    private final String spaceFilename;

    public PseudoBandanaConfiguration(final String directoryName, final String globalFilename, final String spaceFilename)
    {
        this.directoryName = directoryName;
        this.globalFilename = globalFilename;
        this.spaceFilename = spaceFilename;
    }

    /**
     * Defaults the directory to "config", so ("a", "b") equals ("config", "a", "b").
     */
    public PseudoBandanaConfiguration(final String globalFilename, final String spaceFilename)
    {
        this("config", globalFilename, spaceFilename);
    }

    public String getDirectoryName()
    {
        return directoryName;
    }

    public String getGlobalFilename()
    {
        return globalFilename;
    }

    public String getSpaceFilename()
    {
        return spaceFilename;
    }

    @Override
    public int hashCode()
    {
        // Hashes the same three fields that equals compares, keeping equal configurations in the
        // same hash bucket; null names are accepted.
        final HashCodeBuilder builder = new HashCodeBuilder()
                .append(this.directoryName)
                .append(this.globalFilename)
                .append(this.spaceFilename);
        return builder.toHashCode();
    }

    @Override
    public boolean equals(final Object obj)
    {
        // A null or non-configuration argument is not an instance, so it falls through to false.
        if (obj instanceof PseudoBandanaConfiguration)
        {
            final PseudoBandanaConfiguration config = (PseudoBandanaConfiguration) obj;
            final EqualsBuilder builder = new EqualsBuilder()
                    .append(this.directoryName, config.directoryName)
                    .append(this.globalFilename, config.globalFilename)
                    .append(this.spaceFilename, config.spaceFilename);
            return builder.isEquals();
        }
        return false;
    }
}
