/*
 * Unit tests for converting keys to and from the struct form, and for key equality when only the
 * UUID differs.
 */
package com.gallenia.soss.client.messaging.messages;

import com.gallenia.soss.client.da.StateServerKey;

import java.util.UUID;

import org.junit.Assert;
import org.junit.Test;

public class SossObjKeyTests {

    /**
     * Round-trips a 16-byte and a 32-byte key through SossObjKey. Equality shows that the
     * conversion keeps both the key length and every byte for each size.
     */
    @Test
    public void T00_ConvertFromAndToStateServerKeys() throws Throwable {
        byte[] keyBytes16 = {
                (byte)0x80, (byte)0x81, (byte)0xfe, (byte)0xff, 0x00, 0x01, 0x7e, 0x7f,
                (byte)0x80, (byte)0x81, (byte)0xfe, (byte)0xff, 0x00, 0x01, 0x7e, 0x7f};
        byte[] keyBytes32 = {
                (byte)0x80, (byte)0x81, (byte)0xfe, (byte)0xff, 0x00, 0x01, 0x7e, 0x7f,
                (byte)0x80, (byte)0x81, (byte)0xfe, (byte)0xff, 0x00, 0x01, 0x7e, 0x7f,
                (byte)0x80, (byte)0x81, (byte)0xfe, (byte)0xff, 0x00, 0x01, 0x7e, 0x7f,
                (byte)0x80, (byte)0x81, (byte)0xfe, (byte)0xff, 0x00, 0x01, 0x7e, 0x7f,};

        // Both keys use type 0 and a null UUID, so only the byte content and length are under
        // test.
        StateServerKey sskOld16 = new StateServerKey(0, keyBytes16, null);
        StateServerKey sskOld32 = new StateServerKey(0, keyBytes32, null);

        SossObjKey sok16 = new SossObjKey(sskOld16);
        SossObjKey sok32 = new SossObjKey(sskOld32);

        StateServerKey sskNew16 = sok16.toStateServerKey();
        StateServerKey sskNew32 = sok32.toStateServerKey();

        Assert.assertEquals("16-bit keys are not equal.", sskOld16, sskNew16);
        Assert.assertEquals("32-bit keys are not equal.", sskOld32, sskNew32);
    }

    @Test
    public void T01_KeysOfTheSameIntsWithOtherDistributionUuidsDiffer() throws Throwable {
        // The two UUIDs differ only in their most significant half, which follows the least
        // significant half in the key bytes.
        int[] ints = {1, 2, 3, 4};
        StateServerKey a = new StateServerKey(1, ints, new UUID(1, 0));
        StateServerKey b = new StateServerKey(1, ints, new UUID(2, 0));
        // The ints and the type are the same, so inequality can only come from the UUID.
        Assert.assertNotEquals(a, b);
    }
}
