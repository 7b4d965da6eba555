/*
 * Lets the user edit the ordered list of file name segments held by a FileNameBuilder that is
 * created for the PREFIX intent extra. Each list row has an enable checkbox, up and down buttons
 * to reorder, and, for UserData segments, a text dialog. Every edit changes the builder's items
 * list in place, calls refreshSampleText to show a sanitized preview name, and notifies the
 * adapter where rows must rebind. Settings are loaded once in onCreate and saved in every onPause.
 * onResume starts the login screen when the app reports that a lock is required.
 */
package pl.beltavia.fontel;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.util.List;

public class RecordingFileNameActivity extends AppCompatActivity {

	/**
	 * Binds one NameSegment to each row. Every listener captures the position and segment as they
	 * were when the row was bound, so after a reorder notifyDataSetChanged must rebind the rows
	 * before those captured indexes match the list again.
	 */
	private class ElementAdapter extends ArrayAdapter {
		private final List elements;
		private RecordingFileNameActivity activity;

		public ElementAdapter(RecordingFileNameActivity context, List objects) {
			super(context, R.layout.recording_file_name_row, objects);
			this.elements = objects;
			this.activity = context;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// A recycled row keeps the checked state, visibility and listeners it had for another
			// segment, so each of these is set again below on every bind.
			View row = convertView;
			if (row == null) {
				final LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				row = inflater.inflate(R.layout.recording_file_name_row, parent, false);
			}

			// Cast is required because the adapter is raw; the list must hold only NameSegment
			// objects.
			final FileNameBuilder.NameSegment element = (FileNameBuilder.NameSegment) elements.get(position);

			CheckBox enabled = row.findViewById(R.id.enabled);
			enabled.setChecked(element.enabled);
			enabled.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					CheckBox cb = (CheckBox) v;
					element.enabled = cb.isChecked();
					activity.refreshSampleText();
				}
			});

			TextView name = row.findViewById(R.id.name);
			name.setText(element.label(activity));
			if(element.field == FileNameBuilder.NameField.UserData) {

				// Only UserData rows open the text editor; other rows clear the listener below, since
				// a recycled row may still hold the one it got while showing UserData.
				name.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						final EditText text = new EditText(activity);
						text.setText(element.value);
						new AlertDialog.Builder(activity)
								.setTitle(R.string.own_field_title)
								.setView(text)
								.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										// The text is stored only on OK; Cancel leaves the
										// segment's value unchanged.
										element.value = text.getText().toString();
										activity.refreshSampleText();
										// The visible row is rebound so its label is built again
										// from the edited segment.
										ElementAdapter.this.notifyDataSetChanged();
									}
								})
								.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
									}
								})
								.show();
					}
				});
			} else
				name.setOnClickListener(null);

			ImageButton up = row.findViewById(R.id.up);
			// INVISIBLE, not GONE, keeps the button's space, so the row layout lines up with the
			// rows that show both arrows.
			if(position == 0) {
				up.setVisibility(View.INVISIBLE);
			} else {
				up.setVisibility(View.VISIBLE);
				up.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Swaps this segment with the one above it, e.g. with [A,B,C] at position
						// 2: remove(2) leaves [A,B], then add(1,C) gives [A,C,B].
						elements.add(position - 1, elements.remove(position));
						activity.refreshSampleText();
						notifyDataSetChanged();
					}
				});
			}

			ImageButton down = row.findViewById(R.id.down);
			// The last row hides its down button, so position + 1 below is always a valid index in
			// the list after the removal.
			if(position + 1 == elements.size()) {
				down.setVisibility(View.INVISIBLE);
			} else {
				down.setVisibility(View.VISIBLE);
				down.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// e.g. with [A,B,C] at position 0: remove(0) leaves [B,C], then add(1,A)
						// gives [B,A,C].
						elements.add(position + 1, elements.remove(position));
						activity.refreshSampleText();
						notifyDataSetChanged();
					}
				});
			}

			return row;
		}
	}

	private ElementAdapter adapter;
	private FileNameBuilder format;

	/**
	 * Builds the preview from the current segment list and passes it through
	 * FileNameFormatter.sanitizeFileName before showing it. It is called after every checkbox,
	 * text and order change.
	 */
	void refreshSampleText() {
		TextView sample = findViewById(R.id.sampleText);
		sample.setText(FileNameFormatter.sanitizeFileName(format.buildPreviewName(this)));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		FonTelApp.applyNoActionBarTheme(this);
		super.onCreate(savedInstanceState);

		FonTelApp.applyLanguage(this);

		setContentView(R.layout.activity_recording_file_name);

		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// Precondition: the launching intent must carry extras with a PREFIX string, which the
		// builder is created for.
		String prefix = getIntent().getExtras().getString("PREFIX");
        format = new FileNameBuilder(prefix);
        format.loadSettings(this);

		// The adapter shares format.items, so no separate save step copies edits back into the
		// builder.
		adapter = new ElementAdapter(this, format.items);

		ListView fileNameElementList = findViewById(R.id.fileNameElementList);

		fileNameElementList.setAdapter(adapter);

        refreshSampleText();
	}

	@Override
	protected void onDestroy() {
		FonTelApp.getAppFrom(this).dismissDialog();
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		// The toolbar's up arrow closes this screen; the event is still passed on to the
		// superclass.
		if (menuItem.getItemId() == android.R.id.home)
			finish();
		return super.onOptionsItemSelected(menuItem);
	}

	@Override
	protected void onPause() {
		super.onPause();
		FonTelApp.getInstance().updateLockOnScreen(this);
        // Pairs with loadSettings in onCreate; after a pause and resume, it is not called again.
        format.saveSettings(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if(FonTelApp.getInstance().isLockRequired(this))
			FonTelApp.getInstance().startLoginActivity(this, true, 0);
	}

	@Override
	protected void onStart() {
		super.onStart();
		FonTelApp.getInstance().isLockRequired(this);
	}
}
