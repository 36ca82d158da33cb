/*
 * Holds a string as a PortalEntity, set once in the constructor and read back through getText.
 */
package cn.com.seltevo.portal.entity;

import cn.com.seltevo.portal.PortalEntity;

/**
 * A plain text entity.
 */
public class StringEntity implements PortalEntity {

    private final String text;

    public StringEntity(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
