package com.ibm.biginsights.compress;

import java.io.IOException;
import java.nio.ByteBuffer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.io.compress.Decompressor;

/**
 * This is the implementation of Decompressor used internally by CmxCodec. It
 * contains the native method calls. You won't have any use for this class if
 * you don't go deep in the source code. Only CmxCodec should use this class.
 */
public class CmxDecompressor implements Decompressor
{
    private static final String _COPYRIGHT = 
            "Licensed Materials - Property of Example Corp\n" +
            "(C) Copyright Example Corp. 2014\n" +
            "US Government Users Restricted Rights - Use, duplication disclosure restricted by GSA ADP Schedule Contract with Example Corp."; //$NON-NLS-1$	
    
	private static final Log LOG = LogFactory.getLog(CmxDecompressor.class.getName());
    
	//Variables used for buffers	
	static final int DEFAULT_COMPRESSED_BUFFER_SIZE = 64 * 1024;
	/**
	 * Upper bound for the decompressed length of one block; the header check rejects anything
	 * larger.
	 */
	static final int DEFAULT_DECOMPRESSED_BUFFER_SIZE = 256 * 1024;
	static final int EXTRA_BYTES_NEEDED_FOR_BUFFER = 8; //These bytes are used by CMX in case of small buffer.
	
	//Layout of the header in front of every compressed block
	static final int HEADER_SZIE = 24;
	static final int HEADER_COMPRESSED_LENGTH_OFFSET = 0;
	static final int HEADER_DECOMPRESSED_LENGTH_OFFSET = 4;
	/**
	 * Each header field is a 4-byte little-endian int at its offset. Bytes 12 to 23 of the 24-byte
	 * header are not read here.
	 */
	static final int HEADER_DECOMPRESSED_POSITION_OFFSET = 8;

	//Return codes that is only used internally for mapping errors from native to java.
	static final int RC_MISMATCH_SIZE_DECOMPRESSED_BYTES = -1;
	/**
	 * Negative return codes of nativeDecompress; 0 is a separate general failure.
	 */
	static final int RC_INCORRECT_MAJOR_VERSION = -2;
	
	//Internal data filled
	int headerCompressedLength = 0;
	int headerDecompressedLength = 0;
	/**
	 * Fields of the current block's header, overwritten each time a header is parsed;
	 * headerDecompressedPosition is exposed through CmxInputStream.
	 */
	int headerDecompressedPosition = 0;
	
	//Variables storing user calls
	private byte[] userBuf = null;
	private int    userBufOff = 0;
	private int    userBufLen = 0;
		
	//Buffers used to pass data to and from native code
	//The ByteBuffers are allocated in the constructor
	private ByteBuffer compressedBuf = null;
	/**
	 * Copy of compressedBuf's limit, refreshed before each nativeDecompress call.
	 */
	private int        compressedBufLmt = 0;
	
	private ByteBuffer decompressedBuf = null;
	private int        decompressedBufLmt = 0;
	
	//State variables
	private long bytesRead = 0L;
	private long bytesWritten = 0L;
	
	/**
	 * False while the 24 header bytes are being collected, true while the rest of the block is
	 * being collected.
	 */
	private boolean receivedCompressedHeader = false;

	//File info as returned from native code
	private int fileMajorVersion = -1;
	/**
	 * Filled by the native version calls, which run only when a block reports an unsupported major
	 * version.
	 */
	private int fileMinorVersion = -1;
	private int decompressorMajorVersion = -1;
	
	static
	{
		//check that we can load the native code
		if (!NativeCodeLoader.isNativeCodeLoaded())
		{
			String msg = "Cannot load " + CmxDecompressor.class.getName() + " without native library!";
			LOG.error(msg);
			throw new IllegalStateException(msg);
		}
		
		nativeInitIDs();
	}
	
