package cn.com.seltevo.portal.pojo;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * An online session: its id, the context that finds it again, and its start (epoch seconds).
 */
public class Session {

    @JsonProperty("id")
    private String id;

    @JsonProperty("context")
    private String context;

    @JsonProperty("start_time")
    private long startTime;

    public String getId() {
        return id;
    }

    public String getContext() {
        return context;
    }

    public long getStartTime() {
        return startTime;
    }
}
