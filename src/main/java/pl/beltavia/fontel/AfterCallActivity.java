/*
 * After a call ends, shows the call's number, contact name, type icon, time, duration and editable
 * note, and lets the user save the note or delete the call. onStart fills the screen from the
 * launching intent's extras once. After that, callId is no longer -1, so later starts only hide
 * the call again. The app is asked to hide the call while the screen is visible, and onStop asks
 * it to show the call again. An optional countdown, set in preferences, shows the seconds left on
 * one button and runs that button's action at zero. Tapping the note, Save or Delete stops it.
 */
package pl.beltavia.fontel;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Date;

public class AfterCallActivity extends Activity {
    private AlertDialog alertDialog;
	/**
	 * -1 until a call is loaded from the intent. Save, Delete and the countdown all act on this
	 * id.
	 */
	private long callId;
	/**
	 * Seconds left on the countdown. Once it is 0 or below, the next tick restores the plain
	 * button labels and stops posting. Tapping the note sets it to -1; Save and Delete set it to
	 * 0.
	 */
	private int timeoutSeconds;
	
	public AfterCallActivity() {
		this.alertDialog = null;
        this.callId = -1L;
        this.timeoutSeconds = 10;
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
        FonTelApp.applyNoActionBarTheme(this);
		super.onCreate(savedInstanceState);
		FonTelApp.applyLanguage(this);
		setContentView(R.layout.activity_after_call);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Back from another app: the screen keeps its note and countdown, and the call is hidden
		// again.
		if (callId != -1L) {
			FonTelApp.getAppFrom(this).hideCall(callId);
			return;
		}
		final Intent intent = getIntent();
		// Intents without CALL_FINISHED set to true leave the screen empty and callId at -1.
		if (!intent.getBooleanExtra("CALL_FINISHED", false)) {
			return;
        }
		callId = intent.getLongExtra("CALL_ID", -1L);
		final int callType = intent.getIntExtra("CALL_TYPE", -1);
		final String note = intent.getStringExtra("NOTE");
		String phoneNumber = intent.getStringExtra("NUMBER");
		final Date dateTime = new Date(intent.getLongExtra("DATE_TIME", 0L));
		final int duration = intent.getIntExtra("DURATION", 0);
		// With no CALL_ID extra, callId stays -1, so the next onStart reads the intent again
		// instead of taking the early return above.
		if (callId == -1L) {
			return;
        }
        FonTelApp.getAppFrom(this).hideCall(callId);
		setTitle("FonTel - " + getString(R.string.call_finished));
		TextView numberView = findViewById(R.id.afterCall_phoneNumber);
		numberView.setText(phoneNumber);
		final ImageView typeImage = findViewById(R.id.afterCall_image);
		// Type 1 is outgoing, 2 incoming and 4 missed. Any other value, including the -1 default,
		// shows the ignored-call icon.
		switch (callType) {
		case 1:
			typeImage.setImageResource(R.drawable.outgoing_call);
			break;
		case 2:
			typeImage.setImageResource(R.drawable.incoming_call);
			break;
		case 4:
			typeImage.setImageResource(R.drawable.missed_call);
			break;
		default:
			typeImage.setImageResource(R.drawable.ignored_call);
			break;
		}
		TextView dateTimeTextView = findViewById(R.id.afterCall_dateTime);
		String dateText = CallListAdapter.formatTime(dateTime);
		// Missed calls (type 4) show only the time. Other calls append the duration, e.g. 42 gives
		// " -  42 s".
		if (callType != 4) {
			dateText += String.format(" -  %d s", duration);
		}
		dateTimeTextView.setText(dateText);
		final TextView contactTextView = findViewById(R.id.afterCall_contact);
		ContactInfo contact = ContactInfo.findContact(this, phoneNumber);
		if (contact != null) {
			// When the number matches a contact, the name replaces the number in the contact
			// field; the number field above keeps the raw number.
			phoneNumber = contact.name;
        }
		contactTextView.setText(phoneNumber);
		final TextView callNoteView = findViewById(R.id.afterCall_callNote);
		callNoteView.setText(note);
		callNoteView.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View view) {
				// Tapping the note to edit it cancels the countdown. The next tick sees -1 and
				// stops without running any action.
				AfterCallActivity.this.timeoutSeconds = -1;
			}
		});
        final AfterCallActivity activity = this;
		final Button saveButton = findViewById(R.id.afterCall_save);
		saveButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View view) {
				// Zero makes any pending tick stop instead of acting again after finish.
				AfterCallActivity.this.timeoutSeconds = 0;
				final String newNote = callNoteView.getText().toString();
				// When the database is null, the note is not stored, but the rest of the save
				// steps still run and the screen closes.
				if (RecorderService.callDatabase != null) {
					RecorderService.callDatabase.updateCallNote(AfterCallActivity.this.callId, newNote);
                }
                MainActivity.invalidateCallCache();

                final FileNameFormatter synchronizer = RecorderService.callSynchronizer;
                if (synchronizer != null) {
                    synchronizer.onCallFinished();
                }
				FonTelApp.getAppFrom(activity).removeCall(AfterCallActivity.this.callId);
				AfterCallActivity.this.finish();
			}
		});
		final Button deleteButton = findViewById(R.id.afterCall_delete);
		deleteButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View view) {
				AfterCallActivity.this.timeoutSeconds = 0;
				RecorderService.callDatabase.deleteCall(AfterCallActivity.this.callId);
                FonTelApp.getAppFrom(activity).removeCall(AfterCallActivity.this.callId);
				AfterCallActivity.this.finish();
			}
		});
		saveButton.setBackgroundColor(Color.GREEN);
		deleteButton.setBackgroundColor(Color.RED);
		saveButton.setTextColor(Color.BLACK);
		deleteButton.setTextColor(Color.BLACK);
		// The 18 is in sp, so it follows the user's font scale.
		saveButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18.0f);
		deleteButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18.0f);
		final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		// The timeout is stored as a string preference; the default of 0 disables the countdown. A
		// non-numeric value makes parseInt throw.
		this.timeoutSeconds = Integer.parseInt(sharedPreferences.getString("ask_after_call_timeout", Integer.toString(0)));
		// Action 0 means save and 1 means delete. With any other value the countdown only closes
		// the screen.
		final int actionType = Integer.parseInt(sharedPreferences.getString("ask_after_call_timeout_action", Integer.toString(0)));
		if (this.timeoutSeconds > 0) {
			final Handler countdownHandler = new Handler();
			countdownHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (AfterCallActivity.this.timeoutSeconds <= 0) {
						saveButton.setText(R.string.save);
                        deleteButton.setText(R.string.delete);
					} else {
						// Example: a timeout of 3 shows "(2)" after one second and "(1)" after
						// two. On the third tick the count reaches 0 and the action runs.
						--AfterCallActivity.this.timeoutSeconds;
						if (AfterCallActivity.this.timeoutSeconds > 0) {
							String str = " (" + AfterCallActivity.this.timeoutSeconds + ")";
							switch (actionType) {
								case 0: {
									saveButton.setText(AfterCallActivity.this.getString(R.string.save) + str);
									break;
								}
								case 1: {
									deleteButton.setText(AfterCallActivity.this.getString(R.string.delete) + str);
									break;
								}
							}
							// The runnable reposts itself each second. It stops only when the
							// count reaches zero or has been cancelled.
							countdownHandler.postDelayed(this, 1000L);
						} else {
							switch (actionType) {
                                default:
                                    break;
								case 0: {
									// Unlike the Save button, this path does not call
									// updateCallNote. It only refreshes the cached call list and
									// notifies the synchronizer.
									MainActivity.invalidateCallCache();
                                    final FileNameFormatter synchronizer = RecorderService.callSynchronizer;
                                    if (synchronizer != null) {
                                        synchronizer.onCallFinished();
                                    }
									break;
								}
								case 1: {
									RecorderService.callDatabase.deleteCall(AfterCallActivity.this.callId);
									break;
								}
							}
							FonTelApp.getAppFrom(activity).removeCall(AfterCallActivity.this.callId);
							AfterCallActivity.this.finish();
						}
					}
				}
			}, 1000L);
		}
	}
	
	@Override
	public void onStop() {
		super.onStop();
        // Undoes the hideCall from onStart, so the call is shown again while this screen is not
        // visible.
        FonTelApp.getAppFrom(this).showCall(callId);
		if (alertDialog != null) {
			alertDialog.dismiss();
			alertDialog = null;
		}
	}
}
