/*
 * Reads the InternalID, from and forceReadOnly extras and loads either a CustomerAttribute or a
 * JobAttribute by that id. The lower-cased type name chosen here controls both which input
 * onCreate shows and how saveAndSend reads and checks the value. The type's minimum and maximum
 * are kept in fields so that the help text and the range check use the same bounds. Saving
 * validates the value, updates or inserts one JobAttributeValues row, and queues an edit message.
 */
package com.almezo.app.jobs;

import android.content.ContentValues;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.InputType;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.almezo.app.Almezo;
import com.almezo.app.HeaderBarFragment;
import com.almezo.app.R;
import com.almezo.app.objects.Attribute;
import com.almezo.app.objects.AttributeValue;
import com.almezo.app.objects.CustomerAttribute;
import com.almezo.app.objects.JobAttribute;
import com.almezo.util.MessageGenerator;
import com.almezo.util.SharedInstance;
import com.almezo.util.TableObjects.AttributeTypeObject;

import java.util.ArrayList;

/**
 * Shows one job or customer attribute and, unless opened read-only, edits it with an input that
 * suits its attribute type: Yes/No for boolean, a list for list, a number box for numeric types and
 * a text box otherwise. Saving stores the value in JobAttributeValues and sends it to the server.
 */
public class EditJobInformationDetails extends ActionBarActivity
{
	static final String tag = "eService Edit Job Information Details";

	HeaderBarFragment hFrag;
	private Attribute attribute;
	/**
	 * This is lower-cased, and set to "" when the type has no name, so the equals checks never
	 * meet null. Unknown types fall through to the text box.
	 */
	private String type;
	private float minimum;
	private float maximum;

