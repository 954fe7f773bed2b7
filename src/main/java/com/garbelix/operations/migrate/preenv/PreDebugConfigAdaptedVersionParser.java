package com.garbelix.operations.migrate.preenv;

import com.garbelix.operations.migrate.familyurl.AdaptedVersionParser;

/**
 * Reads the pre-debug settings text, which is written in the same form as the family
 * configuration ("[section]" lines and "key = value" lines), into the JSON that PreLocalConf
 * reads, e.g. {"_":{"version":"1"},"pre_debug_profile":{"gcid":"1025"}}.
 */
public class PreDebugConfigAdaptedVersionParser extends AdaptedVersionParser {
}
