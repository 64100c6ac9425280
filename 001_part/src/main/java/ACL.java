/*
 * Parses ACL text into a list of typed entries, lets a caller edit them, and writes the text back
 * through outputSelf in a fixed statement order. parse_acl fills entries and resets the two row
 * positions. Every row method works on rows(), the allow and deny entries filtered out of entries
 * afresh on each call, so current and active index that filtered list and stay valid when
 * authenticate or response entries are inserted. The current row's expression is read by splitting
 * exprs into terms, and set_field rewrites it in one fixed form when every term is a plain field
 * "=". The authenticate entry's exprs is handled as an ordered map of key=value pairs.
 */
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * An access control list as text: "version" and "name", then entries, each started by a "type"
 * statement. The allow and deny entries are the rows that the page edits, one at a time (the
 * current row); the authenticate and response entries hold ACL-wide settings.
 */
public class ACL {

	/** The expression attributes that the page edits as fields, in their parts. */
	private static final String[][] PARTS = { { "user", "group" }, { "ip", "dns" }, { "program" } };
	/**
	 * The attributes that evil accepts; a term on any other attribute, or with an empty attribute
	 * left by stray characters, makes the expression evil.
	 */
	private static final List FIELDS = Arrays.asList(new String[] { "user", "group", "program", "ip", "dns" });

	/** One entry: its type and the statements that follow it. */
	private static class Entry {
		String type;
		/**
		 * attrs and exprs stay null when absent so that output skips their lines; exprs is kept as
		 * read, line breaks included, so an unedited entry writes back unchanged.
		 */
		String attrs;
		String exprs;
		boolean absolute;
		/**
		 * Rights in order, written as one comma-separated statement only when the list is not
		 * empty; toggle_Rights appends new ones at the end.
		 */
		Vector rights = new Vector();

		Entry(String type) {
			this.type = type;
		}

		boolean isRow() {
			return "allow".equals(type) || "deny".equals(type);
		}

		/**
		 * The statements come out as type, attrs, absolute, rights, exprs, whatever order they
		 * were read in; absolute appears only when true, so a false absolute statement is dropped.
		 */
		void output(StringBuffer out) {
			line(out, "type", type);
			line(out, "attrs", attrs);
			if (absolute)
				line(out, "absolute", "true");
			if (!rights.isEmpty())
				line(out, "rights", join(rights, ", "));
			line(out, "exprs", exprs);
		}
	}

	String version;
	String name;
	Vector entries = new Vector();
	/** Row numbers, counted among the allow and deny entries only. */
	int current = 0;
	/**
	 * The row that deleteACE removes and if_active reports, while current is the row the setting
	 * methods read and change. setACEPosition and set_active each move one of them; parse_acl,
	 * addnewACE, deleteACE and swap set both.
	 */
	int active = 0;

	/**
	 * Splits on ";" outside double quotes, then each statement at its first white space into
	 * keyword and value, so "version 3.0" gives version and 3.0 and a one-word statement gets "".
	 * A type statement starts a new entry that the following statements fill. Unknown keywords,
	 * and statements other than version and name that come before any type, are skipped. A
	 * repeated statement overwrites the earlier one.
	 */
	public void parse_acl(String text) {
		Entry entry = null;
		for (Iterator it = split(text, ";").iterator(); it.hasNext();) {
			String[] statement = ((String) it.next()).split("\\s+", 2);
			String keyword = statement[0];
			String value = statement.length > 1 ? statement[1] : "";
			if (keyword.equals("version"))
				version = value;
			else if (keyword.equals("name"))
				name = value;
			else if (keyword.equals("type"))
				entries.add(entry = new Entry(value));
			else if (entry == null)
				continue;
			else if (keyword.equals("attrs"))
				entry.attrs = value;
			else if (keyword.equals("exprs"))
				entry.exprs = value;
			else if (keyword.equals("absolute"))
				entry.absolute = value.equals("true");
			else if (keyword.equals("rights"))
				entry.rights = split(value, ",");
		}
		// Both positions go back to the first row, since indexes kept from before parsing need not
		// fit the new rows.
		current = active = 0;
	}

