/*
 * Keeps reusable form-mail configurations and per-destination submission collectors in Bandana,
 * and turns form submissions into email, database rows or stored entries. Each configuration map
 * and collector is stored as an XStream XML string and read back fresh on every load. A form
 * render calls generateTempFormMail, which resolves the macro parameters against an optional
 * stored configuration and caches the result under a random id. The later submit call looks that
 * id up, merges it with the stored configuration, dispatches the shuttle by collector type and
 * only then drops the cached entry. getInstance supplies a lazily built, container-wired shared
 * instance.
 */
package com.zaldaria.confluence.formMailNG;

import com.zaldaria.confluence.formMailNG.crypto.PGPUtils;
import com.zaldaria.confluence.formMailNG.model.BandanaCollector;
import com.zaldaria.confluence.formMailNG.model.FormField;
import com.zaldaria.confluence.formMailNG.model.FormMail;
import com.zaldaria.confluence.formMailNG.model.FormShuttle;
import com.zaldaria.confluence.formMailNG.model.TempFormMail;
import com.atlassian.bandana.BandanaContext;
import com.atlassian.bandana.BandanaManager;
import com.atlassian.cache.CacheManager;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.mail.Email;
import com.atlassian.mail.MailFactory;
import com.atlassian.mail.server.SMTPMailServer;
import com.atlassian.renderer.v2.macro.MacroException;
import com.atlassian.spring.container.ContainerManager;
import com.atlassian.user.EntityException;
import com.atlassian.user.User;
import com.atlassian.user.UserManager;
import com.opensymphony.util.TextUtils;
import com.thoughtworks.xstream.XStream;

import java.io.ByteArrayInputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.RandomStringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.log4j.Logger;

public class FormMailManager {
    /**
     * Shared log4j logger; both swallowed and rethrown errors are written here with their stack
     * traces.
     */
    private static final Logger log = Logger.getLogger(FormMailManager.class);

    /**
     * Bandana context built with no space, so every configuration and collector is stored globally
     * rather than per space.
     */
    private static final BandanaContext BANDANA_CTX = new ConfluenceBandanaContext();

    /**
     * Prefix for collector keys; each destination gets its own entry named prefix + ":" +
     * destination.
     */
    private static final String BANDANA_COLLECTOR_KEY = FormMailManager.class.getName() + ":bandanaCollector";

    /**
     * Single key under which the whole id-to-FormMail map is stored as one XML string.
     */
    private static final String BANDANA_FM_KEY = FormMailManager.class.getName() + ":formMail";

    private UserManager userManager;

    private BandanaManager bandanaManager;

    private CacheManager cacheManager;

    /**
     * One XStream instance serializes and deserializes the configuration map, the collectors and
     * the shuttles written to JDBC.
     */
    private XStream xStream = new XStream();

    /**
     * Lazily created shared instance, guarded by the synchronized getInstance.
     */
    private static FormMailManager instance;

    /**
     * Builds a bare manager; the user, Bandana and cache managers must be injected through the
     * setters before any other call, or those calls throw NullPointerException.
     */
    public FormMailManager() {
        // Let XStream resolve classes through this class's own class loader
        xStream.setClassLoader(getClass().getClassLoader());
    }

    public void setUserManager(final UserManager userManager) {
        this.userManager = userManager;
    }

    public void setBandanaManager(final BandanaManager bandanaManager) {
        this.bandanaManager = bandanaManager;
    }

    public void setCacheManager(final CacheManager cacheManager) {
        this.cacheManager = cacheManager;
    }
    
    /**
     * Deserializes the stored map on each call, so callers get a new map they may change freely;
     * nothing is persisted until saveFormMail writes it back. A missing value, a non-String value
     * or XML that is not a Map all yield an empty HashMap.
     */
    @SuppressWarnings("unchecked")
    public Map loadFormMails() {
        final Object o = bandanaManager.getValue(BANDANA_CTX, BANDANA_FM_KEY);
        if (o instanceof String) {
            final Object xo = xStream.fromXML((String) o);
            if (xo instanceof Map) {
                return (Map) xo;
            }
        }
        return new HashMap();
    }

