package cn.com.seltevo.portal.entity;

import cn.com.seltevo.portal.PortalEntity;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Named parameters, each with its values, kept in the order they were added.
 */
public class ParametersEntity implements PortalEntity {

    private final Map<String, String[]> parameters = new LinkedHashMap<String, String[]>();

    public ParametersEntity add(String key, String... values) {
        parameters.put(key, values);
        return this;
    }

    public Iterator<Map.Entry<String, String[]>> getParameters() {
        return parameters.entrySet().iterator();
    }
}
