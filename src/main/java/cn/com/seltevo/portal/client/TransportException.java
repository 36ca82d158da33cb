package cn.com.seltevo.portal.client;

import cn.com.seltevo.portal.PortalError;
import cn.com.seltevo.portal.PortalException;

/**
 * A failure to exchange a request and its response.
 */
public class TransportException extends PortalException {

    public TransportException(PortalError portalError, String message) {
        super(portalError, message);
    }
}
