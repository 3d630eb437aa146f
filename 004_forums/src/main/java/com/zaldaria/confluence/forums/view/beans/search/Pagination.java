/*
 * Exposes the start index and page size that define one page of results.
 */
package com.zaldaria.confluence.forums.view.beans.search;

public interface Pagination {

    public int getStartIndex();    
    
    public int getPageSize();
    
}
