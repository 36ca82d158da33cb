package cn.com.seltevo.portal.pojo;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The server's answer on a session: its time (epoch seconds) and the session.
 */
public class SessionResponse {

    @JsonProperty("created_at")
    private long createdAt;

    @JsonProperty("session")
    private Session session;

    public long createdAt() {
        return createdAt;
    }

    public Session getSession() {
        return session;
    }
}
