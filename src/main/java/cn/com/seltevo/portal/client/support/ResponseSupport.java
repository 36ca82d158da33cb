/*
 * Holds a fixed entity plus two optional results set afterwards through chained setters. A result
 * that was never set reads as null, which PortalManager.execute treats as no refusal.
 */
package cn.com.seltevo.portal.client.support;

import cn.com.seltevo.portal.EntityEnclosingResponse;
import cn.com.seltevo.portal.PortalEntity;
import cn.com.seltevo.portal.pojo.AuthenticationSupport;
import cn.com.seltevo.portal.pojo.AuthorizationSupport;

/**
 * A response built by the transport from its decoded entity.
 */
public class ResponseSupport implements EntityEnclosingResponse {

    private final PortalEntity entity;
    /**
     * Null until setAuthentication is called; the interface says only JSON responses carry these
     * results.
     */
    private AuthenticationSupport authentication;
    private AuthorizationSupport authorization;

    private ResponseSupport(PortalEntity entity) {
        this.entity = entity;
    }

    /**
     * Static factory; the private constructor means every instance starts with just its entity.
     */
    public static ResponseSupport create(PortalEntity entity) {
        return new ResponseSupport(entity);
    }

    public ResponseSupport setAuthentication(AuthenticationSupport authentication) {
        this.authentication = authentication;
        return this;
    }

    public ResponseSupport setAuthorization(AuthorizationSupport authorization) {
        this.authorization = authorization;
        return this;
    }

    @Override
    public PortalEntity getEntity() {
        return entity;
    }

    @Override
    public AuthenticationSupport getAuthentication() {
        return authentication;
    }

    @Override
    public AuthorizationSupport getAuthorization() {
        return authorization;
    }
}
