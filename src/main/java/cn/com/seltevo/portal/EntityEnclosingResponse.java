package cn.com.seltevo.portal;

import cn.com.seltevo.portal.pojo.AuthenticationSupport;
import cn.com.seltevo.portal.pojo.AuthorizationSupport;

/**
 * A decoded response: its entity and, for JSON, the authentication and authorization results.
 */
public interface EntityEnclosingResponse {

    PortalEntity getEntity();

    AuthenticationSupport getAuthentication();

    AuthorizationSupport getAuthorization();
}
