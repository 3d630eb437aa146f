/*
 * Captures the host Confluence license details when built (its type mapped to a status string,
 * user and node counts, id and creation date) along with the plugin's own license content, and
 * reduces them to one integer code in getStatus. getStatus checks EULA acceptance first and lets
 * free host licenses through. It then requires the verified flag. Commercial and academic hosts
 * are matched against the plugin license's parent application, commercial status, user limit and
 * release-date window, while any other host status is handled as an evaluation. The two
 * date-window checks are memoized per instance, and cachedUntil marks when the instance stops
 * being current.
 */
package com.zaldaria.confluence.licensing;

import com.zaldaria.confluence.builder.eula.EulaManager;
import com.atlassian.license.License;
import com.atlassian.license.LicenseManager;
import com.atlassian.license.LicenseType;
import com.atlassian.license.applications.confluence.ConfluenceLicenseTypeStore;

import de.schlichtherle.license.LicenseContent;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import net.customware.license.support.model.AdaptavistLicense;

import org.apache.log4j.Logger;

/**
 * Provide the License Status of the Plugin in regards to the parent application
 * as well as the License itself.
 */
public class ConfluenceLicenseStatus
{
  private static final Logger log = Logger.getLogger( ConfluenceLicenseStatus.class );

  /**
   * Set once at class load; it stays null if the date literal fails to parse, since the catch only
   * logs.
   */
  private static final Date buildDate;

  /**
   * Non-negative codes are passing states; each negative code names the check in getStatus that
   * failed first.
   */
  public static final int STATUS_PAID = 0;
  public static final int STATUS_FREE = 1;
  public static final int STATUS_EVAL = 2;

  // ERRORS
  public static final int STATUS_FAIL = -1;
  public static final int STATUS_FAIL_VERIFICATION = -2;
  public static final int STATUS_FAIL_PARENTAPP = -3;
  public static final int STATUS_FAIL_COMMERCIALSTATUS = -4;
  public static final int STATUS_FAIL_USERS = -5;
  public static final int STATUS_FAIL_PLUGINRELEASEDATE = -6;
  public static final int STATUS_FAIL_EULA = -7;

  /**
   * Compared both against parentAppStatus and against the plugin license's stated commercial
   * status.
   */
  public static final String LICENSE_FREE = "free";
  public static final String LICENSE_COMMERCIAL = "commercial";
  public static final String LICENSE_ACADEMIC = "academic";
  public static final String LICENSE_UNKNOWN = "unknown";

  static
  {
    Date parsedDate = null;

    try
    {
      // The build date that isValidPluginVersion tests against the plugin license's release
      // window.
      parsedDate = new SimpleDateFormat( "ddMMyyy" ).parse( "04022008" );
    }
    catch( final ParseException e )
    {
      log.error( "Unable to parse the builder release date.", e );
    }

    buildDate = parsedDate;
  }

  // The time (start of the next day) until which this status
  // may be cached
  public final long cachedUntil;

  // Parent Application data
  private String parentApp;
  private String parentAppStatus;
  private int parentAppUsers;
  private int parentAppNodes;
  private String parentAppServerID;
  private Date parentAppLicenseDate;

  private LicenseContent licenseContent;
  private AdaptavistLicense license;
  private boolean isLicenseVerified;

  // Validation cache
  private Boolean isValidPluginVersion;
  private Boolean isValidMaintenacePeriod;

  public ConfluenceLicenseStatus( final LicenseContent licenseContent, boolean isLicenseVerified )
  {
    // Cache the Status until midnight of the next day
    final Calendar cal = Calendar.getInstance();
    // Built at 15:30, this moves one day ahead and then zeroes the time fields, giving
    // 00:00:00.000 of the following day in the default time zone.
    cal.add( Calendar.DAY_OF_YEAR, 1 );
    cal.set( Calendar.HOUR_OF_DAY, 0 );
    cal.set( Calendar.MINUTE, 0 );
    cal.set( Calendar.SECOND, 0 );
    cal.set( Calendar.MILLISECOND, 0 );
    cachedUntil = cal.getTimeInMillis();

    // Get the parent application information via the Confluence License
    final License confLicense = LicenseManager.getInstance().getLicense( "CONF" );
    // Types are compared by identity with the store constants, so any type not listed below maps
    // to the unknown status.
    final LicenseType licenseType = confLicense.getLicenseType();

    parentApp = "confluence";

    // Unknown status matches neither the free nor the commercial/academic tests in getStatus, so
    // it ends up in the evaluation branch.
    if( licenseType == ConfluenceLicenseTypeStore.FULL_LICENSE )
    {
      parentAppStatus = LICENSE_COMMERCIAL;
    }
    else if( licenseType == ConfluenceLicenseTypeStore.ACADEMIC )
    {
      parentAppStatus = LICENSE_ACADEMIC;
    }
    else if( licenseType == ConfluenceLicenseTypeStore.COMMUNITY
      || licenseType == ConfluenceLicenseTypeStore.DEMONSTRATION
      || licenseType == ConfluenceLicenseTypeStore.DEVELOPER || licenseType == ConfluenceLicenseTypeStore.EVALUATION
      || licenseType == ConfluenceLicenseTypeStore.NON_PROFIT
      || licenseType == ConfluenceLicenseTypeStore.OPEN_SOURCE || licenseType == ConfluenceLicenseTypeStore.PERSONAL )
    {
      parentAppStatus = LICENSE_FREE;
    }
    else
    {
      parentAppStatus = LICENSE_UNKNOWN;
    }

    parentAppUsers = confLicense.getUsers();
    parentAppNodes = confLicense.getPermittedClusteredNodes();
    parentAppServerID = confLicense.getLicenseId();
    parentAppLicenseDate = confLicense.getDateCreated();

    // Without content, both licenseContent and license stay null.
    if( licenseContent != null )
    {
      this.licenseContent = licenseContent;
      // The extra payload must be an AdaptavistLicense, otherwise this cast throws
      // ClassCastException.
      this.license = ( AdaptavistLicense )licenseContent.getExtra();
    }

    this.isLicenseVerified = isLicenseVerified;
  }

