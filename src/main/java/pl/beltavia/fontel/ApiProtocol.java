/*
 * Builds and parses the binary frames of a little-endian protocol. Each outgoing frame has three
 * parts. First comes a 32-byte header from newPacketHeader: length, an int tag, a zero word, a
 * zeroed 16-byte string field and a checksum of the first 28 bytes. A 12-byte triplet of type,
 * arg1 and arg2 follows, then a body whose exact size each builder passes in. Incoming frames go
 * through validatePacket for the header, then parsePacket for the triplet, after which the read
 * helpers consume the body. Strings travel as fixed-width, zero-terminated UTF-8 fields.
 */
package pl.beltavia.fontel;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public abstract class ApiProtocol
{
	/**
	 * Returns exactly nameLength bytes. name must be non-null and nameLength at least 1, since the
	 * terminator is written at index 0 or later.
	 */
	public static byte[] writeFixedString(String name, int nameLength)
	{
		byte[] bytes = new byte[nameLength];
		byte[] utf8Bytes;
		
		try
		{
			utf8Bytes = name.getBytes("UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
			RecorderService.logError(1, "ApiProtocol", "WriteString: Conversion to UTF-8 failed: " + name);
			bytes[0] = 0;
			return bytes;
		}
		
		// One byte is kept back for the terminator, so at most nameLength-1 bytes of text fit.
		int len = Math.min(utf8Bytes.length, nameLength - 1);
		System.arraycopy(utf8Bytes, 0, bytes, 0, len);
		
		// drop a character that the field's end cuts in two, before the terminator
		while (len > 0 && len < utf8Bytes.length && (utf8Bytes[len] & 0xC0) == 0x80)
			len--;
		// Bytes copied past len stay in the array but sit after the terminator, so readCString
		// ignores them. Example: "zaż" (7a 61 c5 bc) in 4 bytes starts with len 3; byte 3 is a
		// continuation byte, so len drops to 2 and the field reads "za".
		bytes[len] = 0;
		
		return bytes;
	}
	
	/**
	 * Consumes 1160 bytes in a fixed order: five ints, three 32-byte strings, a 1024-byte note,
	 * then five ints. Byte order is whatever the buffer is set to.
	 */
	public static ApiMessages.CallQuery readCallQuery(ByteBuffer buffer)
	{
		ApiMessages.CallQuery values = new ApiMessages.CallQuery();
		values.flags = buffer.getInt();
		values.line = buffer.getInt();
		values.callTypes = buffer.getInt();
		values.rangeFrom = buffer.getInt();
		values.rangeTo = buffer.getInt();
		values.number = readFixedString(buffer, 32);
		values.userName = readFixedString(buffer, 32);
		values.extension = readFixedString(buffer, 32);
		values.note = readFixedString(buffer, 1024);
		values.sortPrimary = buffer.getInt();
		values.sortSecondary = buffer.getInt();
		values.limit = buffer.getInt();
		values.offset = buffer.getInt();
		values.reserved = buffer.getInt();
		
		return values;
	}
	
	/**
	 * The header and triplet leave the position at 44, and the buffer has room for exactly size
	 * more bytes. Callers must write precisely size body bytes: more throws
	 * BufferOverflowException, and fewer leaves zeros at the end.
	 */
	public static ByteBuffer newPacket(int type, int size, int arg1, int arg2, int tag)
	{
		ByteBuffer buffer = newPacketHeader(size, tag);
		buffer.put(newTriplet(type, arg1, arg2).array());
		
		return buffer;
	}
	
	static ByteBuffer buildStatusPacket(int status, int operationIndex)
	{
		// The operation index travels in arg1; the body is a zero int followed by the status.
		ByteBuffer helper = newPacket(1018, 8, operationIndex, 0, 0);
		helper.putInt(0);
		helper.putInt(status);
		
		return helper;
	}
	
	static ByteBuffer buildRecordsPacket(ApiMessages.CallDetails[] arr, int operationIndex)
	{
		// A null array is reported as status 6 with a zero count instead of throwing.
		int status = (arr == null) ? 6 : 0;
		int count = (arr == null) ? 0 : arr.length;
		// Each record takes 1276 bytes after the 8 bytes of status and count. For example, two
		// records give a 2560-byte body in a 2604-byte buffer.
		ByteBuffer helper = newPacket(1025, count * 1276 + 8, operationIndex, 0, 0);
		
		helper.putInt(status);
		helper.putInt(count);
		if (arr != null)
		{
			for (int i = 0; i < count; i++)
				putRecord(helper, arr[i]);
		}
		return helper;
	}
	
	static ByteBuffer buildRecordPacket(ApiMessages.CallDetails r, int operationIndex)
	{
		int status = (r == null) ? 7 : 0;
		// The body is 4 status bytes plus one 1276-byte record. When r is null, only status 7 is
		// written and the record area stays zero, because ByteBuffer.allocate zero-fills.
		ByteBuffer helper = newPacket(1022, 1280, operationIndex, 0, 0);
		
		helper.putInt(status);
		if (r != null)
			putRecord(helper, r);
		return helper;
	}
	
	static ByteBuffer buildPairsPacket(ApiMessages.CallTimeInfo[] arr, int operationIndex)
	{
		// Null gives status 7 here, while the records and int-array builders use 6 for null.
		int status = (arr == null) ? 7 : 0;
		int count = (arr == null) ? 0 : arr.length;
		ByteBuffer helper = newPacket(1020, count * 8 + 8, operationIndex, 0, 0);
		helper.putInt(status);
		helper.putInt(count);

		if (arr != null)
		{
			for (int i = 0; i < arr.length; i++)
				putPair(helper, arr[i]);
		}
		
		return helper;
	}
	
	static ByteBuffer buildIntArrayPacket(int[] arr, int operationIndex)
	{
		int status = (arr == null) ? 6 : 0;
		int count = (arr == null) ? 0 : arr.length;
		// count * Integer.SIZE / Byte.SIZE evaluates as (count*32)/8, which is 4 bytes per int: 3
		// ints give a 20-byte body.
		ByteBuffer helper = newPacket(1009, 8 + count * Integer.SIZE / Byte.SIZE, operationIndex, 0, 0);
		helper.putInt(status);
		helper.putInt(count);
		if (arr != null)
		{
			for (int i = 0; i < count; i++)
				helper.putInt(arr[i]);
		}
		
		return helper;
	}

	static ByteBuffer buildInitPacket(int operationIndex)
	{
		// 22284 is the exact body length: 268 fixed bytes, plus 128 entries of 96 bytes (12288),
		// plus 128 entries of 76 bytes (9728). Unlike the other builders, the operation index goes
		// in the body, not in arg1.
		ByteBuffer helper = newPacket(103, 22284, 0, 0, 0);
		
		helper.putInt(1);
		helper.putInt(operationIndex);
		helper.put(writeFixedString("", 128));
		helper.put(writeFixedString("", 128));
		helper.put((byte)1);
		helper.put((byte)1);
		helper.put((byte)1);
		helper.put((byte)1);
		
		for (int i = 0; i < 128; i++)
		{
			helper.putInt(0);
			helper.putInt(1);
			helper.put(writeFixedString("Line 1", 32));
			helper.put(writeFixedString("", 32));
			helper.putInt(0);
			helper.putInt(0);
			helper.putInt(0x41);
			helper.putInt(0);
			helper.putInt(0);
			helper.putInt(0);
		}
		
		for (int i = 0; i < 128; i++)
		{
			helper.putInt(0);
			helper.put(writeFixedString("Line 1", 32));
			helper.put(writeFixedString("", 32));
			helper.putInt(0);
			helper.putInt(0);
		}

		return helper;
	}
	
	static ByteBuffer buildAccountPacket(byte[] firstKey, int operationIndex)
	{
		// The fields after the key total 260 bytes, so the 280-byte body is filled exactly when
		// firstKey is 20 bytes long. A longer key overflows the buffer.
		ByteBuffer helper = newPacket(100, 280, 0, 0, 0);
		
		helper.put(firstKey);
		helper.put((byte)1);
		helper.put((byte)1);
		helper.put((byte)1);
		helper.put((byte)1);
		helper.putInt(0);
		helper.putInt(8);
		helper.putInt(9);
		helper.putInt(0);
		helper.put(writeFixedString("UTF-8", 32));
		helper.putInt(operationIndex);
		helper.putInt(579);
		helper.put(new byte[200]);
		
		return helper;
	}
	
	static ByteBuffer buildIntListPacket(int[] arr, int operationIndex)
	{
		int status = (arr == null) ? 6 : 0;
		int count = (arr == null) ? 0 : arr.length;
		// Status, a zero word and the count make up the 12 fixed bytes ahead of the ints.
		ByteBuffer helper = newPacket(106, 12 + count * Integer.SIZE / Byte.SIZE, operationIndex, 0, 0);
		helper.putInt(status);
		helper.putInt(0);
		helper.putInt(count);
		
		if (arr != null)
		{
			for (int i = 0; i < count; i++)
				helper.putInt(arr[i]);
		}
		
		return helper;
	}
	
	static ByteBuffer buildNamePacket(String callerName)
	{
		// No operation index is carried: arg1, arg2 and tag are all 0. The body is a 32-byte name
		// field and two ints.
		ByteBuffer helper = newPacket(122, 40, 0, 0, 0);
		helper.put(writeFixedString(callerName, 32));
		helper.putInt(1);
		helper.putInt(1);
		
		return helper;
	}
	
	public static ByteBuffer newPacketHeader(int size, int tag)
	{
		// The allocation covers 32 header bytes, the 12-byte triplet and the body, while the
		// length field counts only triplet plus body.
		ByteBuffer buffer = ByteBuffer.allocate(44 + size);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		buffer.putInt(12 + size);
		buffer.putInt(tag);
		buffer.putInt(0);
		buffer.put(writeFixedString("", 16));
		
		// checksum over the first 28 header bytes
		byte[] bytes = buffer.array();
		// array() is the backing store the puts just went into, so bytes 0..27 are the fields
		// written above. Example: size 8 with tag 0 gives a first word of 20 (bytes 20,0,0,0) and
		// zeros elsewhere, so the checksum is 20.
		int sum = 0;
		for (int i = 0; i < 28; i++)
			sum += ApiProtocol.toUnsigned(bytes[i]);
		buffer.putInt(sum);
		
		return buffer;
	}
	
	public static ByteBuffer newTriplet(int type, int arg1, int arg2)
	{
		ByteBuffer buffer = ByteBuffer.allocate(12);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		buffer.putInt(type);
		buffer.putInt(arg1);
		buffer.putInt(arg2);
		
		return buffer;
	}
	
	/**
	 * Masks off sign extension, so -1 becomes 255 and each byte adds 0..255 to a checksum.
	 */
	public static int toUnsigned(byte val)
	{
		return ((int)val) & 255;
	}
	
	/**
	 * The body is three ints followed by the optional bytes, so null bytes give a 12-byte body.
	 */
	static ByteBuffer buildDataPacket(int i, int j, int k, byte bytes[], int operationIndex)
	{
		int infoSize = (bytes != null) ? bytes.length : 0;
		int size = 12 + infoSize;
		
		ByteBuffer helper = newPacket(1016, size, operationIndex, 0, 0);
		helper.putInt(i);
		helper.putInt(j);
		helper.putInt(k);

		if (bytes != null)
			helper.put(bytes);

		return helper;
	}
	
	/**
	 * Writes 1276 bytes: five ints (20), three 32-byte strings (96), the note (1024), ring (4),
	 * fileName (128) and userId (4). Every string field must be non-null.
	 */
	static void putRecord(ByteBuffer buffer, ApiMessages.CallDetails record)
	{
		buffer.putInt(record.callId);
		buffer.putInt(record.type);
		buffer.putInt(record.startTime);
		buffer.putInt(record.duration);
		buffer.putInt(record.line);
		
		putFixedString(buffer, record.number, 32);
		putFixedString(buffer, record.userName, 32);
		putFixedString(buffer, record.extension, 32);
		putFixedString(buffer, record.note, 1024);
		
		buffer.putInt(record.ring);
		
		putFixedString(buffer, record.fileName, 128);		
		buffer.putInt(record.userId);
	}
	
	static void putFixedString(ByteBuffer buffer, String v, int size)
	{
		buffer.put(writeFixedString(v, size));
	}
	
	static void putPair(ByteBuffer buffer, ApiMessages.CallTimeInfo times)
	{
		buffer.putInt(times.startTime);
		buffer.putInt(times.duration);
	}
	
	/**
	 * Stops at the first zero byte, or uses every byte when there is none. A decoding failure
	 * returns "".
	 */
	public static String readCString(byte[] bytes)
	{
		int len = 0;
		while (len < bytes.length && bytes[len] != 0)
			len++;

		String result = "";
		try
		{
			result = new String(bytes, 0, len, "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
			RecorderService.logError(1, "ApiProtocol", "ReadString: Conversion from UTF-8 failed: " + bytes.toString());
		}
		
		return result;
	}
	
	static String readFixedString(ByteBuffer buffer, int size)
	{
		byte[] bytes = new byte[size];
		buffer.get(bytes);
		return readCString(bytes);
	}
	
	static class FrameHeader
	{
		int type;
		int length;
		int checksum;
	}
	
	static class AuthRecord
	{
		byte firstKey[];
		byte secondKey[];
		int flags;
	}
	
	/**
	 * Reads 12 bytes from the buffer's current position.
	 */
	static FrameHeader readFrameHeader(Packet packet)
	{
		FrameHeader header = new FrameHeader();
		header.type = packet.buffer.getInt();
		header.length = packet.buffer.getInt();
		header.checksum = packet.buffer.getInt();
		
		return header;
	}
	
	/**
	 * Reads 68 bytes from the current position: two 32-byte keys and an int.
	 */
	static AuthRecord readAuthRecord(Packet packet)
	{
		AuthRecord record = new AuthRecord();
		record.firstKey = new byte[32];
		packet.buffer.get(record.firstKey);
		record.secondKey = new byte[32];
		packet.buffer.get(record.secondKey);
		record.flags = packet.buffer.getInt();
		
		return record;
	}
	
	/**
	 * Fields are read from the current position, but the checksum is summed from array index 0.
	 * The header must therefore start at the beginning of the backing array. The 16-byte string
	 * field must read as empty, which means its first byte is zero. Returns the length field
	 * (triplet plus body), or -1, and leaves the position at 32.
	 */
	public static int validatePacket(ByteBuffer packet)
	{
		int length = packet.getInt();
		packet.getInt();
	    packet.getInt();
	    byte tag[] = new byte[16];
	    packet.get(tag);
	    int checksum = packet.getInt();
	    
	    String tagString = readCString(tag);
	    if (!tagString.equals(""))
	    {
	    	RecorderService.logDebug(5, "ApiProtocol", "Packet header tag invalid!");
	    	return -1;
	    }
	    
		byte[] bytes = packet.array();
		int sum = 0;
		for (int i = 0; i < 28; i++)
			sum += toUnsigned(bytes[i]);
		
		boolean sumIsValid = (sum == checksum);
		if (!sumIsValid)
		{
			RecorderService.logDebug(5, "ApiProtocol", "Packet sum control invalid!");
			return -1;
		}
	    
	    return length;
	}
	
	/**
	 * Reads the triplet from the current position, which is the right place when this is called
	 * straight after validatePacket on the same buffer.
	 */
	public static Packet parsePacket(ByteBuffer packet)
	{
	    int type = packet.getInt();
	    int operationIndex = packet.getInt();
		int arg2 = packet.getInt();
		
	    Packet result = new Packet(packet, type, operationIndex, arg2);
	    return result;
	}
	
	static int readIntValue(Packet packet)
	{
		return packet.buffer.getInt();
	}
	
	static int readIntField(Packet packet)
	{
		return packet.buffer.getInt();
	}
	
	static ApiMessages.CallQuery readCallQuery(Packet packet)
	{
		return readCallQuery(packet.buffer);
	}
	
	/**
	 * This reader and the two below it all parse the same 1160-byte CallQuery layout as
	 * readCallQuery.
	 */
	static ApiMessages.CallQuery readConfigRecord(Packet packet)
	{
		return readCallQuery(packet.buffer);
	}
	
	static ApiMessages.CallQuery readProfileRecord(Packet packet)
	{
		return readCallQuery(packet.buffer);
	}
	
	static ApiMessages.CallQuery readAccountRecord(Packet packet)
	{
		return readCallQuery(packet.buffer);
	}
	
	static ApiMessages.CallQuery readLicenseRecord(Packet packet)
	{
		return readCallQuery(packet.buffer);
	}
}
