package samples.webservices.jaxrpc.toejb.ejb;

import java.rmi.RemoteException;

import javax.ejb.CreateException;

/** Session bean home interface */
public interface GreetingHome extends javax.ejb.EJBHome 
{
   /** Creates a Greeting bean and returns its remote interface. */
   public Greeting create() throws RemoteException, CreateException;
}