    /**
     * Returns null when no configuration has this id.
     */
    @SuppressWarnings("unchecked")
    public FormMail loadFormMail(final String id) {
        return (FormMail) loadFormMails().get(id);
    }

    /**
     * Does a read-modify-write of the whole map, so it is synchronized to keep two saves on this
     * instance from overwriting each other. A null argument is ignored; a blank id throws, because
     * the id is the map key.
     */
    @SuppressWarnings("unchecked")
    public synchronized void saveFormMail(final FormMail formMail) {
        if (formMail == null) {
            return;
        }

        if (!TextUtils.stringSet(formMail.getId())) {
            throw new IllegalArgumentException("You must set an ID on the FormMail!");
        }
        final Map formMails = loadFormMails();
        formMails.put(formMail.getId(), formMail);
        bandanaManager.setValue(BANDANA_CTX, BANDANA_FM_KEY, xStream.toXML(formMails));
    }

    /**
     * Uses the collector type and destinations of the passed object, not of the stored copy, to
     * decide which Bandana collectors to clear.
     */
    @SuppressWarnings("unchecked")
    public synchronized void removeFormMail(final FormMail formMail) {
        if (formMail == null) {
            return;
        }

        if (!TextUtils.stringSet(formMail.getId())) {
            throw new IllegalArgumentException("You must set an ID on the FormMail!");
        }
        final Map formMails = loadFormMails();
        formMails.remove(formMail.getId());
        bandanaManager.setValue(BANDANA_CTX, BANDANA_FM_KEY, xStream.toXML(formMails));

        // Only Bandana-backed configurations own stored submissions, so only their per-destination
        // entries are cleared with the configuration.
        if ("bandana".equals(formMail.getCollectorType())) {
            final Iterator iter = formMail.getDestinations().iterator();
            while (iter.hasNext()) {
                removeBandanaCollector((String) iter.next());
            }
        }
    }    

    /**
     * Never returns null: with nothing stored, it returns a new empty collector for this
     * destination that is not saved until a shuttle is added.
     */
    public BandanaCollector loadBandanaCollector(final String destination) {
        final Object o = bandanaManager.getValue(BANDANA_CTX, BANDANA_COLLECTOR_KEY + ":" + destination);
        if (o instanceof String) {
            final Object xo = xStream.fromXML((String) o);
            if (xo instanceof BandanaCollector) {
                return (BandanaCollector) xo;
            }
        }
        final BandanaCollector bandanaCollector = new BandanaCollector();
        bandanaCollector.setDestination(destination);
        return bandanaCollector;
    }

    /**
     * A blank destination is ignored; otherwise setting the value to null clears the stored
     * collector.
     */
    public void removeBandanaCollector(final String destination) {
        if (TextUtils.stringSet(destination)) {
            bandanaManager.setValue(BANDANA_CTX, BANDANA_COLLECTOR_KEY + ":" + destination, null);
        }
    }

    /**
     * For each destination it loads the collector, appends the shuttle and writes the whole
     * collector back; synchronized so concurrent submissions on this instance do not drop each
     * other's shuttles.
     */
    @SuppressWarnings("unchecked")
    public synchronized void addFormShuttleToBandanaCollector(final Set destinations, final FormShuttle shuttle) {
        final Iterator iter = destinations.iterator();
        while (iter.hasNext()) {
            final String destination = (String) iter.next();
            final BandanaCollector bandanaCollector = loadBandanaCollector(destination);
            bandanaCollector.getShuttles().add(shuttle);
            bandanaManager.setValue(BANDANA_CTX, BANDANA_COLLECTOR_KEY + ":" + destination, xStream
                    .toXML(bandanaCollector));
        }
    }

