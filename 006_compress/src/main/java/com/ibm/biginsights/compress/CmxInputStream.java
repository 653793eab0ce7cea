package com.ibm.biginsights.compress;

import java.io.IOException;
import java.io.InputStream;

import org.apache.hadoop.io.compress.SplitCompressionInputStream;
import org.apache.hadoop.io.compress.SplittableCompressionCodec;

/**
 * This is the implementation of CompressionInputStream that
 * uses the underlying CmxDecompressor for the decompression.
 */
public class CmxInputStream extends SplitCompressionInputStream
{
    private static final String _COPYRIGHT = 
            "Licensed Materials - Property of Example Corp\n" +
            "(C) Copyright Example Corp. 2014\n" +
            "US Government Users Restricted Rights - Use, duplication disclosure restricted by GSA ADP Schedule Contract with Example Corp."; //$NON-NLS-1$

	public CmxDecompressor decompressor = null;

	protected byte[]  compressedBytes  = null;
	protected boolean endOfStream = false;
	protected boolean closed      = false;

	private SplittableCompressionCodec.READ_MODE readMode;

	/**
	 * Constructor for when we have a cmx file but we don't know any start and end.
	 *
	 * @param in is the stream the compressed data is read from, must not be null
	 * @param decompressor is the decompressor that will be used
	 * @param bufferSize determines the size of the internal byte array for buffering
	 */
	public CmxInputStream(final InputStream in, final CmxDecompressor decompressor, int bufferSize) throws IOException
	{
		// Start 0 and end Long.MAX_VALUE cover the whole stream when no split bounds are known.
		super(in, 0, Long.MAX_VALUE); // Start and end are not reliable under these circumstances

		this.readMode = SplittableCompressionCodec.READ_MODE.CONTINUOUS;
		this.init(in, decompressor, bufferSize);
	}

	/**
	 * Constructor for when we have a cmx file and we know an arbitrary start and an arbitrary end.
	 * It is the responsibility of the caller to make sure that we start reading from the right location
	 * in the file.
	 * 
	 * @param in is the stream the compressed data is read from, must not be null
	 * @param decompressor is the decompressor that will be used
	 * @param start is the byte where reading should start
	 * @param end is the byte where reading should end
	 * @param readMode tells if we should continue after end or not (not used in the current implementation)
	 * @param bufferSize determines the size of the internal byte array for buffering
	 */
	public CmxInputStream(final InputStream in, final CmxDecompressor decompressor, final long start, final long end,
	                      final SplittableCompressionCodec.READ_MODE readMode, final int bufferSize) throws IOException
	{
		super(in, start, end);

		this.readMode = readMode;
		this.init(in, decompressor, bufferSize);
	}

	private void init(final InputStream in, final CmxDecompressor decompressor, int bufferSize)
	{
		if(in == null || decompressor == null)
        {
            throw new NullPointerException();
        }
        else if(bufferSize <= 0)
        {
            throw new IllegalArgumentException("Illegal bufferSize!"); //$NON-NLS-1$
        }

		this.decompressor = decompressor;
		// One read from the underlying stream fills at most this many bytes, for example 4096 with
		// the codec default.
		this.compressedBytes = new byte[bufferSize];
	}

	@Override
    public int available() throws IOException
    {
        this.checkClosed();

        // Returns 1 to mean that more may follow, not as a byte count; 0 only after the underlying
        // stream reached its end.
        return (this.endOfStream ? 0 : 1);
    }

    private void checkClosed() throws IOException
    {
        if(this.closed)
        {
            throw new IOException("Stream is already closed!"); //$NON-NLS-1$
        }
    }

    @Override
    public void close() throws IOException
    {
        // Closing twice does nothing more. The decompressor is neither reset nor released here.
        if(!this.closed)
        {
            this.in.close();
            this.closed = true;
        }
    }
    
    public int getHeaderDecompressedPosition()
    {
    	// Holds 0 until the first block header has been parsed.
    	return this.decompressor.headerDecompressedPosition;
    }

    private byte[]  oneByte = new byte[1];

    /**
     * @throws IOException if the stream is already closed
     */
	@Override
	public int read() throws IOException
	{
		this.checkClosed();

		int bytesRead = this.read(this.oneByte, 0, this.oneByte.length);
		// Masking keeps data bytes in the range 0 to 255, so a 0xFF byte returns 255 and -1 only
		// means end of stream.
		return (bytesRead == -1 ? -1 : (this.oneByte[0] & 0xFF));
	}

	@Override
    public int read(byte[] b, int off, int len) throws IOException
    {
        this.checkClosed();

        if(b == null)
        {
            throw new NullPointerException();
        }
        else if(off < 0 || len < 0 || off > b.length - len)
        {
            throw new ArrayIndexOutOfBoundsException();
        }

        // Once the end is reached, every later read returns -1 until resetState().
        if(this.endOfStream)
        {
            return -1;
        }

        //A request for zero bytes is answered directly, the loop below would never end for it.
        if(len == 0)
        {
            return 0;
        }
        
        int numUncompressedBytes = 0;
        
        do
        {
            // New compressed bytes are read only when all earlier input is copied and no
            // decompressed bytes are waiting, because setInput would otherwise replace unread
            // input.
            if(this.decompressor.needsInput())
            {
                int bytesRead = this.in.read(this.compressedBytes, 0, this.compressedBytes.length);
                if(bytesRead == -1)
                {
                    this.endOfStream = true;
                    // Reached only while this call has produced no bytes, since the loop runs only
                    // while the count is 0.
                    return -1;
                }
                
                this.decompressor.setInput(this.compressedBytes, 0, bytesRead);
            }

            // May return 0 while only part of a header or block has arrived; the loop then reads
            // more.
            numUncompressedBytes = this.decompressor.decompress(b, off, len);

            //If numUncompressedBytes is 0, then decompressor.decompress must have had an incomplete block
            //in its current compressedBuffer and need to refill its compressedBuffer from compressedBytes array again.
        } while(numUncompressedBytes == 0);

        // Can be fewer than len, so callers needing a full count must loop.
        return numUncompressedBytes;
    }
	
	public void resetState() throws IOException
	{
	    this.checkClosed();
	    // The underlying stream is not moved, so it must already sit at a block header before
	    // reading resumes.
	    this.decompressor.reset();
	    this.endOfStream = false;
	}
}