	/**
	 * The version and name lines are left out when they were never set; the entries follow in list
	 * order.
	 */
	public String outputSelf() {
		StringBuffer out = new StringBuffer();
		line(out, "version", version);
		line(out, "name", name);
		for (Iterator it = entries.iterator(); it.hasNext();)
			((Entry) it.next()).output(out);
		return out.toString();
	}

	// Rows

	private Vector rows() {
		// Built anew on each call, so it reflects every insert, removal and swap on entries, at
		// the cost of a full scan per row operation.
		Vector rows = new Vector();
		for (Iterator it = entries.iterator(); it.hasNext();) {
			Entry entry = (Entry) it.next();
			if (entry.isRow())
				rows.add(entry);
		}
		return rows;
	}

	/** The current row, or null when there are no rows. */
	private Entry row() {
		Vector rows = rows();
		// current is never negative, because each setter goes through isRow or clamps at 0, so
		// only the upper bound needs a check; after the last row is deleted current is 0 and this
		// returns null.
		return current < rows.size() ? (Entry) rows.get(current) : null;
	}

	private boolean isRow(int pos) {
		return pos >= 0 && pos < rows().size();
	}

	/**
	 * An out-of-range position returns false and leaves current as it was.
	 */
	public boolean setACEPosition(int pos) {
		if (!isRow(pos))
			return false;
		current = pos;
		return true;
	}

	public boolean set_active(int pos) {
		if (!isRow(pos))
			return false;
		active = pos;
		return true;
	}

	public boolean if_active(int pos) {
		return isRow(pos) && pos == active;
	}

	/**
	 * The new entry goes at the end of entries, so it is also the last row and its index is
	 * rows().size() - 1; with rights all and no expression it writes only its type and rights
	 * statements.
	 */
	public boolean addnewACE() {
		Entry entry = new Entry("allow");
		entry.rights.add("all");
		entries.add(entry);
		current = active = rows().size() - 1;
		return true;
	}

	public boolean deleteACE() {
		Vector rows = rows();
		if (rows.isEmpty())
			return false;
		// Removes the active row, not the current one; Entry has no equals of its own, so remove
		// matches this very object. The position then stays at the same index, which now holds the
		// following row, or steps back when the last row went: with three rows and active 2, size
		// - 2 is 1, so row 1 becomes active; with one row min gives -1 and max lifts it to 0 in an
		// empty list.
		entries.remove(rows.get(active));
		current = active = Math.max(0, Math.min(active, rows.size() - 2));
		return true;
	}

	public boolean moveUpACE(int pos) {
		return swap(pos, pos - 1);
	}

	public boolean moveDownACE(int pos) {
		return swap(pos, pos + 1);
	}

	/** Swaps row pos with row to, which becomes the current and active row. */
	private boolean swap(int pos, int to) {
		if (!isRow(pos) || !isRow(to))
			return false;
		Vector rows = rows();
		// from must be found before the first set: afterwards the moved entry sits in entries
		// twice and indexOf would return the first copy. Only the two rows trade places, and any
		// authenticate or response entry between them stays where it is.
		int from = entries.indexOf(rows.get(pos));
		entries.set(entries.indexOf(rows.get(to)), rows.get(pos));
		entries.set(from, rows.get(to));
		current = active = to;
		return true;
	}

	// The current row's settings

	public boolean if_allow() {
		Entry row = row();
		return row != null && "allow".equals(row.type);
	}

	public void toggle_allow() {
		Entry row = row();
		if (row != null)
			row.type = "allow".equals(row.type) ? "deny" : "allow";
	}

	public boolean if_absolute() {
		Entry row = row();
		return row != null && row.absolute;
	}

	public void toggle_absolute() {
		Entry row = row();
		if (row != null)
			row.absolute = !row.absolute;
	}

	public void setRights(String text) {
		Entry row = row();
		if (row != null)
			row.rights = split(text, ",");
	}

	public void toggle_Rights(String right) {
		Entry row = row();
		// remove returns false when the right was absent, which is the signal to add it, so each
		// call flips membership; an added right goes to the end of the list.
		if (row != null && !row.rights.remove(right))
			row.rights.add(right);
	}

