package cn.com.seltevo.portal;

/**
 * A request that a transport can send.
 */
public interface Request {
}
