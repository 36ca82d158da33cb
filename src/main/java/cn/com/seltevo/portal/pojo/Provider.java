/*
 * Jackson-mapped portal descriptor, of which only the name member is read.
 */
package cn.com.seltevo.portal.pojo;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The portal's descriptor.
 */
public class Provider {

    @JsonProperty("name")
    private String name;
}
