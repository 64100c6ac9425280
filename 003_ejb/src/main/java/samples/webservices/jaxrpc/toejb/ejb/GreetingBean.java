package samples.webservices.jaxrpc.toejb.ejb;

import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

/** Session bean implementation class */
public class GreetingBean implements SessionBean 
{
   /** Says hey to the given name */
   public String sayHey(String name) {
      return "Hey " + name;
   }

   public void ejbCreate() {}
   public void ejbRemove() {}
   public void ejbActivate() {}
   public void ejbPassivate() {}
   public void setSessionContext(SessionContext context) {}
}