    /**
     * Builds the per-render form state from macro parameters: an optional stored configuration id,
     * collector type, comma-separated destinations and removeEmpty. It caches the result so submit
     * can find it by its id.
     */
    public TempFormMail generateTempFormMail(final Map params, final ContentEntityObject ceo) throws MacroException {
        final TempFormMail tempFormMail = new TempFormMail();
        // The 20-character random id is both the cache key and the id the submitted shuttle must
        // carry back to submit.
        tempFormMail.setId(RandomStringUtils.randomAlphanumeric(20));

        // Loading formMail associated by id
        final String formMailConfigId = (String) params.get("id");

        // Hold the formMail we are basing our params off
        FormMail formMailConfig = null;
        // We have a formMail config id provided
        if (TextUtils.stringSet(formMailConfigId)) {
            // A configuration id that is given but unknown fails the render instead of falling
            // back to parameters only.
            formMailConfig = loadFormMail(formMailConfigId);
            if (formMailConfig == null) {
                throw new MacroException("Unable to find a FormMail configuration by the id: " + formMailConfigId);
            }
            tempFormMail.setFormMailConfigId(formMailConfigId);
        }
        // Lets always have a collector type
        String collector = (String) params.get("collector");
        // The custom collector type is set unless a configuration exists and no collector
        // parameter was given. Example: no config and no parameter gives "email"; config plus
        // "jdbc" sets "jdbc" as an override; config with no parameter leaves the custom type
        // unset, so the merge keeps the stored type.
        if (!(formMailConfig != null && !TextUtils.stringSet(collector))) {
            if (!TextUtils.stringSet(collector)) {
                collector = "email";
            }
            tempFormMail.getFormMailCustom().setCollectorType(collector);
        } else {
            // The local value is still needed below to decide whether email-only special
            // destinations are resolved.
            collector = formMailConfig.getCollectorType();
        }

        String destinationsString = (String) params.get("destination");
        Set destinations = null;
        if (TextUtils.stringSet(destinationsString)) {
            // Entries are split on commas only and keep any surrounding spaces; the HashSet drops
            // duplicates.
            destinations = new HashSet(Arrays.asList(destinationsString.split(",")));
        }
        if (destinations == null || destinations.size() == 0) {
            // With no destination parameter, the set used is the one on the freshly deserialized
            // config object, so the in-place edits below never reach storage.
            if (formMailConfig != null) {
                // We will grab a reference to these and use these
                destinations = formMailConfig.getDestinations();
            } else {
                throw new MacroException("The 'destination' param is required if there isn't a FormMail configuration.");
            }
        } else if (formMailConfig != null) {
            // The stored destinations join ours, so that each is resolved once, here
            destinations.addAll(formMailConfig.getDestinations());
        }

        // Replacements are queued and applied after the loop, because changing the set while
        // iterating it would throw ConcurrentModificationException.
        final Set removeDestinations = new HashSet();
        final Set addDestinations = new HashSet();
        Iterator iter = destinations.iterator();
        while (iter.hasNext()) {
            String destination = (String) iter.next();
            if (destination == null) {
                continue;
            }
            final String origDest = destination;
            // For now we will only do special destinations for email
            if ("email".equals(collector)) {
                // Support for the @pageCreator
                if (destination.equals("@pageCreator")) {
                    // Each failure below aborts the render with a NullPointerException carrying
                    // the message.
                    if (ceo == null) {
                        throw new NullPointerException(
                                "You cannot use @pageCreator unless on a ContentEntityObject!");
                    }
                    // The rewrite to "~name" falls through to the "~" step below in the same pass,
                    // so @pageCreator for a creator named "admin" ends as that user's email
                    // address.
                    destination = "~" + ceo.getCreatorName();
                }
                // Support for the @parentPageCreator
                if (destination.equals("@parentPageCreator")) {
                    // A null ceo also fails this instanceof check.
                    if (!(ceo instanceof Page)) {
                        throw new NullPointerException(
                                "You cannot use @pageCreator unless on a Page!");
                    }
                    final Page parentPage = ((Page) ceo).getParent();
                    if (parentPage == null) {
                        throw new NullPointerException(
                                "You cannot use @pageCreator unless on a Page with a parent!");
                    }
                    destination = "~" + parentPage.getCreatorName();
                }
                // Support for ~<username> as a shorthand.
                if (destination.startsWith("~")) {
                    try {
                        // An unknown user aborts the render. A user-store EntityException is only
                        // logged, and the "~name" entry is kept for submit to resolve again when
                        // sending.
                        final User user = userManager.getUser(destination.substring(1));
                        if (user == null) {
                            throw new NullPointerException(
                                    "Unable to find the user: " + destination.substring(1));
                        }
                        // And we found the users email address
                        destination = user.getEmail();
                    } catch (EntityException e) {
                        log.error(e, e);
                    }
                }
            }
            // If we had a change queue up for later
            if (!destination.equals(origDest)) {
                // Example: "~admin" resolving to an address queues removal of "~admin" and
                // addition of the address.
                removeDestinations.add(origDest);
                addDestinations.add(destination);
            }
        }
        // Removing before adding keeps a destination that is both an original entry and a resolved
        // result.
        destinations.removeAll(removeDestinations);
        destinations.addAll(addDestinations);
        // Set this on our temp object
        tempFormMail.getFormMailCustom().setDestinations(destinations);

        // This is reached when the parameter was blank and the stored configuration has no
        // destinations.
        if (destinations == null || destinations.size() == 0) {
            throw new MacroException("We are missing a 'destination' which is required.");
        }

        final String removeEmptyString = (String) params.get("removeEmpty");
        // Only the exact lowercase string "true" enables it; "TRUE" or "yes" leave it false.
        tempFormMail.getFormMailCustom().setRemoveEmpty("true".equals(removeEmptyString));

        // Put it in cache and await its return
        cacheManager.getCache(FormMailManager.class.getName() + ":formMail!temp").put(tempFormMail.getId(), tempFormMail);

        // The returned object is the same one placed in the cache.
        return tempFormMail;
    }

