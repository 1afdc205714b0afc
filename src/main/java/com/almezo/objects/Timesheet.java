/*
 * Parses a timesheet XML message into an id, a status, start and end dates, and a list of task
 * entries. The constructor pulls each element out with AlmezoXml helpers and one shared date
 * format. The getters and setStatus are synchronized on the instance.
 */
package com.almezo.objects;

import com.almezo.util.AlmezoXml;
import com.almezo.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class Timesheet {

	/**
	 * Stays -1 when TimesheetID is missing or not an integer, because that parse failure is caught
	 * and logged.
	 */
	private int id = -1;
	private String status;
	private Date startDate;
	private Date endDate;

	private ArrayList<TimesheetTaskItem> taskList;

	synchronized public ArrayList<TimesheetTaskItem> getTaskList() {
		return taskList;
	}

	synchronized public String getStatus() {
		return status;
	}

	synchronized public Date getStart() {
		return startDate;
	}

	synchronized public void setStatus(String newStatus) {
		status = newStatus;
	}

	synchronized public int getId() {
		return id;
	}

	public Timesheet(String timesheetXml) {

		try {
			id = Integer.parseInt(AlmezoXml.extractElementFromXml(
					"TimesheetID", timesheetXml));
		} catch (Exception e) {
			Log.v("Timesheet", "Missing ID in message: " + timesheetXml);
		}

		// "Pending" is kept whenever the text contains no <Status> tag.
		status = "Pending";
		if (timesheetXml.contains("<Status>")) {
			status = AlmezoXml.extractElementFromXml("Status", timesheetXml);
		}
		// Expects a four-digit year, month and day, then 24-hour time with seconds; the same
		// format is used for the timesheet dates and for each entry's dates.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		// If WhenStart fails to parse, WhenEnd is never tried, so both dates can stay null.
		try {
			startDate = sdf.parse((AlmezoXml.extractElementFromXml("WhenStart",
					timesheetXml)));
			endDate = sdf.parse((AlmezoXml.extractElementFromXml("WhenEnd",
					timesheetXml)));
		} catch (Exception e) {
			// date error
		}

		String entryXml = null;
		try {
			entryXml = AlmezoXml.extractNodesFromXml("Entries", timesheetXml)
					.get(0);
		} catch (Exception e) {
			Log.v("Timesheet", "Entries not in message: " + timesheetXml);
		}

		// taskList stays null when no Entries node is found, so getTaskList returns null rather
		// than an empty list.
		if (entryXml != null) {
			ArrayList<String> taskNodes = AlmezoXml.extractNodesFromXml("Entry",
					entryXml);

			taskList = new ArrayList<TimesheetTaskItem>();

			for (String taskxml : taskNodes) {
				TimesheetTaskItem newTask = new TimesheetTaskItem();
				// ID and Minutes are parsed outside any try, so a non-integer value in either one
				// throws out of the constructor.
				newTask.id = Integer.parseInt(AlmezoXml.extractElementFromXml(
						"ID", taskxml));
				newTask.desc = AlmezoXml.extractElementFromXml("Task", taskxml);

				try {
					newTask.startDate = sdf.parse((AlmezoXml
							.extractElementFromXml("Start", taskxml)));
					newTask.endDate = sdf.parse((AlmezoXml
							.extractElementFromXml("End", taskxml)));
				} catch (Exception e) {
					// date error
				}

				newTask.durationMinutes = Integer
						.parseInt(AlmezoXml.extractElementFromXml("Minutes",
								taskxml));

				taskList.add(newTask);
			}
		}
	}

}