	/*--- Native methods ---*/
	private static native void nativeInitIDs(); //cache of class and method Fields for calling from native code
	private native void nativeInit(); //create one decompressor instance
	private native int nativeDecompress(); //decompress one block of data
	private native void nativeFree(); //destroy one decompressor instance
	private native void nativeReset(); //re-initialize one decompressor instance
	private native void nativeGetFileVersion(); // Read the version from the decompressed file, these values are stored in fileMajorVersion and fileMinorVersion
	private native void nativeGetDecompressorVersion(); // Read the version from the decompressor, these values are stored in decompressorMajorVersion
	/*--- Native methods ---*/
	
	/*--- Variable assigned in native methods ---*/
	//this is an internal handle for the native decompressor instance
	private long nativeHandle;
	
	/**
	 * Creates the buffers passed to native code and the native decompressor instance.
	 */
	public CmxDecompressor()
	{
		this.compressedBuf = ByteBuffer.allocateDirect(DEFAULT_COMPRESSED_BUFFER_SIZE + EXTRA_BYTES_NEEDED_FOR_BUFFER);
		this.decompressedBuf = ByteBuffer.allocateDirect(DEFAULT_DECOMPRESSED_BUFFER_SIZE + EXTRA_BYTES_NEEDED_FOR_BUFFER);
		// init() sets position and limit on both buffers, so it has to follow their allocation.
		this.init();
	}

	/**
	 * Copies up to len decompressed bytes into b. Pending output goes first; then user input is
	 * fed into compressedBuf one header or one block at a time. Returns fewer than len, possibly
	 * 0, when input runs out in the middle of a block.
	 */
	@Override
	public synchronized int decompress(byte[] b, int off, int len) throws IOException
	{
		if (b == null)
	    {
	        throw new NullPointerException();
	    }
	    if (off < 0 || len < 0 || off > b.length - len)
	    {
	        throw new ArrayIndexOutOfBoundsException();
	    }
		
		int decompressedBytesNeeded = len;
			
		do
		{
			if(this.decompressedBuf.remaining() > 0)
			{
				//Some decompressed data has been decompressed before.
				//Just copy some or all of that to the given buffer.
				int outputBytes = Math.min(decompressedBytesNeeded, this.decompressedBuf.remaining());
				
				this.decompressedBuf.get(b, off, outputBytes);
				
				decompressedBytesNeeded -= outputBytes;
				off += outputBytes;
				this.bytesWritten += outputBytes;
			}
			else if(this.userBufLen > 0)
			{
				//Read given byte array in chunks. If we are asked for less than a whole compressed chunk.
				//We also prepare for returning the compressed header followed by compressed bytes back to the user. 
				int inputBytes = Math.min(this.userBufLen, this.compressedBuf.remaining()); //Try to read one (whole) header and complete data at a time.
				
				// The limit is 24 in the header phase and headerCompressedLength in the block
				// phase, so at most one header or one block is copied; the rest stays in userBuf.
				this.compressedBuf.put(this.userBuf, this.userBufOff, inputBytes);
				
				this.userBufOff += inputBytes;
				this.userBufLen -= inputBytes;
				this.bytesRead += inputBytes;
				
				if(this.compressedBuf.remaining() <= 0)
				{
					if(this.receivedCompressedHeader)
					{				
						// compressedBuf holds the header and the data from index 0, so the block
						// sent to native code is exactly headerCompressedLength bytes, header
						// included.
						this.decompressData();
						
						this.receivedCompressedHeader = false;
						this.compressedBuf.position(0);
						// Back to the header phase for the next block.
						this.compressedBuf.limit(HEADER_SZIE);
					}
					else //receivedHeader == false
					{
						this.receivedCompressedHeader = true;
						
						// No reset is needed, because four 8-bit shifts push all 32 old bits out.
						// Bytes 00 04 00 00 give 1024, so 1000 data bytes follow the header.
						// Masking with 0x0ff stops sign extension.
						for (int i = HEADER_COMPRESSED_LENGTH_OFFSET + 3; i >= HEADER_COMPRESSED_LENGTH_OFFSET; i--)
						{
							this.headerCompressedLength <<= 8;
							this.headerCompressedLength += (0x0ff&this.compressedBuf.get(i));
						}
						
						// A length below 24 cannot even hold the header, and a block above 65536
						// would not fit compressedBuf's usable size. A top byte of 0x80 or more
						// yields a negative int, which is also rejected.
						if(this.headerCompressedLength < HEADER_SZIE || this.headerCompressedLength > DEFAULT_COMPRESSED_BUFFER_SIZE)
						{
							String msg = "Invalid compressed length in header: " + this.headerCompressedLength; //$NON-NLS-1$
							LOG.error(msg);
							throw new IOException(msg);
						}
						
						//We have received the header. Now we set the limit to include the compressed data, next time we call decompressData()
						this.compressedBuf.limit(this.headerCompressedLength);
						
						for (int i = HEADER_DECOMPRESSED_LENGTH_OFFSET + 3; i >= HEADER_DECOMPRESSED_LENGTH_OFFSET; i--)
						{
							this.headerDecompressedLength <<= 8;
							this.headerDecompressedLength += (0x0ff&this.compressedBuf.get(i));
						}
						
						// Decompressed output must fit the 262144-byte limit of decompressedBuf.
						if(this.headerDecompressedLength < 0 || this.headerDecompressedLength > DEFAULT_DECOMPRESSED_BUFFER_SIZE)
						{
							String msg = "Invalid decompressed length in header: " + this.headerDecompressedLength; //$NON-NLS-1$
							LOG.error(msg);
							throw new IOException(msg);
						}
						
						// Read as a signed int with no range check.
						for (int i = HEADER_DECOMPRESSED_POSITION_OFFSET + 3; i >= HEADER_DECOMPRESSED_POSITION_OFFSET; i--)
						{
							this.headerDecompressedPosition <<= 8;
							this.headerDecompressedPosition += (0x0ff&this.compressedBuf.get(i));						
						}
					}
				}
			}
			else
			{
				// No output is pending and no input is left, so this returns what has been copied
				// so far.
				break;
			}
		} while(decompressedBytesNeeded > 0);
		
		return len - decompressedBytesNeeded; //len is the number of bytes we were asked to put in the buffer
	}

