// Stand-in for the host: orders stored objects by creation date, oldest first.
package bucket.core.comparators;

import com.atlassian.core.bean.EntityObject;

import java.util.Comparator;
import java.util.Date;

public class CreationDateComparator implements Comparator {
    public int compare(Object o1, Object o2) {
        Date d1 = ((EntityObject) o1).getCreationDate(), d2 = ((EntityObject) o2).getCreationDate();
        return d1 == null || d2 == null ? 0 : d1.compareTo(d2);
    }
}
