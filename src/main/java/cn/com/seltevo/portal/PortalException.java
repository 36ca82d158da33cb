package cn.com.seltevo.portal;

/**
 * A failure of a portal call, with its error code.
 */
public class PortalException extends Exception {

    private final PortalError portalError;

    public PortalException(PortalError portalError, String message) {
        super(message);
        this.portalError = portalError;
    }

    public PortalError getPortalError() {
        return portalError;
    }
}
