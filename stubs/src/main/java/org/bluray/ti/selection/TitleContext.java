/* Stand-in for the disc player's Java runtime (not the real host API). */
package org.bluray.ti.selection;
import java.util.ArrayList;
import java.util.List;
import javax.tv.service.Service;
import javax.tv.service.selection.ServiceContext;
import javax.tv.service.selection.ServiceContextEvent;
import javax.tv.service.selection.ServiceContextListener;
/** The one title context of the player: selecting a title tells its listeners. */
public class TitleContext implements ServiceContext {
    private final List listeners = new ArrayList();
    private Service service;
    public Service getService() { return service; }
    public void start(Service title, boolean restart) {
        service = title;
        Object[] all;
        synchronized (listeners) { all = listeners.toArray(); }
        for (int i = 0; i < all.length; i++)
            ((ServiceContextListener)all[i]).receiveServiceContextEvent(new ServiceContextEvent(this));
    }
    public void addListener(ServiceContextListener l) { synchronized (listeners) { listeners.add(l); } }
    public void removeListener(ServiceContextListener l) { synchronized (listeners) { listeners.remove(l); } }
}
