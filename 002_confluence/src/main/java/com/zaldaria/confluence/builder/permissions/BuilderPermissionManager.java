package com.zaldaria.confluence.builder.permissions;

import com.zaldaria.confluence.builder.BuilderException;
import com.zaldaria.confluence.builder.layouts.LayoutManager;
import com.zaldaria.confluence.builder.layouts.model.Layout;
import com.zaldaria.confluence.builder.layouts.model.Permissions;
import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.spring.container.ContainerManager;
import com.atlassian.user.Group;
import com.atlassian.user.User;
import com.atlassian.user.search.page.Pager;
import com.thoughtworks.xstream.XStream;

import java.lang.reflect.Method;
import java.security.Principal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.log4j.Logger;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallback;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Singleton holding the Builder global permissions, which map a permission name to a list of user
 * or group names. They are cached from Bandana, stored there as XStream XML, and there are also
 * per-layout checks.
 */
public class BuilderPermissionManager
{
	private final static Logger log = Logger.getLogger(BuilderPermissionManager.class);
	private final static String BANDANAKEY = BuilderPermissionManager.class.getName() + ".permissions";
	public final static String MANAGE_LAYOUTS = "manageLayouts";
	public final static String EDIT_ADVANCED = "editAdvanced";
	public final static String EDIT_CSS = "editCSS";

	// layout perimissions
	public final static String VIEW_PERMISSION = "viewPermission";
	public final static String EDIT_PERMISSION = "editPermission";
	public final static String EDITPANEL_PERMISSION = "editPanelPermission";
	public final static String CHILD_PERMISSION = "childPermission";

	//XStream object for serializing objects to an xml string
	private XStream xStream = new XStream();
	//spring bean injected in from spring
	private PlatformTransactionManager transactionManager;
	//spring bean injected in from spring
	private BandanaManager bandanaManager;
	//spring bean injected in from spring
	private UserAccessor userAccessor;
	//spring bean injected in from spring
	private PermissionManager permissionManager;
	//our cached permissions
	private HashMap globalPermissions;
	//used to abstract and reflectivly call permissionManager.isConfluenceAdministrator or isGlobalAdministrator
	private Method isAdministratorMethod;
	/**
	 * Created lazily in getBuilderPermissionManager, which autowires the setters above.
	 */
	private static BuilderPermissionManager builderPermissionManager = null;

	public void setBandanaManager(BandanaManager bandanaManager)
	{
		this.bandanaManager = bandanaManager;
	}

	public void setTransactionManager(PlatformTransactionManager transactionManager)
	{
		this.transactionManager = transactionManager;
	}

	public void setUserAccessor(UserAccessor userAccessor)
	{
		this.userAccessor = userAccessor;
	}

	public void setPermissionManager(PermissionManager permissionManager)
	{
		this.permissionManager = permissionManager;
	}

	/**
	 * loads our cached permissions
	 *
	 */
	private void initData()
	{
		// Loaded only once; later calls use the cached map and never re-read Bandana.
		if(globalPermissions == null)
		{
			globalPermissions = loadHashMap(BANDANAKEY);
		}
	}

	/**
	 * loads a hashmap from bandana
	 *
	 * @param key the key to load from
	 * @return a HashMap object from bandana
	 */
	private HashMap loadHashMap(String key)
	{
		Object obj;
		HashMap data;
		obj = bandanaManager.getValue(new ConfluenceBandanaContext(),key);
		data = null;
		// Any value other than an XML string that deserializes to a HashMap, including no stored
		// value, yields an empty map, so callers never get null.
		if(obj instanceof String)
		{
			obj = xStream.fromXML((String) obj);
			if(obj instanceof HashMap)
			{
				data = (HashMap) obj;
			}
		}
		if(data == null)
		{
			data = new HashMap();
		}
		return data;
	}

	/**
	 * serializes the passed in Object & stores it at the key specified
	 *
	 * @param key the Bandana key to store the object at
	 * @param obj the Object to store / serialize
	 */
	private void write(String key, Object obj)
	{
		// Each write runs in its own transaction through the injected transaction manager.
		TransactionTemplate tt = new TransactionTemplate();
		tt.setTransactionManager(transactionManager);
		tt.execute(new BuilderTransaction(key, obj, bandanaManager, xStream));
	}

