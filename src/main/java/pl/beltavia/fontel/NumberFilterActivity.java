/*
 * Loads the list named by the KEY extra into an in-memory ArrayList that also backs the ListView
 * adapter. Every add or remove edits that list first and then calls saveNumbers, which rewrites
 * the whole preference and refreshes the view. Numbers are added through the field's button and
 * removed through a confirmation dialog on a tapped row. The app's screen-lock check runs on each
 * resume, and the lock state is updated on each pause.
 */
package pl.beltavia.fontel;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Edits one list of phone numbers: the "KEY" extra names the preference ("ignored_numbers" or
 * "accepted_numbers") that holds it as a JSON array, the form RecorderService's filters read.
 * A number typed in the field is added; tapping a number in the list offers to remove it. Every
 * change is written at once.
 */
public class NumberFilterActivity extends AppCompatActivity {
    /**
     * Set from the KEY extra in onCreate; saveNumbers writes under this name, so it must be set
     * before any change is saved.
     */
    private String key;
    /**
     * The adapter shows this same list, so edits here appear only after notifyDataSetChanged.
     */
    private final ArrayList<String> numbers = new ArrayList<>();
    private ArrayAdapter<String> adapter;

    /**
     * Writes the whole list on every change, not just the edit; commit is synchronous, so the
     * preference holds the new list before the adapter is told to redraw.
     */
    private void saveNumbers() {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        editor.putString(key, SettingsActivity.toJsonArray(numbers.toArray(new String[0])));
        editor.commit();
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate so it takes effect for the window being
        // created.
        FonTelApp.applyNoActionBarTheme(this);
        super.onCreate(savedInstanceState);
        FonTelApp.applyLanguage(this);
        setContentView(R.layout.activity_number_filter);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // getExtras() is used without a null check, so the starting intent must carry both the
        // TITLE and KEY extras.
        setTitle(getIntent().getExtras().getString("TITLE"));
        key = getIntent().getExtras().getString("KEY");
        // A missing preference is read as the empty string, and a null parse result leaves the
        // list empty.
        String[] stored = SettingsActivity.parseStringArray(PreferenceManager.getDefaultSharedPreferences(this).getString(key, ""));
        if (stored != null) {
            numbers.addAll(Arrays.asList(stored));
        }

        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, numbers);
        ListView numberList = findViewById(R.id.numberList);
        // While the list has no entries, the noNumbersText view is shown in its place.
        numberList.setEmptyView(findViewById(R.id.noNumbersText));
        numberList.setAdapter(adapter);
        numberList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                new AlertDialog.Builder(NumberFilterActivity.this)
                        .setTitle(numbers.get(position))
                        .setMessage(R.string.remove_number_question)
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Removes by the index captured at tap time, not by value.
                                numbers.remove(position);
                                saveNumbers();
                            }
                        })
                        .setNegativeButton(R.string.no, null)
                        .show();
            }
        });

        final EditText numberText = findViewById(R.id.numberEditText);
        findViewById(R.id.addNumberButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Blank input and a number already in the list are not added.
                String number = numberText.getText().toString().trim();
                // The input is trimmed before the duplicate check, so " 123 " matches a stored
                // "123", but "+48123" and "123" count as different numbers.
                if (!number.isEmpty() && !numbers.contains(number)) {
                    numbers.add(number);
                    saveNumbers();
                }
                // The field is cleared even when nothing was added.
                numberText.setText("");
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // The toolbar's up arrow just finishes this screen.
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
        // If the app requires a lock on return, the login screen is started over this one.
        if (FonTelApp.getAppFrom(this).isLockRequired(this))
            FonTelApp.getAppFrom(this).startLoginActivity(this, true, 0);
    }
}
