package co.veltevia.escapegirlsroom;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.veltanex.AdManager;
import com.veltanex.EnvironmentConfig;
import com.veltanex.SugarUserAttribute;
import com.veltanex.ZoneManager;

import java.util.Arrays;
import java.util.List;

/** The launcher: starts each bundled ad SDK with the ids in the app's settings and logs what they report. */
public class MainActivity extends Activity {
    static final String TAG = "EscapeGirlsRoom";

    private ViewGroup fullScreenButtons;
    private ViewGroup inlineAds;
    private boolean veltanexOn = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        fullScreenButtons = findViewById(R.id.fullscreen_buttons);
        inlineAds = findViewById(R.id.inline_ads);
        log("started");
        startVeltanex();
    }

    /** VeltaNex: preloads the zones of the settings, logs their state on each change, and turns ads off and on. */
    private void startVeltanex() {
        SugarUserAttribute user = new SugarUserAttribute();
        user.set("id", getString(R.string.veltanex_user_id));
        EnvironmentConfig.setLoadAdUrl(getString(R.string.veltanex_load_ad_url));
        AdManager.getInstance().setUserAttribute(user);
        AdManager.getInstance().setAvailabilityListener((zone, available) -> {
            log("VeltaNex availability " + zone + ": " + available);
            logVeltanexZone(zone);
        });
        List<String> zones = Arrays.asList(getResources().getStringArray(R.array.veltanex_zone_ids));
        AdManager.getInstance().init(this, getString(R.string.veltanex_app_id), zones);
        for (String zone : zones) {
            logVeltanexZone(zone);
        }
        addButton("VeltaNex ads on/off", v -> {
            veltanexOn = !veltanexOn;
            log("VeltaNex ads " + (veltanexOn ? "on" : "off"));
            ZoneManager.setEnabled(veltanexOn);
        });
    }

    private void logVeltanexZone(String zone) {
        log("VeltaNex " + zone + ": ready=" + ZoneManager.isZoneReady(zone) + " cached=" + ZoneManager.isZoneCached(zone)
                + " showable=" + ZoneManager.isZoneShowable(zone) + " worker=" + ZoneManager.isWorkerZone(zone));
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
