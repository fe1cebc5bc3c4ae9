/*
 * Holds one shared SLF4J logger, fetched from LoggerFactory under the name DEBUG_LOGGER.
 */
package com.bellerex.core.logger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoggerBox {
    public static final Logger DEBUG_LOGGER = LoggerFactory.getLogger("DEBUG_LOGGER");
}
