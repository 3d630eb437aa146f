/*
 * Backs the license administration page. It gives the base license action the shared license
 * manager from the helper, and lazily looks up the server id, license status and license. It then
 * turns them into text for the view. checkEula runs execute only after EulaManager reports the
 * EULA accepted. A successful install or uninstall in the base class clears the helper's caches,
 * so cached license data is dropped.
 */
package com.zaldaria.confluence.licensing;

import com.zaldaria.confluence.builder.eula.EulaManager;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.PluginInformation;
import com.atlassian.spring.container.ContainerManager;

import de.schlichtherle.license.LicenseManager;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;

import net.customware.license.confluence.AbstractLicenseAction;
import net.customware.license.support.model.AdaptavistLicense;

import org.apache.log4j.Logger;

public class ConfluenceLicenseAction extends AbstractLicenseAction
{
    private Logger log = Logger.getLogger(this.getClass());
    
    private static final String EULA="eula";

    /** The plugin key to use when looking up plugin info */
	private static final String pluginkey = "com.zaldaria.confluence.themes.sitebuilder";

	private ConfluenceLicenseStatus licenseStatus;
    
	private AdaptavistLicense license;
	
	private String serverId;
	
	private PluginAccessor pluginAccessor;
	
	public void setPluginAccessor(PluginAccessor pluginAccessor)
	{
		this.pluginAccessor = pluginAccessor;
	}

	protected LicenseManager createLicenseManager()
    {
        return ConfluenceLicenseHelper.getLicenseManager();
    }

    public String getEulaPath()
    {
        return "eula.action";
    }

    /**
     * Calls getSid with no arguments, by reflection, on the "sidManager" container component. A
     * missing method or a checked failure is logged, while runtime exceptions are rethrown.
     */
    public String getServerId()
    {
    	//lazy init this object
    	if(serverId == null)
    	{    	
    		//look up the confluence SID through the sidManager component
    		Object sidMngr = ContainerManager.getComponent("sidManager");
    		if(sidMngr != null)
    		{
    			Method getSidMethod = null;
    			//call the getSid method using a reflective call
    			Class[] methodParams = new Class[0];
    			try
    			{
    				getSidMethod = sidMngr.getClass().getMethod("getSid",methodParams);
    			}
    			catch(NoSuchMethodException e)
    			{
                    log.error(e.getMessage(), e);
    			}
                catch(RuntimeException e)
                {
                    throw e;
                }
    			catch(Exception e)
    			{
                    log.error(e.getMessage(), e);
    			}
    			
    			if(getSidMethod != null)
    			{
    				try
    				{
    					serverId = (String) getSidMethod.invoke(sidMngr);
    				}
                    catch(RuntimeException e)
                    {
                        throw e;
                    }
    				catch(Exception e)
    				{
                        log.error(e.getMessage(), e);
    				}
    			}
    		}
    	}
    	
        // With this fallback, callers never receive null. Because the field is then non-null,
        // later calls on this action skip the lookup.
        if(serverId == null)
        {
        	serverId = "";
        }
    	
        return serverId;
    }

    /**
     * Fetched once for each action instance and then reused, so every getter in one request reads
     * the same status object.
     */
    public ConfluenceLicenseStatus getLicenseStatus()
    {
    	if(licenseStatus == null)
    	{
            licenseStatus = ConfluenceLicenseHelper.getLicenseStatus();
    	}
    	
        return licenseStatus;
    }
        
    /**
     * Taken from the status and kept once it is non-null. With no status, null is returned.
     */
    public AdaptavistLicense getZaldariaLicense()
    {
    	if(license == null && getLicenseStatus() != null)
    	{
    		license = getLicenseStatus().getLicense();    		
    	}
    	return license;
    }
    
	/**get the name of the plugin identified by pluginkey*/
	public String getPluginName()
	{
		// Both plugin getters look up the same fixed key on every call. They return a fixed
		// message when the plugin is absent, or, for the version, when its information is absent.
		Plugin p = pluginAccessor.getPlugin(pluginkey);
		if(p != null)
		{
			return p.getName();
		}		
		return "Unable to locate plugin!";
	}
	
	/**get the version of the plugin identified by pluginkey*/
	public String getPluginVersion()
	{
		Plugin p = pluginAccessor.getPlugin(pluginkey);
		if(p != null)
		{
			PluginInformation i = p.getPluginInformation();
			if(i != null)
			{
				return i.getVersion();
			}
		}
		return "Unable to locate plugin!";
	}
	
	/**get the string status of the license*/
	public String getZaldariaLicenseStatus()
	{
		// Each listed numeric status picks its own message key. A null status, or any code not
		// listed, gives the unknown-status text.
		if(getLicenseStatus() != null)
		{
			int status = getLicenseStatus().getStatus();
			if(2 == status)
			{
				return getText("adapavist.licensing.status.eval");
			}
			else if(-1 == status)
			{
				return getText("adapavist.licensing.status.fail");
			}
			else if(-2 == status)
			{
				return getText("adapavist.licensing.status.fail.verification");
			}
			else if(-3 == status)
			{
				return getText("adapavist.licensing.status.fail.parentApp");
			}
			else if(-4 == status)
			{
				return getText("adapavist.licensing.status.fail.commercialStatus");
			}
			else if(-5 == status)
			{
				return getText("adapavist.licensing.status.fail.users");
			}
			else if(-6 == status)
			{
				return getText("adapavist.licensing.status.fail.releasedate");
			}
			else if(1 == status)
			{
				return getText("adapavist.licensing.status.free");
			}
			else if(0 == status)
			{
				return getText("adapavist.licensing.status.paid");
			}
		}
		return getText("adapavist.licensing.status.unknown");
	}
	
	public String formatDate(Date date)
	{
		if(date != null)
		{
			// The pattern is read from the message bundle, so the date format follows the
			// localised text.
			SimpleDateFormat formatter = new SimpleDateFormat(getText("zaldaria.licensing.dateformat"));
			return formatter.format(date);		
		}	
		return "Invalid date!";
	}
	
    /**
     * When the EULA has not been accepted, the "eula" result is returned instead of running
     * execute. EulaAction stores the answer that changes this.
     */
    public String checkEula()
    {
	EulaManager eman = EulaManager.getInstance();
	if (eman.getEula()) {
		return execute();
	} else {
		return EULA;
	}

    }

	/**
	 * Caches are cleared only when the base class returns SUCCESS, so a failed uninstall or
	 * install leaves them as they were.
	 */
	protected String doUninstall() {
		String s = super.doUninstall();
		if (SUCCESS.equals(s)) {
			ConfluenceLicenseHelper.clearCaches();
		}
		
		return s;
	}

	protected String doInstall() {
		String s = super.doInstall();
		if (SUCCESS.equals(s)) {
			ConfluenceLicenseHelper.clearCaches();
		}
		return s;
	}
}
