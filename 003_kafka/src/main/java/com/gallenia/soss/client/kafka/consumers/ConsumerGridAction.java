/*
 * Starts or stops the consumer daemon tied to a configuration's cache name when run as a grid
 * action. execute gets or creates that daemon through DaemonFactory and acts on the configured
 * operation. It returns 1 when the operation was handed to the daemon, and 0 when the daemon is
 * null or creation raised NamedCacheException. An unknown operation throws InvokeException.
 */
package com.gallenia.soss.client.kafka.consumers;

import com.gallenia.soss.client.InvokeException;
import com.gallenia.soss.client.NamedCacheException;
import com.gallenia.soss.client.kafka.config.KafkaConsumerConfiguration;
import com.gallenia.soss.client.pmi.GridAction;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ConsumerGridAction extends GridAction{

    private KafkaConsumerConfiguration _kcc;
    static Logger _log = LogManager.getLogger(ConsumerGridAction.class);

    public ConsumerGridAction(KafkaConsumerConfiguration kafkaConsumerConfiguration) {
        _kcc = kafkaConsumerConfiguration;
    }

    @Override
    public int execute() throws InvokeException {
        try {
            // Configurations with the same cache name share one daemon, so Start on a daemon that
            // is already running does nothing.
            KafkaConsumerDaemon daemon = DaemonFactory.getConsumerDaemon(_kcc);
            if(daemon == null) {
                _log.error("EventListener was null.");
                return 0;
            }
            switch (_kcc.getOp()) {
                case Start:
                    daemon.start();
                    break;
                case Stop:
                    daemon.stop();
                    break;
                default:
                    throw new InvokeException("Unknown Operation.");
            }

        } catch (NamedCacheException nce) {
            //exception contains nce.getCause().getMessage() context
            return 0;
        }

        // Returning 1 only means start or stop was called; both return before the worker thread
        // has actually begun or ended.
        return 1;
    }
}
