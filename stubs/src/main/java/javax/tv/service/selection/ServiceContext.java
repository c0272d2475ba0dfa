/* Stand-in for the disc player's Java runtime (not the real host API). */
package javax.tv.service.selection;
import javax.tv.service.Service;
public interface ServiceContext {
    Service getService();
    void addListener(ServiceContextListener listener);
    void removeListener(ServiceContextListener listener);
}
