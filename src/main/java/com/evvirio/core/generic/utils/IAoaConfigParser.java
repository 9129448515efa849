/*
 * Parses a list of JSON strings, each one application object, into this package's application
 * holders in input order; ProfileResolver uses it as its input step.
 */
package com.evvirio.core.generic.utils;

import com.evvirio.core.generic.exceptions.application.BusinessException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

class IAoaConfigParser
{
    private static final Logger logger = LogManager.getLogger(IAoaConfigParser.class);

    public static List<AoaApplicationHolder> getApplicationList(List<String> list)
    {
        List<AoaApplicationHolder> apps = new ArrayList<>();

        ObjectMapper objectMapper = new ObjectMapper();

        try {
            objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            // Each string is read alone; the first one that fails is logged and rethrown as
            // BusinessException, dropping holders already parsed. An empty list returns an empty
            // list.
            for (String jsonString: list) {
                AoaApplicationHolder app = objectMapper.readValue(jsonString,AoaApplicationHolder.class);
                apps.add(app);
            }
        } catch (JsonProcessingException e) {
            logger.debug("Error Parsing ConfigJson "+e.getMessage());
            throw new BusinessException(e);
        }
        return apps;
    }

}
