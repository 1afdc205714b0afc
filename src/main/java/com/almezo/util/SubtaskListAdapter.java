/*
 * Shows a searchable list of subtasks for SubtaskSelectActivity and acts on the row that is
 * tapped. The constructor sorts the given tasks into three lists: the rows on screen, the source
 * that searches scan, and the full list restored when the search text is cleared. The custom task
 * comes first, then the others by name. SearchFilter builds a new sorted row list off the UI
 * thread, and publishResults swaps it in, so getView, getItem and onClick index the rows last
 * published. Tapping the custom task opens CustomTask; tapping another task either opens
 * TaskInfoSelect or returns the job and task ids to the activity, depending on
 * areRequiredFieldsFilled.
 */
package com.almezo.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.almezo.app.CustomTask;
import com.almezo.app.R;
import com.almezo.app.SubtaskSelectActivity;
import com.almezo.app.TaskInfoSelect;
import com.almezo.app.object.TaskObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Locale;

public class SubtaskListAdapter extends ArrayAdapter<TaskObject> implements View.OnClickListener,
		Filterable {

	/**
	 * Static, so every instance of the adapter shares one value, and setAdapterContext on any
	 * instance replaces it for all of them. The click paths cast it to SubtaskSelectActivity and
	 * call into it, so it must hold that activity before any row is tapped.
	 */
	public static Context adapterContext = null;

	/**
	 * When false, getView leaves text colours untouched and onClick treats even a custom task as
	 * an ordinary task link.
	 */
	public boolean containsCustomTask = false;
	/**
	 * Passed to CustomTask as the changeTaskCheck extra.
	 */
	public boolean isRequestingChangeTask = false;
	/**
	 * For ordinary tasks this decides whether a tap opens TaskInfoSelect (false) or returns the
	 * selection at once (true).
	 */
	public boolean areRequiredFieldsFilled = false;

	HashMap<String, Integer> alphaIndexer;

	public Filter newFilter;

	/**
	 * Rows currently shown; getView, getItem, getCount and onClick all index this list, and
	 * publishResults replaces it with each non-empty filter result.
	 */
	private ArrayList<TaskObject> searchArrayList;
	/**
	 * Sorted full list that every non-empty search scans; it is only assigned in the constructor,
	 * so narrowing a search never shrinks later searches.
	 */
	private ArrayList<TaskObject> resultArrayList;
	/**
	 * Copy of the sorted full list, handed back as the result when the search text is empty.
	 */
	private ArrayList<TaskObject> subItems;
	private LayoutInflater inflater;

	public SubtaskListAdapter(Context context, int layoutid, int rowid,
			ArrayList<TaskObject> itemList) {
		super(context, layoutid, rowid, itemList);
		// Each call to SortTheTasklist builds a new list, so the shown rows and the search source
		// are separate objects even though they start out equal.
		searchArrayList = SortTheTasklist(itemList);

		resultArrayList = SortTheTasklist(itemList);

		subItems = new ArrayList<TaskObject>(searchArrayList);
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public boolean getContainsCustomTask() {
		return containsCustomTask;
	}

	public void setContainsCustomTask(boolean yayOrNay) {
		containsCustomTask = yayOrNay;
	}

	public boolean getIsRequestingChangeTask() {
		return isRequestingChangeTask;
	}

	public void setIsRequestingChangeTask(boolean yayOrNay) {
		isRequestingChangeTask = yayOrNay;
	}

	public boolean getAreRequiredFieldsFilled() {
		return areRequiredFieldsFilled;
	}

	public void setAreRequiredFieldsFilled(boolean yayOrNay) {
		areRequiredFieldsFilled = yayOrNay;
	}

	public Context getAdapterContext() {
		return adapterContext;
	}

	public void setAdapterContext(Context context) {
		adapterContext = context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		
		if (view == null) {
			view = inflater.inflate(R.layout.tasklist_cell, parent, false);
		}
		
		TextView taskName = (TextView) view.findViewById(R.id.taskDescrip);
		TaskObject s = searchArrayList.get(position);
		
		taskName.setText("" + s.getTaskName());

		// Colours are set only when containsCustomTask is true: green marks the custom task and
		// black the rest.
		if (containsCustomTask) {
			if (s.isCustomTask) {
				taskName.setTextColor(getContext().getResources().getColor(R.color.green));
			} else {
				taskName.setTextColor(getContext().getResources().getColor(R.color.black));
			}
		}
		
		// The row position is stored as the tag so onClick can find the task again in
		// searchArrayList.
		view.setTag(position);
		
		// The placeholder row "No tasks found." gets no click listener and is disabled, so it
		// cannot be selected.
		if (!s.getTaskName().equals("No tasks found.")) {
			// ONLY add the onClick handler when it's not "No tasks found."
			view.setOnClickListener(this);
		} else {
			view.setEnabled(false);
		}
		
		return view;
	}

	@Override
	public void onClick(View v) {
		TaskObject s = searchArrayList.get(Integer.parseInt(v.getTag().toString()));

		// Only the custom task, and only while containsCustomTask is set, opens CustomTask for a
		// result with request code ACTIVITY_CUSTOMTASK. It passes both flags and the parent id
		// taken from the activity.
		if (containsCustomTask && s.isCustomTask) {
			Intent resultsIntent = new Intent();

			resultsIntent.setClass(adapterContext, CustomTask.class);

			resultsIntent.putExtra("changeTaskCheck", isRequestingChangeTask);
			resultsIntent.putExtra("requiredFieldsFilled", areRequiredFieldsFilled);
			resultsIntent.putExtra("requestedCustomSubTask", true);
			String parentID = ((SubtaskSelectActivity) adapterContext).getParentID();
			resultsIntent.putExtra("parentID", parentID);

			((SubtaskSelectActivity) getAdapterContext()).startActivityForResult(resultsIntent, ActivityCode.ACTIVITY_CUSTOMTASK.getValue());
		} else {
			// Any other task is acted on only if it has a task link, whose string form becomes the
			// selected subtask id.
			if (s != null && s.getTaskLink() != null) {
				selectedTaskFromTaskLink(s.getTaskLink().toString());
			}
		}
	}

	@Override
	public Filter getFilter() {
		if (newFilter == null)
			newFilter = new SearchFilter();
		return newFilter;
	}

	/**
	 * Overridden together with getCount so the adapter reports the filtered rows rather than the
	 * unsorted list given to the ArrayAdapter constructor.
	 */
	@Override
	public TaskObject getItem(int position) {
		return searchArrayList.get(position);
	}

	@Override
	public int getCount() {
		if (searchArrayList != null) {
			return searchArrayList.size();
		}

		return 0;
	}

	private class SearchFilter extends Filter {
		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			FilterResults results = new FilterResults();
			ArrayList<TaskObject> filteredvalues = new ArrayList<TaskObject>();
			// A null or empty search restores the full sorted list, which still holds the custom
			// task if there is one.
			if (constraint == null || constraint.toString().length() <= 0) {
				synchronized (searchArrayList) {
					results.values = subItems;
					results.count = subItems.size();
				}
			} else {
				// Custom tasks never match a search; matching lower-cases both the task name and
				// the search text.
				for (TaskObject s : resultArrayList) {
					// Both settings of SharedInstance.getSearchMethod() apply the same
					// case-insensitive substring test.
					if (SharedInstance.getSearchMethod()) {
						if (!s.isCustomTask
								&& s.getTaskName().toLowerCase(Locale.getDefault())
										.contains(constraint.toString().toLowerCase(Locale.getDefault())))
							filteredvalues.add(s);
					} else {
						if (!s.isCustomTask
								&& (s.getTaskName().toLowerCase(Locale.getDefault())
								.contains(constraint.toString().toLowerCase(Locale.getDefault()))))
							filteredvalues.add(s);
					}
				}

				// The custom task, when one exists, is put at the front of every result, and of
				// an empty one too. After sorting, it is the first row of the full list.
				if (!resultArrayList.isEmpty() && resultArrayList.get(0).isCustomTask) {
					filteredvalues.add(0, resultArrayList.get(0));
				}

				// Example: with the search source [Custom, Drill, drain, Paint] and the text "DR",
				// Drill and drain match and Custom is prepended. Sorting then gives [Custom,
				// drain, Drill].
				filteredvalues = SortTheTasklist(filteredvalues);

				results.values = filteredvalues;
				results.count = filteredvalues.size();
			}

			return results;
		}

		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
			// A result with no rows leaves the previous rows in place and only invalidates the
			// view. Because the custom task joins every search result, this happens only when
			// there is no custom task and nothing matches, or when the full list is empty.
			if (results.count > 0) {
				searchArrayList = (ArrayList<TaskObject>) results.values;
				notifyDataSetChanged();
			} else {
				notifyDataSetInvalidated();
			}

		}
	}

	/**
	 * The chosen subtask is recorded on the activity first, so it is set whichever way the
	 * selection then continues.
	 */
	private void selectedTaskFromTaskLink(String taskLink) {
		((SubtaskSelectActivity) adapterContext).setSelectedSubtask(taskLink);

		Intent resultIntent = new Intent();

		if ("EService" != "Lite") {
			// If the required fields are not yet filled, this opens TaskInfoSelect with
			// clockOutCheck set and request code ACTIVITY_ADDTASKINFO_TASKATTRIBUTES instead of
			// finishing.
			if (!areRequiredFieldsFilled) {
				Intent resultsIntent = new Intent();

				resultsIntent.setClass(adapterContext, TaskInfoSelect.class);

				resultsIntent.putExtra("clockOutCheck", true);
                ((SubtaskSelectActivity) adapterContext).startActivityForResult(resultsIntent, ActivityCode.ACTIVITY_ADDTASKINFO_TASKATTRIBUTES.getValue());
			} else {
				// Once they are filled, this returns the parent id as jobID and the task link as
				// taskID with RESULT_OK, then closes the activity.
				String parentID = ((SubtaskSelectActivity) adapterContext).getParentID();
				resultIntent.putExtra("jobID", parentID);
				resultIntent.putExtra("taskID", taskLink);
				((SubtaskSelectActivity) adapterContext).setResult(Activity.RESULT_OK, resultIntent);
				((SubtaskSelectActivity) adapterContext).finish();
			}
		} else {
			String parentID = ((SubtaskSelectActivity) adapterContext).getParentID();
			resultIntent.putExtra("jobID", parentID);
			resultIntent.putExtra("taskID", taskLink);
			((SubtaskSelectActivity) adapterContext).setResult(Activity.RESULT_OK, resultIntent);
			((SubtaskSelectActivity) adapterContext).finish();
		}
	}

	/**
	 * Returns the custom task, if any, first, then the other tasks by name, ignoring case. If
	 * there are several custom tasks, only the last one is kept. Tasks with the same name are
	 * each added once, in their original order.
	 */
	private ArrayList<TaskObject> SortTheTasklist(ArrayList<TaskObject> taskList) {
		ArrayList<String> valueName = new ArrayList<String>();
		ArrayList<TaskObject> tempList = new ArrayList<TaskObject>();
		TaskObject customTask = null;

		// Non-custom names are gathered for sorting; each custom task overwrites customTask, which
		// is why only the last one survives.
		for (TaskObject t : taskList) {
			if (!t.isCustomTask) {
				valueName.add(t.getTaskName());
			} else {
				customTask = t;
			}
		}

		// The comparison ignores case, so "alpha" sorts before "Beta".
		Collections.sort(valueName, new Comparator<String>() {
			public int compare(String left, String right) {
				return left.compareToIgnoreCase(right);
			}
		});

		if (customTask != null) {
			tempList.add(customTask);
		}

		// The LinkedHashSet drops repeated names but keeps the sorted order, and each remaining
		// name then pulls every task whose name equals it exactly. Example: [Beta, C (custom),
		// alpha, Beta] gives the names [alpha, Beta, Beta] and the set {alpha, Beta}. The result
		// is [C, alpha, Beta, Beta], with the two Beta tasks in their original order.
		for (String vn : new LinkedHashSet<String>(valueName)) {
			for (TaskObject task : taskList) {
				if (task.getTaskName().equals(vn)) {
					tempList.add(task);
				}
			}
		}

		return tempList;
	}

}