	/**
	 * tests whether the given user has the global permission passed in
	 * @param permission the global permission to look for
	 * @return true if the user is allowed the permission
	 */
	public synchronized boolean hasGlobalPermission(User user, String permission)
	{
		//lazy initialize our object cache
		initData();

		//confluence administrators have all permissions
		if(isConfluenceAdministrator(user))
		{
			return true;
		}

		if(!globalPermissions.containsKey(permission))
		{
			//an unset permission falls back to manageLayouts; an unset manageLayouts is denied
			return (MANAGE_LAYOUTS.equalsIgnoreCase(permission)?false:hasGlobalPermission(user,MANAGE_LAYOUTS));
		}

		// Example fallback: editCSS stored as [""] is empty after cleanup, so manageLayouts
		// decides it.
		ArrayList permittedGroups = (ArrayList) globalPermissions.get(permission);
		if(permittedGroups != null)
		{
			//remove any blank entries!
			while(permittedGroups.indexOf("") > -1)
			{
				// Blanks are removed from the cached list itself, so they are also gone for later
				// checks and writes.
				permittedGroups.remove(permittedGroups.indexOf(""));
			}
		}
		if(permittedGroups == null || permittedGroups.size() < 1)
		{
			//should cascade down to manageLayouts
			return (MANAGE_LAYOUTS.equalsIgnoreCase(permission)?false:hasGlobalPermission(user,MANAGE_LAYOUTS));
		}

		// Entries may name a single user as well as a group; names match exactly, case-sensitive.
		if(permittedGroups.indexOf(((Principal)user).getName()) > -1)
		{
			return true;
		}

		//check if the user is in one of the permitted groups
		Pager groups = userAccessor.getGroups(user);
		// Stops at the first group found in the list.
		Iterator iGroups = groups.iterator();
		while(iGroups.hasNext())
		{
			Group group = (Group) iGroups.next();
			if(permittedGroups.indexOf(group.getName()) > -1)
			{
				return true;
			}
		}

		return false;
	}

	/**
	 * Sets the global permission and persists it to bandana
	 *
	 * @param perm the permission to modify
	 * @param groups an ArrayList of groups to allow the permission
	 */
	public synchronized void setGlobalPermission(String perm, ArrayList groups) throws BuilderException
	{
		//lazy initialize our object cache
		initData();

		// The current thread's user, not a passed-in user, must be an administrator; otherwise
		// this throws before the cache is touched.
		User user = AuthenticatedUserThreadLocal.getUser();
		if(!isConfluenceAdministrator(user))
		{
			throw new BuilderException("You must be a site admin to modify global permissions");
		}

		//clean up any blank entries in the groups passed in
		ArrayList tempArray = new ArrayList();
		String group;
		if(groups != null)
		{
			for(Iterator iGroups = groups.iterator(); iGroups.hasNext();)
			{
				// Entries must be Strings. They are trimmed and blanks dropped, so a null list
				// stores an empty list and the permission falls back to manageLayouts.
				group = ((String)iGroups.next()).trim();
				if(!group.equals(""))
				{
					tempArray.add(group);
				}
			}
		}
		groups = tempArray;

		//update our cache object
		globalPermissions.put(perm,groups);

		//store it
		write(BANDANAKEY,globalPermissions);
	}

	/**
	 * Returns the global permissions
	 *
	 * @return the hashMap of global Builder permissions
	 */
	public synchronized HashMap getGlobalPermissions()
	{
		//lazy init our data objects
		initData();

		// This is the live cached map, not a copy; edits made through it reach Bandana only on the
		// next setGlobalPermission write.
		return globalPermissions;
	}

