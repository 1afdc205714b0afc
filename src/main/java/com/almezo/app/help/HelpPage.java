package com.almezo.app.help;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.widget.TextView;

import com.almezo.app.HeaderBarFragment;
import com.almezo.app.R;
import com.almezo.util.SharedInstance;

/**
 * A help page of text under the header and connection bars; each page names its title and text.
 */
public abstract class HelpPage extends ActionBarActivity {

	HeaderBarFragment hFrag;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help_page);
		// hFrag is set here and used in onResume, which always runs after onCreate.
		hFrag = HeaderBarFragment.addBars(this);

		TextView text = (TextView) findViewById(R.id.HelpPageText);
		// textId() is a string resource id, not text.
		text.setText(textId());
		text.setTextSize(SharedInstance.getFontFloat());
	}

	@Override
	public void onResume() {
		super.onResume();
		// Set on every resume, not only once in onCreate.
		hFrag.setPageTitle(titleId(), false);
	}

	/**
	 * Both must return string resource ids.
	 */
	abstract int titleId();

	abstract int textId();
}
