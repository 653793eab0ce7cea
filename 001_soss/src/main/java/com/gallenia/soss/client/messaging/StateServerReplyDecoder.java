/*
 * Reads one reply from a session's input stream: a fixed-size header, then a body whose buffer and
 * length come from the reply that the pending request builds from that header. Errors found while
 * building the reply, or an oversized body, go to the request handler, and null is returned.
 * Otherwise the reply is stored on the handler. Every payload byte is consumed, including skipped
 * ones, so the stream stays aligned for the next message.
 */
package com.gallenia.soss.client.messaging;

import com.gallenia.soss.client.da.StateServerEventCode;
import com.gallenia.soss.client.da.StateServerException;
import com.gallenia.soss.client.messaging.io.IoHandler;
import com.gallenia.soss.client.messaging.io.IoMessageDecoder;
import com.gallenia.soss.client.messaging.messages.AsyncEventReply;
import com.gallenia.soss.client.messaging.messages.MessageInfo;
import com.gallenia.soss.client.messaging.messages.ReadKeyValueChunkReply;
import com.gallenia.soss.client.messaging.messages.ReadObjectReply;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

class StateServerReplyDecoder implements IoMessageDecoder {
    /**
     * Header fields are decoded in the platform's native byte order.
     */
    private static final ByteOrder NATIVE_ORDER = ByteOrder.nativeOrder();
    private static final int HEADER_SIZE = MessageInfo.HEADER_SIZE;

    public int getHeaderSize() {
        return HEADER_SIZE;
    }

    public Object decode(
            final InputStream in,
            final byte[] header, IoHandler handler) throws IOException {
        // Cleared first so that a partial read leaves zeros rather than bytes from the previous
        // message.
        Arrays.fill(header, (byte) 0);
        read(in, header);

        ByteBuffer headerBuf = ByteBuffer.wrap(header);
        headerBuf.order(NATIVE_ORDER);
        RequestHandler requestHandler = (RequestHandler) handler;
        StateServerRequest<?> request = requestHandler.getRequest();
        StateServerReply<?> reply = null;
        try {
            // The request decides the reply type and may allocate its body buffer based on the
            // header.
            reply = request.getReplyMessage(requestHandler, headerBuf);
        } catch (StateServerException e) {
            // Some errors are deep within deserialization. Propagate to RequestHandler so that it can continue recovery
            requestHandler.setException(e);
            return null;
        }
        byte[] body = reply.getBytes();
        if (body != null) {
            int bodyLength = body.length;

            // For these replies the header's data length can differ from the buffer's size. For
            // example, a 100-byte buffer may receive only 40 bytes of data.
            if (reply instanceof ReadObjectReply || reply instanceof ReadKeyValueChunkReply) {
                if (reply instanceof ReadObjectReply) {
                    bodyLength = ((ReadObjectReply) reply).getDataLength();
                } else if (reply instanceof ReadKeyValueChunkReply) {
                    bodyLength = ((ReadKeyValueChunkReply) reply).getDataLength();
                }

                if (bodyLength > body.length){
                    // The whole oversized payload is discarded so that the next message starts at
                    // the right byte, and the error goes to the handler instead of a reply.
                    skip(in, bodyLength);

                    requestHandler.setException(new StateServerException(StatusCodes.OP_FAILED, "Provided buffer is too small. dataLength = " + bodyLength + ", bufferLength = " + body.length));
                    // The body was already consumed by skip(), so there is nothing left to read
                    return null;
                }
            }

            // Reads only bodyLength bytes, which may be fewer than the buffer holds.
            read(in, body, bodyLength);
            // For query events, a list of keys follows the body in the stream and must also be
            // read here.
            if (reply instanceof AsyncEventReply) {
                StateServerEventCode code = ((AsyncEventReply) reply).getEventCode();
                //any query event
                if (code == StateServerEventCode.Invoke || code == StateServerEventCode.Merge ||
                        code == StateServerEventCode.SingleInvoke) {
                    ((AsyncEventReply) reply).readKeysAndScheduleInvocation(in);
                }
            }
        }
        requestHandler.setReply(reply);
        return reply;
    }

    private void read(InputStream in, byte[] out) throws IOException {
        read(in, out, out.length);
    }

    /**
     * Stops when one read returns exactly the bytes still missing. For example, with a total of
     * 10, reads of 4 and then 6 end the loop. A total of 0 performs no read. End of stream raises
     * EOFException.
     */
    private void read(InputStream in, byte[] out, int totalBytesToRead) throws IOException {
        int totalBytesRead = 0, bytesToRead = totalBytesToRead, bytesRead = 0;

        while (bytesRead < bytesToRead) {
            bytesToRead = totalBytesToRead - totalBytesRead;
            bytesRead = in.read(out, totalBytesRead, bytesToRead);

            if (bytesRead == -1) {
                throw new EOFException("Connection closed by server.");
            }
            totalBytesRead += bytesRead;
        }
    }

    /**
     * InputStream.skip may skip nothing without being at the end. In that case one byte is read to
     * move forward and to detect end of stream.
     */
    private void skip(InputStream in, int totalBytesToRead) throws IOException {
        int totalBytesRead = 0, bytesToRead = totalBytesToRead, bytesRead = 0;

        while (bytesRead < bytesToRead) {
            bytesToRead = totalBytesToRead - totalBytesRead;
            bytesRead = (int) in.skip((long) bytesToRead);

            if (bytesRead <= 0) {
                if (in.read() == -1) {
                    throw new EOFException("Connection closed by server.");
                }
                bytesRead = 1;
            }
            totalBytesRead += bytesRead;
        }
    }
}