	public boolean if_rights(String right) {
		Entry row = row();
		return row != null && row.rights.contains(right);
	}

	public String get_rawtext() {
		Entry row = row();
		return row == null || row.exprs == null ? "" : row.exprs;
	}

	public void set_rawtext(String text) {
		Entry row = row();
		// Blank text becomes null so that output drops the exprs line; any other text is stored
		// trimmed, with no check of its syntax.
		if (row != null)
			row.exprs = text.trim().length() == 0 ? null : text.trim();
	}

	public String get_current_text() {
		Entry row = row();
		StringBuffer out = new StringBuffer();
		if (row != null)
			row.output(out);
		return out.toString();
	}

	// The current row's expression

	/**
	 * The terms of the current row's expression, each {attribute, operator, values}: terms are
	 * "attribute op value[, value...]" joined by and/or, with parentheses; quotes are dropped.
	 */
	private Vector terms() {
		Vector terms = new Vector();
		String text = get_rawtext();
		int n = text.length();
		int i = 0;
		while (i < n) {
			char c = text.charAt(i);
			// Parentheses are skipped, not tracked, so grouping is lost and the terms come out
			// flat in text order.
			if (Character.isWhitespace(c) || c == '(' || c == ')') {
				i++;
				continue;
			}
			int start = i;
			// An attribute ends at an operator, comma, quote or parenthesis as well as at white
			// space, so "user=XYZ" splits without spaces; it is empty when the text starts with
			// one of those characters.
			i = word(text, i, "()=!<>,\"");
			String attr = text.substring(start, i);
			// and/or are connectives in any letter case; i already points past the word, so the
			// loop simply goes on.
			if (attr.equalsIgnoreCase("and") || attr.equalsIgnoreCase("or"))
				continue;
			start = i = blank(text, i);
			// The operator is the whole run of = ! < > characters, so "=", "!=", ">=" and ">" each
			// read as one; it is empty when none follows.
			while (i < n && "=!<>".indexOf(text.charAt(i)) >= 0)
				i++;
			String op = text.substring(start, i);
			Vector values = new Vector();
			while (true) {
				i = blank(text, i);
				// A quoted value runs to the next quote, commas and spaces included, and an
				// unclosed quote runs to the end: program = "ftp, http" gives the single value
				// ftp, http.
				if (i < n && text.charAt(i) == '"') {
					int end = text.indexOf('"', i + 1);
					end = end < 0 ? n : end;
					values.add(text.substring(i + 1, end));
					i = Math.min(end + 1, n);
				} else {
					start = i;
					// An unquoted value may contain = < > or ! but stops at white space, a comma
					// or a parenthesis.
					i = word(text, i, "(),");
					values.add(text.substring(start, i));
				}
				// Another value follows only when the next non-blank character is a comma:
				// "user=XYZ, alice or" gives user, =, [XYZ, alice] and leaves "or" for the outer
				// loop. Each pass moves i forward, so even stray characters end the loop.
				int next = blank(text, i);
				if (next >= n || text.charAt(next) != ',')
					break;
				i = next + 1;
			}
			terms.add(new Object[] { attr, op, values });
		}
		return terms;
	}

	/** The values of every "=" term of the attribute, in order. */
	private static Vector values(Vector terms, String attr) {
		// Only "=" terms count, so user != X adds nothing; terms on the same attribute in separate
		// places are merged in text order.
		Vector found = new Vector();
		for (Iterator it = terms.iterator(); it.hasNext();) {
			Object[] term = (Object[]) it.next();
			if (attr.equals(term[0]) && "=".equals(term[1]))
				found.addAll((Vector) term[2]);
		}
		return found;
	}

	public String get_users() {
		return join(values(terms(), "user"), ", ");
	}

	public String get_group() {
		return join(values(terms(), "group"), ", ");
	}

	public String get_programs() {
		return join(values(terms(), "program"), ", ");
	}

	public String get_ip() {
		return join(values(terms(), "ip"), ", ");
	}

	public String get_dns() {
		return join(values(terms(), "dns"), ", ");
	}

