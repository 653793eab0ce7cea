package com.gallenia.soss.hserver.interop;

import com.gallenia.soss.client.da.StateServerException;
import com.gallenia.soss.client.da.StateServerKey;
import com.gallenia.soss.client.da.StateServerResult;
import com.gallenia.soss.client.map.impl.ChunkBuffer;
import com.gallenia.soss.client.map.impl.ChunkBufferPool;
import com.gallenia.soss.client.map.impl.KeyList;
import com.gallenia.soss.client.map.impl.KeyValueChunkWithHeader;
import com.gallenia.soss.client.map.impl.NamedMapServerTransport;
import com.gallenia.soss.client.map.impl.ServerConnectionPool;
import com.gallenia.soss.client.messaging.ClientConnectionChannel;
import com.gallenia.soss.client.messaging.StatusCodes;
import com.gallenia.soss.client.messaging.messages.ReadKeyValueChunkReply;
import com.gallenia.soss.client.messaging.messages.ReadKeyValueChunkRequest;
import com.gallenia.soss.client.util.SerializationMode;

import java.io.DataInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * <code>ChunkDescriptor</code> class is responsible for reading and parsing 
 * Data Grid OM collection chunks by the Data Grid-based hMapReduce implementation.
 * The class serves as a wrapper for the {@link com.gallenia.soss.client.map.impl.KeyValueChunkWithHeader} that handles the
 * logic preparing partial chunks. This class is responsible for making network requests
 * and preparing chunks that will be working with {@link DataGridChunkedCollectionReader}.
 */

class ChunkDescriptor {
    public boolean checkLastKeyLength() {
        return currentChunk.setNextKeyPosition();
    }

    public int getKeyLength() {
        return currentChunk.getKeyLength();
    }

    public int getValLength() {
        return currentChunk.getValLength();
    }

    public DataInputStream getInputStream(){return currentChunk.getStream();}

    private final DataGridChunkedCollectionReader reader;
    private final SerializationMode serializationMode;
    private final KeyList.KeyValueChunkRequest chunkRequest;

    KeyValueChunkWithHeader currentChunk;

    /**
     * Cookie sent with each follow-up request; -1 means no follow-up chunks remain. After
     * initialize, the background fetch overwrites it after every chunk.
     */
    int headerCookie;
    /**
     * Zero while currentChunk is the first chunk from initialize. Any other value means its buffer
     * came from followUpChunksPool.
     */
    int chunkIndex;

    private final ChunkBufferPool followUpChunksPool;
    /**
     * Created only for partial requests and null otherwise, so every use sits behind an
     * isPartial() check.
     */
    private BlockingQueue followUpChunksQueue;
    private Future fetchFollowUpChunkFuture;
    /**
     * Sentinel put once, after the last follow-up chunk or after a failed fetch. It is compared by
     * identity.
     */
    private static final Object END_TOKEN = new Object();
    /**
     * Set once END_TOKEN is taken. The producer puts only one token, so a later take() would block
     * with nothing to wake it.
     */
    private boolean endReached = false;

    private ServerConnectionPool connectionPool = ServerConnectionPool.getInstance();
    private static final String readerId = "ChunkDescriptor";

    /**
     * Initializes <code>ChunkDescriptor</code>.
     *
     * @param reader             - a reference to the {@link DataGridChunkedCollectionReader}
     * @param chunkRequest       - supplier of requests for new follow up partial chunks
     * @param followUpChunksPool - buffer pool used for the follow-up partial chunks
     * @param sm                 - {@link SerializationMode} which is used to read the chunk
     */
    ChunkDescriptor(DataGridChunkedCollectionReader reader, KeyList.KeyValueChunkRequest chunkRequest, ChunkBufferPool followUpChunksPool, SerializationMode sm) {
        this.reader = reader;
        this.chunkRequest = chunkRequest;
        this.followUpChunksPool = followUpChunksPool;
        this.serializationMode = sm;
        if (chunkRequest.isPartial()) {
            followUpChunksQueue = new LinkedBlockingQueue();
        }
        chunkIndex = 0;
    }

