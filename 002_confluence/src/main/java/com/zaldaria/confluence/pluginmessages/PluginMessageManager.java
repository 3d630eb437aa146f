package com.zaldaria.confluence.pluginmessages;

import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.spring.container.ContainerManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.log4j.Category;
import org.apache.log4j.Logger;

/**
 * This class facilitates communication between plugins.  Minimal actions need to be performed in order
 * for this class to have the desired effect.  This class requires that all participating plugins import
 * the PluginMessageManager package.
 * 
 * This class can broadcast messages to the other plugins running in a single Confluence instance.  As
 * this messages are designed to be used across plugin boundaries, the payload objects should be carefully
 * picked.  If the objects used are class dependant then problems with classloading can occur as this 
 * class does NOT carry out any bytecode manipulation in order to resolve the resultant class loading error.
 * 
 * Any object that can be received by a plugin should be extended from java.lang.Object.  The response
 * that the service returns after recieving the message must either be null or a java.util.HashMap object
 * with the key set to the handler class name and the value being the response object (of type java.lang.Object).
 */
public class PluginMessageManager 
{

	public final static int VERSION = 1;
	
	private Logger log = Logger.getLogger(this.getClass());

	private PluginAccessor pluginAccessor;
	
	private HashMap messageMap = new HashMap();
	private HashMap recieveMessages = new HashMap();
	private HashMap messageManagers = new HashMap();

	private static PluginMessageManager pluginMessageManager;
	
	public void setPluginAccessor(PluginAccessor pluginAccessor) 
	{
		this.pluginAccessor = pluginAccessor;
	}
	
	/**
	 * The load date is part of the key, so a reloaded plugin does not reuse cached entries from
	 * its earlier load.
	 */
	private String getCacheKey(String pluginKey)
	{
		Plugin plugin = pluginAccessor.getPlugin(pluginKey);
		return new StringBuffer()
			.append(pluginKey).append(plugin!=null?plugin.getDateLoaded().toString():"")
			.toString();
	}

	private Method getRecieveMessage(String pluginKey)
	{
		Method recieveMessage = (Method)recieveMessages.get(getCacheKey(pluginKey));
		
		if(recieveMessage==null)
		{
			Plugin plugin = pluginAccessor.getPlugin(pluginKey);
			
			if(plugin==null)
			{
				log.error(new StringBuffer()
					.append("Unable to locate plugin with key: ").append(pluginKey)
					.toString());
			}
			else
			{
				try 
				{
					// Loading this class by name through the target plugin's classloader gives
					// that plugin's own copy of the class, with its own static instance and
					// handlers.
					Class pmm = (Class)plugin.loadClass(this.getClass().getName(),this.getClass());
					// The parameter types must be exactly String and Object to match
					// recieveMessage, which keeps that spelling because it is looked up by name.
					recieveMessage = pmm.getMethod("recieveMessage", new Class[]{(stringClass==null?(stringClass=classForName("java.lang.String")):stringClass),
						(objectClass==null?(objectClass=classForName("java.lang.Object")):objectClass)});
					recieveMessages.put( getCacheKey(pluginKey), recieveMessage );
				} 
				catch (ClassNotFoundException e) 
				{
					log.error(new StringBuffer()
						.append("Unable to locate message manager in ").append(pluginKey)
						.append(": ").append(e.getMessage())
						.toString());
				}
				catch (NoSuchMethodException e)
				{
					log.error(new StringBuffer()
						.append("Unable to locate recievMessage in ").append(pluginKey)
						.append(": ").append(e.getMessage())
						.toString());
				}
			}
		}
		
		return recieveMessage;
	}
	
	private Object getMessageManager(String pluginKey) 
	{
		Object messageManager = messageManagers.get(getCacheKey(pluginKey));

		if(messageManager==null)
		{
			Plugin plugin = pluginAccessor.getPlugin(pluginKey);
			
			if(plugin==null)
			{
				log.error(new StringBuffer()
					.append("Unable to locate plugin with key: ").append(pluginKey)
					.toString());
			}
			else
			{
				try 
				{
					Class pmm = (Class)plugin.loadClass(this.getClass().getName(),this.getClass());
					// getInstance is static, so the target passed to invoke is ignored.
					Method getInstance = pmm.getMethod("getInstance", null);
					messageManager = getInstance.invoke(pmm, null);
					messageManagers.put( getCacheKey(pluginKey), messageManager );
				} 
				catch (ClassNotFoundException e) 
				{
					log.error(new StringBuffer()
						.append("Unable to locate message manager in ").append(pluginKey)
						.append(": ").append(e.getMessage())
						.toString());
				}
				catch (NoSuchMethodException e)
				{
					log.error(new StringBuffer()
						.append("Unable to locate getInstance in ").append(pluginKey)
						.append(": ").append(e.getMessage())
						.toString());
				} 
				catch (IllegalAccessException e)
				{
					log.error(new StringBuffer()
						.append("Unable to access getInstance in ").append(pluginKey)
						.append(": ").append(e.getMessage())
						.toString());
				} 
				catch (InvocationTargetException e)
				{
					log.error(new StringBuffer()
						.append("Unable to invoke getInstance in ").append(pluginKey)
						.append(": ").append(e.getMessage())
						.toString());
				}
			}
		}
		
		return messageManager;
	}

