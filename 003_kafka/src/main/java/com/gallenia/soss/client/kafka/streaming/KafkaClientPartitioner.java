/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.gallenia.soss.client.kafka.streaming;

class KafkaClientPartitioner {
    
}
