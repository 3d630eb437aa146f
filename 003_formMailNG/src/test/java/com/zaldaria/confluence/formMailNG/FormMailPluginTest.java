/*
 * Drives the form-mail plug-in end to end: pages rendered in a host space yield forms whose
 * temporary id is read from the page script, shuttles built with that id are submitted through
 * FormMailDWR, and the results are checked in a local GreenMail SMTP server, a database table or
 * the Bandana collectors. The host, the SMTP server and the parent page live for the whole class;
 * before each test the mailboxes are emptied and the acting user is reset to the
 * non-administrator, and stored configurations are saved only as the administrator.
 */
package com.zaldaria.confluence.formMailNG;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.zaldaria.confluence.formMailNG.crypto.PGPUtils;
import com.zaldaria.confluence.formMailNG.model.FormField;
import com.zaldaria.confluence.formMailNG.model.FormMail;
import com.zaldaria.confluence.formMailNG.model.FormShuttle;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import host.Actions;
import host.Host;
import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import javax.mail.internet.MimeMessage;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.*;

/** The form-mail plug-in as the stand-in host loads it from its descriptor. */
public class FormMailPluginTest {
	/**
	 * The test database; the jdbc test uses it only when it can be reached.
	 */
	private static final String DB = "jdbc:mysql://127.0.0.1:3306/formmail?user=formmail&password=formmail";
	private static Host host;
	private static GreenMail smtp;
	private static Page parent;

	@BeforeClass
	public static void start() throws Exception {
		// A local SMTP server on port 3025 receives every mail the tests cause, and the standard
		// JavaMail properties below point outgoing mail at it.
		smtp = new GreenMail(new ServerSetup(3025, "127.0.0.1", "smtp"));
		smtp.start();
		System.setProperty("mail.smtp.host", "127.0.0.1");
		System.setProperty("mail.smtp.port", "3025");
		host = new Host();
		host.loadPlugin();
		host.spaces.createSpace("DOC", "Docs", "alice");
		// This page's creator is what @parentPageCreator resolves to for pages made under it.
		parent = page("Parent", "alice", "", null);
	}

	@AfterClass
	public static void stop() { smtp.stop(); }

	@Before
	public void reset() throws Exception {
		// Emptied so each test counts only the mails it caused.
		smtp.purgeEmailFromAllMailboxes();
		AuthenticatedUserThreadLocal.set(host.users.getUser("bob"));
	}

	private static Page page(String title, String creator, String body, Page parentPage) {
		Page page = new Page();
		page.setTitle(title);
		page.setSpace(host.spaces.getSpace("DOC"));
		page.setParent(parentPage);
		page.setBodyAsString(body);
		host.pages.saveContentEntity(page, creator);
		return page;
	}

	private static String render(String markup) {
		// Each call saves a new page with a unique title, created by the default user, under the
		// parent; so $ceo.title renders as that title and @pageCreator resolves to that user.
		return host.renderer.render(markup, new PageContext(page("P" + System.nanoTime(), "bob", markup, parent)));
	}

	private static FormShuttle shuttle(String html, FormField... fields) {
		// The rendered script constructs the client object with the temporary form id, which the
		// submit uses to find the form's cached settings.
		Matcher m = Pattern.compile("new FormMailNG\\('(\\w+)'").matcher(html);
		assertTrue(html, m.find());
		FormShuttle shuttle = new FormShuttle();
		shuttle.setId(m.group(1));
		shuttle.setFields(fields);
		return shuttle;
	}

	private static FormField field(String name, String value) {
		FormField field = new FormField();
		field.setName(name);
		field.setDataType("String");
		field.setValueString(value);
		return field;
	}

	private static FormMail config(String id, String collector, String destination) {
		FormMail formMail = new FormMail();
		formMail.setId(id);
		formMail.setCollectorType(collector);
		// A mutable set, so a test can add further destinations in place.
		formMail.setDestinations(new HashSet(Arrays.asList(destination)));
		return formMail;
	}

