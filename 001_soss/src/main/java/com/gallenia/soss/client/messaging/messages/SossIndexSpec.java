/*
 * Describes an index entry as two unsigned 16-bit fields followed by a nested value holding two
 * alternative array views.
 */
package com.gallenia.soss.client.messaging.messages;

import com.gallenia.soss.client.util.SossStruct;
import com.gallenia.soss.client.util.SossUnion;

class SossIndexSpec extends SossStruct {
    final Unsigned16 index = new Unsigned16();
    final Unsigned16 flags = new Unsigned16();
    SossIndexValue value = inner(new SossIndexValue());

    public static class SossIndexValue extends SossUnion {
        /**
         * Thirty-two 8-bit or four 64-bit elements both span 256 bits.
         */
        final Signed8[] s8_comp = array(new Signed8[32]);
        final Signed64[] s64_comp = array(new Signed64[4]);

        public SossIndexValue() {
        }
    }
}
