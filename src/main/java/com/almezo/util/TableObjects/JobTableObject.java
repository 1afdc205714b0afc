/*
 * Parses an XML jobs payload with a pull parser into Job objects, each with its customer,
 * attributes, location, contact and geofences, then writes each job to the local database and
 * reports that it arrived. During parsing, start tags create "current" objects and end tags fill
 * them and attach them to their parent. Shared tags such as Name, Type, Value and OID are routed
 * by checking which current object is non-null at that moment. Afterwards each non-null job is
 * inserted or updated by its ID, its child rows are deleted and reinserted, a received response
 * and a history row are queued, and a location request may be sent. The job table refresh and a
 * GPS reset message then run once per call, even when no job was parsed.
 */
package com.almezo.util.TableObjects;

import android.content.ContentValues;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.os.Message;

import com.almezo.app.Almezo;
import com.almezo.app.R;
import com.almezo.app.db.DatabaseAssistant;
import com.almezo.app.objects.Contact;
import com.almezo.app.objects.Customer;
import com.almezo.app.objects.CustomerAttribute;
import com.almezo.app.objects.GeofencePoint;
import com.almezo.app.objects.GeofenceRule;
import com.almezo.app.objects.History;
import com.almezo.app.objects.Job;
import com.almezo.app.objects.JobAttribute;
import com.almezo.app.objects.JobGeofence;
import com.almezo.app.objects.JobGeofencePoint;
import com.almezo.app.objects.JobGeofenceRule;
import com.almezo.app.objects.Location;
import com.almezo.enumerations.GPSAction;
import com.almezo.enumerations.JobStatus;
import com.almezo.enumerations.ThreadIdentifier;
import com.almezo.helpers.Cursor;
import com.almezo.util.MessageGenerator;
import com.almezo.util.SharedInstance;
import com.almezo.services.BackgroundService;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Date;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class JobTableObject {
	
	private static final String tag = "JobTableObject";
	
	/**
	 * Builds the quoted SQL string literal used in the hand-built selection strings below.
	 * String.valueOf turns the value into text, and sqlEscapeString wraps it in single quotes and
	 * doubles any inner quote, so O'Neil becomes 'O''Neil'.
	 */
	private static String sqlLiteral(Object value)
	{
		return DatabaseUtils.sqlEscapeString(String.valueOf(value));
	}
	
	/**
	 * Parse state: each current field holds the element being built between its start and end tag.
	 * The end-tag handlers test these fields for null to decide where a shared child tag belongs,
	 * so each one is set back to null when its element closes.
	 */
	Job currentJob = null;
	Customer currentCustomer = null;
	JobAttribute currentAttribute = null;
	CustomerAttribute currentCustomerAttribute;
	Location currentLocation = null;
	Contact currentContact = null;
	GeofenceObject currentGeofence = null;
	GeofencePoint currentGeofencePoint = null;
	GeofenceRule currentGeofenceRule = null;
	
	
	/**
	 * Created on the first closed Job. It stays null when the XML holds no complete Job, and the
	 * database stage is then skipped.
	 */
	ArrayList<Job> jobs = null;
	ArrayList<String> jobNotesSeq = null;
	ArrayList<JobAttribute> attributes = null;
	ArrayList<CustomerAttribute> customerAttributes;
	/**
	 * Replaced at every Job and Geofences start tag, so geofences collected for one job are not
	 * carried into the next.
	 */
	ArrayList<GeofenceObject> geofences = new ArrayList<GeofenceObject>();
	ArrayList<Object> geofencePoints = null;
	ArrayList<Object> geofenceRules = null;
	
	/**
	 * Parsing stops at the first exception. The database stage still runs on the jobs that were
	 * completed before that point.
	 */
	public void parseXml (String xml)
	{
		try {
			
			// Holds the text of the latest TEXT event. It is cleared after every end tag, so an
			// element with no text content sees "" rather than the text of the element before it.
			String text = "";
			
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			
			factory.setNamespaceAware(true);
			
			XmlPullParser xpp = factory.newPullParser();
			
			StringReader sr = new StringReader (xml);
			
			xpp.setInput(sr);
			
			int eventType = xpp.getEventType();
			
			while (eventType != XmlPullParser.END_DOCUMENT)
			{
				
				String tagName;
				
				if (eventType == XmlPullParser.START_TAG)
				{
					tagName = xpp.getName();
					
					if (tagName.equals("Job"))
					{
						currentJob = new Job();
						// Starting a fresh geofence list here keeps a job without a Geofences
						// element from picking up the previous job's geofences at a Geofence
						// close.
						geofences = new ArrayList<GeofenceObject>();
					}
					else if (tagName.equals("JobNotesSeq"))
					{
						jobNotesSeq = new ArrayList<String>();
					}
					else if (tagName.equals("Customer"))
					{
						currentCustomer = new Customer();
					}
					else if (tagName.equals("Attributes"))
					{
						// An Attributes element inside Customer belongs to the customer.
						// currentCustomer is nulled when Customer closes, so an Attributes element
						// after it belongs to the job.
						if (currentCustomer != null)
						{
							//Attribute for Customer
							customerAttributes = new ArrayList<CustomerAttribute>();
						}
						else
						{
							//Attributes for Job
							attributes = new ArrayList<JobAttribute>();
						}
						
					}
					else if (tagName.equals("Attribute"))
					{
						if (currentCustomer != null)
						{
							currentCustomerAttribute = new CustomerAttribute();
						}
						else {
							currentAttribute = new JobAttribute();
							// The job ID is copied when the element opens. It only matches the
							// job's real ID if JobID has already closed before Attribute, Location
							// or Contact opens.
							currentAttribute.setJobID(currentJob.getId());
						}
						
					}
					else if (tagName.equals("Location"))
					{
						currentLocation = new Location();
						currentLocation.setJobID(currentJob.getId());
					}
					else if (tagName.equals("Contact"))
					{
						currentContact = new Contact();
						currentContact.setJobID(currentJob.getId());
					}
					else if (tagName.equals("Geofences"))
					{
						geofences = new ArrayList<GeofenceObject>();
					}
					else if (tagName.equals("Geofence"))
					{
						currentGeofence = new GeofenceObject();
					}
					else if (tagName.equals("Points"))
					{
						geofencePoints = new ArrayList<Object>();
					}
					else if (tagName.equals("Point"))
					{
						currentGeofencePoint = new GeofencePoint();
					}
					else if (tagName.equals("Rules"))
					{
						geofenceRules = new ArrayList<Object>();
					}
					else if (tagName.equals("Rule"))
					{
						currentGeofenceRule = new GeofenceRule();
					}
					
					
				}
				else if (eventType == XmlPullParser.TEXT)
				{
					text = xpp.getText();
					
				}
				else if (eventType == XmlPullParser.END_TAG)
				{
					tagName = xpp.getName();
					
					if (text.equals(null))
					{
						text = "";
					}
					
					// Every setter below receives the text after SharedInstance.encodeString,
					// never the raw parser text.
					text = SharedInstance.encodeString(text);
					
					if (tagName.equals("Job"))
					{
						if (jobs == null)
						{
							jobs = new ArrayList<Job>();
						}
						
						// The job is added even if no JobID element was seen.
						jobs.add(currentJob);	

						currentJob = null;
					}
					else if (tagName.equals("JobID"))
					{
						currentJob.setId(text);
					}
					else if (tagName.equals("ExternalAlternateID"))
					{
						currentJob.setExternalAlternateID(text);
					}
					else if (tagName.equals("ExternalArea"))
					{
						currentJob.setExternalArea(text);
					}
					else if (tagName.equals("ExternalID"))
					{
						currentJob.setExternalID(text);
					}
					else if (tagName.equals("JobResource"))
					{
						currentJob.setResource(text);
					}
					else if (tagName.equals("JobResourceQty"))
					{
						// Unlike the checkIntValue calls, Float.parseFloat throws
						// NumberFormatException on empty or non-numeric text. The outer catch then
						// ends the whole parse.
						currentJob.setResourceQty(Float.parseFloat(text));
					}
					else if (tagName.equals("JobCost"))
					{
						currentJob.setCost(Float.parseFloat(text));
					}
					else if (tagName.equals("JobType"))
					{
						currentJob.setType(text);
					}
					else if (tagName.equals("JobTypeID"))
					{
						currentJob.setTypeID(text);
					}
					else if (tagName.equals("JobNotes"))
					{
						// Repeated JobNotes elements are concatenated: notes "A" followed by "B"
						// give "AB".
						if (currentJob.getNotes() == null)
						{
							currentJob.setNotes(text);
						}
						else {
							String currentNotes = currentJob.getNotes();
							currentNotes = currentNotes + text;
							currentJob.setNotes(currentNotes);
						}
					}
					else if (tagName.equals("JobNotesSeq"))
					{
						// Appends each string held in jobNotesSeq to the existing notes in list
						// order, starting from "" when the job has no notes yet.
						String currentNote = currentJob.getNotes();
						
						if (currentNote == null)
						{
							currentNote = "";
						}
						
						for (String note : jobNotesSeq)
						{
							currentNote += note;
						}
						
						currentJob.setNotes(currentNote);
					}
					else if (tagName.equals("Priority"))
					{
						currentJob.setPriority(SharedInstance.checkIntValue(text));
					}
					else if (tagName.equals("CommitmentStart"))
					{
						currentJob.setCommitmentStart(text);
					}
					else if (tagName.equals("CommitmentEnd"))
					{
						currentJob.setCommitmentEnd(text);
					}
					else if (tagName.equals("CustomerReference"))
					{
						currentJob.setCustomerReference(text);
					}
					else if (tagName.equals("Customer"))
					{
						currentJob.setCustomer(currentCustomer);
						
						currentCustomer = null;
					}
					else if (tagName.equals("PK"))
					{
						currentCustomer.setPk(text);
					}
					else if (tagName.equals("Type"))
					{
						// The first non-null holder wins, checked in this order: location,
						// customer, contact, geofence.
						if (currentLocation != null){
							currentLocation.setType(text);
						}else if(currentCustomer !=null){
							currentCustomer.setType(text);
						}else if(currentContact !=null){
							currentContact.setType(text);
						}else if(currentGeofence !=null){
							currentGeofence.setType(text);
						}
					}
					else if (tagName.equals("Name"))
					{
						// Attribute holders are checked first because Attribute elements sit
						// inside Customer or Job. A Name inside a customer attribute therefore
						// goes to the attribute, not to the customer.
						if (currentAttribute != null)
						{
							currentAttribute.setName(text);
						}
						else if (currentCustomerAttribute != null)
						{
							currentCustomerAttribute.setName(text);
						}
						else if (currentCustomer != null)
						{
							currentCustomer.setName(text);
						}
						else if (currentLocation != null)
						{
							currentLocation.setName(text);
						}
						else if (currentContact != null)
						{
							currentContact.setName(text);
						}
					}
					else if (tagName.equals("Description"))
					{
						if (currentCustomer != null)
						{
							currentCustomer.setDescription(text);
						}
						else if (currentLocation != null)
						{
							currentLocation.setDescription(text);
						}
						else if (currentContact != null)
						{
							currentContact.setDescription(text);
						}
					}
					else if (tagName.equals("Attributes"))
					{
						// Hands the whole collected list to its owner: the customer if still
						// inside Customer, otherwise the job.
						if (currentCustomer != null)
						{
							currentCustomer.setAttributes(customerAttributes);
						}
						else {
							currentJob.setAttributes(attributes);
						}
						
					}
					else if (tagName.equals("Attribute"))
					{
						// A job attribute is open when currentAttribute is set; otherwise the
						// closing Attribute is taken to be a customer attribute.
						if (currentAttribute != null)
						{
							attributes.add(currentAttribute);
							currentAttribute = null;
						}
						else
						{
							customerAttributes.add(currentCustomerAttribute);
							currentCustomerAttribute = null;
						}
						
					}
					else if (tagName.equals("TypeID")) 
					{
						// TypeID, Value, Required and OrderIndex use the same routing: job
						// attribute if open, otherwise customer attribute.
						if(currentAttribute != null)
						{
							currentAttribute.setTypeID(text);
						}
						else
						{
							currentCustomerAttribute.setTypeID(text);
						}
					}
					else if (tagName.equals("Value"))
					{
						if(currentAttribute != null){
							currentAttribute.setValue(text);
						}else{
							currentCustomerAttribute.setValue(text);
						}
					}
					else if (tagName.equals("Required"))
					{
						if(currentAttribute != null){
							currentAttribute.setRequired(SharedInstance.checkBoolValue(text));
						}else{
							currentCustomerAttribute.setRequired(SharedInstance.checkBoolValue(text));
						}
						
					}
					else if (tagName.equals("OrderIndex"))
					{
						if(currentAttribute != null){
							currentAttribute.setOrderIndex(SharedInstance.checkIntValue(text));
						}else{
							currentCustomerAttribute.setOrderIndex(SharedInstance.checkIntValue(text));
						}
					}
					else if (tagName.equals("Location"))
					{
						// Attaches the location to the job and clears it, so later Type, Name or
						// Description tags fall through to the other holders.
						currentJob.setLocation(currentLocation);
						currentLocation = null;
					}
					else if (tagName.equals("Address1"))
					{
						currentLocation.setAddress1(text);
					}
					else if (tagName.equals("Address2"))
					{
						currentLocation.setAddress2(text);
					}
					else if (tagName.equals("Address3"))
					{
						currentLocation.setAddress3(text);
					}
					else if (tagName.equals("Address4"))
					{
						currentLocation.setAddress4(text);
					}
					else if (tagName.equals("PostCode"))
					{
						currentLocation.setPostCode(text);
					}
					else if (tagName.equals("AccessPoint"))
					{
						currentLocation.setAccessPoint(text);
					}
					else if (tagName.equals("Coordinate"))
					{
						currentLocation.setCoordinate(text);
					}
					else if (tagName.equals("NavigationHint"))
					{
						currentLocation.setNavigationHint(text);
					}
					else if (tagName.equals("Contact"))
					{
						currentJob.setContact(currentContact);
						currentContact = null;
					}
					else if (tagName.equals("PhoneNumber"))
					{
						currentContact.setPhoneNumber(text);
					}
					else if (tagName.equals("MobileNumber"))
					{
						currentContact.setMobileNumber(text);
					}
					else if (tagName.equals("PageNumber"))
					{
						currentContact.setPagerNumber(text);
					}
					else if (tagName.equals("HomeNumber"))
					{
						currentContact.setHomeNumber(text);
					}
					else if (tagName.equals("WorkNumber"))
					{
						currentContact.setWorkNumber(text);
					}
					else if (tagName.equals("Attachment"))
					{
						currentJob.setAttachment(text);
					}
					else if (tagName.equals("JobDetailsTitle"))
					{
						currentJob.setDetailsTitle(text);
					}
					else if (tagName.equals("AllowCommitChange"))
					{
						currentJob.setAllowCommitChange(SharedInstance.checkBoolValue(text));
					}
					else if (tagName.equals("WarnEarlyCommitStart"))
					{
						currentJob.setWarnEarlyCommitStart(SharedInstance.checkBoolValue(text));
					}
					else if (tagName.equals("WarnMinutesBeforeCommitEnd"))
					{
						currentJob.setWarnMinutesBeforeCommitEnd(SharedInstance.checkIntValue(text));
					}
					else if (tagName.equals("WarnMinutesBeforeCommitStart"))
					{
						currentJob.setWarnMinutesBeforeCommitStart(SharedInstance.checkIntValue(text));
					}
					else if (tagName.equals("SignatureRequired"))
					{
						currentJob.setSignatureRequired(SharedInstance.checkBoolValue(text));
					}
					else if (tagName.equals("Geofences"))
					{
						// Rebuilds the job's geofence list from every geofence collected so far,
						// wrapping each one as a JobGeofence.
						ArrayList<JobGeofence> newFence = new ArrayList<JobGeofence>();
						
						for (GeofenceObject geo : geofences)
						{
							newFence.add(new JobGeofence(geo));
						}

						currentJob.setGeofences(newFence);
						
					}
					else if (tagName.equals("Geofence"))
					{
						// The geofence list is copied into the job at each Geofence close.
						geofences.add(currentGeofence);
						currentGeofence = null;
						ArrayList<JobGeofence> newFence = new ArrayList<JobGeofence>();
						
						for (GeofenceObject geo : geofences)
						{
							newFence.add(new JobGeofence(geo));
						}

						currentJob.setGeofences(newFence);
					}
					else if (tagName.equals("RadiusMetres"))
					{
						currentGeofence.setRadiusMetres(SharedInstance.checkFloatValue(text));
					}
					else if (tagName.equals("Points"))
					{
						// Each Points start tag creates a new list, so every geofence gets its own
						// point list.
						currentGeofence.setPoints(geofencePoints);
					}
					else if (tagName.equals("Point"))
					{
						geofencePoints.add(currentGeofencePoint);
						currentGeofencePoint = null;
					}
					else if (tagName.equals("Lat"))
					{
						currentGeofencePoint.setLatitude(SharedInstance.checkFloatValue(text));
					}
					else if (tagName.equals("Long"))
					{
						currentGeofencePoint.setLongitude(SharedInstance.checkFloatValue(text));
					}
					else if (tagName.equals("Rules"))
					{
						currentGeofence.setRules(geofenceRules);
						// Rules is nulled after being handed over, so a Rule outside a Rules
						// element has no list to join.
						geofenceRules = null;
					}
					else if (tagName.equals("Rule"))
					{
						geofenceRules.add(currentGeofenceRule);
						currentGeofenceRule = null;
					}
					else if (tagName.equals("OID"))
					{
						// OID goes to the rule while a Rule is open, otherwise to the enclosing
						// geofence.
						if (currentGeofenceRule == null)
						{
							currentGeofence.setoID(text);
						}
						else
						{
							currentGeofenceRule.setoID(text);
						}
					}
					
					text = "";
					
				}
				
				eventType = xpp.next();
				
			}
			
			
		} catch (XmlPullParserException e) {
			e.printStackTrace();
			
		} catch (IOException e) {
			e.printStackTrace();
			
		} catch (Exception e) {
			
		}
		

		// Database stage: runs once per parsed job, in document order.
		if (jobs != null)
		for (Job job : jobs)
		{
			if (job != null)
			{
				DatabaseAssistant da = new DatabaseAssistant();

				// Looks up any stored row for this job ID to decide between update and insert.
				Cursor query = da.query("JobTable",
						"jobID == " + sqlLiteral(job.getId()));

				// Falls back to the customer's PK. The customer, location, contact and attribute
				// list are read without null checks below, so each job needs those elements.
				if (job.getCustomerPK() == null || job.getCustomerPK() == "")
				{
					job.setCustomerPK(job.getCustomer().getPk());
				}

				// Every received job is stored as PENDING, whatever status it had before.
				job.setStatus(JobStatus.PENDING);

				String jobID;

				// Update path: the stored row is read only for its internal ID and job ID. These
				// are copied onto the parsed job, which replaces the stored one through save().
				if (query.getCount() > 0 && query.moveToFirst())
				{
					Job toUpdate = new Job(query);
					query.close();

					long internalID = toUpdate.getInternalID();
					jobID = toUpdate.getId();

					toUpdate = job;
					toUpdate.setReceivedTimestamp(new Date());
					toUpdate.setId(jobID);
					toUpdate.setInternalID(internalID);

					toUpdate.save();
				} else {
					query.close();
					job.setReceivedTimestamp(new Date());
					// Insert path: the row ID returned by insertNewRow becomes the job's internal
					// ID.
					job.setInternalID(da.insertNewRow("JobTable", job
							.createContentValues()));
					job.getInternalID();
					jobID = job.getId();
				}

				if (!query.isClosed())
					query.close();

				// CUSTOMER
				String[] cols =
					{ "rowid" };
				// The customer is matched by PK. An existing customer keeps its rowid as internal
				// ID and is saved; a new one is inserted first and then saved.
				String selection = "pk == "
						+ sqlLiteral(job.getCustomer().getPk());

				query = da.query("CustomerTable", cols, selection, null,
						null);

				if (query.getCount() > 0 && query.moveToFirst())
				{
					job.getCustomer().setInternalID(query
							.getLong("rowid"));
					query.close();

					job.getCustomer().save();
				} else {
					query.close();

					job.getCustomer().setInternalID(da.insertNewRow(
							"CustomerTable", job.getCustomer()
									.createContentValues()));
					job.getCustomer().save();
				}

				// CUSTOMER ATTRIBUTES
				da.deleteRow(
						"CustomerAttributeTable",
						"customerID == "
								+ sqlLiteral(job.getCustomer().getPk()));

				// Customer attribute rows were deleted by customer PK above and are rebuilt here.
				// Names containing "NADS::Chargeable=" are not stored.
				for (CustomerAttribute attribute : job.getCustomer()
						.getAttributes())
				{
					if (!attribute.getName().contains("NADS::Chargeable="))
					{
						attribute.setInternalID(da.insertNewRow(
								"CustomerAttributeTable",
								attribute.createContentValues()));
					}
				}

				// LOCATION
				da.deleteRow("JobLocationTable",
						"jobID == " + sqlLiteral(jobID));

				// The old location row for the job is deleted first, so each job keeps a single
				// location row.
				job.getLocation()
						.setInternalID(da.insertNewRow(
								"JobLocationTable", job.getLocation()
										.createContentValues()));

				// CONTACT
				da.deleteRow("JobContactTable",
						"jobID == " + sqlLiteral(jobID));

				// The contact is replaced the same way as the location: one row per job.
				job.getContact()
						.setInternalID(da.insertNewRow(
								"JobContactTable", job.getContact()
										.createContentValues()));

				// ATTRIBUTE
				da.deleteRow("JobAttributeTable",
						"jobID == " + sqlLiteral(jobID));

				// Clear the stored attribute values of this job as well
				da.deleteRow("JobAttributeValues",
						"jobID == "
								+ sqlLiteral(jobID));

				// Both the attribute rows and the stored attribute values for the job were cleared
				// above, so this loop rebuilds them from the parsed list.
				for (JobAttribute attribute : job.getAttributes())
				{
					if (!attribute.getName().contains("NADS::Chargeable="))
					{

						// A "NADS::Dial" attribute without a value gets an
						// entry in the attribute values table.
						if (attribute.getName().contains("NADS::Dial=")
								&& (attribute.getValue() == null
										|| attribute.getValue().equals("") || attribute
										.getValue() == ""))
						{
							// A dial attribute without a value still gets a row in
							// JobAttributeValues, holding its name and its null or empty value.
							ContentValues cv = new ContentValues();

							cv.put("jobID",
									jobID);
							cv.put("attributeName",
									attribute.getName());
							cv.put("attributeValue",
									attribute.getValue());

							da.insertNewRow("JobAttributeValues", cv);
						}

						ContentValues attrContVals = attribute
								.createContentValues();
						long attrIntId = da.insertNewRow(
								"JobAttributeTable", attrContVals);

						attribute.setInternalID(attrIntId);

						// Store the value when it differs from the value held
						// in the attribute type table.
						if (attribute.getValue() != null
								&& !attribute.getValue().equalsIgnoreCase(""))
						{
							// Stores the value only when it differs from typeValue for the same
							// typeID. If the type default is "5", a job value of "7" is stored and
							// "5" is not. When no type row exists, nothing is stored.
							query = da.query(
									"AttributeTypeTable",
									"typeID == "
											+ sqlLiteral(attribute.getTypeID()));

							if (query.getCount() > 0 && query.moveToFirst())
							{
								if (!query.getString(
										"typeValue")
										.equals(attribute.getValue()))
								{
									ContentValues cv = new ContentValues();

									cv.put("jobID",
											jobID);
									cv.put("attributeName",
											attribute.getName());
									cv.put("attributeValue",
											attribute.getValue());

									da.insertNewRow(
											"JobAttributeValues", cv);

								}
							}

							query.close();
						}
					}
				}

				// GEOFENCE
				da.deleteRow("JobGeofenceTable",
						"jobID == " + sqlLiteral(jobID));

				da.deleteRow("JobGeofencePointsTable",
						"jobID == " + sqlLiteral(jobID));

				da.deleteRow("JobGeofenceRulesTable",
						"jobID == " + sqlLiteral(jobID));

				// Both branches leave job.getId() equal to jobID, because the update branch writes
				// the stored ID back into the job. The geofence rows deleted above therefore match
				// those inserted here.
				if (job.getGeofences() != null)
				{
					for (JobGeofence geofence : job.getGeofences())
					{
						geofence.setJobID(job.getId());

						geofence.setInternalID(da.insertNewRow(
								"JobGeofenceTable",
								geofence.createContentValues()));

						// Points are inserted in order until the first entry that is not a
						// GeofencePoint; the loop stops there.
						for (Object point : geofence.getPoints())
						{
							if (point instanceof GeofencePoint)
							{
								JobGeofencePoint jobPoint = new JobGeofencePoint(
										(GeofencePoint) point);

								jobPoint.setJobID(job.getId());

								da.insertNewRow("JobGeofencePointsTable",
										jobPoint.createContentValues());
							} else {
								break;
							}
						}

						// Rules follow the same rule: the loop stops at the first entry that is
						// not a GeofenceRule.
						for (Object rule : geofence.getRules())
						{
							if (rule instanceof GeofenceRule)
							{
								JobGeofenceRule jobRule = new JobGeofenceRule(
										(GeofenceRule) rule);

								jobRule.setJobID(job.getId());

								da.insertNewRow("JobGeofenceRulesTable",
										jobRule.createContentValues());
							} else {
								break;
							}
						}
					}
				}

				// Queues a job-received response carrying the stored job ID.
				MessageGenerator
						.addToMessageQueue(MessageGenerator
								.generateJobReceivedResponse(jobID));

				// Records a PENDING history entry with the localized Received text and the current
				// time.
				History history = new History();

				history.setJobID(jobID);
				history.setType(JobStatus.PENDING);
				history.setMessage(SharedInstance.getmContext().getString(R.string.Received));
				history.setTimestamp(new Date());

				history.setInternalID(da.insertNewRow("history",
						history.createContentValues()));

				history.save();

				// When enabled, asks the background service's GPS thread for a location, passing
				// LBSType and JobID in the bundle. A send failure is only printed.
				if (SharedInstance.getLBSControl().updateReceive())
				{
					Message msg = Message.obtain();

					msg.what = BackgroundService.MSG_FIRE_THREAD;
					msg.arg1 = ThreadIdentifier.GPSThread.intValue();
					msg.arg2 = GPSAction.REQUEST_LOCATION.intValue();

					Bundle bundle = new Bundle();

					bundle.putString("LBSType", "LBSUpdateReceive");
					bundle.putString("JobID", jobID);

					msg.setData(bundle);

					try
					{
						Almezo.serviceConnect.sendMessage(msg);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}

		// Runs once per call, after all jobs: refreshes the job table, then sends a GPS RESET to
		// the background service.
		Almezo.mainRefreshJobTable();

		Message msg = Message.obtain();

		msg.what = BackgroundService.MSG_FIRE_THREAD;
		msg.arg1 = ThreadIdentifier.GPSThread.intValue();
		msg.arg2 = GPSAction.RESET.intValue();

		try
		{
			Almezo.serviceConnect.sendMessage(msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