	private static void asAdmin(Runnable r) {
		AuthenticatedUserThreadLocal.set(host.users.getUser("admin"));
		r.run();
		// Back to the non-administrator, the user every test starts as.
		AuthenticatedUserThreadLocal.set(host.users.getUser("bob"));
	}

	@Test
	public void rendersFormWithItsControls() {
		String html = render("{mail-form:destination=a@example.com}{mail-label:for=n}Name{mail-label}"
				+ "{mail-input:type=checkbox|name=ok|value=yes|checked=true|dataType=boolean}"
				+ "{mail-input:type=hidden|name=page|vtlValue=$ceo.title/$user.name}"
				+ "{mail-textarea:name=msg|renderValue=wiki}{mail-label}x{mail-label}{mail-textarea}"
				+ "{mail-select:name=topic|nullLabel=Pick}{mail-option:value=a}Apples{mail-option}{mail-option:selected=true}Pears{mail-option}{mail-select}"
				+ "{mail-submit:Send}{mail-submit-image:src=!/s.png|alt=Go}{mail-clear:Reset}{mail-form}");
		assertTrue(html.contains("<form id='formMailNG!"));
		assertTrue(html.contains("<label for='n'>Name</label>"));
		assertTrue(html.contains("<input type='checkbox' name=\"ok\" dataType=\"boolean\" value='yes' checked='true' />"));
		// The hidden value is evaluated per page and user, for example P123456789/ followed by the
		// default user's name for a page titled P123456789.
		assertTrue(html, html.matches("(?s).*name=\"page\" dataType=\"String\" value='P\\d+/bob'.*"));
		assertTrue(html.contains("dataType=\"String\"/>x"));
		// nullLabel adds a first option with an empty value.
		assertTrue(html.contains("<option value=''>Pick</option><option value='a'>Apples</option>"));
		// the image button's click submits, and returning false keeps the form's onsubmit from submitting again
		assertTrue(html.contains("<input type='image' src='/s.png' alt='Go'onclick='if (FormMailNG.instances.length > 0) { FormMailNG.getInstance(this).submit(); } return false;' />"));
		assertTrue(html.contains("/plugins/servlet/form-mail-ng/dwr/interface/FormMailDWR.js"));
	}

	@Test
	public void refusesWhatTheMacrosCheck() {
		// Each render breaks one rule: an unnamed input, a form nested in a form, a success block
		// outside a form, an image button without alt, and a form without a destination.
		assertTrue(render("{mail-form:destination=a@example.com}{mail-input:type=text}{mail-form}")
				.contains("You must provide a 'name' for this field."));
		assertTrue(render("{mail-form:destination=a@example.com}{mail-form:destination=b@example.com}{mail-form}{mail-form}")
				.contains("You cannot render a FormMailNG form inside of a FormMailNG form!"));
		assertTrue(render("{mail-success}Thanks{mail-success}").contains("outside of a FormMailNG form"));
		assertTrue(render("{mail-form:destination=a@example.com}{mail-submit-image:src=!/s.png}{mail-form}").contains("Error rendering macro 'mail-submit-image'"));
		assertTrue(render("{mail-form}{mail-form}").contains("The 'destination' param is required"));
	}

