/*
 * Shows the top-level settings list of six sections. Each entry opens SettingsActivity with its
 * section enum as the "settings" extra, using request code 1. Results 1 or 2 from that screen
 * close this one too. onResume opens the login screen when FonTelApp reports a lock is needed, and
 * onPause updates the lock. Destroying the screen also restarts the recorder service.
 */
package pl.beltavia.fontel;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import pl.beltavia.fontel.ProtocolLimits.OptionItem;

public class MainSettingsActivity extends AppCompatActivity {
    /**
     * Only the first six values get an entry in this screen's list. The Synchronization_ values
     * are not used in this file.
     */
    public enum SettingsSection {
        General,
        Recording,
        Archive,
        Security,
        Synchronization,
        Information,
        Synchronization_FonTel,
        Synchronization_Dropbox,
        Synchronization_OneDrive,
        Synchronization_GoogleDrive
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results from the section screens, started with request code 1 in onItemClick, are
        // handled.
        if (requestCode != 1) {
            return;
        }
        // Results 1 and 2 both close this screen; any other result keeps it open.
        switch (resultCode) {
            default: {
                break;
            }
            case 1: {
                finish();
                break;
            }
            case 2: {
                finish();
                break;
            }
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        FonTelApp.applyNoActionBarTheme(this);
        super.onCreate(savedInstanceState);
        RecorderService.logDebug(Log.DEBUG, "MainSettingsActivity", "OnCreate");
        FonTelApp.applyLanguage(this);
        setContentView(R.layout.activity_main_settings);
        setTitle(R.string.title_activity_main_settings);
        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar); // Set up the action bar.
        final ActionBar actionBar = getSupportActionBar();
        // Not null here because setSupportActionBar was just given the toolbar.
        actionBar.setDisplayHomeAsUpEnabled(true);
        // The order of this list fixes the position-to-section mapping used by both getView and
        // the click listener.
        final List<OptionItem> items = new ArrayList<>();
        items.add(new OptionItem(SettingsSection.General, getString(R.string.pref_header_general), R.drawable.ic_action_content_paste));
        items.add(new OptionItem(SettingsSection.Recording, getString(R.string.pref_header_recording), R.drawable.ic_action_device_access_mic));
        items.add(new OptionItem(SettingsSection.Archive, getString(R.string.pref_header_archive), R.drawable.ic_action_collections_collection));
        items.add(new OptionItem(SettingsSection.Security, getString(R.string.pref_header_security), R.drawable.ic_action_device_access_accounts));
        items.add(new OptionItem(SettingsSection.Synchronization, getString(R.string.pref_header_synchronization), R.drawable.ic_action_navigation_refresh));
        items.add(new OptionItem(SettingsSection.Information, getString(R.string.pref_header_information), R.drawable.ic_action_action_about));
        final ArrayAdapter<OptionItem> listAdapter = new ArrayAdapter<OptionItem>(this, android.R.layout.simple_list_item_1, android.R.id.text1, items) {
            public View getView(final int position, final View convertView, final ViewGroup parent) {
                final View view = super.getView(position, convertView, parent);
                final int margin = 20;
                // This padding is 20 raw pixels, while the icon gap below is scaled from dp.
                view.setPadding(margin, margin, 0, margin);
                final TextView mainTextView = view.findViewById(android.R.id.text1);
                final OptionItem item = items.get(position);
                mainTextView.setCompoundDrawablesWithIntrinsicBounds(FonTelApp.getTintedDrawable(MainSettingsActivity.this, item.icon), null, null, null);
                // 12 dp converted to pixels, e.g. 24 px at a density of 2.0.
                final int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getContext().getResources().getDisplayMetrics());
                mainTextView.setCompoundDrawablePadding(padding);
                return view;
            }
        };
        final ListView listView = findViewById(R.id.settingsListView);
        listView.setAdapter(listAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView parent, final View view, final int position, final long id) {
                final Intent sectionIntent = new Intent(MainSettingsActivity.this, SettingsActivity.class);
                final OptionItem item = items.get(position);
                // The cast selects the Serializable overload of putExtra; enum values are
                // serializable.
                sectionIntent.putExtra("settings", (Serializable)item.action);
                startActivityForResult(sectionIntent, 1);
            }
        });
    }

    @Override
    protected void onDestroy() {
        FonTelApp.getAppFrom(this).dismissDialog();
        RecorderService.restartService(this);
        super.onDestroy();
        RecorderService.logDebug(Log.DEBUG, "MainSettingsActivity", "OnDestroy");
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        RecorderService.logDebug(Log.DEBUG, "MainSettingsActivity", "OnPause");
        FonTelApp.getAppFrom(this).updateLockOnScreen(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        RecorderService.logDebug(Log.DEBUG, "MainSettingsActivity", "OnResume");
        // Checked on every resume, so coming back to this screen from elsewhere can bring up the
        // login screen again.
        if (FonTelApp.getAppFrom(this).isLockRequired(this)) {
            FonTelApp.getAppFrom(this).startLoginActivity(this, true, 0);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        RecorderService.logDebug(Log.DEBUG, "MainSettingsActivity", "OnStart");
        // The result is discarded here; onResume repeats the check and acts on it.
        FonTelApp.getAppFrom(this).isLockRequired(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        RecorderService.logDebug(Log.DEBUG, "MainSettingsActivity", "OnStop");
    }
}