	/**
	 * The ip values come before the dns values, whatever their order in the text.
	 */
	public String get_ipdns() {
		Vector terms = terms();
		Vector values = values(terms, "ip");
		values.addAll(values(terms, "dns"));
		return join(values, ", ");
	}

	/** True when the expression is more than the fields can show: another attribute or operator. */
	public boolean if_exprEvil() {
		return evil(terms());
	}

	/**
	 * An empty or absent expression has no terms and is not evil, so its fields can be filled in.
	 */
	private static boolean evil(Vector terms) {
		for (Iterator it = terms.iterator(); it.hasNext();) {
			Object[] term = (Object[]) it.next();
			if (!FIELDS.contains(term[0]) || !"=".equals(term[1]))
				return true;
		}
		return false;
	}

	public void set_user(String text) {
		set_field("user", text);
	}

	public void set_group(String text) {
		set_field("group", text);
	}

	public void set_programs(String text) {
		set_field("program", text);
	}

	public void set_ip(String text) {
		set_field("ip", text);
	}

	public void set_dns(String text) {
		set_field("dns", text);
	}

	/**
	 * Replaces the values of one attribute and writes the expression again, part by part (users
	 * and groups, hosts, programs); an evil expression is left alone.
	 */
	private void set_field(String attr, String text) {
		Entry row = row();
		// The terms are read before any change so that the other fields keep their values; with no
		// row or an evil expression nothing is written.
		Vector terms = terms();
		if (row == null || evil(terms))
			return;
		Vector parts = new Vector();
		for (int p = 0; p < PARTS.length; p++) {
			Vector part = new Vector();
			for (int f = 0; f < PARTS[p].length; f++) {
				String field = PARTS[p][f];
				// The new text is split on commas outside quotes; an empty text clears the field.
				Vector values = field.equals(attr) ? split(text, ",") : values(terms, field);
				// All of a field's values are joined into one quoted value, which terms reads back
				// as a single value: after set_group("eng, ops") get_group returns eng, ops.
				if (!values.isEmpty())
					part.add(field + " = \"" + join(values, ", ") + "\"");
			}
			// Two fields in a part are joined by or inside parentheses, one is written bare, and a
			// part with none is dropped; the parts are joined by and. User bob, group eng and
			// program ftp give (user = "bob" or group = "eng") and program = "ftp".
			if (part.size() > 1)
				parts.add("(" + join(part, " or ") + ")");
			else if (part.size() == 1)
				parts.add(part.get(0));
		}
		// When every field is empty exprs becomes null and the exprs line disappears from the
		// output.
		row.exprs = parts.isEmpty() ? null : join(parts, " and ");
	}

	// ACL-wide settings

	private Entry entry(String type) {
		// The first entry of the type wins; later entries of the same type are never read or
		// written through here.
		for (Iterator it = entries.iterator(); it.hasNext();) {
			Entry entry = (Entry) it.next();
			if (type.equals(entry.type))
				return entry;
		}
		return null;
	}

	private String attrs(String type) {
		Entry entry = entry(type);
		return entry == null || entry.attrs == null ? "" : entry.attrs;
	}

	public boolean if_authenticate() {
		return entry("authenticate") != null;
	}

	public String get_usergroup() {
		return attrs("authenticate");
	}

	/** The key=value pairs of the authenticate entry's exprs, quotes dropped. */
	private Map auth_pairs() {
		// Split on white space outside quotes, so prompt="Enter password" stays one pair; pieces
		// without "=" or starting with it are dropped. LinkedHashMap keeps text order, and a
		// repeated key keeps its first place with its last value.
		Map pairs = new LinkedHashMap();
		Entry auth = entry("authenticate");
		if (auth != null && auth.exprs != null)
			for (Iterator it = split(auth.exprs, " \t\r\n").iterator(); it.hasNext();) {
				String pair = (String) it.next();
				int eq = pair.indexOf('=');
				if (eq > 0)
					pairs.put(pair.substring(0, eq), unquote(pair.substring(eq + 1)));
			}
		return pairs;
	}

