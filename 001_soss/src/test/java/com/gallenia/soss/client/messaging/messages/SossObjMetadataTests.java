/*
 * Checks that a struct built from default metadata is 448 bytes long and that every field sits at
 * its asserted offset.
 */
package com.gallenia.soss.client.messaging.messages;

import com.gallenia.soss.client.ObjectMetadata;

import org.junit.Assert;
import org.junit.Test;

public class SossObjMetadataTests {

    @Test
    public void verifyOffsets() {
        SossObjMetadata sossMetadata = null;
        try{
            ObjectMetadata objectMetadata = new ObjectMetadata();
            sossMetadata = SossObjMetadata.get(objectMetadata);
            Assert.assertEquals(448L, sossMetadata.size());
            sossMetadata.verifyOffsets();
        }
        finally {
            // Returns the pooled struct even when an assertion fails.
            if(sossMetadata != null) sossMetadata.recycle();
        }
    }
}
