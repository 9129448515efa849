/*
 * Turns one JSON array into a list of application holders from the wrapper package, ignoring keys
 * those classes do not declare, and reports malformed JSON as a BusinessException after a debug
 * log.
 */
package com.evvirio.core.generic.utils;

import com.evvirio.core.generic.exceptions.application.BusinessException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@SuppressWarnings("unused")
public class AoaConfigParser
{
    private static final Logger logger = LogManager.getLogger(AoaConfigParser.class);

    public static List<com.evvirio.core.generic.utils.wrapper.AoaApplicationHolder> getApplicationList(String configJson)
    {
        List<com.evvirio.core.generic.utils.wrapper.AoaApplicationHolder> apps = new ArrayList<>();

        ObjectMapper objectMapper = new ObjectMapper();

        try {
            objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);


            // The anonymous TypeReference keeps the element type so Jackson builds holder objects
            // rather than maps; the empty list set above is replaced, and JSON null yields null.
            apps = objectMapper.readValue(
                    configJson, new TypeReference<List<com.evvirio.core.generic.utils.wrapper.AoaApplicationHolder>>(){});

        } catch (JsonProcessingException e) {
            logger.debug("Error Parsing ConfigJson " +e.getMessage());
            throw new BusinessException(e);
        }
        return apps;
    }

}
