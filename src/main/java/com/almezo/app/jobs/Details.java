package com.almezo.app.jobs;

import android.view.Menu;

/**
 * Read-only details of an old job, opened from the old-jobs list in MainActivity, which sets the
 * job as SharedInstance's current job first. It shows what MoreJobDetails shows, without the job
 * menu.
 */
public class Details extends MoreJobDetails
{
	/**
	 * Everything else is inherited from MoreJobDetails.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Old jobs can't change any more, so no menu is shown.
		return false;
	}
}
