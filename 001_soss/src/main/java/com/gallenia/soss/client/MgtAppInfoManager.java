/*
 * Encodes a list of remote store names into a fixed-size byte structure and stores it on the
 * server under a key built from an application id. updateRemoteStores calls getBytes to build the
 * buffer, then sends it as a put with a create policy through a DataAccessor. Nothing is kept
 * between calls.
 */
package com.gallenia.soss.client;

import com.gallenia.soss.client.da.DataAccessor;
import com.gallenia.soss.client.da.StateServerException;
import com.gallenia.soss.client.da.StateServerKey;
import com.gallenia.soss.client.messaging.messages.ObjectArray;
import com.gallenia.soss.client.messaging.messages.PutObjectRequestBuilder;
import com.gallenia.soss.client.util.BitConverter;

import java.util.Arrays;
import java.util.List;

class MgtAppInfoManager {

    // Layout: two reserved ints, the store count, then fixed-size, zero-padded store name slots.
    private static final int MGTI_DEF_MAX_REM_STORES = 8;
    private static final int MGTI_DEF_MAX_REM_NAMELEN = 79;
    /**
     * Eight slots of 80 bytes plus the 12-byte header give 8 * 80 + 12 = 652 bytes.
     */
    private static final int STRUCT_SIZE = MGTI_DEF_MAX_REM_STORES * (MGTI_DEF_MAX_REM_NAMELEN+1) + 12;

    private static final int pos_reserved1 = 0;
    private static final int pos_reserved2 = 4;
    private static final int pos_num_stores = 8;
    private static final int pos_strings = 12;

    private static byte[] EMPTY = new byte[]{0,0,0,0,0,0,0,0,0,0,0,0};

    /**
     * A null list yields the 12-byte EMPTY array instead of the full structure, while an empty
     * list yields all 652 bytes with a store count of zero.
     */
    private static byte[] getBytes(List<RemoteStore> remoteStores) {
        if (remoteStores == null)
            return EMPTY;
        if (remoteStores.size() > MGTI_DEF_MAX_REM_STORES)
            throw new IllegalArgumentException("Too many remote stores.");

        byte[] result = new byte[STRUCT_SIZE];
        Arrays.fill(result, (byte)0);
        System.arraycopy(BitConverter.getBytes(remoteStores.size()), 0, result, pos_num_stores, 4);

        for (int i=0; i<remoteStores.size(); i++) {
            byte[] sn = BitConverter.getBytes(remoteStores.get(i).getStoreName());
            // Capping names at 79 bytes keeps at least the last byte of each 80-byte slot zero, so
            // every name stays zero-terminated.
            if (sn.length > MGTI_DEF_MAX_REM_NAMELEN)
                throw new IllegalArgumentException("Store name is too long.");
            // Slot i starts at 12 + i * 80, so the third store (i = 2) is written from byte 172.
            System.arraycopy(sn, 0, result, pos_strings + i*(MGTI_DEF_MAX_REM_NAMELEN+1), sn.length);
        }

        return result;
    }


    public static void updateRemoteStores(int appId, List<RemoteStore> remoteStores) throws StateServerException {
        byte [] buffer = getBytes(remoteStores);

        // The key is built from the app id alone, repeated in all four positions.
        StateServerKey key = new StateServerKey(0x30000004, new int[] {appId,appId,appId,appId}, null);

        DataAccessor da = new DataAccessor(key);
        da.doPutObjectArrayRequest(new ObjectArray(buffer, 0, buffer.length), new PutObjectRequestBuilder<>(key).withCreatePolicy(new CreatePolicy()));
    }

}
