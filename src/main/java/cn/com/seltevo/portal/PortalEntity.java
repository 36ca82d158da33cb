package cn.com.seltevo.portal;

/**
 * The content of a request or a response.
 */
public interface PortalEntity {
}
