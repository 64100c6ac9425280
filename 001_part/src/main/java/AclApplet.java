/*
 * An applet that keeps one ACL object and passes each public call straight to it, returning that
 * object's result unchanged. On start-up, init fills the ACL by parsing a built-in sample rule
 * text, then sets a script variable in the host page for certain Java vendors. initACL swaps in a
 * new ACL parsed from caller-supplied text. orgACL is null until init or initACL has run, so any
 * delegating method called before then throws a NullPointerException.
 */
import java.applet.Applet;

import netscape.javascript.JSObject;

// This applet class is a wrapper around the ACL class, exposing its
// operations to the page's JavaScript.

public class AclApplet extends Applet {
	
	/**
	 * The only state in the applet; every delegating method reads it, and init and initACL replace
	 * it.
	 */
	ACL orgACL = null;
	
	public boolean addnewACE(){
		return orgACL.addnewACE();
	}
	
	public boolean moveUpACE(int pos){
		return orgACL.moveUpACE(pos);	
	}
	
	public boolean moveDownACE(int pos){
		return orgACL.moveDownACE(pos);	
	}
	
     public void init() {

	// Start with a sample ACL
	String acl_file = 
"version 3.0;\n" +
"name /foo/index.html;\n" +
"type authenticate;\n" +
"attrs user,group;\n" +
"exprs database=ldap method=basic;\n" +
"type response;\n" +
"attrs file temp.html;\n" +
"type allow;\n" +
"absolute true;\n" +
"rights read, write;\n" +
"exprs (user=XYZ, alice or\n" +
" group = eng or\n" +
" user=\"ABC\")and\n" +
"(timeofday > 1900);\n" +
"type deny;\n" +
"rights all;\n" +
"exprs (ip = *.123 or dns = *.com);";	
		// A fresh ACL is built before parsing so the sample text is not merged into any earlier
		// content.
		orgACL = new ACL();
		orgACL.parse_acl(acl_file);

        // The vendor string is matched by substring, so a vendor naming both Netscape and Sun
        // would pass both checks and evaluate the script twice.
        if (System.getProperty("java.vendor").indexOf("Netscape") >= 0) {
        	
        	JSObject winObj = JSObject.getWindow(this);
        	// Evaluates flag=true in the page's window, setting that global script variable.
        	winObj.eval("flag=true");
        }
        
        if (System.getProperty("java.vendor").indexOf("Sun") >= 0) {
        	
        	System.out.println("We are using JPI/JRE from Sun");
        	
        	JSObject winObj = JSObject.getWindow(this);
        	winObj.eval("flag=true");
        }
        
     }

	public String get_rawtext() {
		return orgACL.get_rawtext() ;
	}

	public String get_output() {
		return orgACL.outputSelf();
	}

	public void set_rawtext(String content) {
		orgACL.set_rawtext(content);
	}

	public String get_ip() {
		return orgACL.get_ip();
	}

	public void set_ip(String text){
		orgACL.set_ip(text) ;
	}

	public String get_dns() {
		return orgACL.get_dns() ;
	}

	public void set_dns(String text) {
		orgACL.set_dns(text);
	}

	public String get_ipdns() {
		return orgACL.get_ipdns();
	}

	public void initACL(String text) {
		System.out.println("initACL is called");
		// Parses a copy of the caller's text rather than the passed reference itself.
		String t = new String(text);
		// Replacing orgACL discards the previous ACL and every edit made to it.
		orgACL = new ACL();
		orgACL.parse_acl(t);
	}	

	/** rights part */
	public void setRights(String text) {
		orgACL.setRights(text);
	}

	public String get_users() {
		return orgACL.get_users();
	}

	public void set_user(String text) {
		orgACL.set_user(text);
	}

	public String get_group() {
		return orgACL.get_group();
	}

	public void set_group(String text) {
		orgACL.set_group(text);
	}

	public String get_programs() {
		return orgACL.get_programs() ;
	}

	public void set_programs(String text) {
		orgACL.set_programs(text);
	}

	/** True: Allow; False: Deny */
	public void toggle_allow() {
		orgACL.toggle_allow();
	}

	public boolean if_allow() {
		return orgACL.if_allow() ;
	}
			
	public boolean if_authenticate() {
		return orgACL.if_authenticate();
	}
			
	/** True: Absolute; False: Relative */
	public void toggle_absolute() {
		orgACL.toggle_absolute();
	}

	/** True: Absolute; False: Relative */
	public boolean if_absolute() {
		return orgACL.if_absolute();
	}

	public void toggle_Rights(String text) {
		orgACL.toggle_Rights(text);
	}
				
	public boolean if_rights(String text) {
		return orgACL.if_rights(text);
	}

	public String get_current_text() {
		return orgACL.get_current_text();
	}

	public boolean if_active(int pos) {
		return orgACL.if_active(pos);
	}

	public void set_auth_prompt(String text) {
		orgACL.set_auth_prompt(text);
	}

	public String get_auth_prompt() {
		return orgACL.get_auth_prompt();
	}	

	public String get_auth_method() {
		return orgACL.get_auth_method() ;
	}

	public String get_auth_database() {
		return orgACL.get_auth_database();
	}

	public void set_authenticate(String usergroup, String database, String method) {
		orgACL.set_authenticate(usergroup,database,method);
	}
			
	public boolean if_redirect() {
		return orgACL.if_redirect();
	}

	public void set_redirect(String kind, String target) {
		orgACL.set_redirect(kind,target);
	}

	public String get_redirect() {
		return orgACL.get_redirect() ;
	}

	public String get_usergroup() {
		return orgACL.get_usergroup() ;
	}

	public boolean if_exprEvil() {
		return orgACL.if_exprEvil();
	}
		
	public boolean setActive(int pos) {
		// The ACE position is moved first and its boolean result is ignored; only set_active's
		// result reaches the caller.
		orgACL.setACEPosition(pos) ;
		return orgACL.set_active(pos);
	}
	
	public boolean setPosition(int pos) {
		return orgACL.setACEPosition(pos);
	}
	
	/** 
	* Returns pos - 2 if the string's last character is above 256,
	* otherwise pos - 1.
	*/
	public int lastCharPos(String s, int pos) {
		// An empty string throws StringIndexOutOfBoundsException here, because length() - 1 is -1.
		char last = s.charAt( s.length() - 1) ;
		// The cast to short makes chars at or above 0x8000 negative, so they fall to the pos - 1
		// branch; for example, 'é' (233) gives pos - 1, 0x4E2D (20013) gives pos - 2, and 0xFFFF
		// becomes -1 and gives pos - 1.
		short code = (short) last;	
		if (code > 256)
	 		return pos - 2 ;
		else
	 		return pos - 1 ;
	}
	
	public boolean deleteACE() {
		return orgACL.deleteACE();
	}
	
} // end of class
