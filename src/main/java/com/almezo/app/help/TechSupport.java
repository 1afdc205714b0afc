package com.almezo.app.help;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBarActivity;
import android.widget.TextView;

import com.almezo.app.ConnectionBarFragment;
import com.almezo.app.HeaderBarFragment;
import com.almezo.app.R;
import com.almezo.util.SharedInstance;

/**
 * Help page on where to get technical support.
 */
public class TechSupport extends ActionBarActivity {

	HeaderBarFragment hFrag;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help_page);
		addBars();

		TextView text = (TextView) findViewById(R.id.HelpPageText);
		text.setText(R.string.TechSupportText);
		text.setTextSize(SharedInstance.getFontFloat());
	}

	@Override
	public void onResume() {
		super.onResume();
		hFrag.setPageTitle(R.string.TechSupportTitle, false);
	}

	private void addBars() {
		FragmentManager manager = getSupportFragmentManager();
		hFrag = (HeaderBarFragment) manager.findFragmentByTag("headerBar");
		if (hFrag == null) {
			hFrag = new HeaderBarFragment();
			FragmentTransaction trans = manager.beginTransaction();
			trans.add(R.id.container, hFrag, "headerBar");
			trans.add(R.id.container, new ConnectionBarFragment(), "connectionBar");
			trans.commit();
		}
	}
}
