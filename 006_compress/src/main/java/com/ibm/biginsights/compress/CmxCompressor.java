package com.ibm.biginsights.compress;

import java.io.IOException;
import java.nio.ByteBuffer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.io.compress.Compressor;

/**
 * This is the implementation of Compressor used internally by CmxCodec. It
 * contains the native method calls. You won't have any use for this class if
 * you don't go deep in the source code. Only CmxCodec should use this class.
 */
public class CmxCompressor implements Compressor
{
    private static final String _COPYRIGHT = 
            "Licensed Materials - Property of Example Corp\n" +
            "(C) Copyright Example Corp. 2014\n" +
            "US Government Users Restricted Rights - Use, duplication disclosure restricted by GSA ADP Schedule Contract with Example Corp."; //$NON-NLS-1$
	
	private static final Log LOG = LogFactory.getLog(CmxCompressor.class.getName());
    
	/**
	 * Java-side limit for the uncompressed and compressed buffers; both are allocated 8 bytes
	 * larger.
	 */
	public static final int DEFAULT_UNCOMPRESSED_BUFFER_SIZE = 64 * 1024;
	public static final int DEFAULT_COMPRESSED_BUFFER_SIZE = 64 * 1024;
	
	//Variables used for buffers	
	static final int DEFAULT_DECOMPRESSED_BUFFER_SIZE = 256 * 1024;
	static final int EXTRA_BYTES_NEEDED_FOR_BUFFER = 8; //These bytes are used by CMX in case of small buffer.

	//Variables storing user calls
	private byte[] userBuf = null;
	private int    userBufOff = 0;
	private int    userBufLen = 0;
	
	//Buffers used to pass data to and from native code
	//The ByteBuffers are created in the constructor
	private ByteBuffer uncompressedBuf = null;
	/**
	 * Copy of uncompressedBuf's limit, refreshed before each nativeCompress call.
	 */
	private int        uncompressedBufLmt = 0;

	private ByteBuffer compressedBuf = null;
	/**
	 * Zero means no compressed bytes are waiting; a non-zero value becomes the limit of
	 * compressedBuf when those bytes are handed out, and is zeroed afterwards.
	 */
	private int        compressedBufLmt = 0;

	private int decompressedBufMax = 0;
	
	private long bytesRead = 0L;
	private long bytesWritten = 0L;
	
	//true once the native instance has been freed
	private boolean nativeFreed = false;
	
	//flags possibly stored for every compressor instance
	private boolean finish = false;
	/**
	 * True when the last native call left part of uncompressedBuf unconsumed; compress() then
	 * calls the native code again before it takes more user input.
	 */
	private boolean leftoverUncompressedBytes = false;
    
    /**
     * Int flag (1 or 0) for the native code, set from finish before every nativeCompress call.
     */
    private int isPadLastChunkWithZeros = 0;
	
	static
	{
		//check that we can load the native code
		if (!NativeCodeLoader.isNativeCodeLoaded())
		{
			String msg = "Cannot load " + CmxCompressor.class.getName() + " without native library!";
			LOG.error(msg);
			// A failed static initializer makes every later use of this class throw
			// NoClassDefFoundError.
			throw new IllegalStateException(msg);
		}
		
		// Runs once per class, before any instance exists to call the other native methods.
		nativeInitIDs();
	}

	/*--- Native methods ---*/
	private static native void nativeInitIDs(); //cache of class and method Fields for calling from native code
    private native void nativeInit(); //create one compressor instance
    private native void nativeHardReset(); //re-initialize one compressor instance
    private native int nativeCompress(); //compress one block of data
    private native void nativeFree(); //destroy one compressor instance 
	/*--- Native methods ---*/

    /*--- Variable assigned in native methods ---*/
	//this is an internal handle for the native compressor instance
	private long nativeHandle;

	int counter = 0;

	/**
	 * Constructor
	 */
	public CmxCompressor()
	{
		//create the big ByteBuffers that will be passed to the native methods
		uncompressedBuf = ByteBuffer.allocateDirect(DEFAULT_UNCOMPRESSED_BUFFER_SIZE + EXTRA_BYTES_NEEDED_FOR_BUFFER);
		compressedBuf = ByteBuffer.allocateDirect(DEFAULT_COMPRESSED_BUFFER_SIZE + EXTRA_BYTES_NEEDED_FOR_BUFFER);
		// init() sets position and limit on both buffers, so it has to follow their allocation.
		init();
	}

