package com.almezo.app.help;

import com.almezo.app.R;

/**
 * Help page on where to get technical support.
 */
public class TechSupport extends HelpPage {

	/**
	 * The page title comes from a string resource.
	 */
	@Override
	int titleId() {
		return R.string.TechSupportTitle;
	}

	/**
	 * The page body comes from a string resource.
	 */
	@Override
	int textId() {
		return R.string.TechSupportText;
	}
}
