package pl.beltavia.fontel;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.Arrays;

class AmrHeader
{
	public int payloadSize;
	public int bitrate;
	
	public static final byte narrowHeader[] = {'#', '!', 'A', 'M'};
	
	public static final byte fileHeader[] = {'#', '!', 'A', 'M', 'R', '\n'};
	
	// "#!AM" as protectHeader leaves it (XOR with AudioFileWriter.wrappingKey)
	public static final byte wideHeader[] = {(byte)('#' ^ AudioFileWriter.wrappingKey[0]), (byte)('!' ^ AudioFileWriter.wrappingKey[1]), (byte)('A' ^ AudioFileWriter.wrappingKey[2]), (byte)('M' ^ AudioFileWriter.wrappingKey[3])};
	
	public static ByteBuffer fileHeaderBuffer()
	{
		return ByteBuffer.wrap(fileHeader);
	}
	
	public static int frameBytes(int sampleRate, int bitRate, int channels)
	{
		return sampleRate * channels * (bitRate / 8) / 10;
	}
	
	public static int calculateBitrate(int payloadSize, int sampleRate, int channels)
	{
		return payloadSize * 10 * 8 / (sampleRate * channels);
	}
	
	public static int clearFlags(int i)
	{
		return (i / 10) & ~0x31;
	}
	
	public static boolean isType6(int i)
	{
		return i == 6;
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
			amrRaf.readFully(bytes);
			
			if (!matchesNarrowHeader(bytes) && !matchesWideHeader(bytes))
			{
				RecorderService.logError(1, "", "amr header incorrect");
				return false;
			}
			
			amrRaf.readFully(new byte[fileHeader.length - narrowHeader.length]);
			
	        payloadSize = (int)(amrRaf.length() - 6);
	        int frameRate = 16;
	        int channels = 1;
	        bitrate = calculateBitrate(payloadSize, frameRate, channels);
			
			return true;
		}
		catch (IOException e)
		{
			RecorderService.logError(1, "", "header read IOException: " + e.getMessage());
			return false;
		}
	}
	
	public static boolean protectHeader(RandomAccessFile amrRaf)
	{
		try
		{
			amrRaf.seek(0);
			byte headerBytes[] = new byte[6];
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
	
	public static boolean unprotectHeader(String amrPath)
	{
		try
		{
			RandomAccessFile amrRaf = new RandomAccessFile(amrPath, "rw");
			amrRaf.seek(0);
			byte headerBytes[] = new byte[6];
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
