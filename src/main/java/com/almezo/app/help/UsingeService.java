package com.almezo.app.help;

import com.almezo.app.R;

/**
 * Help page on using the app: the job list, clocking in, breaks and a job's menu.
 */
public class UsingeService extends HelpPage {

	/**
	 * The page title comes from a string resource.
	 */
	@Override
	int titleId() {
		return R.string.UsingeServiceTitle;
	}

	/**
	 * The page body comes from a string resource.
	 */
	@Override
	int textId() {
		return R.string.UsingeServiceText;
	}
}