	private void set_auth_pairs(Entry auth, Map pairs) {
		StringBuffer exprs = new StringBuffer();
		for (Iterator it = pairs.entrySet().iterator(); it.hasNext();) {
			Map.Entry pair = (Map.Entry) it.next();
			String value = (String) pair.getValue();
			if (exprs.length() > 0)
				exprs.append(' ');
			// A value is quoted when it is empty or holds white space, which auth_pairs needs to
			// split it back: Enter password is written prompt="Enter password" and an empty value
			// as key="".
			exprs.append(pair.getKey()).append('=').append(value.matches("\\S+") ? value : "\"" + value + "\"");
		}
		auth.exprs = exprs.toString();
	}

	private String auth_value(String key) {
		String value = (String) auth_pairs().get(key);
		return value == null ? "" : value;
	}

	public String get_auth_database() {
		return auth_value("database");
	}

	public String get_auth_method() {
		return auth_value("method");
	}

	public String get_auth_prompt() {
		return auth_value("prompt");
	}

	public void set_authenticate(String usergroup, String database, String method) {
		// The pairs are read before the entry may be created, so an existing prompt is kept and
		// written after database and method; a new authenticate entry goes to the front, which
		// leaves row indexes unchanged.
		Map pairs = auth_pairs();
		Entry auth = entry("authenticate");
		if (auth == null)
			entries.add(0, auth = new Entry("authenticate"));
		auth.attrs = usergroup;
		pairs.put("database", database);
		pairs.put("method", method);
		set_auth_pairs(auth, pairs);
	}

	public void set_auth_prompt(String text) {
		Entry auth = entry("authenticate");
		if (auth == null)
			return;
		Map pairs = auth_pairs();
		pairs.put("prompt", text);
		set_auth_pairs(auth, pairs);
	}

	public boolean if_redirect() {
		return entry("response") != null;
	}

	public String get_redirect() {
		return attrs("response");
	}

	public void set_redirect(String kind, String target) {
		Entry response = entry("response");
		if (response == null)
			entries.add(entries.indexOf(entry("authenticate")) + 1, response = new Entry("response"));
		response.attrs = kind + " " + target;
	}

	// Text helpers

	private static void line(StringBuffer out, String keyword, String value) {
		// A null value writes nothing, which keeps absent statements out of the text.
		if (value != null)
			out.append(keyword).append(' ').append(value).append(";\n");
	}

	private static String join(Vector items, String separator) {
		StringBuffer out = new StringBuffer();
		for (int i = 0; i < items.size(); i++)
			out.append(i > 0 ? separator : "").append(items.get(i));
		return out.toString();
	}

	/** Splits text at the separators outside double quotes; pieces are trimmed, empty ones dropped. */
	private static Vector split(String text, String separators) {
		Vector pieces = new Vector();
		boolean quoted = false;
		int start = 0;
		for (int i = 0; i <= text.length(); i++) {
			if (i == text.length() || (!quoted && separators.indexOf(text.charAt(i)) >= 0)) {
				// A piece ends at a separator outside quotes or at the end of the text, and its
				// quote characters stay in it: splitting a, "b, c", on commas gives a and "b, c",
				// the empty trailing piece dropped.
				String piece = text.substring(start, i).trim();
				if (piece.length() > 0)
					pieces.add(piece);
				start = i + 1;
			} else if (text.charAt(i) == '"')
				quoted = !quoted;
		}
		return pieces;
	}

	private static String unquote(String value) {
		// Only a value at least two characters long that both starts and ends with a quote loses
		// one pair, so a lone quote is kept.
		return value.length() > 1 && value.startsWith("\"") && value.endsWith("\"") ? value.substring(1, value.length() - 1) : value;
	}

	/** The end of the word at i: up to white space or one of the stop characters. */
	private static int word(String text, int i, String stops) {
		while (i < text.length() && !Character.isWhitespace(text.charAt(i)) && stops.indexOf(text.charAt(i)) < 0)
			i++;
		return i;
	}

	/** The first position at or after i that is not white space. */
	private static int blank(String text, int i) {
		while (i < text.length() && Character.isWhitespace(text.charAt(i)))
			i++;
		return i;
	}
}