	@Test
	public void mailsEachDestinationAndLeavesOutEmptyFields() throws Exception {
		Page child = page("Child", "bob", "", parent);
		// Four destinations: a literal address, the child page's creator, the parent page's
		// creator and the user named after the tilde; removeEmpty drops fields with no value.
		String html = host.renderer.render("{mail-form:destination=carol@example.com,@pageCreator,@parentPageCreator,~admin|removeEmpty=true}"
				+ "{mail-success}Thanks{mail-success}{mail-form}", new PageContext(child));
		FormField age = new FormField();
		age.setName("age");
		age.setDataType("int");
		age.setValuePInt(42);
		// The subject field becomes the mail subject and the empty field is dropped, so the body
		// holds only the int field, read through its dataType as 42; the returned text is the
		// success block's.
		String result = new FormMailDWR().submit(shuttle(html, field("subject", "Hello"), age, field("empty", "")));
		assertEquals("Thanks", result);
		MimeMessage[] mails = smtp.getReceivedMessages();
		assertEquals(4, mails.length);
		// The mails arrive in no fixed order, so the recipients are compared as a whole.
		List<String> to = Arrays.asList(mails[0].getAllRecipients()[0].toString(), mails[1].getAllRecipients()[0].toString(),
				mails[2].getAllRecipients()[0].toString(), mails[3].getAllRecipients()[0].toString());
		assertTrue(to.containsAll(Arrays.asList("carol@example.com", "bob@example.com", "alice@example.com", "admin@example.com")));
		assertEquals("Hello", mails[0].getSubject());
		assertEquals("age: 42", GreenMailUtil.getBody(mails[0]).trim());
	}

	@Test
	public void mailsEachStoredDestinationOnce() throws Exception {
		FormMail desk = config("desk", "email", "desk@example.com");
		// Two more destinations resolve per submission: the named user, and the creator of the
		// page the form is rendered on.
		desk.getDestinations().addAll(Arrays.asList("~alice", "@pageCreator"));
		asAdmin(() -> new FormMailDWR().saveFormMail(desk));
		new FormMailDWR().submit(shuttle(render("{mail-form:id=desk}{mail-form}"), field("msg", "hi")));
		MimeMessage[] mails = smtp.getReceivedMessages();
		assertEquals(3, mails.length);
		assertEquals(new HashSet(Arrays.asList("desk@example.com", "alice@example.com", "bob@example.com")), new HashSet(Arrays.asList(
				mails[0].getAllRecipients()[0].toString(), mails[1].getAllRecipients()[0].toString(), mails[2].getAllRecipients()[0].toString())));
	}

	@Test
	public void encryptsTheBodyToTheConfiguredKey() throws Exception {
		FormMail secret = config("secret", "email", "bob@example.com");
		// The public key comes from a test resource; the matching secret key and its passphrase
		// decrypt the body below.
		secret.setEncryptKey(new String(getClass().getResourceAsStream("/test-public.asc").readAllBytes()));
		asAdmin(() -> new FormMailDWR().saveFormMail(secret));
		new FormMailDWR().submit(shuttle(render("{mail-form:id=secret}{mail-form}"), field("msg", "top secret")));
		String body = GreenMailUtil.getBody(smtp.getReceivedMessages()[0]);
		assertTrue(body.startsWith("-----BEGIN PGP MESSAGE-----"));
		byte[] clear = PGPUtils.decrypt(getClass().getResourceAsStream("/test-secret.asc"),
				new java.io.ByteArrayInputStream(body.getBytes()), "form mail");
		// The decrypted text is the field line a plain mail body would hold.
		assertEquals("msg: top secret\n", new String(clear));
	}

