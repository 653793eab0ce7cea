/*
 * Writes an Event as a four-byte little-endian length, then the UTF-8 info string, then the raw
 * payload. It reads that layout back, taking every byte still available in the stream as the
 * payload.
 */
package com.gallenia.soss.client.util;

import com.gallenia.soss.client.CustomSerializer;
import com.gallenia.soss.client.Event;
import com.gallenia.soss.client.ObjectNotSupportedException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class EventSerializer extends CustomSerializer<Event> {

    @Override
    public void serialize(OutputStream out, Event event) throws ObjectNotSupportedException, IOException {

        byte[] temp = event.getInfo().getBytes("UTF-8");
        byte[] utf8Info = ByteBuffer.wrap(temp).order(ByteOrder.LITTLE_ENDIAN).array();
        // The length counts UTF-8 bytes, not characters: info "hi" gives 02 00 00 00 followed by
        // two info bytes.
        byte[] infoLenBytes = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(utf8Info.length).array();
        byte[] plTemp = ByteBuffer.wrap(event.getPayload()).order(ByteOrder.LITTLE_ENDIAN).array();

        out.write(infoLenBytes);
        out.write(utf8Info);
        out.write(plTemp);

    }

    @Override
    public Event deserialize(InputStream in) throws ObjectNotSupportedException, IOException, ClassNotFoundException {

        // Read length of info
        byte[] infoLenBytes = new byte[4];
        int ret = in.read(infoLenBytes, 0, 4);
        int infoLen = ByteBuffer.wrap(infoLenBytes).order(ByteOrder.LITTLE_ENDIAN).getInt();
        // Rejects negative lengths and lengths over 1 << 30 before the length sizes the info
        // buffer.
        if (infoLen < 0 || infoLen > Constants.SOSSLIB_MAX_OBJLEN) {
            throw new IOException("Invalid event info length: " + infoLen);
        }

        // Read info
        byte[] temp = new byte[infoLen];
        ret = in.read(temp, 0, infoLen);
        byte[] utf8Info = ByteBuffer.wrap(temp).order(ByteOrder.LITTLE_ENDIAN).array();

        // The remaining bytes in the stream are the payload
        int toRead = in.available();
        temp = new byte[toRead];
        ret = in.read(temp, 0, toRead);
        String info = new String(utf8Info, "UTF-8");
        byte[] payload = ByteBuffer.wrap(temp).order(ByteOrder.LITTLE_ENDIAN).array();

        return new Event(null, null, info, payload);
    }

}
