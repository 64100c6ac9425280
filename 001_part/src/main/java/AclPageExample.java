/**
 * Does the page's part, as its JavaScript would: loads the applet, reads and edits the sample ACL
 * through it, then prints the ACL text.
 */
public class AclPageExample {

	public static void main(String[] args) {
		AclApplet applet = new AclApplet();
		applet.init();
		System.out.println("users: " + applet.get_users());
		System.out.println("group: " + applet.get_group());
		System.out.println("evil expression: " + applet.if_exprEvil());
		System.out.println("authentication: " + applet.get_usergroup() + " " + applet.get_auth_database() + " " + applet.get_auth_method());
		System.out.println("redirect: " + applet.get_redirect());
		System.out.println("row 1 active: " + applet.setActive(1));
		System.out.println("row 1 allows: " + applet.if_allow() + "; hosts: " + applet.get_ipdns());
		applet.set_dns("*.org");
		System.out.println("row 1 moved up: " + applet.moveUpACE(1));
		System.out.println("new row: " + applet.addnewACE());
		applet.toggle_Rights("read");
		applet.set_user("bob, carol");
		System.out.println("new row text:\n" + applet.get_current_text());
		System.out.println("lastCharPos(\"a\", 5): " + applet.lastCharPos("a", 5));
		System.out.println(applet.get_output());
	}
}
