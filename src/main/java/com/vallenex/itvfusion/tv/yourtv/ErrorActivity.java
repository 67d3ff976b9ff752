/*
 * Shows an error message, given as a string resource id in an int extra, on a plain centered
 * vertical layout. An OK button below it finishes the activity. showError builds and starts the
 * intent, and focusing the button lets a remote's center key close the screen at once.
 */
package com.vallenex.itvfusion.tv.yourtv;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A full screen error message, closed with its OK button or Back.
 */
public class ErrorActivity extends Activity {

    private static final String EXTRA_MESSAGE = "message";

    public static void showError(Context context, int messageResId) {
        Intent intent = new Intent(context, ErrorActivity.class);
        intent.putExtra(EXTRA_MESSAGE, messageResId);
        // Starting an activity from a context that is not an Activity requires
        // FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        layout.setBackgroundResource(R.color.tv_background);
        TextView message = new TextView(this);
        // When the extra is missing, the generic R.string.error text is shown.
        message.setText(getIntent().getIntExtra(EXTRA_MESSAGE, R.string.error));
        message.setTextSize(22);
        layout.addView(message);
        Button ok = new Button(this);
        ok.setText(R.string.tv_ok);
        ok.setOnClickListener(v -> finish());
        layout.addView(ok);
        setContentView(layout);
        // Focus is requested after setContentView, once the button is in the window, so the first
        // D-pad press reaches it.
        ok.requestFocus();
    }
}
