// Stand-in for the host: orders stored objects by last change, oldest first.
package bucket.core.comparators;

import com.atlassian.core.bean.EntityObject;

import java.util.Comparator;
import java.util.Date;

public class LastModificationDateComparator implements Comparator {
    public int compare(Object o1, Object o2) {
        Date d1 = ((EntityObject) o1).getLastModificationDate(), d2 = ((EntityObject) o2).getLastModificationDate();
        return d1 == null || d2 == null ? 0 : d1.compareTo(d2);
    }
}
