/*
 * Gives every caller the same Jackson mapper, built once when the class loads and set to ignore
 * unknown JSON properties, so all reads and writes share one configuration.
 */
package com.jalrilia.mobile.json;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Holds the application's one Jackson {@link ObjectMapper}. An ObjectMapper is thread-safe once
 * configured, so the instance is shared.
 */
public class ObjectMapperFactory
{
    /**
     * The page's JSON (templates, attachments) may carry properties the app does not model; they
     * are ignored rather than failing the whole read.
     */
    private static final ObjectMapper INSTANCE = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    /**
     * The private constructor keeps the class from being instantiated; callers reach the mapper
     * only through getInstance.
     */
    private ObjectMapperFactory()
    {
    }

    /**
     * @return the shared, configured mapper
     */
    public static ObjectMapper getInstance()
    {
        return INSTANCE;
    }
}
