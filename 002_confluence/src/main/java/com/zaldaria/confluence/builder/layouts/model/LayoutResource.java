/*
 * A named, typed resource from which a layout is assembled, tagged with an update time in
 * milliseconds. Equality, ordering and hash code all rest on name plus updated, so two resources
 * with the same name but different update times are distinct and sort by name, then time;
 * contentType takes no part. The deprecated Date setter writes into the long updated field.
 */
package com.zaldaria.confluence.builder.layouts.model;

import java.io.Serializable;
import java.util.Date;

import org.apache.commons.lang.builder.CompareToBuilder;
import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * Layout, stored as series of resources from which templates or content is assembled.
 */
public class LayoutResource implements Comparable, Serializable {

    private String name;
    private String contentType;
    /**
     * -1 marks an update time that has not been set.
     */
    private long updated = -1;

    @Deprecated
    private Date lastUpdated;
    @Deprecated
    private String description;

    /* constructors */

    public LayoutResource() {
    }

    /**
     * Copies name, contentType and updated only; description is not carried over.
     */
    public LayoutResource(LayoutResource lr) {
        this.name = lr.getName();
        this.contentType = lr.getContentType();
        this.updated = lr.getUpdated();
    }

    public LayoutResource(String name, String contentType, long updated) {
        this.name = name;
        this.contentType = contentType;
        this.updated = updated;
    }

    /* standard methods */

    public int compareTo(Object o) throws ClassCastException {
        if (!(o instanceof LayoutResource))
                throw new ClassCastException("An instance of LayoutResource is expected");

        LayoutResource lr = (LayoutResource) o;
        // Orders by name first, then by updated ascending: ("a", 5) comes before ("a", 9), which
        // comes before ("b", 1).
        return new CompareToBuilder().append(name, lr.getName()).append(updated, lr.getUpdated()).toComparison();
    }

    public boolean equals(Object o) {
        if (!(o instanceof LayoutResource))
                return false;

        LayoutResource lr = (LayoutResource) o;
        // Uses the same two fields as compareTo and hashCode, so equal objects compare as 0 and
        // hash alike.
        return new EqualsBuilder().append(this.name, lr.getName()).append(this.updated, lr.getUpdated()).isEquals();
    }

    public int hashCode() {
        return new HashCodeBuilder().append(this.name).append(this.updated).toHashCode();
    }

    public String toString() {
        return this.name;
    }

    /* accessors/mutators */

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }


    @Deprecated
    public void setLastUpdated(Date lastUpdated) {
        // Stores the Date as milliseconds in updated, leaving the lastUpdated field unassigned; a
        // null Date throws NullPointerException.
        this.updated = lastUpdated.getTime();
    }

    public void setUpdated(long updated) {
        this.updated = updated;
    }

    /**
     *
     * @return Updated time, ms since 1970
     */
    public long getUpdated() {
        return updated;
    }

    @Deprecated
    public String getDescription() {
        return description;
    }

    @Deprecated
    public void setDescription(String description) {
        this.description = description;
    }
}
