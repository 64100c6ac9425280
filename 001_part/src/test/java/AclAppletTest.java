/*
 * Drives AclApplet as the page's script would and checks it through its getters and the ACL text
 * from get_output. Before each test init loads the ACL that SAMPLE spells out. Row 0 is an allow
 * with absolute, read and write rights, and an expression whose timeofday term makes it evil. Row
 * 1 is a deny with all rights and an ip/dns expression that the fields can edit. Row positions
 * count only these two rows, and the authenticate and response entries ahead of them are reached
 * through their own methods.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import netscape.javascript.JSObject;

import org.junit.Before;
import org.junit.Test;

public class AclAppletTest {

	/**
	 * Written in exactly the form the ACL writes back, in statement order with "; " and line ends
	 * and the exprs line breaks kept, so the output compares equal after a round trip.
	 */
	static final String SAMPLE = "version 3.0;\nname /foo/index.html;\ntype authenticate;\nattrs user,group;\n"
		+ "exprs database=ldap method=basic;\ntype response;\nattrs file temp.html;\ntype allow;\nabsolute true;\n"
		+ "rights read, write;\nexprs (user=XYZ, alice or\n group = eng or\n user=\"ABC\")and\n(timeofday > 1900);\n"
		+ "type deny;\nrights all;\nexprs (ip = *.123 or dns = *.com);\n";

	/**
	 * JUnit makes a new instance for each test method, so each test gets a fresh applet and load
	 * runs init on it.
	 */
	AclApplet applet = new AclApplet();

	@Before
	public void load() {
		applet.init();
	}

	@Test
	public void initLoadsTheSampleAndWritesItBack() {
		assertEquals(SAMPLE, applet.get_output());
	}

	@Test
	public void initACLReplacesTheAclAndKeepsItOnNull() {
		// initACL(null) is expected to throw NullPointerException and leave the ACL loaded just
		// before; reaching the final throw means no exception came and fails the test.
		applet.initACL("version 1;\ntype deny;\nrights read;");
		assertEquals("version 1;\ntype deny;\nrights read;\n", applet.get_output());
		try {
			applet.initACL(null);
		} catch (NullPointerException e) {
			assertEquals("version 1;\ntype deny;\nrights read;\n", applet.get_output());
			return;
		}
		throw new AssertionError("null text accepted");
	}

	@Test
	public void rowsAreChosenAddedMovedAndDeleted() {
		// Row 1 becomes active; moving it up swaps it with row 0, so the deny row is now row 0 and
		// still active, and moving row 0 down restores the order. addnewACE appends row 2 and
		// activates it; after position 0 is chosen and row 1 deleted, active stays 1, which now
		// holds the new row.
		assertTrue(applet.if_active(0));
		assertTrue(applet.setActive(1));
		assertFalse(applet.if_allow());
		assertTrue(applet.moveUpACE(1));
		assertTrue(applet.if_active(0));
		assertFalse(applet.if_allow());
		assertTrue(applet.moveDownACE(0));
		assertTrue(applet.addnewACE());
		assertTrue(applet.if_active(2));
		assertEquals("type allow;\nrights all;\n", applet.get_current_text());
		assertTrue(applet.setPosition(0));
		assertTrue(applet.if_absolute());
		assertTrue(applet.setActive(1));
		assertTrue(applet.deleteACE());
		assertTrue(applet.if_active(1));
		assertEquals("type allow;\nrights all;\n", applet.get_current_text());
	}

	@Test
	public void positionsOutsideTheRowsChangeNothing() {
		// With two rows, 2, -1 and 5 are out of range, row 0 has no row above and row 1 none
		// below, so every call fails and the text is unchanged.
		assertFalse(applet.setPosition(2));
		assertFalse(applet.setActive(-1));
		assertFalse(applet.if_active(5));
		assertFalse(applet.moveUpACE(0));
		assertFalse(applet.moveDownACE(1));
		assertTrue(applet.if_active(0));
		assertEquals(SAMPLE, applet.get_output());
	}

	@Test
	public void deletingTheLastRowActivatesTheOneBeforeAndThenNone() {
		// Deleting row 1 of two moves active back to 0, the allow row; the next delete empties the
		// list, a third returns false, and with no row the getters give false or "".
		applet.setActive(1);
		assertTrue(applet.deleteACE());
		assertTrue(applet.if_active(0));
		assertTrue(applet.if_allow());
		assertTrue(applet.deleteACE());
		assertFalse(applet.deleteACE());
		assertFalse(applet.if_allow());
		assertEquals("", applet.get_users());
	}

	@Test
	public void rowSettingsToggle() {
		// Every setting acts on row 0: allow becomes deny, absolute goes false so its line is left
		// out, read is toggled off and delete appended, giving rights execute, delete.
		applet.toggle_allow();
		applet.toggle_absolute();
		applet.setRights("read,execute");
		applet.toggle_Rights("read");
		applet.toggle_Rights("delete");
		assertFalse(applet.if_allow());
		assertFalse(applet.if_absolute());
		assertFalse(applet.if_rights("read"));
		assertTrue(applet.if_rights("delete"));
		assertTrue(applet.get_current_text().startsWith("type deny;\nrights execute, delete;\nexprs (user=XYZ"));
	}

	@Test
	public void expressionFieldsAreReadAndAnEvilOneIsLeftAlone() {
		// The users are the three user values in text order across the or; the timeofday > term
		// makes the expression evil, so set_user must leave the raw text alone. After set_rawtext
		// only plain "=" field terms remain, and the quoted ftp, http reads as one value.
		assertEquals("XYZ, alice, ABC", applet.get_users());
		assertEquals("eng", applet.get_group());
		assertTrue(applet.if_exprEvil());
		String raw = applet.get_rawtext();
		applet.set_user("bob");
		assertEquals(raw, applet.get_rawtext());
		applet.set_rawtext("user = alice and program = \"ftp, http\"");
		assertFalse(applet.if_exprEvil());
		assertEquals("ftp, http", applet.get_programs());
	}

	@Test
	public void expressionFieldsAreWrittenAgainPartByPart() {
		// On row 1, clearing dns leaves ip alone in its part, so it has no parentheses; once user,
		// ip and dns are all set, each of the first two parts holds two fields and becomes an
		// or-group.
		applet.setPosition(1);
		assertFalse(applet.if_exprEvil());
		assertEquals("*.123, *.com", applet.get_ipdns());
		applet.set_dns("");
		applet.set_group("eng, ops");
		applet.set_programs("ftp");
		assertEquals("group = \"eng, ops\" and ip = \"*.123\" and program = \"ftp\"", applet.get_rawtext());
		applet.set_user("bob");
		applet.set_ip("10.*");
		applet.set_dns("*.org");
		assertEquals("(user = \"bob\" or group = \"eng, ops\") and (ip = \"10.*\" or dns = \"*.org\") and program = \"ftp\"",
			applet.get_rawtext());
		assertEquals("10.*", applet.get_ip());
		assertEquals("*.org", applet.get_dns());
	}

	@Test
	public void authenticationIsReadAndSet() {
		// The prompt set first keeps its place after database and method and is quoted for its
		// space. On an ACL without an authenticate entry set_auth_prompt does nothing, while
		// set_authenticate creates the entry at the front.
		assertTrue(applet.if_authenticate());
		assertEquals("user,group", applet.get_usergroup());
		applet.set_auth_prompt("Enter password");
		applet.set_authenticate("user", "ldap2", "digest");
		assertEquals("Enter password", applet.get_auth_prompt());
		assertEquals("ldap2", applet.get_auth_database());
		assertEquals("digest", applet.get_auth_method());
		assertTrue(applet.get_output().contains("attrs user;\nexprs database=ldap2 method=digest prompt=\"Enter password\";\n"));
		applet.initACL("type deny;");
		applet.set_auth_prompt("ignored");
		assertFalse(applet.if_authenticate());
		applet.set_authenticate("user", "ldap", "basic");
		assertEquals("type authenticate;\nattrs user;\nexprs database=ldap method=basic;\ntype deny;\n", applet.get_output());
	}

	@Test
	public void redirectIsReadAndSet() {
		// The new response entry is expected right after the authenticate entry, ahead of the deny
		// row.
		assertTrue(applet.if_redirect());
		assertEquals("file temp.html", applet.get_redirect());
		applet.initACL("type authenticate;\ntype deny;");
		assertFalse(applet.if_redirect());
		applet.set_redirect("url", "http://localhost/");
		assertEquals("type authenticate;\ntype response;\nattrs url http://localhost/;\ntype deny;\n", applet.get_output());
	}

	@Test
	public void lastCharPosStepsBackOverWideCharacters() {
		// Expects 4 for an ASCII character and 3 for the non-ASCII one, both with position 5.
		assertEquals(4, applet.lastCharPos("a", 5));
		assertEquals(3, applet.lastCharPos("\u4e2d", 5));
	}

	@Test
	public void aVendorPlugInSetsTheFlagInThePageWindow() {
		// No script has run in the window at first; with java.vendor set to the string below, init
		// is expected to run flag=true. The property is restored in finally so later tests see the
		// real vendor.
		assertEquals(Arrays.asList(new String[0]), JSObject.getWindow(applet).getScripts());
		String vendor = System.getProperty("java.vendor");
		System.setProperty("java.vendor", "Sun Microsystems Inc.");
		try {
			applet.init();
		} finally {
			System.setProperty("java.vendor", vendor);
		}
		assertEquals(Arrays.asList(new String[] { "flag=true" }), JSObject.getWindow(applet).getScripts());
	}
}
