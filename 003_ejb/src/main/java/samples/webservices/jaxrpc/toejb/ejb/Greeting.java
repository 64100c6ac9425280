package samples.webservices.jaxrpc.toejb.ejb;

import java.rmi.RemoteException;

/** Session bean remote interface */
public interface Greeting extends javax.ejb.EJBObject 
{
   /** The single method that will be exposed via a Web service */
   public String sayHey(String name) throws RemoteException;
}
