/*
 * Shows a translucent TYPE_PHONE window with one record button. The window closes, without
 * animation, when the button's click listener fires or when a touch reaches onTouchEvent inside
 * the button's bounds. The static instance holds the live activity from onCreate until onDestroy
 * clears it.
 */
package pl.beltavia.fontel;

import android.app.Activity;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

public class InCallActivity extends Activity {
    /**
     * Non-null only between onCreate and onDestroy.
     */
    static InCallActivity instance = null;

    @Override
    public boolean dispatchTouchEvent(final MotionEvent event) {
        return super.dispatchTouchEvent(event);
    }

    @Override
    public void finish() {
        super.finish();
        // Passing 0, 0 removes the closing animation, in line with the window animations turned
        // off in onCreate.
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FonTelApp.applyLanguage(this);
        getWindow().setWindowAnimations(0);
        // Replaces the window's attributes with new LayoutParams. The flags keep the window from
        // taking focus or touches and ask for touches outside it to be reported.
        getWindow().setAttributes(new WindowManager.LayoutParams(WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                PixelFormat.TRANSLUCENT));
        setContentView(R.layout.activity_in_call);
        final Button startRecordingButton = findViewById(R.id.record_call_button);
        startRecordingButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View view) {
                RecorderService.logDebug(1, "InCallActivity", "Clicked!");
                InCallActivity.this.finish();
            }
        });
        instance = this;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        instance = null;
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        final Rect bounds = new Rect();
        final Button startRecordingButton = findViewById(R.id.record_call_button);
        startRecordingButton.getHitRect(bounds);
        // getHitRect gives the button's bounds in its parent's coordinates, and these are compared
        // with the raw screen position of the touch.
        if (bounds.contains((int)event.getRawX(), (int)event.getRawY())) {
            RecorderService.logDebug(1, "InCallActivity", "Clicked: " + event.getRawX() + ", " + event.getRawY());
            finish();
        }
        return super.onTouchEvent(event);
    }
}
