package cn.com.seltevo.portal.pojo;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The result of the server's authorization (session check): 0, or the code of a refusal and its message.
 */
public class AuthorizationSupport {

    @JsonProperty("code")
    private int code;

    @JsonProperty("message")
    private String message;

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
