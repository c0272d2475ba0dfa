/* Stand-in for the disc player's Java runtime (not the real host API). */
package javax.tv.service.selection;
public class ServiceContextException extends Exception {
    public ServiceContextException() {}
}
