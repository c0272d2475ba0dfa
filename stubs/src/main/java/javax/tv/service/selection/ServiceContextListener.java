/* Stand-in for the disc player's Java runtime (not the real host API). */
package javax.tv.service.selection;
public interface ServiceContextListener extends java.util.EventListener {
    void receiveServiceContextEvent(ServiceContextEvent e);
}