	/**
	 * Fills b with up to len compressed bytes. The order is: pending compressed output, leftover
	 * uncompressed bytes, user input, the final partial chunk after finish(), then the remaining
	 * compressed bytes. Returns 0 when none of these can make progress.
	 */
	@Override
	public synchronized int compress(byte[] b, int off, int len) throws IOException //Fill specified buffer with compressed data
	{
		if (b == null)
		{
			throw new NullPointerException();
		}
		// Written as off > b.length - len so that off + len cannot overflow; off = 10 with len =
		// Integer.MAX_VALUE is rejected.
		if (off < 0 || len < 0 || off > b.length - len)
		{
			throw new ArrayIndexOutOfBoundsException();
		}
		
		int compressedBytesNeeded = len;
		
		do
		{
			if(this.compressedBuf.remaining() > 0)
			{
				//Some compressed data has been compressed before.
				//Just copy some or all of that to the given buffer.	
				int outputBytes = Math.min(compressedBytesNeeded, this.compressedBuf.remaining());
				
				this.compressedBuf.get(b, off, outputBytes);
				
				compressedBytesNeeded -= outputBytes;
				off += outputBytes;
				this.bytesWritten += outputBytes;
			}
			else if(this.leftoverUncompressedBytes)
			{
				this.leftoverUncompressedBytes = this.compressData(false);
			}
			else if(this.userBufLen > 0)
			{
				//Copy user data into uncompressedBuf and compress it once the buffer is full.
				if(this.uncompressedBuf.remaining() <= 0)
				{
					// The limit is 0 after init and after each full chunk, so it is opened to
					// 65536; the 8 extra bytes of capacity are never filled from here.
					this.uncompressedBuf.position(0);
					this.uncompressedBuf.limit(DEFAULT_UNCOMPRESSED_BUFFER_SIZE);
				}
				
				// Copies only what fits; 100000 user bytes into an empty buffer copy 65536 now and
				// keep 34464 for later passes.
				int inputBytes = Math.min(this.userBufLen, this.uncompressedBuf.remaining());
                
                this.uncompressedBuf.put(this.userBuf, this.userBufOff, inputBytes);

                this.userBufOff += inputBytes;
                this.userBufLen -= inputBytes;
                this.bytesRead += inputBytes;
				
				if(this.uncompressedBuf.remaining() <= 0)
				{
					// Until finish() is called, native compression runs only on a full 64 KiB
					// chunk.
					this.leftoverUncompressedBytes = this.compressData(false);
				}
			}
			else if(this.finish && this.uncompressedBuf.remaining() > 0)
			{
				//We have been told that we would finish. We pass what is in our uncompressedBuf. 
			    this.uncompressedBuf.limit(this.uncompressedBuf.position());

				// The limit now equals the position, so the native code sees only the filled bytes
				// (1000 filled bytes give limit 1000). Remaining then drops to 0, so this branch
				// does not repeat. If nothing was ever buffered, remaining is already 0 and the
				// branch is skipped.
				this.leftoverUncompressedBytes = this.compressData(true);
			}
			else if(this.finish && this.compressedBufLmt != 0)
			{
				//We are finished. We still have rest of internal data in our compressedBuffer so we use it up.
				this.compressedBuf.position(0);
				this.compressedBuf.limit(this.compressedBufLmt);
				// Zeroing it makes this drain happen only once; the next pass leaves the loop.
				this.compressedBufLmt = 0;
			}
			else
			{
				//Nothing could be done. We leave here to make Hadoop call us again.
				break;
			}
		} while(compressedBytesNeeded > 0);
		
		return len - compressedBytesNeeded; //len was the number of bytes we should put in the buffer
	}

