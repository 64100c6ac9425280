/*
 * Checks the SunEjbJar bean graph built from the sun-ejb-jar.xml resource. It covers reading the
 * file, building the same content in code and writing it as XML, a Java serialization round trip,
 * the text of dumpBeanNode, class-wide comparators used by merge, and refusal of a document with a
 * different root element. assertSample holds the shared expectation: one role mapping with two
 * principals and one group, and enterprise beans whose CMP resource has a JNDI name and a default
 * principal. Every round trip must come back to that.
 */
package com.meltatra.ias.tools.common.dd.ejb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.meltatra.ias.tools.common.dd.DefaultResourcePrincipal;
import com.meltatra.ias.tools.common.dd.SecurityRoleMapping;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.Test;
import org.netbeans.modules.schema2beans.BaseBean;
import org.netbeans.modules.schema2beans.BeanComparator;

public class SunEjbJarTest {

	/**
	 * Parses the resource found next to this class on the class path, giving a new graph on each
	 * call.
	 */
	static SunEjbJar sample() {
		return SunEjbJar.createGraph(SunEjbJarTest.class.getResourceAsStream("sun-ejb-jar.xml"));
	}

	static void assertSample(SunEjbJar jar) {
		assertEquals(1, jar.sizeSecurityRoleMapping());
		SecurityRoleMapping mapping = jar.getSecurityRoleMapping(0);
		assertEquals("manager", mapping.getRoleName());
		// Principal names are compared as an array, so their document order matters.
		assertArrayEquals(new String[] { "alice", "bob" }, mapping.getPrincipalName());
		assertArrayEquals(new String[] { "managers" }, mapping.getGroupName());
		EnterpriseBeans beans = jar.getEnterpriseBeans();
		assertEquals("orders.jar", beans.getName());
		assertEquals("jdbc/orders", beans.getCmpResource().getJndiName());
		assertEquals("dbuser", beans.getCmpResource().getDefaultResourcePrincipal().getName());
		assertEquals("dbsecret", beans.getCmpResource().getDefaultResourcePrincipal().getPassword());
	}

	@Test
	public void readsADescriptor() {
		assertSample(sample());
	}

	@Test
	public void buildsOneFromNothingAndWritesItAsXml() throws Exception {
		SunEjbJar jar = SunEjbJar.createGraph();
		// This mapping is added and then removed. removeSecurityRoleMapping returns the index it
		// held, 0 because it was added first, which leaves only the manager mapping and keeps
		// assertSample's count of one.
		SecurityRoleMapping dropped = new SecurityRoleMapping();
		dropped.setRoleName("dropped");
		SecurityRoleMapping mapping = new SecurityRoleMapping();
		mapping.setRoleName("manager");
		mapping.addPrincipalName("alice");
		mapping.addPrincipalName("bob");
		mapping.addGroupName("managers");
		jar.addSecurityRoleMapping(dropped);
		jar.addSecurityRoleMapping(mapping);
		assertEquals(0, jar.removeSecurityRoleMapping(dropped));
		DefaultResourcePrincipal principal = new DefaultResourcePrincipal();
		principal.setName("dbuser");
		principal.setPassword("dbsecret");
		CmpResource cmp = new CmpResource();
		cmp.setJndiName("jdbc/orders");
		cmp.setDefaultResourcePrincipal(principal);
		EnterpriseBeans beans = new EnterpriseBeans();
		beans.setName("orders.jar");
		beans.setCmpResource(cmp);
		jar.setEnterpriseBeans(beans);
		ByteArrayOutputStream xml = new ByteArrayOutputStream();
		// The written XML is parsed back rather than compared as text, so only the values have to
		// survive, not the formatting.
		jar.write(xml);
		assertSample(SunEjbJar.createGraph(new ByteArrayInputStream(xml.toByteArray())));
	}

	@Test
	public void serializesAndReadsBack() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// The graph passes through ObjectOutputStream, so SunEjbJar and every bean below it must
		// be Serializable.
		new ObjectOutputStream(bytes).writeObject(sample());
		assertSample((SunEjbJar) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject());
	}

	@Test
	public void dumpShowsTheValues() {
		String dump = sample().dumpBeanNode();
		// The whole dump is the failure message, so a mismatch shows the full text.
		assertTrue(dump, dump.startsWith("SunEjbJar\n\n  SecurityRoleMapping[1]"));
		for (String value : new String[] { "<manager>", "#1:", "<bob>", "<managers>", "<orders.jar>", "<jdbc/orders>", "<dbsecret>" })
			assertTrue(value, dump.contains(value));
	}

	@Test
	public void transportConfigAndCmpResourceStandAlone() {
		TransportConfig transport = new TransportConfig();
		transport.setIntegrity("REQUIRED");
		// The dump expected below shows <SUPPORTED>, so the surrounding spaces do not reach it.
		transport.setConfidentiality(" SUPPORTED ");
		transport.setEstablishTrustInClient("NONE");
		assertEquals("REQUIRED", transport.getIntegrity());
		// Properties appear in a fixed order rather than the order they were set.
		// EstablishTrustInTarget was never set and still shows, as <null>.
		assertEquals("TransportConfig\n\n  Integrity\n  \t<REQUIRED>\n\n  Confidentiality\n  \t<SUPPORTED>\n"
			+ "\n  EstablishTrustInTarget\n  \t<null>\n\n  EstablishTrustInClient\n  \t<NONE>\n", transport.dumpBeanNode());
		CmpResource cmp = new CmpResource();
		cmp.setJndiName("jdbc/orders");
		assertEquals("jdbc/orders", cmp.getJndiName());
		// An unset child bean prints as a bare null without angle brackets, and this dump has no
		// trailing newline.
		assertEquals("CmpResource\n\n  JndiName\n  \t<jdbc/orders>\n\n  DefaultResourcePrincipal\n  \tnull", cmp.dumpBeanNode());
	}

	@Test
	public void registeredComparatorsAreConsulted() {
		// This comparator keeps every current value when another bean is merged in.
		BeanComparator keep = new BeanComparator() {
			public Object compareProperty(String name, BaseBean curBean, Object curValue, int curIndex,
				BaseBean newBean, Object newValue, int newIndex) {
				return curValue;
			}
		};
		TransportConfig update = new TransportConfig();
		update.setIntegrity("REQUIRED");
		// Only kept is constructed while keep is registered. The asserts show that only kept keeps
		// its own value on merge, so a bean consults the comparators registered when it was built,
		// not those registered at merge time.
		TransportConfig.addComparator(keep);
		TransportConfig kept = new TransportConfig();
		TransportConfig.removeComparator(keep);
		TransportConfig updated = new TransportConfig();
		kept.setIntegrity("NONE");
		updated.setIntegrity("NONE");
		kept.merge(update);
		updated.merge(update);
		assertEquals("NONE", kept.getIntegrity());
		assertEquals("REQUIRED", updated.getIntegrity());
	}

	@Test
	public void anotherRootIsRefusedByName() {
		try {
			// A web-app root must cause a RuntimeException whose message names web-app. If no
			// exception is thrown, control reaches the AssertionError.
			SunEjbJar.createGraph(new ByteArrayInputStream("<web-app/>".getBytes()));
		} catch (RuntimeException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("web-app"));
			return;
		}
		throw new AssertionError("web-app accepted");
	}
}
