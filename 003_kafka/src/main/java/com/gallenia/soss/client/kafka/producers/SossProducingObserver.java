/*
 * Forwards each observed Event to a Kafka topic, with the bytes of the event's id key as the
 * record key and its payload as the value. The producer is only created in onSubscribe, after any
 * jaas.config property has been written to the file named by the java.security.auth.login.config
 * system property. So onSubscribe must run before onNext, and onComplete flushes and closes the
 * producer.
 */
package com.gallenia.soss.client.kafka.producers;

import com.gallenia.soss.client.Event;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.io.FileWriter;
import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SossProducingObserver implements Observer<Event>, Serializable {
    Map<String, String> _properties;
    KafkaProducer<byte[], byte[]> _producer;
    String _topic;
    Logger _log = LogManager.getLogger(SossProducingObserver.class);
    public SossProducingObserver(String topic,  Map<String, String> bootstrapProperties) {
        _topic = topic;
        _properties = bootstrapProperties;

    }
    @Override
    public void onSubscribe(Disposable d) {
        /*
        The jaas.config setting needs to be a file on disk. If the jaas.config property is set, write its contents
        out to the path given by the java.security.auth.login.config system property.
         */
        try {
            writeOutJaasConfigFile(_properties);
        } catch (IOException e) {
            // onSubscribe cannot throw checked exceptions, so a failed file write surfaces as a
            // RuntimeException and no producer is created.
            throw new RuntimeException(e);
        }
        // Copied into a Map<String, Object> because the producer constructor does not accept a
        // Map<String, String>; the copy still includes the jaas.config entry.
        _producer = new KafkaProducer<>(new HashMap<String, Object>(_properties));
    }

    @Override
    public void onNext(Event event) {
        // send is asynchronous and the returned future is not awaited, so delivery continues in
        // the background until flush or close.
        _producer.send(new ProducerRecord<byte[], byte[]>(_topic, event.getId().getKey().toByteArray(), event.getPayload()));
    }

    /**
     * An upstream error does nothing here; the producer is neither flushed nor closed on this
     * path.
     */
    @Override
    public void onError(Throwable e) {

    }

    @Override
    public void onComplete() {
        // Flushing first pushes any buffered records out before the producer is closed.
        _producer.flush();
        _producer.close();
    }
    private void writeOutJaasConfigFile(Map<String, String> properties) throws IOException {
        String configKey = "jaas.config";
        String jvmKey = "java.security.auth.login.config";
        String configPath = System.getProperty(jvmKey);
        String fileContents = null;
        // With no jaas.config key nothing is written, even if the system property is set; with the
        // key but no system property, the call fails.
        if(properties.containsKey(configKey)){
            fileContents = properties.get(configKey);
            if(configPath == null){
                throw new IOException(String.format("Could not write jaas.config: system property %s is not set", jvmKey));
            }
            // FileWriter replaces any existing file at that path.
            try(FileWriter writer = new FileWriter(configPath)){
                writer.write(fileContents);
                writer.flush();
            }catch(IOException e){
                _log.error(e.getMessage(), e);
                String msg = String.format("Unexpected error occured. Could not write jaas.config to file system at path: %s", configPath);
                throw new IOException(msg, e);
            }
        }
    }
}
