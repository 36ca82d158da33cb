package cn.com.seltevo.portal.client;

/**
 * A request that the transport can not send.
 */
public class InvalidRequestException extends Exception {

    public InvalidRequestException(String message) {
        super(message);
    }
}
