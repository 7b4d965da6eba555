/*
 * Shows the explanation for one problem, chosen by the integer "problem" extra. That integer is
 * mapped through ProblemsActivity.ProblemType.fromValue and also indexes the R.array.problems
 * title array. Depending on the problem, up to two action buttons are revealed: one rerun of the
 * recording wizard, one opening protected-apps settings, one opening battery optimization
 * settings. Lifecycle methods log each step and handle the app lock: the lock state is updated on
 * pause, and the login screen starts on resume when needed.
 */
package pl.beltavia.fontel;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

public class SolutionActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		FonTelApp.applyNoActionBarTheme(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_solution);
		RecorderService.logDebug(Log.DEBUG, "SolutionActivity", "OnCreate");

		FonTelApp.applyLanguage(this);

		setTitle(R.string.title_activity_solution);

		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		final TextView title = findViewById(R.id.problemTextView);
		final TextView description = findViewById(R.id.solutionTextView);
		Button action1 = findViewById(R.id.action1);
		Button action2 = findViewById(R.id.action2);

		// A missing extra gives 0, which is then both the enum value and the title index.
		int problem = getIntent().getIntExtra("problem", 0);
		// -1 marks a type with no case below; then neither the title nor the description is set.
		int solutionText = -1;
		switch(ProblemsActivity.ProblemType.fromValue(problem)) {
			case NoPhoneNumbers: solutionText = R.string.problem_no_phone_numbers; break;
			case WrongRecordings: 
				solutionText = R.string.problem_wrong_recordings; 
				action1.setVisibility(View.VISIBLE);
				action1.setText(R.string.run_wizard);
				action1.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The wizard state is reset before the app restarts, so the wizard runs
						// again from the start.
						MainActivity.RecordingWizard.resetWizard();
						FonTelApp.restartApp(SolutionActivity.this, true);
					}
				});
				break;
			case WrongPartRecordings: solutionText = R.string.problem_wrong_part_recordings; break;
			case WrongBtRecordings: solutionText = R.string.problem_wrong_bt_recordings; break;
			case AppIsKilled: 
				solutionText = R.string.problem_app_is_killed; 
				// The button is shown only when the helper reports that a protected-apps screen
				// exists on this device.
				if(ProtectedAppsHelper.isProtectedAppsAvailable(this)) {
					action1.setVisibility(View.VISIBLE);
					action1.setText(R.string.protected_apps);
					action1.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							ProtectedAppsHelper.openProtectedAppsSettings(SolutionActivity.this);
						}
					});
				}

				// isIgnoringBatteryOptimizations exists only from API 23, so on older versions
				// action2 is never made visible here.
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					String packageName = getPackageName();
					PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
					// The button is offered only while this package is still subject to battery
					// optimization.
					if (!pm.isIgnoringBatteryOptimizations(packageName)) {
						action2.setVisibility(View.VISIBLE);
						action2.setText(R.string.battery_optimization);
						action2.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								Intent intent = new Intent();
								// Opens the system list of optimization settings; it does not ask
								// for an exemption for this package directly.
								intent.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
								startActivity(intent);
							}
						});
					}
				}
			break;
			case ResetOrChangePhone: solutionText = R.string.problem_reset_or_change_phone; break;
		}

		if(solutionText != -1) {
			// The same problem integer indexes the titles array, so the array order must match the
			// ProblemType values.
			title.setText(getResources().getStringArray(R.array.problems)[problem]);
			// The solution string is rendered as HTML, and LinkMovementMethod makes any links in
			// it respond to taps.
			description.setText(Html.fromHtml(getResources().getString(solutionText)));
			description.setMovementMethod(LinkMovementMethod.getInstance());
		}

	}

	@Override
	protected void onDestroy() {
		FonTelApp.getAppFrom(this).dismissDialog();
		super.onDestroy();
		RecorderService.logDebug(Log.DEBUG, "SolutionActivity", "OnDestroy");
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		if (menuItem.getItemId() == android.R.id.home)
			finish();
		return super.onOptionsItemSelected(menuItem);
	}

	@Override
	protected void onPause() {
		super.onPause();
		RecorderService.logDebug(Log.DEBUG, "SolutionActivity", "OnPause");
		// Records the lock state on leaving the screen, which onResume then checks to decide
		// whether login is needed.
		FonTelApp.getAppFrom(this).updateLockOnScreen(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		RecorderService.logDebug(Log.DEBUG, "SolutionActivity", "OnResume");
		if(FonTelApp.getAppFrom(this).isLockRequired(this))
			FonTelApp.getAppFrom(this).startLoginActivity(this, true, 0);
	}

	@Override
	protected void onStart() {
		super.onStart();
		RecorderService.logDebug(Log.DEBUG, "SolutionActivity", "OnStart");
		FonTelApp.getAppFrom(this).isLockRequired(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		RecorderService.logDebug(Log.DEBUG, "SolutionActivity", "OnStop");
	}
}
