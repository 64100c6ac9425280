package com.meltatra.ias.tools.common.dd.ejb;

import com.meltatra.ias.tools.common.dd.SunBaseBean;

import java.util.Vector;

import org.netbeans.modules.schema2beans.BeanComparator;
import org.netbeans.modules.schema2beans.Common;
import org.netbeans.modules.schema2beans.GenBeans;

public class TransportConfig extends SunBaseBean {
	/**
	 * Registry of BeanComparators. Each Comparator in the Vector is called each time a bean property
	 * value is set, and after the set has taken place.
	 */
 	static Vector comparators = new Vector();

	public static final String INTEGRITY = "Integrity";	// NOI18N
	public static final String CONFIDENTIALITY = "Confidentiality";	// NOI18N
	public static final String ESTABLISH_TRUST_IN_TARGET = "EstablishTrustInTarget";	// NOI18N
	public static final String ESTABLISH_TRUST_IN_CLIENT = "EstablishTrustInClient";	// NOI18N

	static Class stringClass;

	/**
	 * A "kit" constructor - uses Common.USE_DEFAULT_VALUES
	 * to create bean graph from scratch.
	 */
	public TransportConfig() {
		// No DOM node is taken here. The bean starts empty, with default values enabled.
		this(Common.USE_DEFAULT_VALUES);
	}

	/**
	 * A "kit" constructor that is used by subclasses, allows opening up a bean
	 * as another graph root
	 */
	public TransportConfig(int options) {
		// All four properties share the one stringClass cache. Only the first createProperty call
		// does the lookup. No root element or graph manager is created here, unlike SunEjbJar.
		super(comparators, new GenBeans.Version(1, 0, 8));
		// Properties
		this.createProperty("integrity", 
				INTEGRITY,
				Common.TYPE_1 | Common.TYPE_STRING | Common.TYPE_KEY,
				stringClass != null? stringClass:
				(stringClass = classForName("java.lang.String")));	// NOI18N
		this.createProperty("confidentiality", 
				CONFIDENTIALITY,
				Common.TYPE_1 | Common.TYPE_STRING | Common.TYPE_KEY,
				stringClass != null? stringClass:
				(stringClass = classForName("java.lang.String")));	// NOI18N
		this.createProperty("establish-trust-in-target", 
				ESTABLISH_TRUST_IN_TARGET,
				Common.TYPE_1 | Common.TYPE_STRING | Common.TYPE_KEY,
				stringClass != null? stringClass:
				(stringClass = classForName("java.lang.String")));	// NOI18N
		this.createProperty("establish-trust-in-client", 
				ESTABLISH_TRUST_IN_CLIENT,
				Common.TYPE_1 | Common.TYPE_STRING | Common.TYPE_KEY,
				stringClass != null? stringClass:
				(stringClass = classForName("java.lang.String")));	// NOI18N
		// initialize runs only after all four properties are defined, so an override can rely on
		// them.
		this.initialize(options);
	}

	/**
	 * Called by the constructors after the versioned root bean is initialized.
	 */
	void initialize(int options) {
	}

	public void setIntegrity(String value) {
        setValue(INTEGRITY, value);
    }

	public String getIntegrity() {
        return (String)getValue(INTEGRITY);
    }

	public void setConfidentiality(String value) {
        setValue(CONFIDENTIALITY, value);
    }

	public String getConfidentiality() {
        return (String)getValue(CONFIDENTIALITY);
    }

	public void setEstablishTrustInTarget(String value) {
        setValue(ESTABLISH_TRUST_IN_TARGET, value);
    }

	public String getEstablishTrustInTarget() {
        return (String)getValue(ESTABLISH_TRUST_IN_TARGET);
    }

	public void setEstablishTrustInClient(String value) {
        setValue(ESTABLISH_TRUST_IN_CLIENT, value);
    }

	public String getEstablishTrustInClient() {
        return (String)getValue(ESTABLISH_TRUST_IN_CLIENT);
    }

	/**
	 * Verifies the content of a bean. No checks are made; always succeeds.
	 *
	 * @return true
	 */
	public boolean verify() {
		return true;
	}

    /**
     * Add a Comparator to the list of comparators that get called during a set().
     */
	public static void addComparator(BeanComparator c) {
		// The list is static and shared by all TransportConfig instances.
		comparators.add(c);
	}

	public static void removeComparator(BeanComparator c) {
		comparators.remove(c);
	}

	public void dump(StringBuffer str, String indent){
		String s;
		str.append(indent);
		str.append("Integrity");	// NOI18N
		str.append(indent+"\t");	// NOI18N
		s = this.getIntegrity();
		// A null value is printed as <null>. Other values are trimmed, so surrounding whitespace
		// never shows, and each value line ends with a newline.
		str.append("<"+(s==null?"null":s.trim())+">\n");	// NOI18N
		// Every property here is single-valued, so attributes are always read at index 0.
		this.dumpAttributes(INTEGRITY, 0, str, indent);

		str.append(indent);
		str.append("Confidentiality");	// NOI18N
		str.append(indent+"\t");	// NOI18N
		s = this.getConfidentiality();
		str.append("<"+(s==null?"null":s.trim())+">\n");	// NOI18N
		this.dumpAttributes(CONFIDENTIALITY, 0, str, indent);

		str.append(indent);
		str.append("EstablishTrustInTarget");	// NOI18N
		str.append(indent+"\t");	// NOI18N
		s = this.getEstablishTrustInTarget();
		str.append("<"+(s==null?"null":s.trim())+">\n");	// NOI18N
		this.dumpAttributes(ESTABLISH_TRUST_IN_TARGET, 0, str, indent);

		str.append(indent);
		str.append("EstablishTrustInClient");	// NOI18N
		str.append(indent+"\t");	// NOI18N
		s = this.getEstablishTrustInClient();
		str.append("<"+(s==null?"null":s.trim())+">\n");	// NOI18N
		this.dumpAttributes(ESTABLISH_TRUST_IN_CLIENT, 0, str, indent);

	}
	public String dumpBeanNode(){
		StringBuffer str = new StringBuffer();
		str.append("TransportConfig\n");	// NOI18N
		// Starting the indent with a newline puts each property label on its own line.
		this.dump(str, "\n  ");	// NOI18N
        return str.toString();
	}

	static Class classForName(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException e) {
			// A missing class becomes a NoClassDefFoundError, so construction fails with an Error
			// rather than a checked exception.
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
