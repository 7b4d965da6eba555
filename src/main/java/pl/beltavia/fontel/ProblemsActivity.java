/*
 * Shows R.array.problems as a plain list and, on a tap, sends the row position as the "problem"
 * extra to SolutionActivity; the ProblemType enum maps such a code back to a constant. The
 * lifecycle methods log creation and destruction and dismiss the app's dialog on destroy. They
 * also run the app's screen-lock checks on start, pause and resume.
 */
package pl.beltavia.fontel;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

/**
 * Lists the known problems (R.array.problems). A tap opens SolutionActivity for that problem.
 */
public class ProblemsActivity extends AppCompatActivity {

	/**
	 * The code is both the "problem" extra of SolutionActivity and the index into R.array.problems,
	 * so the constants and the array must stay in the same order.
	 */
	public enum ProblemType {
		/**
		 * Its code -1 is never a list position, so no row tap produces it.
		 */
		Unknown(-1),
		NoPhoneNumbers(0),
		WrongRecordings(1),
		WrongPartRecordings(2),
		WrongBtRecordings(3),
		AppIsKilled(4),
		ResetOrChangePhone(5);

		private final int value;

		ProblemType(int value) {
			this.value = value;
		}

		/**
		 * A code with no problem gives Unknown, which SolutionActivity leaves unhandled.
		 */
		public static ProblemType fromValue(int value) {
			// Scans all seven constants in order; for example, fromValue(3) returns
			// WrongBtRecordings, and fromValue(9) matches none.
			for (ProblemType type : values()) {
				if (type.value == value)
					return type;
			}
			return Unknown;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		FonTelApp.applyNoActionBarTheme(this);
		super.onCreate(savedInstanceState);
		FonTelApp.applyLanguage(this);
		setContentView(R.layout.activity_problems);
		RecorderService.logDebug(Log.DEBUG, "ProblemsActivity", "OnCreate");

		setTitle(R.string.title_activity_problems);

		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		ListView list = findViewById(R.id.problemsListView);
		list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, getResources().getStringArray(R.array.problems)));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(ProblemsActivity.this, SolutionActivity.class);
				// Row 0 sends code 0, which fromValue maps to NoPhoneNumbers.
				intent.putExtra("problem", position);
				startActivity(intent);
			}
		});
	}

	@Override
	protected void onDestroy() {
		// Called before super.onDestroy, while the activity is still being torn down.
		FonTelApp.getAppFrom(this).dismissDialog();
		super.onDestroy();
		RecorderService.logDebug(Log.DEBUG, "ProblemsActivity", "OnDestroy");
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
		FonTelApp.getAppFrom(this).updateLockOnScreen(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (FonTelApp.getAppFrom(this).isLockRequired(this))
			FonTelApp.getAppFrom(this).startLoginActivity(this, true, 0);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The result is ignored here; only onResume acts on it, by starting the login screen.
		FonTelApp.getAppFrom(this).isLockRequired(this);
	}
}