	/**
	 * Administrators, unknown layouts, layouts without permissions and empty lists all allow
	 * access; an unrecognised permission name denies.
	 */
	public boolean hasLayoutPermission(User user, String permission, String id)
	{
		if(isConfluenceAdministrator(user))
		{
			return true;
		}

		Layout layout = LayoutManager.getInstance().getFlattenedLayout(id);
		if(layout == null)
		{
			return true;
		}

		Permissions perms = layout.getPermissions();
		if(perms == null)
		{
			return true;
		}

		ArrayList permittedGroups;
		if(VIEW_PERMISSION.equalsIgnoreCase(permission))
		{
			permittedGroups = (ArrayList) perms.getView();
		}
		else if(EDIT_PERMISSION.equalsIgnoreCase(permission))
		{
			permittedGroups = (ArrayList) perms.getEdit();
		}
		else if(EDITPANEL_PERMISSION.equalsIgnoreCase(permission))
		{
			permittedGroups = (ArrayList) perms.getEditpanel();
		}
		else if(CHILD_PERMISSION.equalsIgnoreCase(permission))
		{
			permittedGroups = (ArrayList) perms.getChild();
		}
		else
		{
			return false;
		}

		if(permittedGroups == null || permittedGroups.size() < 1)
		{
			return true;
		}

		// Blank entries are not stripped here, so a list holding only "" counts as non-empty.
		if(permittedGroups.contains(((Principal) user).getName()))
		{
			return true;
		}

		//check if the user is in one of the permitted groups
		Pager grps = userAccessor.getGroups(user);
		for(Iterator iGroups = grps.iterator(); iGroups.hasNext();)
		{
			Group group = (Group) iGroups.next();
			if(permittedGroups.contains(group.getName()))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * tests whether the given user is a confluence admin, using either isConfluenceAdministrator or isGlobalAdministrator on the permission manager, whichever exists
	 *
	 * @return true if the user is a site admin
	 */
	public boolean isConfluenceAdministrator(User user)
	{
		//check the isAdministratorMethod if it is null then attempt to find out if it is a method in permissionManager
		if(isAdministratorMethod == null)
		{
			//grab a reference to User Class
			Class[] methodArgs = new Class[1];
			// The method is looked up once and cached, as is the User class, so the same code
			// works with a permission manager that offers either method name.
			methodArgs[0] = (userClass==null?(userClass = classForName("com.atlassian.user.User")):userClass);

			try
			{
				//try isConfluenceAdministrator first
				isAdministratorMethod = permissionManager.getClass().getMethod("isConfluenceAdministrator",methodArgs);
			}
			catch(NoSuchMethodException e)
			{
				try
				{
					//fall back to isGlobalAdministrator
					isAdministratorMethod = permissionManager.getClass().getMethod("isGlobalAdministrator",methodArgs);
				}
				catch(NoSuchMethodException ee)
				{
					// If neither method exists, isAdministratorMethod stays null, so every call
					// repeats the lookup and returns false.
					log.error("unable to locate isConfluenceAdministrator or isGlobalAdministrator method: " + ee.getMessage(),ee);
				}
				catch(RuntimeException ee)
				{
					throw ee;
				}
				catch(Exception ee)
				{
					log.error(e.getMessage(),ee);
				}
			}
			catch(RuntimeException e)
			{
				throw e;
			}
			catch(Exception e)
			{
				log.error(e.getMessage(),e);
			}
		}

		//if we have a method call it
		if(isAdministratorMethod != null)
		{
			try
			{
				// Exceptions thrown by the target method arrive wrapped in
				// InvocationTargetException and are only logged, giving false; runtime exceptions
				// from invoke itself are rethrown.
				Boolean retval = (Boolean) isAdministratorMethod.invoke(permissionManager,user);
				if(retval != null && retval.booleanValue())
				{
					return true;
				}
			}
			catch(RuntimeException e)
			{
				throw e;
			}
			catch(Exception e)
			{
				log.error(e.getMessage(),e);
			}
		}

		return false;
	}

	private BuilderPermissionManager()
	{
		// XStream resolves classes through this plugin's class loader when reading stored XML.
		xStream.setClassLoader(getClass().getClassLoader());
	}

	public static synchronized BuilderPermissionManager getBuilderPermissionManager()
	{
		if(builderPermissionManager == null)
		{
			builderPermissionManager = new BuilderPermissionManager();
			// Autowiring supplies the managers and accessor through the setters; until then they
			// are null.
			ContainerManager.autowireComponent(builderPermissionManager);
		}

		return builderPermissionManager;
	}

	static Class userClass;

	static Class classForName(String className)
	{
		try
		{
			return Class.forName(className);
		}
		catch(ClassNotFoundException e)
		{
			// A missing class is turned into an Error instead of a checked exception.
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	/**
	 * Callback that stores obj as an XStream XML string under key in the global Bandana context.
	 */
	private class BuilderTransaction implements TransactionCallback
	{
		private String key;
		private Object obj;
		private BandanaManager bandanaManager;
		private XStream xStream;

		public BuilderTransaction(String key, Object obj, BandanaManager bandanaManager, XStream xStream)
		{
			this.key = key;
			this.obj = obj;
			this.bandanaManager = bandanaManager;
			this.xStream = xStream;
		}

		/**
		 * Delegates to the write and returns null, since the result is unused.
		 */
		public Object doInTransaction(TransactionStatus transactionStatus)
		{
			doInTransactionWithoutResult(transactionStatus);
			return null;
		}

		protected void doInTransactionWithoutResult(TransactionStatus transactionStatus)
		{
			bandanaManager.setValue(new ConfluenceBandanaContext(),key,xStream.toXML(obj));
		}
	}

}
