/* Stand-in for the disc player's Java runtime (not the real host API). */
package javax.tv.service.selection;
public class ServiceContextEvent extends java.util.EventObject {
    public ServiceContextEvent(ServiceContext source) { super(source); }
    public ServiceContext getServiceContext() { return (ServiceContext)getSource(); }
}