	/**
	 * Returns null if the plugin, its copy of this class or either method cannot be found, or if
	 * the call fails. The cast is possible because HashMap comes from the platform and is shared
	 * by every plugin classloader.
	 */
	public HashMap sendMessage(String pluginKey, String messageId, Object message)
	{
		Method recieveMessage = getRecieveMessage(pluginKey);
		Object messageManager = getMessageManager(pluginKey);

		if(recieveMessage==null || messageManager==null)
		{
			return null;
		}

		try 
		{
			return (HashMap)recieveMessage.invoke(messageManager, new Object[]{messageId,message});
		}
		catch (IllegalAccessException e) 
		{
			log.error(new StringBuffer()
				.append("Unable to access recieveMessage in ").append(pluginKey)
				.append(": ").append(e.getMessage())
				.toString());
		}
		catch (InvocationTargetException e) 
		{
			log.error(new StringBuffer()
				.append("Unable to invoke recieveMessage in ").append(pluginKey)
				.append(": ").append(e.getMessage())
				.toString());
		}

		return null;
	}
	
	/**
	 * Every installed plugin gets an entry keyed by plugin key. The value is null where
	 * sendMessage failed.
	 */
	public HashMap broadcastMessage(String messageId, Object message)
	{
		HashMap output = new HashMap();

		Plugin plugin;
		
		// Send the message to every installed plugin

		for( Iterator iterator = pluginAccessor.getPlugins().iterator(); iterator.hasNext(); )
		{
			plugin = (Plugin)iterator.next();
			
			output.put(plugin.getKey(),sendMessage(plugin.getKey(), messageId, message));
		}
		
		return output;
	}

	/**
	 * The result is always a map, and it is empty when no handler is registered for the id.
	 * Handlers of the same class share one key, so a later handler's result replaces an earlier
	 * one.
	 */
	public HashMap recieveMessage(String messageId, Object message)
	{
		HashMap output = new HashMap();

		ArrayList list;

		synchronized(this)
		{
			list = (ArrayList)messageMap.get(messageId);
			if(list!=null) list = new ArrayList(list);
		}

		if(list==null) return output;

		PluginMessageHandler pluginMessageHandler;

		for(Iterator iterator = list.iterator(); iterator.hasNext(); )
		{
			pluginMessageHandler = (PluginMessageHandler)iterator.next();
			output.put(pluginMessageHandler.getClass().getName(),
				pluginMessageHandler.handleMessage(messageId, message));
		}

		return output;
	}
		
	/**
	 * Nothing stops a handler being registered twice. It is then called twice, but its single
	 * result key keeps only the later result.
	 */
	public synchronized void addMessageHandler(PluginMessageHandler pluginMessageHandler)
	{
		String messageId;
		String messageIds[] = pluginMessageHandler.getHandledMessageIds();

		if(messageIds==null) return;

		ArrayList list;
		
		for(int i=0; i<messageIds.length; i++)
		{
			messageId = messageIds[i];
			list = (ArrayList)messageMap.get(messageId);
	
			if(list==null)
			{
				list = new ArrayList();
			}
			
			list.add(pluginMessageHandler);
			messageMap.put(messageId, list);
		}
	}

	public synchronized void removeMessageHandler(PluginMessageHandler pluginMessageHandler)
	{
		String messageId;
		String messageIds[] = pluginMessageHandler.getHandledMessageIds();

		if(messageIds==null) return;

		ArrayList list;
		
		for(int i=0; i<messageIds.length; i++)
		{
			messageId = messageIds[i];
			list = (ArrayList)messageMap.get(messageId);
	
			if(list==null)
			{
				list = new ArrayList();
			}
			
			// ArrayList.remove drops only the first equal entry, so a handler registered twice
			// stays registered once.
			list.remove(pluginMessageHandler);

			messageMap.put(messageId, list);
		}
	}
	
	/**
	 * Get the instance of the PluginMessageManager for this classloader
	 */
	public static synchronized PluginMessageManager getInstance()
	{
		// The field is static per loaded copy of this class, so each plugin classloader gets its
		// own instance. Autowiring fills in pluginAccessor through its setter.
		if(pluginMessageManager==null)
		{
			pluginMessageManager = new PluginMessageManager();
			ContainerManager.autowireComponent(pluginMessageManager);
		}
		
		return pluginMessageManager;
	}
	
	static Class stringClass;
	static Class objectClass;
	
	static Class classForName(String className) 
	{
		try 
		{
			return Class.forName(className);
		} 
		catch (ClassNotFoundException e) 
		{
			// The checked exception is rethrown as an Error so the inline lookups in
			// getRecieveMessage need no extra catch.
			throw new NoClassDefFoundError(e.getMessage());
		}
	}	
}