	private boolean compressData(boolean lastChunk) //do the actual (native) compression
	{
		CmxCodec.printBytes("CmxCompressor uncompressedBuf", this.uncompressedBuf, LOG); //$NON-NLS-1$
		
		//We save the limit in a field for the native code.
		this.uncompressedBufLmt = this.uncompressedBuf.limit(); 
		
        // Follows finish, not lastChunk, so every native call made after finish() asks for zero
        // padding.
        if(this.finish)
        {
            this.isPadLastChunkWithZeros = 1;
        }
        else
        {
            this.isPadLastChunkWithZeros = 0;
        }
            
		int returnCode = this.nativeCompress();
		// Zero signals failure. Otherwise bit 0x01 means input consumed, 0x02 means output
		// exhausted and 0x04 means the decompressed maximum was reached.
		if(returnCode == 0)
	    {
		    String msg = "There has been an error in native compress!"; //$NON-NLS-1$
		    LOG.error(msg);
		    throw new IllegalStateException(msg);
	    }
		
		boolean uncompressedConsumed = (returnCode & 0x01) != 0;
		boolean compressedExhausted  = (returnCode & 0x02) != 0;
		boolean decompressedMaxReached  = (returnCode & 0x04) != 0;
		
		//Note about logic:
		// * We don't set uncompressedBuf.position/limit here; the buffer is expected to be consumed as a whole.
		// * decompressedMaxReached raises no exception here, it only makes the compressed data available.
		
		String msg = "uncompressedConsumed> " + uncompressedConsumed + " : " //$NON-NLS-1$ //$NON-NLS-2$
		        + "compressedExhausted> " + compressedExhausted + " : " //$NON-NLS-1$ //$NON-NLS-2$
		        + "decompressedMaxReached> " + decompressedMaxReached; //$NON-NLS-1$
		LOG.debug(msg);
		
		// Otherwise compressedBuf is emptied for the caller while compressedBufLmt keeps its
		// value, so the finishing branch of compress() can hand those bytes out later.
		if(lastChunk || compressedExhausted || decompressedMaxReached)
		{
		    //We set compressedBuf to what the native code has left in it.
		    this.compressedBuf.position(0);
		    this.compressedBuf.limit(this.compressedBufLmt);
		    this.compressedBufLmt = 0;
		    CmxCodec.printBytes("CmxCompressor compressedBuf", this.compressedBuf, LOG); //$NON-NLS-1$
		}
		else
		{
		    //compressedBuf is ready to start over again, i.e. fill it up again.
		    this.compressedBuf.position(0);
		    this.compressedBuf.limit(0);
		}
		
		// True means compress() must call again with the same buffer contents.
		return !uncompressedConsumed;
	} 
	
	@Override
    public synchronized void end()
    {
    	//we don't end the this.compressedBuf because GC handles that for us
        freeNative();
    }

    private void freeNative()
    {
        if (!this.nativeFreed)
        {
            this.nativeFreed = true;
            this.nativeFree();
        }
    }

    @Override
    protected synchronized void finalize()
    {
        // The native instance is released by end(), or here if end() was never called.
        freeNative();
    }

    @Override
    public synchronized void finish()
    {
        this.finish = true;
    }

    @Override
    public synchronized boolean finished()
    {
    	return this.finish && this.userBufLen <= 0 && !this.leftoverUncompressedBytes
    	        && this.uncompressedBuf.remaining() <= 0 && this.compressedBuf.remaining() <= 0
    	        && this.compressedBufLmt == 0;
    }

    @Override
    public synchronized long getBytesRead()
    {
        // Counts user bytes copied into uncompressedBuf, not bytes passed to the native code.
        return this.bytesRead;
    }

    @Override
    public synchronized long getBytesWritten()
    {
        // Counts compressed bytes copied into callers' arrays.
        return this.bytesWritten;
    }

    /**
     * This method is called whenever we want to make sure we start 
     * with an allocated instance in native code. It is used by the 
     * constructor. The data fields and byteBuffers are set to correspond 
     * to a newly allocated instance in native code.
     */
    private void init()
    {
    	this.userBuf = null;
    	this.userBufLen = 0;
    	this.userBufOff = 0;

    	this.bytesWritten = 0;
    	this.bytesRead = 0;

    	this.finish = false;
    	this.leftoverUncompressedBytes = false;
    	
    	this.uncompressedBuf.position(0);
    	this.uncompressedBuf.limit(0);

    	this.compressedBuf.position(0);
    	this.compressedBuf.limit(0);

    	//set status and MAX values into "no calls made yet" state
    	this.uncompressedBufLmt = DEFAULT_UNCOMPRESSED_BUFFER_SIZE;
    	// Both limits carry the buffer sizes while nativeInit runs and are zeroed after it, so
    	// compress() starts with no pending compressed bytes.
    	this.compressedBufLmt = DEFAULT_COMPRESSED_BUFFER_SIZE;
    	this.decompressedBufMax = DEFAULT_DECOMPRESSED_BUFFER_SIZE;
    	
        this.nativeInit(); 
        
    	//leave context is "not allocated in native" so the user code will know what the state is in. 
    	this.uncompressedBufLmt = 0;
    	this.compressedBufLmt = 0;
    	
    	this.isPadLastChunkWithZeros = 0;
    }
    
