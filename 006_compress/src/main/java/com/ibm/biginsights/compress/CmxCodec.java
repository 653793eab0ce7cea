package com.ibm.biginsights.compress;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

import org.apache.commons.logging.Log;
import org.apache.hadoop.conf.Configurable;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Seekable;
import org.apache.hadoop.io.compress.CompressionInputStream;
import org.apache.hadoop.io.compress.CompressionOutputStream;
import org.apache.hadoop.io.compress.Compressor;
import org.apache.hadoop.io.compress.Decompressor;
import org.apache.hadoop.io.compress.SplitCompressionInputStream;
import org.apache.hadoop.io.compress.SplittableCompressionCodec;

/**
 * This is the class to be used if you want to read or write a CMX file.
 *
 * Example for reading:
 * <pre>
 * Configuration conf = yourCodecUsageReturnsTheConfThatYouUsedForMapreduce
 * CmxCodec codec = new CmxCodec();
 * codec.setConf(conf);
 * FileInputStream fis = new FileInputStream("/path/to/your/file");
 * CmxInputStream cmxInput = (CmxInputStream) codec.createInputStream(fis);
 * //Here you can use the InputStream to read your uncompressed data.
 * //If you need to know the position in decompressed space you can 
 * //get that by calling cmxInput.getHeaderDecompressedPosition() 
 * //as long as you encountered the first header before.
 * </pre>
 *
 * Example for writing:
 * <pre>
 * Configuration conf = yourCodecUsageReturnsTheConfThatYouUsedForMapreduce
 * CmxCodec codec = new CmxCodec();
 * codec.setConf(conf);
 * FileOutputStream fos = new FileOutputStream("/path/to/your/file");
 * CmxOutputStream cmxOutput = (CmxOutputStream) codec.createOutputStream(fos);
 * //Write your uncompressed data to the OuputStream. Once you call
 * //cmxOutput.finish() or cmxOutput.close() the missing compressed
 * //data will be written to the file. For closing the stream you must
 * //call cmxOutput.close().
 * </pre>
 */
public class CmxCodec implements Configurable, SplittableCompressionCodec
{
    private static final String _COPYRIGHT = 
            "Licensed Materials - Property of Example Corp\n" +
            "(C) Copyright Example Corp. 2014\n" +
            "US Government Users Restricted Rights - Use, duplication disclosure restricted by GSA ADP Schedule Contract with Example Corp."; //$NON-NLS-1$
    
	/**
	 * Fallback size in bytes (4096) for the stream's compressed-data array when
	 * io.file.buffer.size is not set in the configuration.
	 */
	static final int DEFAULT_IO_BUFFER_SIZE = 4 * 1024; //Buffer size for input and output steam.
	Configuration   conf;

	@Override
	public void setConf(Configuration conf)
	{
		this.conf = conf;
	}

	@Override
	public Configuration getConf()
	{
		return this.conf;
	}

	@Override
	public CompressionInputStream createInputStream(InputStream in) throws IOException
	{
		// setConf must have been called first; with a null conf this line throws
		// NullPointerException. Each call creates a new CmxDecompressor with its own native
		// instance.
		return new CmxInputStream(in, (CmxDecompressor)this.createDecompressor(), this.conf.getInt("io.file.buffer.size", DEFAULT_IO_BUFFER_SIZE)); //$NON-NLS-1$
	}

	@Override
	public CompressionInputStream createInputStream(InputStream in, Decompressor decompressor) throws IOException
	{
		// The decompressor must be a CmxDecompressor, otherwise the cast throws
		// ClassCastException; a null one is rejected by the stream with NullPointerException.
		return new CmxInputStream(in, (CmxDecompressor)decompressor, this.conf.getInt("io.file.buffer.size", DEFAULT_IO_BUFFER_SIZE)); //$NON-NLS-1$
	}