	private void decompressData() //do the actual (native) decompression
	{	
		CmxCodec.printBytes("CmxDecompressor compressedBuf", this.compressedBuf, LOG); //$NON-NLS-1$
		
		//We save the limit in a field for the native code.
		this.compressedBufLmt = this.compressedBuf.limit(); 
		
		// Any value other than 0, -1 or -2 counts as success.
		int returnCode = this.nativeDecompress();
		if(returnCode == 0)
		{
			String msg = "There has been an error in native decompress!";
			LOG.error(msg);
			throw new IllegalStateException(msg);
		} else if(returnCode == RC_MISMATCH_SIZE_DECOMPRESSED_BYTES)
		{
			String msg = "The length of decompressed data does not match the header!";
			LOG.error(msg);
			throw new IllegalStateException(msg);
		} else if(returnCode == RC_INCORRECT_MAJOR_VERSION)
		{
        	// These fill the version fields used in the message below.
        	nativeGetFileVersion();
        	nativeGetDecompressorVersion();
            String msg = "The file was written in MAJOR version " + fileMajorVersion + " and MINOR version: "+ fileMinorVersion +
            		". The Decompressor only supports MAJOR versions up to: " + decompressorMajorVersion + ".";
            LOG.error(msg);
            throw new IllegalStateException(msg);			
		}
		
		this.decompressedBuf.position(0);
		// The limit comes from the header, not from the native call; a mismatch is reported
		// through the -1 code above.
		this.decompressedBuf.limit(this.headerDecompressedLength); //The limit must be this big, otherwise some decompressed data would not be used.
		
		CmxCodec.printBytes("CmxDecompressor decompressedBuf", this.decompressedBuf, LOG); //$NON-NLS-1$
	}
	
	@Override
	public synchronized void end()
	{
		//we don't end the decompressedBuffer because GC handles that for us.
		freeNative();
		return;
	}

