package com.zaldaria.confluence.builder;

/**
 * Interface implemented by all licensed actions
 * 
 */
public interface Licensed
{
    /**
     * Result name that doDefault returns when the plugin is not licensed.
     */
    public static final String PLUGIN_LICENSE_EXPIRED = "pluginlicenseexpired";
    
	public boolean isLicensed();

	public boolean isGracePeriod();
	
	public boolean isExpiring();
}
