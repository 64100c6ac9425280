/*
 * Starts the embedded container through GreetingClient, looks up the remote home, creates a
 * Greeting, and checks that sayHey puts "Hey " before each name.
 */
package samples.webservices.jaxrpc.toejb.ejb;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class GreetingBeanTest {

	@Test
	public void theContainerCreatesTheBeanThatSaysHey() throws Exception {
		GreetingHome home = (GreetingHome) GreetingClient.container().lookup("GreetingBeanRemoteHome");
		Greeting greeting = home.create();
		assertEquals("Hey Duke", greeting.sayHey("Duke"));
		assertEquals("Hey Alice", greeting.sayHey("Alice"));
	}
}
