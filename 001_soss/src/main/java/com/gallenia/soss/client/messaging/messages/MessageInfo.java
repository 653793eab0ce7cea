/*
 * Shared message size constants; HEADER_SIZE is read once from MessageHeader.
 */
package com.gallenia.soss.client.messaging.messages;

public interface MessageInfo {
    public static final int SOSS_OBJ_METADATA_SIZE = 448;
    public static final int HEADER_SIZE = MessageHeader.getHeaderSize();
}
