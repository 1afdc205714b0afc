package com.almezo.app.help;

import com.almezo.app.R;

/**
 * Help page on what the app records and sends to the dispatch server.
 */
public class PrivacyPolicy extends HelpPage {

	@Override
	int titleId() {
		// Resource ids that HelpPage passes to the title and the text view.
		return R.string.PrivacyPolicyTitle;
	}

	@Override
	int textId() {
		return R.string.PrivacyPolicyText;
	}
}
