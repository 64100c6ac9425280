package com.meltatra.ias.tools.common.dd.ejb;

import com.meltatra.ias.tools.common.dd.SecurityRoleMapping;
import com.meltatra.ias.tools.common.dd.SunBaseBean;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Vector;

import org.netbeans.modules.schema2beans.BaseBean;
import org.netbeans.modules.schema2beans.BeanComparator;
import org.netbeans.modules.schema2beans.Common;
import org.netbeans.modules.schema2beans.GenBeans;
import org.netbeans.modules.schema2beans.GraphManager;
import org.netbeans.modules.schema2beans.Schema2BeansException;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class SunEjbJar extends SunBaseBean implements java.io.Serializable {
	/**
	 * Registry of BeanComparators. Each Comparator in the Vector is called each time a bean property
	 * value is set, and after the set has taken place.
	 */
 	static Vector comparators = new Vector();

	public static final String SECURITY_ROLE_MAPPING = "SecurityRoleMapping";	// NOI18N
  
	public static final String ENTERPRISE_BEANS = "EnterpriseBeans";	// NOI18N

	static Class sunEjbJarClass;

	static Class securityRoleMappingClass;
	static Class enterpriseBeansClass;

	/**
	 * A "kit" constructor - calls initFromNode with Common.USE_DEFAULT_VALUES
	 * to create bean graph from scratch.
	 */
	public SunEjbJar() {
		this(null, Common.USE_DEFAULT_VALUES);
	}

	/**
	 * Create a bean graph from an existing DOM tree.
	 *
	 * @param doc - DOM tree document root
	 * @param options - bit flags to indicate optional behavior
	 */
	 public SunEjbJar(Node doc, int options) {
		// Properties are built without default values, because the content comes from the DOM
		// tree, or from a new root when doc is null. Both initOptions and initFromNode call
		// initialize, so it runs twice per construction.
		this(Common.NO_DEFAULT_VALUES);

		try {
		    initFromNode(doc, options);
		} catch (Schema2BeansException e) {
			// The checked schema2beans exception becomes unchecked, so callers of the constructor
			// need not declare it.
			throw new RuntimeException (e.getMessage());
		}
	}

	/**
	 * Attaches this bean to the root element of the given DOM tree, creating
	 * a new root node when none is given, and then calls initialize(options).
	 */
	protected void initFromNode(Node doc, int options) throws Schema2BeansException {
		// Check doc root element.
		if (doc == null) {
			// A null doc means a new, empty graph, so a fresh sun-ejb-jar root element is created
			// here.
			doc = GraphManager.createRootElementNode("sun-ejb-jar");	// NOI18N
			if (doc == null) {
				throw new Schema2BeansException(
					Common.getMessage("CantCreateDOMRoot_msg", "sun-ejb-jar"));	// NOI18N
			}
		}
		Node n = GraphManager.getElementNode("sun-ejb-jar",	// NOI18N
			doc);
		// n is null when the document's root is not a sun-ejb-jar element, and the error names the
		// node that was found instead.
		if (n == null) {
			throw new Schema2BeansException(
				Common.getMessage("DocRootNotInDOMGraph_msg", "sun-ejb-jar", doc.getFirstChild().getNodeName()));	// NOI18N
		}

		// The document is handed to the graph manager before the root bean is bound to its
		// element.
		graphManager.setXmlDocument(doc);

		// Create this bean root
		this.createBean(n, graphManager());
		initialize(options);
	}

	/**
	 * A "kit" constructor that is used by subclasses, allows opening up a bean
	 * as another graph root
	 */
	public SunEjbJar(int options) {
		// The version 1.0.8 given here must match the one passed to init in readObject, or a
		// deserialized bean would report a different version than a constructed one.
		super(comparators, new GenBeans.Version(1, 0, 8));
		initOptions(options);
   	}

	protected void initOptions(int options) {
		// Properties
		this.graphManager = new GraphManager(this);
		// Each class lookup is cached in a static field, so classForName runs only while that
		// field is still null.
		this.createRoot("sun-ejb-jar", "SunEjbJar", Common.TYPE_1 | Common.TYPE_BEAN,
			sunEjbJarClass != null? sunEjbJarClass:
			(sunEjbJarClass = classForName("com.meltatra.ias.tools.common.dd.ejb.SunEjbJar")));	// NOI18N
		this.createProperty("security-role-mapping", 
				SECURITY_ROLE_MAPPING,
				Common.TYPE_0_N | Common.TYPE_BEAN | Common.TYPE_KEY,
				securityRoleMappingClass != null? securityRoleMappingClass:
				(securityRoleMappingClass = classForName("com.meltatra.ias.tools.common.dd.SecurityRoleMapping")));	// NOI18N

		this.createProperty("enterprise-beans", 
				ENTERPRISE_BEANS,
				Common.TYPE_1 | Common.TYPE_BEAN | Common.TYPE_KEY,
				enterpriseBeansClass != null? enterpriseBeansClass:
				(enterpriseBeansClass = classForName("com.meltatra.ias.tools.common.dd.ejb.EnterpriseBeans")));	// NOI18N
		this.initialize(options);
	}

	/**
	 * Called by the constructors after the versioned root bean is initialized.
	 */
	void initialize(int options) {
	}

	// This attribute is an array, possibly empty
	public void setSecurityRoleMapping(int index, SecurityRoleMapping value) {
        setValue(SECURITY_ROLE_MAPPING, index, value);
    }

	// Return the element at the given index
	public SecurityRoleMapping getSecurityRoleMapping(int index) {
        return (SecurityRoleMapping)getValue(SECURITY_ROLE_MAPPING, index);
    }

	// This attribute is an array, possibly empty
	public void setSecurityRoleMapping(SecurityRoleMapping[] value) {
        setValue(SECURITY_ROLE_MAPPING, value);
    }

	// Return all elements
	public SecurityRoleMapping[] getSecurityRoleMapping() {
        return (SecurityRoleMapping[]) getValues(SECURITY_ROLE_MAPPING);
    }

	// Return the number of elements
	public int sizeSecurityRoleMapping() {
        return size(SECURITY_ROLE_MAPPING);
    }

	// Add an element and return its position
	public int addSecurityRoleMapping(com.meltatra.ias.tools.common.dd.SecurityRoleMapping value) { 
    	return addValue(SECURITY_ROLE_MAPPING, value); 
    }

	// Remove an element using its reference
	// Returns the index the element had
	public int removeSecurityRoleMapping(com.meltatra.ias.tools.common.dd.SecurityRoleMapping value) {
        return removeValue(SECURITY_ROLE_MAPPING, value);
    }

	public void setEnterpriseBeans(com.meltatra.ias.tools.common.dd.ejb.EnterpriseBeans value) {
        setValue(ENTERPRISE_BEANS, value);
    }

	public com.meltatra.ias.tools.common.dd.ejb.EnterpriseBeans getEnterpriseBeans() {
        return (EnterpriseBeans)getValue(ENTERPRISE_BEANS);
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
		// The comparator list is static, so adding one affects every SunEjbJar instance, not just
		// one bean.
		comparators.add(c);
	}

	public static void removeComparator(BeanComparator c) {
		comparators.remove(c);
	}

    /**
     * Create a bean tree from a DOM node or input stream.
     *
     * @return a Graph object.
	 * @exception RuntimeException when a Schema2BeansException is trapped.
     */
	public static SunEjbJar createGraph(Node n) {
		return new SunEjbJar(n, Common.NO_DEFAULT_VALUES);
	}
	public static SunEjbJar createGraph(InputStream in) {
		// By default the XML is parsed without validation.
		return createGraph(in, false);
	}
	public static SunEjbJar createGraph(InputStream in, boolean validate) {
		try {
			Document doc = GraphManager.createXmlDocument(in, validate);
			return createGraph(doc);
		} catch (Exception e) {
			// Any failure, whether in parsing, validation or binding, ends up as a
			// RuntimeException carrying only the message text.
			throw new RuntimeException (Common.getMessage("DOMGraphCreateFailed_msg", e.getMessage()));
		}
	}


    /**
     * Supply a new, empty bean
     *
     * @return a Graph object.
     */
	public static SunEjbJar createGraph() {
		return new SunEjbJar();
	}

    /**
     * Custom serialization: the whole bean graph is written as its XML text
     * and rebuilt from that text when read back.
     */	
    private void writeObject(ObjectOutputStream os) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        write(bos);
        // writeUTF caps the encoded text at 65535 bytes, so an XML form larger than that fails
        // with an IOException. readObject must read exactly this one string back.
        os.writeUTF(bos.toString("UTF-8"));
    }

    /**
     * Deserialization does not run this class's constructors, so the comparators and version are
     * set again here before the graph is rebuilt.
     */
    private void readObject(ObjectInputStream is) throws IOException, ClassNotFoundException {
        try {
            init(comparators, new GenBeans.Version(1, 0, 8));

            // synchronize with writeObject
            String str = is.readUTF();

            // create and populate graph
            Document domTree = GraphManager.createXmlDocument(new ByteArrayInputStream(str.getBytes("UTF-8")),
                                                          false);
            // initOptions must run before initFromNode: it creates the graphManager and the
            // property table that initFromNode uses to attach the document and bind the root bean.
            initOptions(Common.NO_DEFAULT_VALUES);
            initFromNode(domTree, Common.NO_DEFAULT_VALUES);
		} catch (Schema2BeansException e) {
			throw new RuntimeException (e.getMessage());
		}
    }

	public void dump(StringBuffer str, String indent){
		BaseBean n;
		str.append(indent);
		str.append("SecurityRoleMapping["+this.sizeSecurityRoleMapping()+"]");	// NOI18N
		// Null entries still get a numbered line, printed as "null" rather than skipped.
		for(int i=0; i<this.sizeSecurityRoleMapping(); i++)
		{
			str.append(indent+"\t");	// NOI18N
			str.append("#"+i+":");	// NOI18N
			n = this.getSecurityRoleMapping(i);
			if(n!=null)
				n.dump(str, indent+"\t");	// NOI18N
			else
				str.append(indent+"\tnull");	// NOI18N
			dumpAttributes(SECURITY_ROLE_MAPPING, i, str, indent);			
		}
	
		str.append(indent);
		str.append("EnterpriseBeans");	// NOI18N
		n = this.getEnterpriseBeans();
		if(n!=null)
			n.dump(str, indent+"\t");	// NOI18N
		else
			str.append(indent+"\tnull");	// NOI18N
		// The single-valued property always uses index 0 for its attributes.
		dumpAttributes(ENTERPRISE_BEANS, 0, str, indent);			

	}
	public String dumpBeanNode(){
		StringBuffer str = new StringBuffer();
		str.append("SunEjbJar\n");	// NOI18N
		// The indent starts with a newline, so each appended label begins on its own line.
		this.dump(str, "\n  ");	// NOI18N
        return str.toString();
	}

	static Class classForName(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException e) {
			// This is rethrown as an Error, which lets the static class caches be filled inside
			// expressions without a checked exception.
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