    /**
     * Returns null when the id was never cached, was already removed after a submit, or has been
     * evicted.
     */
    public TempFormMail getTempFormMail(final String id) {
        return (TempFormMail) cacheManager.getCache(FormMailManager.class.getName() + ":formMail!temp").get(id);
    }

    /**
     * Called by submit only after a dispatch that did not throw.
     */
    public void removeTempFormMail(final String id) {
        cacheManager.getCache(FormMailManager.class.getName() + ":formMail!temp").remove(id);
    }
    
    /**
     * Overlays the render-time custom values on the stored configuration: each text field set on
     * the temp wins, and unset ones fall back to the stored value.
     */
    public FormMail getMergedFormMail(final TempFormMail tempFormMail) {
        if (tempFormMail == null) {
            throw new NullPointerException("A null TempFormMail cannot be merged!");
        }
        // With no configuration id the lookup key is null, which finds nothing, so a
        // parameters-only form uses its custom part as is.
        final FormMail formMail = loadFormMail(tempFormMail.getFormMailConfigId());
        // This is NOT a merge
        if (formMail == null) {
            return tempFormMail.getFormMailCustom();
        }
        // The shortcut applies only when the temp overrides nothing, and then the stored
        // configuration is returned unchanged.
        if (!(TextUtils.stringSet(tempFormMail.getFormMailCustom().getDescription())
                || TextUtils.stringSet(tempFormMail.getFormMailCustom().getEncryptKey())
                || TextUtils.stringSet(tempFormMail.getFormMailCustom().getCollectorType())
                || tempFormMail.getFormMailCustom().getDestinations().size() > 0 || TextUtils
                .stringSet(tempFormMail.getFormMailCustom().getSuccessHTML()))) {
            return formMail;
        }
        final FormMail mergedFormMail = new FormMail();
        // The suffix gives overridden submissions a distinct shuttle id from those of the plain
        // configuration.
        mergedFormMail.setId(formMail.getId() + "!overriden!");
        mergedFormMail
                .setDescription(TextUtils.stringSet(tempFormMail.getFormMailCustom().getDescription()) ? tempFormMail
                        .getFormMailCustom().getDescription()
                        : formMail.getDescription());
        mergedFormMail
                .setEncryptKey(TextUtils.stringSet(tempFormMail.getFormMailCustom().getEncryptKey()) ? tempFormMail
                        .getFormMailCustom().getEncryptKey()
                        : formMail.getEncryptKey());
        mergedFormMail
                .setCollectorType(TextUtils.stringSet(tempFormMail.getFormMailCustom().getCollectorType()) ? tempFormMail
                        .getFormMailCustom().getCollectorType()
                        : formMail.getCollectorType());

        // The temp form holds the stored destinations too, already resolved
        final Set mergedDestinations = new HashSet(tempFormMail.getFormMailCustom().getDestinations());
        // A copy is taken so the merged object does not share its set with the cached temp.
        mergedFormMail.setDestinations(mergedDestinations);
        mergedFormMail
                .setSuccessHTML(TextUtils.stringSet(tempFormMail.getFormMailCustom().getSuccessHTML()) ? tempFormMail
                        .getFormMailCustom().getSuccessHTML()
                        : formMail.getSuccessHTML());
        // Either side enabling removeEmpty enables it for the merge.
        mergedFormMail.setRemoveEmpty(tempFormMail.getFormMailCustom().isRemoveEmpty() || formMail.isRemoveEmpty());
        return mergedFormMail;        
    }