  public String getParentApp()
  {
    return parentApp;
  }

  public String getParentAppStatus()
  {
    return parentAppStatus;
  }

  public int getParentAppUsers()
  {
    return parentAppUsers;
  }

  public int getParentAppNodes()
  {
    return parentAppNodes;
  }

  public String getParentAppServerID()
  {
    return parentAppServerID;
  }

  public Date getParentAppLicenseDate()
  {
    return parentAppLicenseDate;
  }

  public LicenseContent getLicenseContent()
  {
    return licenseContent;
  }

  public AdaptavistLicense getLicense()
  {
    return license;
  }

  public boolean isLicenseVerified()
  {
    return isLicenseVerified;
  }

  /**
   * The checks run in a fixed order and the first failure wins, so a host on a free license passes
   * even with an unverified plugin license, as long as the EULA is accepted.
   */
  public int getStatus()
  {
    // If the EULA has not been accepted, enforce this
    if( !EulaManager.getInstance().getEula() )
    {
      return STATUS_FAIL_EULA;
    }

    // A free parent application license is always valid
    if( LICENSE_FREE.equals( parentAppStatus ) )
    {
      return STATUS_FREE;
    }

    // #0 Check the License Verified Flag
    if( !isLicenseVerified )
    {
      return STATUS_FAIL_VERIFICATION;
    }

    // #1 Check the Parent Application (CONF vs JIRA vs...)
    // For eval users, we skip this check
    if( LICENSE_COMMERCIAL.equals( parentAppStatus ) || LICENSE_ACADEMIC.equals( parentAppStatus ) )
    {
      // The plugin license's parent application must equal "confluence", ignoring case.
      if( !parentApp.equalsIgnoreCase( license.getParentApplication() ) )
      {
        return STATUS_FAIL_PARENTAPP;
      }

      // #2 Then the Commercial Status, unless the plugin license is COMMERCIAL
      final String licenseStatus = license.getParentApplicationCommercialStatus();
      // A plugin license marked commercial passes on both commercial and academic hosts; one
      // marked academic fails on a commercial host.
      if( !LICENSE_COMMERCIAL.equals( licenseStatus ) && !parentAppStatus.equalsIgnoreCase( licenseStatus ) )
      {
        return STATUS_FAIL_COMMERCIALSTATUS;
      }

      // #3 Always check the user limits
      if( ( license.getParentApplicationUsers() > 0 ) && ( parentAppUsers > license.getParentApplicationUsers() ) )
      {
        // A plugin limit of zero or less means no limit; with a limit of 50, a host with 60 users
        // fails and one with exactly 50 passes.
        return STATUS_FAIL_USERS;
      }
      
      // #4 Then any plug-in release date 
      if( !isValidPluginVersion() )
      {
        return STATUS_FAIL_PLUGINRELEASEDATE;
      }

      // If all is OK
      return STATUS_PAID;
    }
    else // Eval
    {
      // A host license created 39 days ago is after the target date and gives STATUS_EVAL; one
      // created 41 days ago gives STATUS_FAIL.
      final Calendar cal = Calendar.getInstance();
      cal.add( Calendar.DAY_OF_YEAR, -40 );

      final Date targetDate = cal.getTime();

      if( ( parentAppLicenseDate.after( targetDate ) ) )
      {
        return STATUS_EVAL;
      }

      return STATUS_FAIL;
    }
  }

  /**
   * Product release bounds come from the plugin license and fall back to the content's
   * notBefore/notAfter. A null bound leaves that side open. The bounds are exclusive, so a build
   * date equal to either bound fails.
   */
  public boolean isValidPluginVersion()
  {
    if( isValidPluginVersion == null )
    {
      Date afterRelease = license.getNotBeforeProductReleaseDate();
      if( afterRelease == null )
      {
        afterRelease = licenseContent.getNotBefore();
      }

      Date beforeRelease = license.getNotAfterProductReleaseDate();
      if( beforeRelease == null )
      {
        beforeRelease = licenseContent.getNotAfter();
      }

      isValidPluginVersion = ( ( afterRelease == null || buildDate.after( afterRelease ) ) && ( beforeRelease == null || buildDate.before( beforeRelease ) ) );
    }
    return isValidPluginVersion;
  }
  
  /**
   * Uses the same window as isValidPluginVersion but tests today's date. The result is computed
   * once per instance and does not change while the instance is cached.
   */
  public boolean isValidMaintenacePeriod()
  {
    if( isValidMaintenacePeriod == null )
    {
      final Date today = new Date();

      Date afterRelease = license.getNotBeforeProductReleaseDate();
      if( afterRelease == null )
      {
        afterRelease = licenseContent.getNotBefore();
      }

      Date beforeRelease = license.getNotAfterProductReleaseDate();
      if( beforeRelease == null )
      {
        beforeRelease = licenseContent.getNotAfter();
      }

      isValidMaintenacePeriod = ( ( afterRelease == null || today.after( afterRelease ) ) && ( beforeRelease == null || today.before( beforeRelease ) ) );
    }
    return isValidMaintenacePeriod;
  }

}
