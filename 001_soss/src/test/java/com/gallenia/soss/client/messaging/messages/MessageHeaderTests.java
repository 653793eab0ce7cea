/*
 * Unit tests for MessageHeader: verifyOffsets checks the byte layout of the header and key,
 * verifyMessageTypes checks that the message type values leave no gaps, and verifySerialization
 * checks that a header survives a serialize and deserialize round trip. Every header taken from
 * the pool is recycled in a finally block.
 */
package com.gallenia.soss.client.messaging.messages;

import com.gallenia.soss.client.da.StateServerKey;
import com.gallenia.soss.client.messaging.MessageDeserializationException;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.junit.Assert;
import org.junit.Test;

public class MessageHeaderTests {

    @Test
    public void verifyOffsets() {
        MessageHeader h = null;
        try {
            h = MessageHeader.get(MessageTypes.CLMSG_NULL_MSG);
            h.Test();
            SossObjKey key = new SossObjKey();
            key.verifyOffsets();
        } finally {
            // Recycling in finally returns the pooled header even when an offset assertion fails.
            if (h != null) h.recycle();
        }
    }

    @Test
    public void verifyMessageTypes() {
        //ensure that every message type value below the count is defined
        int NUMBER_OF_MESSAGES = 44;
        //message type values that are allowed to be missing
        final List<Integer> SKIPPED_MESSAGES = Arrays.asList(13, 42);
        // Each value from 0 to 43 must belong to a defined type or appear in the skip list; 13 and
        // 42 are allowed to be missing.
        Set<Integer> msg = new HashSet<Integer>();
        for (MessageTypes o : MessageTypes.class.getEnumConstants()) {
            msg.add(o.value());
        }
        msg.addAll(SKIPPED_MESSAGES);
        for (int i = 0; i < NUMBER_OF_MESSAGES; i++) {
            Assert.assertTrue("Message type N=" + i + " missing", msg.contains(i));
        }
    }

    @Test
    public void verifySerialization() throws Throwable {
        MessageHeader h = null, h2 = null;
        try {
            StateServerKey key = new StateServerKey(UUID.randomUUID());
            // Both values are nonzero, so the get overload writes them rather than leaving the
            // defaults.
            int dataLength = 64206;
            int lockTicket = 47789;
            h = MessageHeader.get(MessageTypes.CLMSG_NULL_MSG, key, dataLength, lockTicket);
            ByteBuffer buf = ByteBuffer.allocate(h.size());
            h.serialize(buf);
            // Flip sets the limit to the number of bytes written, so the next assertion checks
            // that serialize filled exactly size() bytes.
            buf.flip();
            Assert.assertEquals(h.size(), buf.limit());
            try {
                h2 = MessageHeader.get(buf);
            } catch (MessageDeserializationException e) {
                Assert.fail(e.getMessage());
                return;
            }

            Assert.assertEquals(h.getPid(), h2.getPid());
            Assert.assertEquals(key, h2.getKey());
            Assert.assertEquals(dataLength, h2.getDataLength());
            // getLockTicket is package-private, so this test lives in the same package.
            Assert.assertEquals(lockTicket, h2.getLockTicket());
        } finally {
            if (h != null) h.recycle();
            // Both headers come from the shared pool, so each is recycled even if an assertion
            // fails.
            if (h2 != null) h2.recycle();
        }
    }
}
