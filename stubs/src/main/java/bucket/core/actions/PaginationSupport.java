// Stand-in for the host: which page of a long list is shown: its start index and size, and the total.
package bucket.core.actions;

public class PaginationSupport {
    private final int pageSize;
    private int startIndex;
    private int total;

    public PaginationSupport(int pageSize) { this.pageSize = pageSize; }

    public int getPageSize() { return pageSize; }

    public int getStartIndex() { return startIndex; }

    public void setStartIndex(Integer startIndex) { this.startIndex = startIndex == null || startIndex < 0 ? 0 : startIndex; }

    /** The start index, brought back inside the total once it is known. */
    public int getNiceStartIndex() { return total > 0 && startIndex >= total ? Math.max(0, total - pageSize) : startIndex; }

    public int getTotal() { return total; }

    public void setTotal(int total) { this.total = total; }
}
