package samples.webservices.jaxrpc.toejb.ejb;

import java.util.Properties;

import javax.naming.Context;
import javax.naming.InitialContext;

/** Client that starts the embedded EJB container, looks up the bean's home and calls sayHey. */
public class GreetingClient 
{
   /** Starts the container on the class path's beans and returns its naming context. */
   public static Context container() throws Exception {
      Properties props = new Properties();
      props.put(Context.INITIAL_CONTEXT_FACTORY, "org.apache.openejb.core.LocalInitialContextFactory");
      return new InitialContext(props);
   }

   public static void main(String[] args) throws Exception {
      GreetingHome home = (GreetingHome) container().lookup("GreetingBeanRemoteHome");
      Greeting greeting = home.create();
      System.out.println(greeting.sayHey("Duke"));
      System.out.println(greeting.sayHey("World"));
   }
}
