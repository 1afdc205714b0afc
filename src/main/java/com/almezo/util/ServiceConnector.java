/*
 * Binds the app to BackgroundService and exchanges Message objects with it over two Messengers.
 * bindService starts the binding. When the system calls onServiceConnected, the service messenger
 * is created and a register message carrying the client messenger as replyTo is sent, so the
 * service's replies arrive in IncomingHandler. That handler maps msg.what to a HandlerAction and
 * turns each action into a call on static Almezo members or a local broadcast. sendMessage needs
 * the connection to be up, which isConnected reports.
 */
package com.almezo.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.content.LocalBroadcastManager;

import com.almezo.app.Almezo;
import com.almezo.app.R;
import com.almezo.enumerations.HandlerAction;
import com.almezo.services.BackgroundService;

public class ServiceConnector {
		
	Messenger mServiceMessenger = null;
	/**
	 * The constructor replaces this messenger with one wrapping the handler field, so this one
	 * never reaches the service.
	 */
	Messenger mClientMessenger = new Messenger(new IncomingHandler());
	
    /**
     * Tracks only that bindService was called, not that the service is connected.
     */
    private boolean mIsBound = false;

    private Context mContext;
    private final IncomingHandler handler;
    
    public ServiceConnector(Context ctx) {
		Log.v("ServiceConnector", "Service Connector Initiated");
		this.mContext = ctx;
		// The no-argument Handler constructor attaches to the calling thread's Looper, so the
		// connector must be built on a thread that has one.
		this.handler = new IncomingHandler();
		this.mClientMessenger = new Messenger(handler);
		
    }
    
    public boolean bindService() {
        // Binding through the application context keeps the binding independent of the lifetime of
        // the context passed in.
        Intent i = new Intent(this.mContext.getApplicationContext(), BackgroundService.class);
        // Set before the call and regardless of the value bindService returns.
        this.mIsBound = true;
        return this.mContext.getApplicationContext().bindService(i, this.mConnection, Context.BIND_AUTO_CREATE);
    }
 
    public void unbindService() {
        if (this.mIsBound) {
        	this.mContext.getApplicationContext().unbindService(this.mConnection);
        	this.mIsBound = false;
        }
    }
    
    public boolean getIsBound() { return this.mIsBound; }
       
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
		public void onServiceConnected(ComponentName className, IBinder service) {
        	mServiceMessenger = new Messenger(service);
        	Log.v("ServiceConnector", "mServiceMessenger initiated.");
        	
        	try {
        		// Register this client with the service so it can reply
        		Message m = Message.obtain(null, BackgroundService.MSG_REGISTER_CLIENT, 0, 0);
        		m.replyTo = mClientMessenger;
        		mServiceMessenger.send(m);
        	}
        	catch (RemoteException e) {
        		e.printStackTrace();
        	}
        }
 
        @Override
		public void onServiceDisconnected(ComponentName className) {
        	// After a disconnect, isConnected is false and sendMessage must not be called until
        	// onServiceConnected runs again.
        	mServiceMessenger = null;
        }
    };
    
    public boolean isConnected() {
    	return this.mServiceMessenger != null;
    }
    
    public void sendMessage(Message m) {
    	try {
    		// Only RemoteException is caught; before the connection exists mServiceMessenger is
    		// null and this call throws NullPointerException.
    		mServiceMessenger.send(m);
    	}
    	catch (RemoteException e) {
    		e.printStackTrace();
    	}
    }
    
    public void sendClientMessage(Message m) {
    	try {
    		// Posts the message to this object's own IncomingHandler, so it is handled as if the
    		// service had sent it.
    		mClientMessenger.send(m);
    	}
    	catch (RemoteException e) {
    		e.printStackTrace();
    	}
    }
    
    /**
     * Static so the handler keeps no reference to the connector; all effects go through static
     * Almezo members.
     */
    static class IncomingHandler extends Handler {
    	
        @Override
        public void handleMessage(Message msg) {
        	int val = msg.what;
        	HandlerAction action = HandlerAction.handlerActionForInt(val);
        	
        	switch (action) {
        	
        	case UNKNOWN:
        		break;
        	case SHOW_MESSAGE:
        		Almezo.processStatusMessage(msg.arg1, msg.arg2);
        		break;
        	case SHOW_ALERT:
        		// An authentication failure shows the authentication alert and then still goes on
        		// to the general alert built from the bundle.
        		if (msg.arg1 == R.string.AUTHFAIL) {
        			Almezo.showAuthenticationAlert();
        		}
        		Bundle b = msg.getData();
        		Almezo.ShowAlert(b.getString("title"), b.getString("message"), b.getString("messageID"));
        		break;
        	case PERFORM_ACTION:
        		// arg1 selects the action; values other than 1 to 5 do nothing.
        		if (msg.arg1 == 1) {
        			// Show Disclaimer
        			Almezo.didGetDisclaimer();
        		}
        		else if (msg.arg1 == 2) { // Update connection state
        			// Codes 2, 4 and 5 become local broadcasts, which need Almezo.currentActivity
        			// to be non-null.
        			Intent intent = new Intent("updateConnectionState");
        			intent.putExtra("connectionState", msg.arg2);
        			LocalBroadcastManager.getInstance(Almezo.currentActivity).sendBroadcast(intent);
        			}
        		else if (msg.arg1 == 3) { // Save state
        			Almezo.saveState();
        			}
        		else if (msg.arg1 == 4) { // Login Succeeded
        			Intent intent = new Intent("MultiUserLogon");
        			intent.putExtra("trigger", "success");
        			LocalBroadcastManager.getInstance(Almezo.currentActivity).sendBroadcast(intent);
        			}
        		else if (msg.arg1 == 5) { // call / initiate an activity
        			Intent intent = new Intent("AlmezoActivityCall");
        			Bundle bundle = msg.getData();
        			intent.putExtra("call", bundle.getString("call"));
        			LocalBroadcastManager.getInstance(Almezo.currentActivity).sendBroadcast(intent);
        		}
        		break;
        	default:
        		// Any action without a case above goes to the base Handler handling.
        		super.handleMessage(msg);
        	}
        }
        
    }
}
