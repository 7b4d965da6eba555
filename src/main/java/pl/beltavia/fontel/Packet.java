package pl.beltavia.fontel;

import java.nio.ByteBuffer;

/**
 * A received API frame after its header: the message type, the operation index that the answer
 * echoes, the third header int, and the buffer positioned at the payload.
 */
class Packet
{
	ByteBuffer	buffer;
	int			type;
	int			operationIndex;
	int			arg2;
	
	/**
	 * The buffer is kept as given, and readers start at its current position, which is the
	 * payload.
	 */
	Packet(ByteBuffer buffer, int type, int operationIndex, int arg2)
	{
		this.buffer = buffer;
		this.type = type;
		this.operationIndex = operationIndex;
		this.arg2 = arg2;
	}
}
