package cn.com.seltevo.portal;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The newest app version and whether the asking version is that one.
 */
public class AppUpdate {

    @JsonProperty("version")
    private String version;

    @JsonProperty("up_to_date")
    private boolean upToDate;

    public String getVersion() {
        return version;
    }

    public boolean isUpToDate() {
        return upToDate;
    }
}