    /**
     * Initializes <code>ChunkDescriptor</code> with the data from firstChunk.
     *
     * @param firstChunk - an initial chunk from the data in the grid.
     * @throws java.io.IOException when:
     *                             <ul>
     *                             <li>The chunk is partial, but doesn't contain follow-up partial chunks.</li>
     *                             <li>The chunk is corrupted (doesn't match the OM format)</li>
     *                             </ul>
     *                             The DA cluster could be not accessible
     */
    public void initialize(ChunkBuffer firstChunk) throws IOException {
        // Reads the first chunk into the caller's buffer. A non-success status, or a reply that
        // points at another buffer, surfaces as IOException.
        readChunkFromTheGrid(chunkRequest.createRequest(), firstChunk);
        currentChunk = prepareChunk(firstChunk, false);
        // Zero marks currentChunk as the caller's first chunk, whose buffer readNextPartialChunk
        // never releases.
        chunkIndex = 0;
        headerCookie = currentChunk.getCookie();
        // A partial request needs a cookie to ask for follow-ups, and -1 means the grid offered
        // none.
        if (chunkRequest.isPartial() && headerCookie == -1) {
            throw new IOException("Partial chunk has no follow-up chunks.");
        }
    }

    /**
     * Returns <code>true</code> if there are more keys to read in the chunk
     *
     * @return <code>true</code> if there are more keys to read in the chunk
     * @throws java.io.IOException when:
     *                             <ul>
     *                             <li>The chunk is partial and a follow-up partial chunk is needed, but doesn't contain key-values.</li>
     *                             <li>The chunk is corrupted (doesn't match the OM format)</li>
     *                             </ul>
     *                             The DA cluster could be not accessible
     */
    boolean hasNext() throws IOException {
        // An exhausted chunk is replaced by the next follow-up chunk. Non-partial requests end
        // here.
        if (currentChunk.isEndReached()) {
            if (!readNextPartialChunk()){
                return false;
            }
        }
        return !currentChunk.isNextKeyReached();
    }

    public int computeValueLength() {
        return currentChunk.computeValueLength();
    }

