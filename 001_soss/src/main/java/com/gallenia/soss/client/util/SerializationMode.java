/*
 * Names two serialization modes; no behaviour is attached to them here.
 */
package com.gallenia.soss.client.util;

public enum SerializationMode {
    DEFAULT,
    WRITE_DELIMITED
}
