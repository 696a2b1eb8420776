package co.veltevia.escapegirlsroom;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

/** The launcher: starts each bundled ad SDK with the ids in the app's settings and logs what they report. */
public class MainActivity extends Activity {
    static final String TAG = "EscapeGirlsRoom";

    private ViewGroup fullScreenButtons;
    private ViewGroup inlineAds;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        fullScreenButtons = findViewById(R.id.fullscreen_buttons);
        inlineAds = findViewById(R.id.inline_ads);
        log("started");
    }

    void log(String text) {
        Log.i(TAG, text);
    }

    /** Adds a button to the row of full-screen ad buttons. */
    Button addButton(String label, View.OnClickListener onClick) {
        Button button = new Button(this);
        button.setText(label);
        button.setOnClickListener(onClick);
        fullScreenButtons.addView(button);
        return button;
    }
}
