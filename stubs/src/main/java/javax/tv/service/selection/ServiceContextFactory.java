/* Stand-in for the disc player's Java runtime (not the real host API). */
package javax.tv.service.selection;
import javax.tv.xlet.XletContext;
import org.bluray.ti.selection.TitleContext;
public class ServiceContextFactory {
    private static final ServiceContextFactory INSTANCE = new ServiceContextFactory();
    private final TitleContext context = new TitleContext();
    public static ServiceContextFactory getInstance() { return INSTANCE; }
    public ServiceContext getServiceContext(XletContext ctx) throws ServiceContextException { return context; }
}