    /**
     * Tries to read the next follow-up partial chunk from the queue filled by the background fetch.
     *
     * @return <code>true</code> if the next partial chunk was read, <code>false</code> if there are no more.
     * @throws java.io.IOException when:
     *                             <ul>
     *                             <li>The follow-up chunk doesn't contain exactly one key.</li>
     *                             <li>The background fetch failed or was interrupted.</li>
     *                             </ul>
     */
    private boolean readNextPartialChunk() throws IOException {
        // Non-partial requests have no queue.
        if (!chunkRequest.isPartial() || endReached) {
            return false;
        }
        Object o;
        try {
            // Blocks until the fetch started by positionToTheNextKey supplies a chunk or the end
            // token. That call must already have happened, since it starts the producer.
            o = followUpChunksQueue.take();
            if (o == END_TOKEN) {
                endReached = true;
                try {
                    // Surfaces an exception the fetch rethrew after queueing END_TOKEN, so a
                    // failed fetch is not mistaken for a normal end.
                    fetchFollowUpChunkFuture.get();
                } catch (ExecutionException e) {
                    throw new IOException("Cannot read next chunk", e);
                }
                return false;
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag before converting to IOException.
            Thread.currentThread().interrupt();
            throw new IOException("Cannot read next chunk", e);
        }
        // The first chunk's buffer belongs to the caller of initialize. Follow-up buffers go back
        // to the pool when the next chunk replaces them.
        if (chunkIndex != 0) {
            currentChunk.getChunkBuffer().release();
        }
        currentChunk = (KeyValueChunkWithHeader) o;
        if (currentChunk.getKeysLeft() != 1) {
            throw new IOException("Follow up chunks should have only one key");
        }
        // Reads the single entry's header and skips the key bytes, so the stream is left at the
        // start of the value.
        currentChunk.readNextKeyValueHeader();
        currentChunk.skip(currentChunk.getKeyLength());
        // A nonzero index lets the next call release this pool buffer.
        ++chunkIndex;
        return true;
    }

    /**
     * Reads next chunk from the data grid using <code>keylistRequest</code> into the <code>readInto</code> buffer
     *
     * @param keylistRequest - request to read the chunk from the Data Grid OM collection.
     * @param readInto       - chunk  that will be used to read the data.
     * @throws java.io.IOException when the DA cluster is not accessible.
     */
    void readChunkFromTheGrid(ByteBuffer keylistRequest, ChunkBuffer readInto) throws IOException {
        try {
            StateServerKey ssk = NamedMapServerTransport.getStateServerKey(reader.getAppId(), reader.getPartitionNumber(), 169, true);
            ReadKeyValueChunkRequest request = new ReadKeyValueChunkRequest(ssk, keylistRequest, readInto, false);
            ReadKeyValueChunkReply reply = ClientConnectionChannel.getInstance().send(request);
            if (reply.getOperationStatus() != StateServerResult.Success) {
                throw new StateServerException(StatusCodes.OP_FAILED, "Cannot read key-value chunk:" + reply.getOperationStatus());
            }
            // The reply must refer to the buffer that was passed in; otherwise readInto does not
            // hold the data.
            if (readInto != reply.getReadBuffer()) {
                throw new StateServerException(StatusCodes.OP_FAILED, "Error reading memory mapped file.");
            }
        } catch (StateServerException e) {
            // Callers see only IOException; the grid error is kept as the cause.
            throw new IOException("Cannot read chunk from the grid", e);
        }
    }

    /**
     * Prepares a <code>KeyValueChunkWithHeader</code> chunk from the <code>chunkBuffer</code>. Used to convert network read buffers
     * to the internal chunks format.
     *
     * @param chunkBuffer - buffer read from the grid.
     * @param followUp    - set to <code>true</code> if you are reading a follow-up chunk of a partial query.
     * @return a chunk that will be used to read data.
     * @throws java.io.IOException when the chunk is corrupt or doesn't contain exactly one key (in case of followUp chunk)
     */
    public KeyValueChunkWithHeader prepareChunk(ChunkBuffer chunkBuffer, boolean followUp) throws IOException {
        KeyValueChunkWithHeader chunk = new KeyValueChunkWithHeader(false, 0, serializationMode);
        chunk.initialize(chunkBuffer);
        // Each follow-up chunk must carry exactly one key; any other count fails before it reaches
        // the queue.
        if (followUp && chunk.getKeysLeft() != 1) {
            throw new IOException("Followup partial chunks should contain only one key");
        }
        return chunk;
    }

    /**
     * Moves current chunk buffer cursor to point to the next key in the chunk. For partial chunks,
     * starts fetching the follow-up chunks in the background on the first call.
     *
     * @return the result of reading the next key-value header of the current chunk.
     * @throws IOException when the chunk is corrupted.
     */
    public boolean positionToTheNextKey() throws IOException {
        // Started lazily on the first call and only once, because a non-null future prevents a
        // second producer.
        if (chunkRequest.isPartial() && fetchFollowUpChunkFuture == null) {
            fetchFollowUpChunkFuture = connectionPool.schedulePriorityLocalOperation(ChunkDescriptor.readerId, new Callable<Object>() {
                @Override
                public Object call() throws Exception {
                    try {
                        // One request buffer serves every iteration, because followUpRequest
                        // rewrites it each time.
                        ByteBuffer keylistRequest = ByteBuffer.allocate(20); //buffer can be reused.
                        do {
                            // Each request carries the cookie of the previous chunk. The first
                            // iteration uses the cookie from initialize.
                            chunkRequest.followUpRequest(keylistRequest, headerCookie, reader.getMaximumChunkSize());
                            // Each follow-up chunk holds its own pool buffer until
                            // readNextPartialChunk releases it.
                            ChunkBuffer byteBuffer = followUpChunksPool.getBuffer();
                            KeyValueChunkWithHeader chunkWithHeader;
                            try {
                                readChunkFromTheGrid(keylistRequest, byteBuffer);
                                chunkWithHeader = prepareChunk(byteBuffer, true);
                            } catch (Exception readFailure) {
                                byteBuffer.release();
                                throw readFailure;
                            }
                            followUpChunksQueue.put(chunkWithHeader);
                            // A -1 cookie ends the loop after this chunk has been queued.
                            headerCookie = chunkWithHeader.getCookie();
                        } while (headerCookie != -1);
                        followUpChunksQueue.put(END_TOKEN);
                        return null;
                    } catch (Exception e){
                        // On failure the token is still queued so the consumer's take() returns.
                        // add() does not block on this unbounded queue, and the rethrow lets the
                        // future report the error.
                        followUpChunksQueue.add(END_TOKEN);
                        throw e;
                    }
                }
            });
        }
        return currentChunk.readNextKeyValueHeader();
    }
}
