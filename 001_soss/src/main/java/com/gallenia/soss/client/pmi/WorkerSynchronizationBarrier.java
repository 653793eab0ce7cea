/*
 * Coordinates workers through one integer counter stored in the state server under a given key.
 * signalComplete writes the local count and then advances it, while waitForComplete polls the
 * store until it holds the local count and then advances. Each instance keeps its own updateId, so
 * every participant must signal and wait in the same order.
 */
package com.gallenia.soss.client.pmi;

import com.gallenia.soss.client.da.DataAccessor;
import com.gallenia.soss.client.da.ObjectNotFoundException;
import com.gallenia.soss.client.da.StateServerException;
import com.gallenia.soss.client.da.StateServerKey;

import java.io.IOException;
import java.util.concurrent.TimeoutException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class WorkerSynchronizationBarrier {
    private static Logger logger = LogManager.getLogger(WorkerSynchronizationBarrier.class);
    private final DataAccessor guard;
    private int updateId = 0;

    WorkerSynchronizationBarrier(StateServerKey key){
        guard = new DataAccessor(key, false);
    }

    public void signalComplete(String actionName) throws StateServerException {
        try{
            guard.update(updateId);
        }catch(ObjectNotFoundException oe){
            // The first signal creates the stored counter when it does not exist yet.
            guard.create(0,updateId);
        }
        logger.info(actionName + " completed, count = " + updateId);
        updateId++;
    }

    public void waitForComplete(String actionName, long timeout, int granularityMs) throws StateServerException, IllegalStateException, InterruptedException, TimeoutException {
        try{
            logger.info("Waiting for "+actionName+" count = "+updateId);
            long time = System.currentTimeMillis();
            int inStore;
            Object inStoreObject;
            do{
                // A missing object counts as not ready yet, and polling goes on.
                if((inStoreObject = guard.readObject(false))!=null){
                    inStore = (Integer)inStoreObject;
                    // For example, with local updateId 3: a stored 3 returns and sets the local
                    // value to 4, a stored 2 keeps polling, and any other value throws
                    // IllegalStateException.
                    if(inStore == updateId){
                        updateId++;
                        return;
                    }
                    if(inStore!= updateId-1)
                        throw new IllegalStateException("Synchronization object broken."+updateId+","+inStore);
                }
                Thread.sleep(granularityMs);
            }while(System.currentTimeMillis()-time <= timeout );
        }catch(ClassNotFoundException e){
            throw new RuntimeException(e);
        }catch(IOException e){
            throw new RuntimeException(e);
        }
        throw new TimeoutException("Timed out waiting for 0th worker.");
    }
}
