package cn.com.seltevo.portal;

/**
 * A request that carries an entity.
 */
public interface EntityEnclosingRequest extends Request {

    PortalEntity getEntity();
}