    /**
     * Runs one submission: it stamps the shuttle, finds its cached temp form, merges it with the
     * configuration and sends it by email, inserts it over JDBC or stores it in Bandana
     * collectors. It returns the success HTML.
     */
    public String submit(final FormShuttle shuttle) {
        if (shuttle == null) {
            throw new NullPointerException("The shuttle passed cannot be null!");
        }
        // The stamps are set before the temp lookup, so they are on the shuttle even when the
        // lookup fails.
        shuttle.setCreatedOn(System.currentTimeMillis());
        shuttle.setCreatedBy(AuthenticatedUserThreadLocal.getUsername());
        shuttle.setViewed(false);

        // On entry the shuttle id must be the random temp id from generateTempFormMail; it is
        // replaced below.
        final TempFormMail tempFormMail = getTempFormMail(shuttle.getId());
        if (tempFormMail == null) {
            throw new NullPointerException("Unable to find a shuttle by the id: " + shuttle.getId());
        }
        
        final FormMail formMail = getMergedFormMail(tempFormMail);

        // Set the ID of the shuttle to be the same as its formMail's
        shuttle.setId(formMail.getId());

        // An unrecognised or null collector type matches no branch, so nothing is sent, yet the
        // temp is still removed and success is returned.
        final String collectorType = formMail.getCollectorType();

        if ("email".equals(collectorType)) {

            String emailFrom = null;
            String emailFromName = null;
            String emailSubject = null;
            String emailBodyIntro = null;

            // Non-empty String fields named from, from-name, subject or body-intro become mail
            // settings; every other field, including those names when empty or of another type,
            // goes into the body.
            final ArrayList otherFields = new ArrayList();
            for (int i = 0; i < shuttle.getFields().length; i++) {
                final FormField formField = shuttle.getFields()[i];
                boolean special = false;

                // Example: fields subject="Hi" and comment="ok" give the subject "Hi" and the body
                // "comment: ok" plus a newline.
                if ("String".equals(formField.getDataType()) && TextUtils.stringSet(formField.getValueString())) {
                    if ("from".equals(formField.getName())) {
                        special = true;
                        emailFrom = formField.getValueString();
                    } else if ("from-name".equals(formField.getName())) {
                        special = true;
                        emailFromName = formField.getValueString();
                    } else if ("subject".equals(formField.getName())) {
                        special = true;
                        emailSubject = formField.getValueString();
                    } else if ("body-intro".equals(formField.getName())) {
                        special = true;
                        emailBodyIntro = formField.getValueString();
                    }
                }

                if (!special) {
                    otherFields.add(formField);
                }
            }
            // The body is an optional intro line followed by one "name: value" line per remaining
            // field in shuttle order.
            final StringBuffer emailBuilder = new StringBuffer();
            if (TextUtils.stringSet(emailBodyIntro)) {
                emailBuilder.append(emailBodyIntro).append('\n');
            }
            for (Iterator iter = otherFields.iterator(); iter.hasNext();) {
                final FormField formField = (FormField) iter.next();
                final String value = FormMailUtils.getValueAsString(formField);
                // With removeEmpty, a field whose string value is null or empty is left out;
                // otherwise it is written even if empty.
                if (!formMail.isRemoveEmpty() || (value != null && value.length() > 0)) {
                    emailBuilder.append(formField.getName()).append(": ").append(value).append("\n");
                }
            }
            String emailBody = emailBuilder.toString();

            // The same header map is copied onto every outgoing mail.
            final Map mailHeaders = new HashMap();
            // The Precedence header is sent without a value
            mailHeaders.put("Precedence", null);

            // If we are using encryption
            if (TextUtils.stringSet(formMail.getEncryptKey())) {
                try {
                    // The key text is turned into bytes with the platform default charset and read
                    // as the recipient key stream.
                    final ByteArrayInputStream bais = new ByteArrayInputStream(formMail.getEncryptKey().getBytes());
                    // Encryption happens once, before the recipient loop, so every recipient
                    // receives the same ciphertext.
                    emailBody = new String(PGPUtils.encrypt(bais, emailBody.getBytes()));
                    mailHeaders.put("Content-Type",
                            "text/plain; charset=US-ASCII; delsp=yes; format=flowed");
                    mailHeaders.put("X-Pgp-Agent", "Form Mail NG -Cryptix");
                    mailHeaders.put("X-Gpgmail-State", "encrypted");
                } catch (RuntimeException e) {
                    // Encryption errors are logged and always end the submit, with checked
                    // exceptions wrapped in RuntimeException.
                    log.error(e, e);
                    throw e;
                } catch (Exception e) {
                    log.error(e, e);
                    throw new RuntimeException(e.getMessage(), e);
                }
            }

            // One separate Email is built per recipient, so recipients do not see each other's
            // addresses.
            final Set desinations = formMail.getDestinations();
            for (final Iterator iter = desinations.iterator(); iter.hasNext();) {
                String emailTo = (String) iter.next();
                // Entries still in "~name" form from the render are resolved now; unlike at render
                // time, a user-store error here is fatal.
                if (emailTo.startsWith("~")) {
                    try {
                        final User user = userManager.getUser(emailTo.substring(1));
                        if (user == null) {
                            throw new NullPointerException("Unable to find the user: " + emailTo.substring(1));
                        }
                        emailTo = user.getEmail();
                    } catch (EntityException e) {
                        log.error(e, e);
                        throw new RuntimeException(e.getMessage(), e);
                    }
                }
                try {
                    // A failure for one recipient stops the loop, so later recipients get nothing
                    // and the temp stays cached.
                    final Email mail = new Email(emailTo);
                    for (final Iterator headerIter = mailHeaders.keySet().iterator(); headerIter.hasNext();) {
                        final String name = (String) headerIter.next();
                        mail.addHeader(name, (String) mailHeaders.get(name));
                    }
                    mail.setFrom(emailFrom);
                    mail.setFromName(emailFromName);
                    mail.setSubject(emailSubject);
                    mail.setBody(emailBody);
                    // The default SMTP server is looked up for each recipient; without one the
                    // submit fails.
                    final SMTPMailServer mailServer = MailFactory.getServerManager().getDefaultSMTPMailServer();
                    if (mailServer == null) {
                        throw new RuntimeException("Unfortunatly there are no available mail servers to send you message with.");
                    }
                    mailServer.send(mail);
                } catch (RuntimeException e) {
                    // Runtime errors pass through unchanged; checked errors are wrapped with their
                    // full stack trace in the message.
                    log.error(e, e);
                    throw e;
                } catch (Exception e) {
                    log.error(e, e);
                    throw new RuntimeException("An error has occurred with sending the test email:\n"
                            + ExceptionUtils.getStackTrace(e));
                }
            }
        } else if ("jdbc".equals(collectorType)) {
            // The whole shuttle is serialized once and stored as a single XML value in the data
            // column.
            final String data = xStream.toXML(shuttle);

            final Set destinations = formMail.getDestinations();
            for (final Iterator iter = destinations.iterator(); iter.hasNext();) {
                String destination = (String) iter.next();
                if (!TextUtils.stringSet(destination)) {
                    continue;
                }
                String tableName = "fmng";
                final int tableOffset = destination.indexOf("@");
                if (tableOffset > -1) {
                    tableName = destination.substring(0, tableOffset);
                    destination = destination.substring(tableOffset + 1);
                }
                // The table name is concatenated into the SQL text, since it cannot be bound as a
                // parameter, so it must be letters, digits, underscore or hyphen only.
                if (!tableName.matches("^[a-zA-Z0-9_-]+$")) {
                    throw new SecurityException("The table name [" + tableName
                            + "]specified did not match ^[a-zA-Z0-9_-]+$");
                }
                String driverClass = null;
                // Only MySQL and SQL Server URLs load a driver class here; other URLs need a
                // driver already registered with DriverManager.
                if (destination.indexOf("jdbc:mysql://") > -1) {
                    driverClass = "com.mysql.jdbc.Driver";
                } else if (destination.indexOf("jdbc:sqlserver://") > -1) {
                    driverClass = "com.microsoft.sqlserver.jdbc.SQLServerDriver";
                }
                Connection conn = null;
                PreparedStatement stmt = null;
                try {
                    if (driverClass != null) {
                        Class.forName(driverClass);
                    }
                    // Each destination opens its own connection, with no shared transaction, so
                    // rows already inserted stay when a later destination fails.
                    conn = DriverManager.getConnection(destination);
                    // The target table needs a column named data that accepts the XML text.
                    stmt = conn.prepareStatement("INSERT INTO " + tableName + " (data) VALUES (?)");
                    stmt.setString(1, data);
                    stmt.executeUpdate();
                } catch (SQLException e) {
                    log.error(e, e);
                    throw new RuntimeException(e.getMessage(), e);
                } catch (ClassNotFoundException e) {
                    log.error(e, e);
                    throw new RuntimeException(e.getMessage(), e);
                } finally {
                    // The statement is closed before its connection; close errors are ignored so
                    // they cannot hide the outcome of the insert.
                    try {
                        if (stmt != null) {
                            stmt.close();
                        }
                        if (conn != null) {
                            conn.close();
                        }
                    } catch (Exception e) {
                        // Ignore this
                    }
                }
            }
        } else if ("bandana".equals(collectorType)) {
            // Each destination's collector gets the shuttle, which by now carries the merged
            // configuration's id.
            addFormShuttleToBandanaCollector(formMail.getDestinations(), shuttle);
        }

        // Remove our temp form
        removeTempFormMail(tempFormMail.getId());
        
        // Reached only after a dispatch that did not throw, so a failed submit leaves its temp
        // cached for another attempt with the same id.
        final String html = formMail.getSuccessHTML();
        return TextUtils.stringSet(html) ? html
                : "<div class='tip'>Your message has been successfully sent.</div>";
    }

    /**
     * @return the instance
     */
    public static synchronized FormMailManager getInstance() {
        // Synchronized lazy creation ensures only one shared instance is built even with
        // concurrent first calls.
        if (instance == null) {
            final FormMailManager manager = new FormMailManager();
            // Wiring happens before the instance is published, so other callers never see it
            // without its managers.
            ContainerManager.autowireComponent(manager);
            instance = manager;
        }
        return instance;
    }
}