	@Test
	public void storesTheShuttleInTheDatabase() throws Exception {
		// A database that can't be reached fails the submission, and the form stays to be sent again.
		FormShuttle unsent = shuttle(render("{mail-form:collector=jdbc|destination=fmng@jdbc:mysql://127.0.0.1:1/formmail}{mail-form}"), field("msg", "kept"));
		String id = unsent.getId();
		try {
			// The failure reaches the caller as a RuntimeException rather than as a result.
			new FormMailDWR().submit(unsent);
			fail("the submission was reported sent");
		} catch (RuntimeException expected) {
		}
		assertNotNull(FormMailManager.getInstance().getTempFormMail(id));
		Connection conn;
		try {
			conn = DriverManager.getConnection(DB);
		} catch (Exception e) {
			// The rest needs the database; when it can't be reached the test ends as skipped
			// through JUnit assumptions, with a message that depends on the formmail.requireDb
			// property.
			Assume.assumeFalse("MariaDB is not running (bash .ci/services starts it)", Boolean.getBoolean("formmail.requireDb"));
			Assume.assumeNoException(e);
			return;
		}
		// A unique value, so the newest row can be told from rows left by earlier runs.
		String marker = "row " + System.nanoTime();
		// The destination is the table name, then @, then the JDBC URL.
		new FormMailDWR().submit(shuttle(render("{mail-form:collector=jdbc|destination=fmng@" + DB + "}{mail-form}"), field("msg", marker)));
		try (ResultSet rs = conn.createStatement().executeQuery("SELECT data FROM fmng ORDER BY id DESC LIMIT 1")) {
			assertTrue(rs.next());
			// The row holds the shuttle as XStream XML.
			assertTrue(rs.getString(1).contains("<valueString>" + marker + "</valueString>"));
		} finally {
			conn.close();
		}
	}

	@Test
	public void collectsIntoBandanaWithTheStoredConfiguration() {
		FormMail keep = config("keep", "bandana", "inbox");
		keep.setRemoveEmpty(true);
		asAdmin(() -> new FormMailDWR().saveFormMail(keep));
		// The macro names the stored configuration and adds a destination of its own.
		String html = render("{mail-form:id=keep|destination=extra}{mail-form}");
		FormMailManager manager = FormMailManager.getInstance();
		// removeEmpty comes from the stored configuration into the merged settings.
		assertTrue(manager.getMergedFormMail(manager.getTempFormMail(shuttle(html).getId())).isRemoveEmpty());
		new FormMailDWR().submit(shuttle(html, field("msg", "collected")));
		assertEquals(1, manager.loadBandanaCollector("inbox").getShuttles().size());
		// One shuttle lands in the stored destination and one in the macro's.
		assertEquals(1, manager.loadBandanaCollector("extra").getShuttles().size());
		asAdmin(() -> new FormMailDWR().removeFormMail(keep));
		assertNull(manager.loadFormMail("keep"));
		// Removing the configuration also empties its collector.
		assertTrue(manager.loadBandanaCollector("inbox").getShuttles().isEmpty());
	}

	@Test
	public void onlyAdministratorsManageConfigurations() throws Exception {
		try {
			new FormMailDWR().saveFormMail(config("hack", "email", "x@example.com"));
			fail("a user saved a configuration");
		} catch (SecurityException expected) {
		}
		assertEquals("result: notpermitted (administrators only)", Actions.run(host, List.of("/admin/plugins/formmail/manage")));
		asAdmin(() -> new FormMailDWR().saveFormMail(config("listed", "email", "x@example.com")));
		// Left as administrator; the next test's reset switches back.
		AuthenticatedUserThreadLocal.set(host.users.getUser("admin"));
		String view = Actions.run(host, List.of("/admin/plugins/formmail/manage"));
		assertTrue(view.startsWith("result: success"));
		assertTrue(view.contains("\"id\":\"listed\""));
	}

	@Test
	public void readsEachDataType() {
		FormField field = new FormField();
		// The lowercase type name is read as the date value, printed by Date.toString.
		field.setDataType("date");
		field.setValueDate(new java.util.Date(0));
		assertEquals(String.valueOf(new java.util.Date(0)), FormMailUtils.getValueAsString(field));
		field.setDataType("Boolean");
		// Boolean reads the unset wrapper, printed as null.
		assertEquals("null", FormMailUtils.getValueAsString(field));
		field.setDataType("long");
		field.setValuePLong(7L);
		assertEquals("7", FormMailUtils.getValueAsString(field));
		// A type with no value field throws.
		field.setDataType("float");
		try {
			FormMailUtils.getValueAsString(field);
			fail();
		} catch (RuntimeException expected) {
		}
	}
}
