package com.zaldaria.confluence.licensing;

import de.schlichtherle.license.LicenseContent;
import de.schlichtherle.license.LicenseManager;

import org.apache.log4j.Logger;

/**
 * Static access to the plugin's license: its license manager and its License Status, which is
 * cached until midnight or until the caches are cleared (license installed, removed or updated).
 */
public class ConfluenceLicenseHelper
{
  private static final Logger log = Logger.getLogger( ConfluenceLicenseHelper.class );

  private static LicenseManager licenseManager;

  private static ConfluenceLicenseStatus licenseStatus;

  /**
   * The license manager of the plugin. It is given no license parameters: the plugin ships
   * neither the public key store a license is verified against nor a license, so every
   * verification and installation fails.
   */
  public static synchronized LicenseManager getLicenseManager()
  {
    if( licenseManager == null )
    {
      licenseManager = new LicenseManager()
      {
      };
    }
    return licenseManager;
  }

  /**
   * Verifies the installed license and builds its status. A failed verification gives a status
   * without license content, marked as not verified.
   */
  public static synchronized ConfluenceLicenseStatus getLicenseStatus()
  {
    if( licenseStatus == null || System.currentTimeMillis() >= licenseStatus.cachedUntil )
    {
      LicenseContent licenseContent = null;
      boolean isLicenseVerified = false;
      try
      {
        licenseContent = getLicenseManager().verify();
        isLicenseVerified = true;
      }
      catch( final Exception e )
      {
        log.debug( "The license could not be verified: " + e );
      }
      licenseStatus = new ConfluenceLicenseStatus( licenseContent, isLicenseVerified );
    }
    return licenseStatus;
  }

  /**
   * Only a verified license counts; its status must then be paid, free or evaluation.
   */
  public static boolean isLicensed()
  {
    final ConfluenceLicenseStatus status = getLicenseStatus();
    return status.isLicenseVerified() && status.getStatus() >= ConfluenceLicenseStatus.STATUS_PAID;
  }

  public static synchronized void clearCaches()
  {
    licenseStatus = null;
    licenseManager = null;
  }
}
