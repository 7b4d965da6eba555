/*
 * Recognises, measures and reversibly masks the six-byte "#!AMR\n" header at the start of an AMR
 * file. readHeader accepts either the plain first four bytes or their masked form in wideHeader,
 * then derives payloadSize and sampleCount from the file length. protectHeader and unprotectHeader
 * XOR the six header bytes in place with AudioFileWriter.wrappingKey, which therefore needs at
 * least six entries. Because XOR undoes itself, running one after the other restores the original
 * bytes.
 */
package pl.beltavia.fontel;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.Arrays;

class AmrHeader
{
	/**
	 * Only a successful readHeader sets these two fields; a failed read leaves them as they were.
	 */
	public int payloadSize;
	public int sampleCount;
	
	public static final byte narrowHeader[] = {'#', '!', 'A', 'M'};
	
	public static final byte fileHeader[] = {'#', '!', 'A', 'M', 'R', '\n'};
	
	// "#!AM" as protectHeader leaves it (XOR with AudioFileWriter.wrappingKey)
	public static final byte wideHeader[] = {(byte)('#' ^ AudioFileWriter.wrappingKey[0]), (byte)('!' ^ AudioFileWriter.wrappingKey[1]), (byte)('A' ^ AudioFileWriter.wrappingKey[2]), (byte)('M' ^ AudioFileWriter.wrappingKey[3])};
	
	public static ByteBuffer fileHeaderBuffer()
	{
		return ByteBuffer.wrap(fileHeader);
	}
	
	/**
	 * Integer steps run left to right, so the division by 8 truncates first: 1000 samples at 16
	 * bits and 1 channel give 1000*1*2/10 = 200.
	 */
	public static int calculateDataBytes(int samples, int bitsPerSample, int channels)
	{
		return samples * channels * (bitsPerSample / 8) / 10;
	}
	
	/**
	 * Goes the other way from calculateDataBytes: 200 bytes at 16 bits and 1 channel give
	 * 200*10*8/16 = 1000. bitsPerSample*channels of zero throws ArithmeticException, and bytes*80
	 * leaves int range once bytes passes 26843545.
	 */
	public static int calculateSampleCount(int bytes, int bitsPerSample, int channels)
	{
		return bytes * 10 * 8 / (bitsPerSample * channels);
	}
	
	/**
	 * Divides by 10, then clears the bits set in 0x31 (1, 16 and 32): 1000 gives 100, and 100 &
	 * ~0x31 = 68.
	 */
	public static int storedBytes(int decodedBytes)
	{
		return (decodedBytes / 10) & ~0x31;
	}
	
	/**
	 * True only for a length of exactly six, the size of fileHeader.
	 */
	public static boolean isSupportedFormat(int headerLength)
	{
		return headerLength == fileHeader.length;
	}
	
	public static boolean matchesNarrowHeader(byte[] bytes)
	{
		return Arrays.equals(bytes, narrowHeader);
	}
	
	public static boolean matchesWideHeader(byte[] bytes)
	{
		return Arrays.equals(bytes, wideHeader);
	}
	
	public boolean readHeader(RandomAccessFile amrRaf)
	{
		try
		{
			byte[] bytes = new byte[narrowHeader.length];
			// If the file holds fewer than four bytes, readFully throws EOFException, which the
			// catch below turns into false.
			amrRaf.readFully(bytes);
			
			if (!matchesNarrowHeader(bytes) && !matchesWideHeader(bytes))
			{
				RecorderService.logError(1, "", "amr header incorrect");
				return false;
			}
			
			// Skips the remaining two header bytes without comparing them, leaving the file
			// pointer at the start of the payload.
			amrRaf.readFully(new byte[fileHeader.length - narrowHeader.length]);
			
	        // The payload is taken from the total file length rather than the pointer, so the
	        // pointer is expected to be at offset 0 when this is called. The long result is cast
	        // to int.
	        payloadSize = (int)(amrRaf.length() - fileHeader.length);
	        int bitsPerSample = 16;
	        int channels = 1;
	        sampleCount = calculateSampleCount(payloadSize, bitsPerSample, channels);
			
			return true;
		}
		catch (IOException e)
		{
			RecorderService.logError(1, "", "header read IOException: " + e.getMessage());
			return false;
		}
	}
	
	/**
	 * Reads the header from offset 0 and writes back its XOR with wrappingKey. The caller owns the
	 * file and keeps it open, and the pointer ends at offset 6. Running this on an already masked
	 * header unmasks it.
	 */
	public static boolean protectHeader(RandomAccessFile amrRaf)
	{
		try
		{
			amrRaf.seek(0);
			byte headerBytes[] = new byte[fileHeader.length];
			amrRaf.readFully(headerBytes);
			
			for (int i = 0; i < headerBytes.length; ++i)
				headerBytes[i] ^= AudioFileWriter.wrappingKey[i];
			
			amrRaf.seek(0);
			amrRaf.write(headerBytes);
			
			return true;
		}
		catch (IOException e)
		{
			RecorderService.logError(1, "", "protect: header read/write IOException: " + e.getMessage());
			return false;
		}
	}
	
	/**
	 * Applies the same XOR as protectHeader, but opens the file by path and closes it after the
	 * write. "rw" mode creates a missing file empty, and that file then fails the six-byte read
	 * and returns false.
	 */
	public static boolean unprotectHeader(String amrPath)
	{
		try
		{
			RandomAccessFile amrRaf = new RandomAccessFile(amrPath, "rw");
			amrRaf.seek(0);
			byte headerBytes[] = new byte[fileHeader.length];
			amrRaf.readFully(headerBytes);
			
			for (int i = 0; i < headerBytes.length; ++i)
				headerBytes[i] ^= AudioFileWriter.wrappingKey[i];
			
			amrRaf.seek(0);
			amrRaf.write(headerBytes);
			amrRaf.close();
			
			return true;
		}
		catch (IOException e)
		{
			RecorderService.logError(1, "", "unprotect: header read/write IOException: " + e.getMessage());
			return false;
		}
	}
}
