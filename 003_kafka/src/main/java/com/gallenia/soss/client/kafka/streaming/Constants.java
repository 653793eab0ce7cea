/*
 * Holds the configuration key names and the ConfigDef for the SOSS side of the Kafka connector. It
 * also holds a lookup from update-strategy setting values to UpdateStrategy, and a serializer that
 * copies byte arrays unchanged between streams.
 */
package com.gallenia.soss.client.kafka.streaming;

import com.gallenia.soss.client.CustomSerializer;
import com.gallenia.soss.client.ObjectNotSupportedException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.kafka.common.config.ConfigDef;

public class Constants {
    public static final String SOSS_NAMEDCACHE_NAME_CONFIG = "soss.namedcache.name";
    public static final String SOSS_UPDATE_STRATEGY_CONFIG = "soss.update.strategy";
    public static final String SOSS_INVOCATIONGRID_NAME_CONFIG = "soss.invocationgrid.name";
    public static final String SOSS_UPDATESTRATEGY_POST = "soss.namedcache.post";
    public static final String SOSS_UPDATESTRATEGY_PUT = "soss.namedcache.put";
    /**
     * Filled in the static block; for example, get("soss.namedcache.put") yields SOSS_PUT, while
     * any other string yields null.
     */
    public static final Map<String, UpdateStrategy> toEnum = new HashMap<>();
    public static final ConfigDef CONFIG_DEF;

    public static final String DEFAULT_SOSS_NAMED_CACHE_NAME = "KafkaConnector";
    static {
        //Maps the update strategy config values to their enum.
        toEnum.put(SOSS_UPDATESTRATEGY_POST, UpdateStrategy.SOSS_POST);
        toEnum.put(SOSS_UPDATESTRATEGY_PUT, UpdateStrategy.SOSS_PUT);
        // Neither definition supplies a default, so under Kafka's ConfigDef rules, parsing a
        // config that lacks either key fails with a ConfigException; both values are read as
        // strings.
        CONFIG_DEF = new ConfigDef().define(SOSS_NAMEDCACHE_NAME_CONFIG, ConfigDef.Type.STRING, ConfigDef.Importance.HIGH, "Defines the ScaleOut Named Cache.")
        .define(SOSS_UPDATE_STRATEGY_CONFIG, ConfigDef.Type.STRING, ConfigDef.Importance.HIGH, "Defines the update strategy for the Scaleout NamedCache.");
    }

    public static enum UpdateStrategy{
        SOSS_POST,
        SOSS_PUT
    }

    /**
     * This simple pass-through serializer will stream the binary content from one location to another without performing
     * on-the-fly conversions.
     */
    public static class PassThroughSerializer extends CustomSerializer<byte[]> {
        @Override
        public void serialize(OutputStream outputStream, byte[] o) throws ObjectNotSupportedException, IOException {
            // Writes the bytes with no length prefix, so deserialize reads until the stream ends.
            outputStream.write(o);
        }

        @Override
        public byte[] deserialize(InputStream inputStream) throws ObjectNotSupportedException, IOException, ClassNotFoundException {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // Reads in chunks of up to 65535 bytes; a 100000-byte stream needs at least two reads,
            // each appended to the output.
            byte[] buffer = new byte[0xFFFF];
            int b;
            // read returns -1 only at end of stream; a shorter read just appends that many bytes.
            while((b = inputStream.read(buffer)) != -1){
                baos.write(buffer, 0, b);
            }
            baos.flush();
            return baos.toByteArray();
        }
    }
}
