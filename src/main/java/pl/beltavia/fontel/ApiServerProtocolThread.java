package pl.beltavia.fontel;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.ProtocolException;
import java.net.Socket;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * The phone's side of the FonTel server API. The phone opens the TCP connection to the PC server
 * program at remote_address:remote_port and then answers the server's requests, one ApiProtocol
 * frame each. Every request carries its operation index in the second header int, and the answer
 * echoes it.
 *
 * <pre>
 * request (server to phone)   payload                        answer (phone to server)
 *   99 log in                 AuthRecord: user name,         100 account (the phone's system id)
 *                             password, rights                and 103 init (the line table)
 *  105 call days              CallQuery                      106 int list (days, Unix seconds)
 * 1008 call ids               CallQuery                      1009 int array
 * 1015 recording data         int call id, int offset        1016 data: status, offset, file size,
 *                                                                 at most 32768 bytes from offset
 * 1017 count calls            CallQuery                      1018 status (the count)
 * 1019 call time spans        CallQuery                      1020 pairs (start, duration)
 * 1021 one call               int call id                    1022 record
 * 1024 calls                  CallQuery                      1025 records
 * </pre>
 *
 * The server must log in first, with the user name and password set on the phone and rights
 * within user_rights. A refused login, a request before login, a bad frame or a lost connection
 * ends the session with a log entry, and a warning when show-warnings is on. The session also
 * ends when the server closes the connection, or when closeSocket() is called.
 */
class ApiServerProtocolThread implements Runnable
{
	static final int	REQ_LOGIN = 99;
	static final int	REQ_CALL_DAYS = 105;
	static final int	REQ_CALL_IDS = 1008;
	static final int	REQ_FILE_DATA = 1015;
	static final int	REQ_COUNT_CALLS = 1017;
	static final int	REQ_CALL_TIME_SPANS = 1019;
	static final int	REQ_CALL = 1021;
	static final int	REQ_CALLS = 1024;
	
	/** Frame header: length, tag, 0, 16-byte tag string, checksum. */
	static final int	HEADER_SIZE = 32;
	static final int	FILE_CHUNK_SIZE = 32768;
	static final int	CONNECT_TIMEOUT = 10000;
	static final int	READ_TIMEOUT = 120000;
	
	private String		remoteAddress;
	private int			remotePort;
	private String		userName;
	private String		password;
	private int			userRights;
	private int			systemId;
	private Context		context;
	private boolean		showWarnings;
	
	private volatile Socket		socket = null;
	private volatile boolean	closed = false;
	private boolean				loggedIn = false;
	private int					filesSent = 0;
	
	ApiServerProtocolThread(String remoteAddress, int remotePort, String userName, String password,
			int userRights, int systemId, Context context, boolean showWarnings)
	{
		this.remoteAddress = remoteAddress;
		this.remotePort = remotePort;
		this.userName = userName;
		this.password = password;
		this.userRights = userRights;
		this.systemId = systemId;
		this.context = context;
		this.showWarnings = showWarnings;
	}
	
	/**
	 * Ends the session from another thread: a blocked connect or read fails at once.
	 */
	void closeSocket()
	{
		closed = true;
		Socket s = socket;
		if (s != null)
		{
			try
			{
				s.close();
			}
			catch (IOException e)
			{
			}
		}
	}
	
	@Override
	public void run()
	{
		FileNameFormatter.SyncNotifier notifier = new FileNameFormatter.SyncNotifier(context, FileNameFormatter.ServiceKind.FonTel);
		notifier.showIndeterminate(context.getString(R.string.synchronizing));
		FileNameFormatter.SyncNotifier.SyncResult result = FileNameFormatter.SyncNotifier.SyncResult.Success;
		
		if (remoteAddress == null || remoteAddress.isEmpty())
		{
			fail("No server address");
			notifier.showResult(FileNameFormatter.SyncNotifier.SyncResult.Failed, 0);
			return;
		}
		
		try
		{
			socket = new Socket();
			if (closed)
				throw new IOException("Closed");
			RecorderService.logDebug(5, "ApiServerProtocolThread", "Connecting to " + remoteAddress + ":" + remotePort);
			socket.connect(new InetSocketAddress(remoteAddress, remotePort), CONNECT_TIMEOUT);
			socket.setSoTimeout(READ_TIMEOUT);
			RecorderService.logDebug(5, "ApiServerProtocolThread", "Connected");
			
			DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
			OutputStream out = new BufferedOutputStream(socket.getOutputStream());
			
			while (!Thread.currentThread().isInterrupted())
			{
				Packet packet = readPacket(in);
				if (packet == null)
				{
					RecorderService.logDebug(5, "ApiServerProtocolThread", "Server closed the connection");
					break;
				}
				if (!answer(packet, out))
				{
					result = FileNameFormatter.SyncNotifier.SyncResult.Failed;
					break;
				}
				out.flush();
			}
			if (Thread.currentThread().isInterrupted())
				result = FileNameFormatter.SyncNotifier.SyncResult.Interrupted;
		}
		catch (IOException e)
		{
			if (closed || Thread.currentThread().isInterrupted())
			{
				RecorderService.logDebug(5, "ApiServerProtocolThread", "Stopped");
				result = FileNameFormatter.SyncNotifier.SyncResult.Interrupted;
			}
			else
			{
				fail(remoteAddress + ":" + remotePort + " - " + e.getMessage());
				result = FileNameFormatter.SyncNotifier.SyncResult.Failed;
			}
		}
		finally
		{
			closeSocket();
		}
		
		notifier.showResult(result, filesSent);
		RecorderService.logDebug(5, "ApiServerProtocolThread", "Finished, files sent: " + filesSent);
	}
	
	/**
	 * Returns null when the server closed the connection between frames.
	 */
	private Packet readPacket(DataInputStream in) throws IOException
	{
		int first = in.read();
		if (first < 0)
			return null;
		
		byte[] header = new byte[HEADER_SIZE];
		header[0] = (byte)first;
		in.readFully(header, 1, HEADER_SIZE - 1);
		
		ByteBuffer headerBuffer = ByteBuffer.wrap(header);
		headerBuffer.order(ByteOrder.LITTLE_ENDIAN);
		int length = ApiProtocol.validatePacket(headerBuffer);
		if (length < 12 || length > (1 << 24))
			throw new ProtocolException("Bad frame header");
		
		byte[] body = new byte[length];
		in.readFully(body);
		
		ByteBuffer bodyBuffer = ByteBuffer.wrap(body);
		bodyBuffer.order(ByteOrder.LITTLE_ENDIAN);
		return ApiProtocol.parsePacket(bodyBuffer);
	}
	
	/**
	 * Writes the answer to one request. Returns false when the session must end.
	 */
	private boolean answer(Packet packet, OutputStream out) throws IOException
	{
		RecorderService.logDebug(5, "ApiServerProtocolThread", "Request " + packet.type + " (" + packet.operationIndex + ")");
		
		if (!loggedIn && packet.type != REQ_LOGIN)
		{
			fail("Request " + packet.type + " before login");
			return false;
		}
		
		CallDatabase db = RecorderService.callDatabase;
		int op = packet.operationIndex;
		ByteBuffer reply;
		try
		{
			switch (packet.type)
			{
				case REQ_LOGIN:
					return login(packet, out);
				case REQ_CALL_DAYS:
					reply = ApiProtocol.buildIntListPacket(db.getCallDays(ApiProtocol.readCallQuery(packet)), op);
					break;
				case REQ_CALL_IDS:
					reply = ApiProtocol.buildIntArrayPacket(db.getCallIds(ApiProtocol.readCallQuery(packet)), op);
					break;
				case REQ_FILE_DATA:
					int id = ApiProtocol.readIntValue(packet);
					int offset = ApiProtocol.readIntField(packet);
					reply = buildFileData(id, offset, op);
					break;
				case REQ_COUNT_CALLS:
					reply = ApiProtocol.buildStatusPacket(db.countCalls(ApiProtocol.readCallQuery(packet)), op);
					break;
				case REQ_CALL_TIME_SPANS:
					reply = ApiProtocol.buildPairsPacket(db.getCallTimeSpans(ApiProtocol.readCallQuery(packet)), op);
					break;
				case REQ_CALL:
					reply = ApiProtocol.buildRecordPacket(db.getCall(ApiProtocol.readIntValue(packet)), op);
					break;
				case REQ_CALLS:
					reply = ApiProtocol.buildRecordsPacket(db.getCalls(ApiProtocol.readCallQuery(packet)), op);
					break;
				default:
					RecorderService.logError(5, "ApiServerProtocolThread", "Unknown request " + packet.type + " - ignored");
					return true;
			}
		}
		catch (BufferUnderflowException e)
		{
			fail("Request " + packet.type + " too short");
			return false;
		}
		
		out.write(reply.array());
		return true;
	}
	
	private boolean login(Packet packet, OutputStream out) throws IOException
	{
		ApiProtocol.AuthRecord auth = ApiProtocol.readAuthRecord(packet);
		String user = ApiProtocol.readCString(auth.firstKey);
		String pass = ApiProtocol.readCString(auth.secondKey);
		
		if (!user.equals(userName) || !pass.equals(password) || (auth.flags & ~userRights) != 0)
		{
			fail("Login refused: " + user);
			return false;
		}
		
		loggedIn = true;
		RecorderService.logDebug(5, "ApiServerProtocolThread", "Logged in: " + user);
		
		// The account key field is 20 bytes; it carries the phone's system id.
		byte[] key = ApiProtocol.writeFixedString(Integer.toString(systemId), 20);
		out.write(ApiProtocol.buildAccountPacket(key, packet.operationIndex).array());
		out.write(ApiProtocol.buildInitPacket(packet.operationIndex).array());
		return true;
	}
	
	/**
	 * Reads one chunk of a recording, decoded like the cloud uploads (AudioFileCache). Status 7
	 * means no such call or file.
	 */
	private ByteBuffer buildFileData(int id, int offset, int op) throws IOException
	{
		TreeNode node = RecorderService.callDatabase.findCall(id);
		if (node == null || node.fileName.isEmpty())
			return ApiProtocol.buildDataPacket(7, offset, 0, null, op);
		
		AudioFileWriter.AudioFileInfo info = AudioFileCache.decryptIfNecessary(RecorderService.buildCallFilePath(node), node.id, false);
		try
		{
			File file = new File(info.path);
			long size = file.length();
			if (!file.exists() || offset < 0 || offset > size)
				return ApiProtocol.buildDataPacket(7, offset, (int)size, null, op);
			
			byte[] data = new byte[(int)Math.min(FILE_CHUNK_SIZE, size - offset)];
			RandomAccessFile raf = new RandomAccessFile(file, "r");
			try
			{
				raf.seek(offset);
				raf.readFully(data);
			}
			finally
			{
				raf.close();
			}
			
			if (offset + data.length == size)
				filesSent++;
			return ApiProtocol.buildDataPacket(0, offset, (int)size, data, op);
		}
		finally
		{
			AudioFileCache.release(info);
		}
	}
	
	private void fail(String message)
	{
		RecorderService.logError(5, "ApiServerProtocolThread", message);
		if (showWarnings)
		{
			RecorderService.warnUser("ApiServerProtocolThread", LogDatabase.WarningEntry.WarningCategory.Synchronization,
					context.getString(R.string.connection_error) + " " + message);
		}
	}
}
