/*
 * Writes a request as its serialized header followed by its body, then flushes so the whole
 * message goes out at once.
 */
package com.gallenia.soss.client.messaging;

import com.gallenia.soss.client.messaging.io.IoMessageEncoder;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

class StateServerRequestEncoder implements IoMessageEncoder {

    public void encode(
            final OutputStream out, Object message) throws IOException {

        ByteBuffer header = ((StateServerRequest) message).getSerializedHeader();
        ByteBuffer body = ((StateServerRequest) message).getSerializedBody();
        // Writes from each buffer's backing array, between its position and its limit. The buffers
        // must therefore be array-backed, and their positions are not advanced.
        out.write(header.array(), header.position(), header.remaining());
        out.write(body.array(), body.position(), body.remaining());
        out.flush();
    }

}
