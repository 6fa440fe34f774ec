/*
 * Turns JSON text into Jackson trees, and trees into typed objects or ordered maps, all through
 * one mapper.
 */
package com.cyrenex.android.net.security;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One shared Jackson mapper for JSON text and trees.
 */
public final class JsonMapper {

    /**
     * Shared by every caller; it is never reconfigured after construction.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private JsonMapper() {
    }

    public static JsonNode json2node(String json) throws IOException {
        return MAPPER.readTree(json);
    }

    public static <T> T node2pojo(JsonNode node, Class<T> type) throws IOException {
        return MAPPER.readValue(node, type);
    }

    @SuppressWarnings("unchecked")
    public static Map<String, Object> node2map(JsonNode node) throws IOException {
        // A raw LinkedHashMap keeps the JSON object's field order. The unchecked cast holds
        // because JSON object keys are always strings.
        return MAPPER.readValue(node, LinkedHashMap.class);
    }
}
