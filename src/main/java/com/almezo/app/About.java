package com.almezo.app;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.almezo.enumerations.Server;
import com.almezo.util.SharedInstance;

import java.util.Calendar;

public class About extends ActionBarActivity {

    static final String tag = "eService About";

    TextView licensesText;

    TextView copyrightText;
    TextView appversion;
    TextView serverversion;

    //Define an ID for the page title resource to reference from other classes
    static final int PAGETITLE_RESOURCE = R.drawable.headings_about;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        String font = SharedInstance.getFont();

        // The theme has to be chosen before super.onCreate and setContentView inflate the layout,
        // or the large-font style would not apply; a null font setting keeps the default theme.
        if (font !=null) {
            if(font.equals("Large")) {
                setTheme(R.style.Theme_Light_BigFont);
            }
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.about_view);

        licensesText = (TextView) findViewById(R.id.licenses);
        licensesText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent next = new Intent(getApplicationContext(), AboutExtras.class);
                startActivity(next);
            }
        });

        copyrightText = (TextView) findViewById(R.id.almezoCopyright);
        // Used as the year suffix, with its leading space, whenever reading the build timestamp
        // below throws; the catch is empty so the screen still opens.
        String yearAtCompileTime = " 2016";
        try {
            Calendar cal = Calendar.getInstance();
            // BuildConfig.TIMESTAMP is in milliseconds since the epoch, so the Calendar yields the
            // build year in the device's default time zone.
            cal.setTimeInMillis(new Long(BuildConfig.TIMESTAMP));
            int year = cal.get(Calendar.YEAR);
            yearAtCompileTime = " " + year;
        } catch (Exception e) {

        }
        copyrightText.setText(
                getResources().getString(R.string.COPYRIGHT) + yearAtCompileTime);

        appversion = (TextView) findViewById(R.id.version);
        appversion.setText("Version " + SharedInstance.getAppVersion().toString());

        serverversion = (TextView) findViewById(R.id.serverversion);
        serverversion.setText(Server.getServerBaseUrl() + " " + SharedInstance.getServerVersion().toString());

    }

    //Standard Android Options Menu Creation Code
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    protected void onResume() {
        // Almezo is told about the resume before the framework callback and about the pause after
        // it, so its visibility flag covers the whole time this screen is in the foreground.
        Almezo.activityResumed();
        super.onResume();
    }

    protected void onPause() {
        super.onPause();
        Almezo.activityPaused();
    }

}
