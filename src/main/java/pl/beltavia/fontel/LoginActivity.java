/*
 * Asks for the app password and closes with result 1 once FonTelApp.checkPassword accepts it. When
 * the use_fingerprint preference is on and FingerprintAuthHelper reports fingerprint is usable, it
 * also starts fingerprint authentication and shows a hint. Back is ignored, and FLAG_SECURE keeps
 * the screen out of screenshots and the recents preview.
 */
package pl.beltavia.fontel;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.hardware.fingerprint.FingerprintManagerCompat;

public class LoginActivity extends AppCompatActivity {
	private FingerprintAuthHelper fingerprintHelper = null;
	/**
	 * Stays true unless the intent has extras. When extras exist but lack ADMIN_ONLY, getBoolean
	 * yields false.
	 */
	private boolean adminOnly = true;
	
	@Override
	public void onBackPressed() {
	}
	
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
        FonTelApp.applyNoActionBarTheme(this);
		super.onCreate(savedInstanceState);
		FonTelApp.applyLanguage(this);
		setContentView(R.layout.activity_login);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
		final Bundle extras = getIntent().getExtras();
		if (extras != null) {
			adminOnly = extras.getBoolean("ADMIN_ONLY");
		}
		final EditText passwordField = findViewById(R.id.appPassword);
		if (passwordField != null) {
			passwordField.requestFocus();
        }
		final Button loginButton = findViewById(R.id.loginButton);
		if (loginButton != null) {
			loginButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(final View view) {
					// A wrong password does nothing here: no result is set and the screen stays
					// open.
					if (passwordField != null && FonTelApp.getInstance().checkPassword(LoginActivity.this, passwordField.getText().toString(), adminOnly)) {
						setResult(1);
						finish();
					}
				}
			});
		}
		final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		// The preference defaults to true, so fingerprint is tried unless the user turned it off.
		if (sharedPreferences.getBoolean("use_fingerprint", true) && FingerprintAuthHelper.canUseFingerprintLock()) {
			fingerprintHelper = new FingerprintAuthHelper(this);
			fingerprintHelper.authenticate(FingerprintManagerCompat.from(this), null);
			final TextView useFingerprintInfo = findViewById(R.id.useFingerprintInfo);
			if (useFingerprintInfo != null) {
				useFingerprintInfo.setVisibility(View.VISIBLE);
            }
		}
	}
}