	private void freeNative()
	{
		if (this.nativeHandle != 0)
		{
			this.nativeFree();
			this.nativeHandle = 0;
		}
	}

	@Override
	protected synchronized void finalize()
	{		
		// The native instance is released here unless end() has already released it.
		freeNative();
	}

	
	/**
	 * Always false, so the end of data is detected by the underlying stream returning -1.
	 */
	@Override
	public boolean finished()
	{
		//This decompressor never reports being finished.
		return false;
	}

	/**
     * This method is called whenever we want to make sure we start 
     * with an allocated instance in native code. It is used by the 
     * constructor. The data fields and byteBuffers are set to correspond 
     * to a newly allocated instance in native code.
     */
	private void init()
    {
		this.headerDecompressedPosition = 0;
		this.headerDecompressedLength = 0;
		this.headerCompressedLength = 0;
		
    	this.userBuf = null;
    	this.userBufLen = 0;
    	this.userBufOff = 0;
    	
    	
    	this.compressedBuf.position(0);
    	// The first 24 bytes fed in are always parsed as a header.
    	this.compressedBuf.limit(HEADER_SZIE);
    	
    	this.decompressedBuf.position(0);
    	this.decompressedBuf.limit(0);

    	//set status and MAX values into "no calls made yet" state
    	this.compressedBufLmt = DEFAULT_COMPRESSED_BUFFER_SIZE;
    	this.decompressedBufLmt = DEFAULT_DECOMPRESSED_BUFFER_SIZE;

        this.nativeInit();
    }

	@Override
	public synchronized boolean needsDictionary()
	{
		//We will never use dictionary
		return false;
	}

	@Override
	public synchronized boolean needsInput()
	{
		// True only after all user input is copied and all decompressed bytes are handed out; a
		// partly filled compressedBuf still reports true.
		return (this.userBufLen <= 0 && this.decompressedBuf.remaining() <= 0);
	}


    /**
     * This method is called when we want to reset the context in native code. It is
     * called from outside to start from scratch, i.e. we want the instance in native
     * code to be prepared for restart without creating a new instance.
     */
	@Override
	public synchronized void reset()
	{
		this.headerDecompressedPosition = 0;
		this.headerDecompressedLength = 0;
		this.headerCompressedLength = 0;
		this.receivedCompressedHeader = false;
		
    	this.userBuf = null;
    	this.userBufLen = 0;
    	this.userBufOff = 0;
    	
    	this.compressedBuf.position(0);
    	this.compressedBuf.limit(HEADER_SZIE);
    	
    	this.decompressedBuf.position(0);
    	this.decompressedBuf.limit(0);

    	//set status and MAX values into "no calls made yet" state
    	this.compressedBufLmt = DEFAULT_COMPRESSED_BUFFER_SIZE;
    	this.decompressedBufLmt = DEFAULT_DECOMPRESSED_BUFFER_SIZE;

        this.nativeReset();
	}

	@Override
	public synchronized void setDictionary(byte[] b, int off, int len)
	{
		//We will never use dictionary
		return; 
	}

	@Override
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

	    if (this.userBufLen != 0)
	    {
	    	// This only logs; the old input's remaining bytes are dropped and replaced.
	    	LOG.error("Previous input has not been completely consumed yet!");
	    }
	    // Only the reference is kept, so the caller must not change b until decompress() has
	    // copied all of it.
	    this.userBuf = b;
	    this.userBufOff = off;
	    this.userBufLen = len;		
	}

	/**
	 * This method returns the number of bytes remaining in the compression buffers. It <strong>does not</strong> imply that
	 * the number of remaining bytes is the number of bytes uncompressed. Far from it. All we know are that it is the
	 * number of bytes of user input not yet copied plus the bytes in the compression buffer between position and limit.
	 * @return the int number of bytes still in the compression buffers
	 */
	public int getRemaining()
	{
		return this.userBufLen + compressedBuf.remaining();
	}
    
}
