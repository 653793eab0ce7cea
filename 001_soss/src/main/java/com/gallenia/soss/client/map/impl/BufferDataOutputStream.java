/*
 * A DataOutputStream that writes its primitives straight into a ByteBuffer supplied by the caller,
 * through a private OutputStream. In fixed mode, a byte that reaches the buffer's limit is dropped
 * and an overflow flag is set, which isOverflown reports. In growing mode, the buffer is replaced
 * by one of double capacity that holds the old bytes, and reset later swaps the first buffer back
 * in. getBuffer must be read again after writes, because growth changes which buffer is current.
 */
package com.gallenia.soss.client.map.impl;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

class BufferDataOutputStream extends DataOutputStream {

    private ByteBufferOutputStream innerStream;

    /**
     * True only in fixed mode; a growing stream that had to double its buffer still answers false.
     */
    public boolean isOverflown() {
        return !innerStream.allowOverflow && innerStream.bufferOverflown;
    }

    public ByteBuffer getBuffer() {
        return innerStream.buffer;
    }

    /**
     * Brings back the buffer given at construction if growth replaced it, then opens it to full
     * capacity at position zero; the overflow flag is left unchanged.
     */
    public void reset() {
        if(innerStream.initialBuffer != null) {
            innerStream.buffer = innerStream.initialBuffer;
            innerStream.initialBuffer = null;
        }
        innerStream.buffer.limit(innerStream.buffer.capacity());
        innerStream.buffer.rewind();
    }

    private BufferDataOutputStream(ByteBuffer buffer, boolean allowOverflow) {
        super(new ByteBufferOutputStream());
        // The inner stream is taken back from the protected field so the outer class can reach its
        // buffer and flags.
        innerStream = (ByteBufferOutputStream) this.out;
        innerStream.setBuffer(buffer);
        innerStream.setAllowOverflow(allowOverflow);
    }

    public static BufferDataOutputStream wrapWithOutput(ByteBuffer buffer, boolean allowOverflow) {
        return new BufferDataOutputStream(buffer, allowOverflow);
    }

    private static class ByteBufferOutputStream extends OutputStream {

        private ByteBuffer buffer;
        private ByteBuffer initialBuffer = null;
        private boolean allowOverflow = false;
        private boolean bufferOverflown = false;

        @Override
        public void write(int b) throws IOException {
            // Example of growth: a 4-byte buffer filled to position 4 is rewound and copied into
            // an 8-byte buffer, and writing continues there at position 4.
            if (buffer.position() == buffer.limit()) {
                bufferOverflown = true;
                if (allowOverflow) {
                    //automatically double the buffer size
                    if (initialBuffer == null)
                        initialBuffer = buffer;

                    ByteBuffer newBuffer = ByteBuffer.allocate(buffer.capacity() * 2);
                    buffer.rewind();
                    newBuffer.put(buffer);
                    buffer = newBuffer;
                } else {
                    // The byte is dropped without an error.
                    return;
                }
            }
            buffer.put((byte) b);
        }

        private void setBuffer(ByteBuffer buffer) {
            this.buffer = buffer;
        }

        private void setAllowOverflow(boolean allowOverflow) {
            this.allowOverflow = allowOverflow;
        }
    }
}
