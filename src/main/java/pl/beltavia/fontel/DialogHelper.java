/*
 * Holds the one progress dialog shown for an activity so that background work can close it later.
 * dismissIfAlive skips the dismissal and returns false once the activity is destroyed, which tells
 * the caller to skip its UI work.
 */
package pl.beltavia.fontel;

import android.app.Activity;
import android.app.ProgressDialog;

class DialogHelper
{
	private ProgressDialog	progressDialog = null;
	private Activity		activity;
	
	DialogHelper(Activity activity)
	{
		this.activity = activity;
	}
	
	public void dismissDialog()
	{
		if (progressDialog != null && progressDialog.isShowing())
			progressDialog.dismiss();
		progressDialog = null;
	}
	
	public boolean dismissIfAlive()
	{
		if (activity.isDestroyed())
			return false;
		
		dismissDialog();
		return true;
	}
	
	public void setDialog(ProgressDialog dialog)
	{
		progressDialog = dialog;
	}
}