    /**
     * This method returns true if the compressor can take more uncompressed data for compression. 
     * If it returns true then more input data can be sent to the compressor using setInput(. . .). 
     * 
     * @return this returns true only if the compressor can accept more data for compression
     */
    public synchronized boolean needsInput()
    {
    	// Leftover uncompressed bytes are not considered; compress() handles them on its next
    	// call.
    	return (this.userBufLen <= 0 && this.compressedBuf.remaining() <= 0);
    }

    /**
     * This method is called when we want to reset the context in native code. It is
     * called from outside to start from scratch, i.e. we want the instance in native
     * code to be prepared for restart without creating a new instance.
     */
    public synchronized void reset()
    {
    	this.userBuf = null;
    	this.userBufLen = 0;
    	this.userBufOff = 0;

    	this.bytesWritten = 0;
    	this.bytesRead = 0;

    	this.finish = false;
    	this.leftoverUncompressedBytes = false;
    	
    	this.uncompressedBuf.position(0);
    	this.uncompressedBuf.limit(0);

    	this.compressedBuf.position(0);
    	this.compressedBuf.limit(0);

    	//set status and MAX values into "no calls made yet" state
    	this.uncompressedBufLmt = DEFAULT_UNCOMPRESSED_BUFFER_SIZE;
    	this.compressedBufLmt = DEFAULT_COMPRESSED_BUFFER_SIZE;
    	this.decompressedBufMax = DEFAULT_DECOMPRESSED_BUFFER_SIZE;
    	
        // Re-initializes the existing native instance instead of creating a new one.
        this.nativeHardReset(); 
        
    	//leave context is "not allocated in native" so the user code will know what the state is in. 
    	this.uncompressedBufLmt = 0;
    	this.compressedBufLmt = 0;

    	this.isPadLastChunkWithZeros = 0;
    }

    /**
     * Dictionaries are not supported, so this method does nothing.
     */
    public synchronized void setDictionary(byte[] b, int off, int len)
    {
        return; //We do not do dictionaries
    }

    
    /**
     * Sets input data for compression. This should be called whenever needsInput() returns true after calling compress(byte[], int, int). 
     * This new input data will be used the next time compress(byte[], int, int) is invoked.
     * 
     * @param  b   Input data
     * @param  off Start offset
     * @param  len Length
     */
    public synchronized void setInput(byte[] b, int off, int len)
    {
    	if (b == null)
    	{
    		throw new NullPointerException();
    	}
    	
    	if (off < 0 || len < 0 || off > b.length - len)
    	{
    		throw new ArrayIndexOutOfBoundsException();
    	}
    	
    	// After finish() no further input is accepted until reset().
    	if (this.finish == true)
        {
            String msg = "Compression is about to finish!"; //$NON-NLS-1$
            LOG.error(msg);
            throw new IllegalStateException(msg);
        }
    	
    	// Input must be drained through compress() until userBufLen reaches 0 before new input is
    	// accepted. A len of 0 is accepted and leaves nothing to copy.
    	if (this.userBufLen != 0)
    	{
    		String msg = "Previous input has not been completely consumed yet!"; //$NON-NLS-1$
    		LOG.error(msg);
    		throw new IllegalStateException(msg);
    	}

    	// Only the reference is kept, so the caller must not change b until compress() has copied
    	// all of it.
    	this.userBuf = b;
    	this.userBufOff = off;
    	this.userBufLen = len;
    }

    @Override
    public void reinit(Configuration conf)
    {
        // The configuration is ignored; this is a plain reset().
        reset();
    }
}
