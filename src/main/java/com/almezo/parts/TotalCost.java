/*
 * Shows the current job's parts subtotal, tax total and grand total, each as a two-decimal number,
 * with every label and value sized to the shared font setting. The views are filled in onResume
 * rather than onCreate, so the totals and font size are read again each time the screen returns to
 * the front.
 */
package com.almezo.parts;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.widget.TextView;

import com.almezo.app.R;
import com.almezo.app.objects.Job;
import com.almezo.util.SharedInstance;

public class TotalCost extends ActionBarActivity {
	static final String tag = "eService Parts Total Cost";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.parts_totalcost);
	}
	

	@Override
	public void onResume(){
		super.onResume();
		// Registers this activity as the shared context before the job is read.
		SharedInstance.setmContext(this);
		
		// A null current job would make the three total calls below throw.
		Job currentJob = SharedInstance.getCurrentJob();
		float subtotal = currentJob.totalCostForJob();
		float taxtotal = currentJob.totalTaxForJob();
		float grandtotal = currentJob.grandTotalForJob();


		TextView subTitle = (TextView) findViewById(R.id.TotalPartsSubAmountTitle);
		TextView taxTitle = (TextView) findViewById(R.id.TotalPartsTaxTotalTitle);
		TextView grandTitle = (TextView) findViewById(R.id.TotalPartsTotalCostTitle);
       
		TextView subView = (TextView) findViewById(R.id.TotalPartsSubAmount);
		TextView taxView = (TextView) findViewById(R.id.TotalPartsTaxTotal);
		TextView grandView = (TextView) findViewById(R.id.TotalPartsTotalCostText);

		

		subTitle.setTextSize(SharedInstance.getFontFloat());
		taxTitle.setTextSize(SharedInstance.getFontFloat());
		grandTitle.setTextSize(SharedInstance.getFontFloat());
		
		subView.setTextSize(SharedInstance.getFontFloat());
		// %.02f rounds to two decimals, so 3.456 shows as 3.46, and uses the default locale's
		// decimal separator, so a German locale shows 3,46.
		subView.setText(String.format("%.02f",subtotal));
		
		taxView.setTextSize(SharedInstance.getFontFloat());
		taxView.setText(String.format("%.02f",taxtotal));
		
		grandView.setTextSize(SharedInstance.getFontFloat());
		grandView.setText(String.format("%.02f",grandtotal));
		
		
	}
}
