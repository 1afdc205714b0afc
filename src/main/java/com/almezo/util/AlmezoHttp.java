/*
 * Posts a message body to a server URL over HTTP and returns the response text. Before sending, it
 * signals the app's handler and, if the background service is bound, that service as well.
 * Failures are swallowed: the caller gets an empty string, and the static error time and counter
 * record the failure.
 */
package com.almezo.util;

import android.os.Message;

import com.almezo.app.Almezo;
import com.almezo.enumerations.HandlerAction;
import com.almezo.services.BackgroundService;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.Date;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class AlmezoHttp {
	
	/**
	 * Set on each failed post and cleared on each successful one; numberOfConnectionErrors is only
	 * ever incremented.
	 */
	private static Date connectionErrorTime = null;
	private static int numberOfConnectionErrors = 0;

	public static String postMessage(MessageObject currentMessage) {
		String message = SharedInstance.decodeString(currentMessage.message);
		// Turns the literal text 0x0a in the decoded message into real newlines before posting.
		message = message.replace("0x0a", "\n");
		
		return AlmezoHttp.postMessage(message, currentMessage.destination.getServerURL());

	}
	
	public static String postMessage(String message, String postUrl) {
		String responseString = "";
		
		Log.v("AlmezoHTTP","Message sending to: " + postUrl + " " + message);

		try {

			// Set the State of Service Connector to Loading
			Message msg = Message.obtain();
			msg.what = HandlerAction.PERFORM_ACTION.intForHandlerAction();
			msg.arg1 = 2;
			msg.arg2 = 1;

			Almezo.handleServiceConnectorMessage(msg);	
			
			// Set Connection State to Connecting
			if (Almezo.serviceConnect!=null && Almezo.serviceConnect.getIsBound()) {
				Message m = Message.obtain();
				m.what = BackgroundService.MSG_NETWORK_ACTIVE;
				m.arg1 = 1;	
				Almezo.serviceConnect.sendMessage(m);
			}

			HttpClient client = new DefaultHttpClient();        

			HttpPost request = new HttpPost();

			request.setURI(new URI(postUrl));
			request.setHeader("Content-Type","text/xml; charset=ISO-8859-1");
			
			// The body is encoded as ISO-8859-1 to match the Content-Type header, while the reply
			// is read as UTF-8 below.
			StringEntity entity = new StringEntity(message, "ISO-8859-1");
			request.setEntity(entity);
			
			HttpResponse response = client.execute(request);			

			InputStream inputStream = response.getEntity().getContent();
			
			responseString =  SharedInstance.collectDataString(new InputStreamReader(inputStream, "UTF-8"));
			// Reached only when the request and the read both succeed, so these success resets
			// never run after an exception.
			connectionErrorTime = null;
			SharedInstance.setNetworkConnectionIssues(false);
			inputStream.close();
			
			client.getConnectionManager().closeExpiredConnections();
			client.getConnectionManager().shutdown();

		} catch (Exception e) {
			Log.v("AlmezoHTTP","ERROR: " + e.getMessage());
			
			connectionErrorTime = new Date();
			numberOfConnectionErrors += 1;
		}
		
		Log.v("AlmezoHTTP","Response: "+responseString);
		return responseString;
	}

}
