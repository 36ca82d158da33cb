package cn.com.seltevo.portal.client.support.entity;

import cn.com.seltevo.portal.PortalEntity;

/**
 * An XML body, held as its text.
 */
public class XmlEntity implements PortalEntity {

    private final String text;

    private XmlEntity(String text) {
        this.text = text;
    }

    public static XmlEntity create(String text) {
        return new XmlEntity(text);
    }
}