	private RadioButton booleanYes;
	private RadioButton booleanNo;
	private EditText entry;
	private Spinner list;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.jobdetails_editjobinformationdetails);
		hFrag = HeaderBarFragment.addBars(this);

		Bundle b = getIntent().getExtras();
		long id = b.getLong("InternalID");
		boolean fromCustomer = "customer".equals(b.getString("from"));
		// Customer attributes are only ever shown, never edited.
		boolean readOnly = b.getBoolean("forceReadOnly") || fromCustomer;

		if (fromCustomer)
		{
			attribute = new CustomerAttribute(id);
		}
		else
		{
			JobAttribute ja = new JobAttribute(id);
			ja.getLatestValues();
			attribute = ja;
		}

		AttributeTypeObject typeObject = new AttributeTypeObject(attribute.getTypeID());
		type = (typeObject.getType() == null) ? "" : typeObject.getType().toLowerCase();
		minimum = typeObject.getMinimum();
		maximum = typeObject.getMaximum();
		String value = attribute.getValue();

		TextView name = (TextView) findViewById(R.id.JobInfoDetailsName);
		// The name is decoded and the "NADS::Edit=" text is removed before it is shown.
		name.setText(SharedInstance.decodeString(attribute.getName()).replace("NADS::Edit=", ""));
		name.setTextSize(SharedInstance.getFontFloat());

		booleanYes = (RadioButton) findViewById(R.id.JobInfoDetailsYes);
		booleanNo = (RadioButton) findViewById(R.id.JobInfoDetailsNo);
		entry = (EditText) findViewById(R.id.JobInfoDetailsEntry);
		list = (Spinner) findViewById(R.id.JobInfoDetailsList);

		if (type.equals("boolean"))
		{
			findViewById(R.id.JobInfoDetailsBoolean).setVisibility(View.VISIBLE);
			// Stored as "true" or "false", the way TaskInfoSelect stores booleans.
			if ("true".equalsIgnoreCase(value) || "Yes".equalsIgnoreCase(value))
				booleanYes.setChecked(true);
			else
				booleanNo.setChecked(true);
		}
		else if (type.equals("list"))
		{
			list.setVisibility(View.VISIBLE);
			ArrayList<String> items = new ArrayList<String>();
			// current stays 0 when nothing matches, so the first item is selected.
			int current = 0;
			// getValues() is empty for a type that has no values.
			if (typeObject.getValues() != null)
			{
				for (AttributeValue av : typeObject.getValues())
				{
					// current is taken before the add, so it equals the new item's index. For
					// example, with values A, B, C and a stored value of "B", items.size() is 1
					// when B is reached, so B is selected. If a value appears twice, the last
					// match wins.
					if (av.getValue() != null && av.getValue().equals(value))
						current = items.size();
					items.add(av.getValue());
				}
			}
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, items);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			list.setAdapter(adapter);
			list.setSelection(current);
		}
		else
		{
			entry.setVisibility(View.VISIBLE);
			if (isNumber())
			{
				entry.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
				// Equal bounds mean the number has no range.
				if (minimum != maximum)
				{
					// Shows the range, to two decimals, under the box before the user types.
					TextView help = (TextView) findViewById(R.id.JobInfoDetailsHelp);
					help.setText(validValues());
					help.setVisibility(View.VISIBLE);
				}
			}
			if (value != null)
				entry.setText(value);
		}

		Button save = (Button) findViewById(R.id.JobInfoDetailsSave);
		// Read-only disables every input, including the hidden ones, and hides Save, so
		// saveAndSend is reached only for job attributes.
		if (readOnly)
		{
			booleanYes.setEnabled(false);
			booleanNo.setEnabled(false);
			entry.setEnabled(false);
			list.setEnabled(false);
			save.setVisibility(View.GONE);
		}
		else
		{
			save.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					saveAndSend();
				}
			});
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		hFrag.setPageTitle(R.string.JobInfoDetailsTitle, false);
	}

	private boolean isNumber()
	{
		return type.equals("integer") || type.equals("decimal") || type.equals("float")
				|| type.equals("currency") || type.equals("monetary");
	}

	private String validValues()
	{
		return getString(R.string.VALIDVALUES) + String.format("%.2f", minimum) + getString(R.string.AND) + String.format("%.2f", maximum);
	}

	private void saveAndSend()
	{
		String value;
		if (type.equals("boolean"))
		{
			value = booleanYes.isChecked() ? "true" : "false";
		}
		else if (type.equals("list"))
		{
			// An empty list gives "", which the blank check below rejects.
			value = (list.getSelectedItem() == null) ? "" : list.getSelectedItem().toString();
		}
		else
		{
			value = entry.getText().toString();
		}

		// A boolean always yields "true" or "false", so only list and text values can be blank
		// here.
		if (value.equals(""))
		{
			Toast.makeText(this, R.string.BLANKNOTALLOW, Toast.LENGTH_LONG).show();
			return;
		}
		if (isNumber())
		{
			float number;
			try
			{
				number = Float.parseFloat(value);
			}
			catch (NumberFormatException e)
			{
				Toast.makeText(this, R.string.INVALIDVALUE, Toast.LENGTH_LONG).show();
				return;
			}
			// The bounds are inclusive. For example, with minimum 0 and maximum 10, the value 10
			// passes and 10.5 shows the valid-values message.
			if (minimum != maximum && (number < minimum || number > maximum))
			{
				Toast.makeText(this, validValues(), Toast.LENGTH_LONG).show();
				return;
			}
		}

		// Only job attributes are editable, so the attribute is a JobAttribute here. Its latest
		// value lives in JobAttributeValues, one row per job and attribute name.
		JobAttribute ja = (JobAttribute) attribute;
		ContentValues cv = new ContentValues();
		cv.put("jobID", ja.getJobID());
		cv.put("attributeName", ja.getName());
		cv.put("attributeValue", value);
		String[] args = { ja.getJobID(), ja.getName() };
		// update returns the number of rows changed. Zero means this job has no row for the name
		// yet, so one is inserted instead.
		if (Almezo.getDb().update("JobAttributeValues", cv, "jobID = ? AND attributeName = ?", args) == 0)
		{
			Almezo.getDb().insert("JobAttributeValues", null, cv);
		}

		// The message is queued only after the local row is written.
		MessageGenerator.addToMessageQueue(MessageGenerator.generateAttributeEditRequest(value, ja.getName(), ja.getTypeID()));
		Almezo.systemActionPerformed("JobAttributeSave");

		setResult(RESULT_OK);
		finish();
	}
}