	@Override
	public SplitCompressionInputStream createInputStream(final InputStream seekableIn, final Decompressor decompressor, final long start,
	                                                     final long end, final READ_MODE readMode) throws IOException
	{
		// seek(start) below needs a Seekable, so any other stream is refused before anything is
		// read.
		if(!(seekableIn instanceof Seekable) )
		{
			throw new IOException("seekableIn must be an instance of " + Seekable.class.getName()); //$NON-NLS-1$
		}

		((Seekable)seekableIn).seek(start);

		// The stream already sits at start here, and the decompressor parses the first 24 bytes it
		// receives as a block header, so start must fall on a block boundary.
		return new CmxInputStream(seekableIn, (CmxDecompressor)decompressor, start, end, readMode, this.conf.getInt("io.file.buffer.size", DEFAULT_IO_BUFFER_SIZE)); //$NON-NLS-1$
	}

	@Override
	public CompressionOutputStream createOutputStream(OutputStream out) throws IOException
	{
		return new CmxOutputStream(out, (CmxCompressor)this.createCompressor(), this.conf.getInt("io.file.buffer.size", DEFAULT_IO_BUFFER_SIZE)); //$NON-NLS-1$
	}

	@Override
	public CompressionOutputStream createOutputStream(OutputStream out, Compressor compressor) throws IOException
	{
		// The compressor must be a CmxCompressor, otherwise the cast throws ClassCastException.
		return new CmxOutputStream(out, (CmxCompressor)compressor, this.conf.getInt("io.file.buffer.size", DEFAULT_IO_BUFFER_SIZE)); //$NON-NLS-1$
	}

	@Override
	public Compressor createCompressor()
	{
		// Loading the compressor class fails with IllegalStateException when the native library is
		// not loaded.
		return new CmxCompressor();
	}

	@Override
	public Decompressor createDecompressor()
	{
		return new CmxDecompressor();
	}

	@Override
	public Class<? extends Compressor> getCompressorType()
	{
		return CmxCompressor.class;
	}

	@Override
	public Class<? extends Decompressor> getDecompressorType()
	{
		return CmxDecompressor.class;
	}

	@Override
	public String getDefaultExtension()
    {
        return ".cmx"; //$NON-NLS-1$
    }
	
	/**
	 * Utility method for debugging, it writes a byte buffer hex coded to the given debug log.
	 *
	 * @param prefix the prefix that will be printed out before anything else
	 * @param buffer the byte buffer that is printed out hex coded
	 * @param log debug messages will be sent to this log
	 */	
	public static void printBytes(String prefix, ByteBuffer buffer, Log log)
    {
        // Returns before any string is built, so the hex dump costs nothing while debug logging is
        // off.
        if(!log.isDebugEnabled())
            return;

        log.debug("---------- " + prefix + " : " + buffer.limit() + " ----------"); //$NON-NLS-1$ //$NON-NLS-2$

        StringBuilder sb = new StringBuilder();
        // Uses absolute get(i) from index 0 up to limit, so the buffer position is neither used
        // nor changed.
        for(int i = 0; i < buffer.limit(); i++)
        {
            if(i != 0)
            {
                // Twenty bytes per log line, with two spaces after the tenth; 25 bytes give one
                // line of 20 and one line of 5.
                if((i % 20) == 0)
                {
                    log.debug(sb.toString());
                    sb.delete(0, sb.length());
                }
                else if ((i % 10) == 0)
                {
                    sb.append("  "); //$NON-NLS-1$
                }
            }

            // Masking with 0xFF stops sign extension, so byte -1 prints as FF and not FFFFFFFF.
            String b = Integer.toHexString(buffer.get(i) & 0xFF).toUpperCase();
            // Pads to two hex digits, so 0x0A prints as 0A and the columns stay aligned.
            if(b.length() == 1)
            {
                b = "0" + b; //$NON-NLS-1$
            }

            sb.append(b);
        }
        log.debug(sb.toString());
        log.debug("--------------------"); //$NON-NLS-1$
    }
}
