package com.almezo.app;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.widget.TextView;

import com.almezo.util.SharedInstance;

public class AboutExtras extends ActionBarActivity {

    TextView almezoExtra;

    //Define an ID for the page title resource to reference from other classes
    static final int PAGETITLE_RESOURCE = R.drawable.headings_about;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // As in About, the large-font theme must be set before super.onCreate so the inflated
        // layout picks it up.
        String font = SharedInstance.getFont();

        if (font !=null) {
            if(font.equals("Large")) {
                setTheme(R.style.Theme_Light_BigFont);
            }
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.aboutextras_view);
        almezoExtra = (TextView) findViewById(R.id.almezoExtra);
        // Shows the license text from the string resources; the About screen opens this activity
        // when its licenses text is tapped.
        almezoExtra.setText(R.string.LICENSETEXT);

    }

    //Standard Android Options Menu Creation Code
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    protected void onResume() {
        // Keeps the Almezo visibility tracking in step with this screen's foreground time, in the
        // same order as About.
        Almezo.activityResumed();
        super.onResume();
    }

    protected void onPause() {
        super.onPause();
        Almezo.activityPaused();
    }

}
