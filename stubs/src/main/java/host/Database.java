// The stand-in host's embedded database for ActiveObjects: an in-memory HSQLDB (1.8, the one AO 0.8.2's
// HSQLDatabaseProvider speaks to) run by one AO 0.8.2 EntityManager for the whole run.
package host;

import com.atlassian.activeobjects.external.EntityManagerActiveObjects;
import net.java.ao.Accessor;
import net.java.ao.EntityManager;
import net.java.ao.Mutator;
import net.java.ao.RawEntity;
import net.java.ao.db.HSQLDatabaseProvider;
import net.java.ao.schema.CamelCaseFieldNameConverter;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Database {
    public static final String URL = "jdbc:hsqldb:mem:ao";

    /** AO logs each SQL statement at INFO; held here so the quieter level is not lost with the logger. */
    private static final Logger AO_LOG = Logger.getLogger("net.java.ao");

    static {
        AO_LOG.setLevel(Level.WARNING);
    }

    private static EntityManager entityManager;
    private static EntityManagerActiveObjects activeObjects;

    /** The EntityManager on the in-memory database, made the first time it is asked for. */
    public static synchronized EntityManager entityManager() {
        if (entityManager == null) {
            entityManager = new EntityManager(new HSQLDatabaseProvider(URL, "sa", ""));
            entityManager.setFieldNameConverter(new ColumnNames());
        }
        return entityManager;
    }

    /** The ActiveObjects the host hands to plug-ins, over that EntityManager. */
    public static synchronized EntityManagerActiveObjects activeObjects() {
        if (activeObjects == null) activeObjects = new EntityManagerActiveObjects(entityManager());
        return activeObjects;
    }

    /** The descriptor's {@code <ao>} module: makes the tables of its {@code <entity>} classes and
     *  registers the ActiveObjects bean as "activeObjects". */
    @SuppressWarnings("unchecked")
    public static void load(Element aoModule, Host host) throws ClassNotFoundException {
        List<Class<? extends RawEntity<?>>> entities = new ArrayList<>();
        NodeList children = aoModule.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            if (child instanceof Element && "entity".equals(child.getNodeName())) {
                String name = child.getTextContent().trim();
                entities.add((Class<? extends RawEntity<?>>) Class.forName(name, true, Host.class.getClassLoader()));
            }
        }
        EntityManagerActiveObjects ao = activeObjects();
        ao.migrate(entities.toArray(new Class[0]));
        host.container.register("activeObjects", ao);
    }

    /** Column names: those of @Accessor and @Mutator; a setter without @Mutator writes the column of
     *  its getter's @Accessor; any other field keeps AO's camel-case name. */
    static class ColumnNames extends CamelCaseFieldNameConverter {
        public String getName(Method method) {
            if (method.getName().startsWith("set") && method.getAnnotation(Mutator.class) == null) {
                Accessor accessor = getterAccessor(method.getDeclaringClass(), method.getName().substring(3));
                if (accessor != null) return accessor.value();
            }
            return super.getName(method);
        }

        private static Accessor getterAccessor(Class<?> type, String property) {
            for (String prefix : new String[] {"get", "is"}) {
                try {
                    Accessor accessor = type.getMethod(prefix + property).getAnnotation(Accessor.class);
                    if (accessor != null) return accessor;
                } catch (NoSuchMethodException e) {
                    // no getter of that name; try the next prefix
                }
            }
            return null;
        }
    }
}
