/*
 * Runs a DiscoveryThread lookup for the given profile off the UI thread, then offers to apply the
 * result as connection settings. onPreExecute unlocks orientation, shows a progress dialog
 * registered with DialogHelper and creates the fetcher that doInBackground then uses.
 * onPostExecute, or cancelFetch if the user cancels, dismisses the dialog and locks orientation
 * again. Accepting the offer writes the result into default SharedPreferences and finishes the
 * activity with result code 3.
 */
package pl.beltavia.fontel;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

class ConfigFetchTask extends AsyncTask<Void, Void, Void>
{
	private DialogHelper			dialogHelper;
	private PreferenceActivity		activity;
	private Context					context;
	private String					profileName;

	private DiscoveryThread						fetcher = null;
	private DiscoveryThread.DiscoveryResult		fetchResult = null;
	
	ConfigFetchTask(DialogHelper dialogHelper, PreferenceActivity activity, Context context, String profileName)
	{
		this.dialogHelper = dialogHelper;
		this.activity = activity;
		this.context = context;
		this.profileName = profileName;
	}
	
	/**
	 * Once cancel(true) is issued, AsyncTask runs onCancelled instead of onPostExecute, so this
	 * method has to dismiss the dialog and relock orientation itself.
	 */
	public void cancelFetch()
	{
		fetcher.close();
		cancel(true);
		
		dialogHelper.dismissDialog();
		MainActivity.lockOrientation(context);
	}
	
	@Override
	protected Void doInBackground(Void... arg0)
	{
		fetchResult = fetcher.discover();
		fetcher.close();
		return null;
	}
	
	@Override
	protected void onPostExecute(Void result)
	{
		super.onPostExecute(result);
		
		// If the activity was destroyed in the meantime, nothing is shown and the method returns
		// before relocking orientation.
		if (!dialogHelper.dismissIfAlive())
			return;
		
		// A null result means nothing was found, and no dialog appears.
		if (fetchResult != null)
		{
	        AlertDialog.Builder builder = new AlertDialog.Builder(context)
    				.setTitle(R.string.automatic_configuration)
	                .setMessage(String.format(context.getString(R.string.received_configuration_apply),
	                		fetchResult.serverName, fetchResult.address))
	                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
	                {
	                    public void onClick(DialogInterface dialog, int id)
	                    {
	                        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(FonTelApp.getInstance().getApplicationContext());
	                		SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
	                		prefsEditor.putString("remote_address",	fetchResult.address);
	                		// The port is stored as a string because readers such as
	                		// SyncController parse it back with Integer.parseInt(getString(...)).
	                		prefsEditor.putString("remote_port",	Integer.toString(fetchResult.slot));
	                		prefsEditor.putString("user_name",		fetchResult.userName);
	                		prefsEditor.putString("password",		fetchResult.password);
	                		
	                		String wifiName = NetworkUtils.getWifiSsid(context);
	                		// The Wi-Fi restriction is set only when the current SSID is known and
	                		// non-empty.
	                		if (wifiName != null && !wifiName.isEmpty())
	                		{
	                			prefsEditor.putString("fontel_wifi_ssid", wifiName);
	                			prefsEditor.putBoolean("fontel_wifi_only", true);
	                		}
	                		
	        				// commit writes synchronously, so the values are stored before the
	        				// activity finishes.
	        				prefsEditor.commit();
	        				
	        				activity.setResult(3);
	        				activity.finish();
	                    }
	                })
	                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
	                {
	                    public void onClick(DialogInterface dialog, int id)
	                    {
	                    	// just dismiss
	                    }
	                });
	    	builder.show();
		}
		
		MainActivity.lockOrientation(context);
	}
	
	protected void onPreExecute()
	{
		super.onPreExecute();
		
		MainActivity.unlockOrientation(context);
		
		ProgressDialog mProgressDialog = new ProgressDialog(context);
		mProgressDialog.setTitle(R.string.automatic_configuration);
		mProgressDialog.setMessage(context.getString(R.string.waiting_for_configuration));
		// Back presses and outside touches cannot close the dialog; the Cancel button, which goes
		// through cancelFetch, is the only way out.
		mProgressDialog.setCancelable(false);
		mProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.cancel), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				cancelFetch();
			}
		});
		
		mProgressDialog.show();
		dialogHelper.setDialog(mProgressDialog);
		
		fetcher = new DiscoveryThread(context, profileName);
	}
}
