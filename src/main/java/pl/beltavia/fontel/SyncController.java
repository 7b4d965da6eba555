/*
 * Starts and stops a single background ApiServerProtocolThread as a
 * FileNameFormatter.SyncCallback. Connection settings are read from default SharedPreferences
 * once, in the constructor, so later changes apply only to a new controller. start does nothing
 * while an earlier thread is alive, and stop ends that thread and waits for it.
 */
package pl.beltavia.fontel;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

class SyncController implements FileNameFormatter.SyncCallback
{
	private Context	context;
	private int		systemId;
	
    private String	remoteAddress;
    private int		remotePort;
    private String	userName;
    private String	password;
    private int		userRights;
    private boolean	showWarnings;
	
	private Thread						syncThread = null;
	private ApiServerProtocolThread		syncWorker = null;
	
	SyncController(Context context, int systemId, String userName, String password)
	{
		this.context = context;
		this.systemId = systemId;
		this.userName = userName;
		this.password = password;
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		remoteAddress = prefs.getString("remote_address", "");
		// Port and rights are kept as strings; a non-numeric value makes parseInt throw
		// NumberFormatException during construction.
		remotePort = Integer.parseInt(prefs.getString("remote_port", Integer.toString(6544)));
		userRights = Integer.parseInt(prefs.getString("user_rights", Integer.toString(1)));
		showWarnings = prefs.getBoolean("fontel_show_warnings", false);
	}
	
	@Override
	public void start()
	{
		RecorderService.logDebug(5, "", "startSynchronization");
		
		if (syncThread != null && syncThread.isAlive())
			return;
		
		syncWorker = new ApiServerProtocolThread(remoteAddress, remotePort, userName, password, userRights, systemId, context, showWarnings);
		syncThread = new Thread(syncWorker);
		syncThread.start();
	}
	
	@Override
	public void stop()
	{
		RecorderService.logDebug(5, "", "stopSynchronization");
		
		if (syncThread == null || !syncThread.isAlive())
			return;
		
		// Interrupt alone does not unblock java.net socket I/O, so the worker's socket is closed
		// as well, and join then waits for the thread to end. If the caller is interrupted during
		// join, the exception is swallowed and the fields are cleared anyway.
		syncThread.interrupt();
		syncWorker.closeSocket();
		
		try
		{
			syncThread.join();
		}
		catch (InterruptedException e)
		{
			
		}
		
		syncThread = null;
		syncWorker = null;
	}
}
