package cn.com.seltevo.portal.client.support.entity;

import cn.com.seltevo.portal.PortalEntity;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

/**
 * A JSON body, held as a Jackson tree. Unknown properties are ignored when mapping.
 */
public class JsonEntity implements PortalEntity {

    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private final JsonNode tree;

    private JsonEntity(JsonNode tree) {
        this.tree = tree;
    }

    /**
     * The content is already decoded, so the content type and charset are not used.
     */
    public static JsonEntity create(String contentType, String charset, String content) throws IOException {
        return new JsonEntity(MAPPER.readTree(content));
    }

    /**
     * Maps the member called name to type, or returns null when there is no such member.
     */
    public <T> T nodeTo(String name, Class<T> type) throws IOException {
        final JsonNode node = tree.get(name);
        return node == null ? null : MAPPER.treeToValue(node, type);
    }

    /**
     * Maps the whole body to type.
     */
    public <T> T to(Class<T> type) throws IOException {
        return MAPPER.treeToValue(tree, type);
    }
}
