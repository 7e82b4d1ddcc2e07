package com.jaldeza.context.odata.serialization;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jaldeza.context.api.resolution.Evidence;
import com.jaldeza.context.api.resolution.EvidenceItem;

import java.util.Map;
import java.util.TreeMap;

/**
 * Writes evidence as a JSON object of its item values by key, keys sorted, so equal evidence
 * always gives the same string: {"user-agent":"Mozilla/5.0 ..."}.
 */
public class EvidenceSerializer {

    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    public String serialize(Evidence evidence) throws JsonProcessingException {
        Map<String, Object> values = new TreeMap<>();
        for (EvidenceItem item : evidence) {
            // Items come first from the evidence itself, then from a parent: the first one wins.
            if (!values.containsKey(item.getKey())) {
                values.put(item.getKey(), item.getValue());
            }
        }
        return OBJECT_MAPPER.writeValueAsString(values);
    }
}
