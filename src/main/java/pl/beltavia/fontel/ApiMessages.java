package pl.beltavia.fontel;

/**
 * The records of the FonTel server API: the call query the server sends, and the call details and
 * time spans the phone answers with. ApiProtocol reads and writes them in fixed-size little-endian
 * layouts; CallDatabase fills them.
 */
public abstract class ApiMessages
{
	/**
	 * A call query, 1160 bytes on the wire. The flags choose the filters (1 line, 2 call types,
	 * 4 date range, 8 number, 32 note, 128 call id range); limit -1 means no limit.
	 */
	public static class CallQuery
	{
		int		flags;
		int		line;
		int		callTypes;
		int		rangeFrom;
		int		rangeTo;
		String	number;
		String	userName;
		String	extension;
		String	note;
		int		sortPrimary;
		int		sortSecondary;
		int		limit;
		int		offset;
		int		reserved;
	}
	
	/**
	 * One call, 1276 bytes on the wire. startTime is in Unix seconds; duration and ring are in
	 * seconds.
	 */
	public static class CallDetails
	{
		int		callId;
		int		type;
		int		startTime;
		int		duration;
		int		line;
		String	number;
		String	userName;
		String	extension;
		String	note;
		int		ring;
		String	fileName;
		int		userId;
	}
	
	/**
	 * Start (Unix seconds) and duration (seconds) of one call.
	 */
	public static class CallTimeInfo
	{
		int		startTime;
		int		duration;
	}
	
	/**
	 * Replaces null texts with "", so that every string field can be written to the wire.
	 */
	static void normalize(CallDetails details)
	{
		if (details.number == null)
			details.number = "";
		if (details.userName == null)
			details.userName = "";
		if (details.extension == null)
			details.extension = "";
		if (details.note == null)
			details.note = "";
		if (details.fileName == null)
			details.fileName = "";
	}
}
