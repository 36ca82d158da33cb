/*
 * Holds a plain text body as a PortalEntity, set once in the constructor.
 */
package cn.com.seltevo.portal.client.support.entity;

import cn.com.seltevo.portal.PortalEntity;

/**
 * A plain text body.
 */
public class TextEntity implements PortalEntity {

    private final String text;

    public TextEntity(String text) {
        this.text = text;
    }
}
