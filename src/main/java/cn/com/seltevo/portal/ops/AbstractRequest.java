package cn.com.seltevo.portal.ops;

import cn.com.seltevo.portal.EntityEnclosingRequest;
import cn.com.seltevo.portal.entity.ParametersEntity;

/**
 * A portal request whose entity is its parameters: the query of a GET or DELETE, the form of a
 * POST.
 */
public abstract class AbstractRequest implements EntityEnclosingRequest {

    private final ParametersEntity entity = new ParametersEntity();

    @Override
    public ParametersEntity getEntity() {
        return entity;
    }
}
