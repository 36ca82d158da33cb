package cn.com.seltevo.portal;

/**
 * The context a transport executes a request in.
 */
public interface Context {
}
