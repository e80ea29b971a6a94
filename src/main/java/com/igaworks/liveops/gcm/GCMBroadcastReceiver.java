/*
 * Routes incoming GCM broadcasts. Intents carrying a "true" LiveOps flag extra, or whose "from"
 * sender equals a fixed sender ID string, are handed to the app's GCMIntentService, and the
 * ordered broadcast is aborted so no other receiver sees them. All other messages continue with
 * RESULT_OK. If reading the extras throws, the intent is still handed to the service but the
 * broadcast keeps going. The first handled intent in a process also records this class as the
 * retry receiver, guarded by a static flag.
 */
package com.igaworks.liveops.gcm;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.igaworks.liveops.common.LiveOpsLogger;

/**
 * Receiver for GCM messages and registration callbacks.
 */
public class GCMBroadcastReceiver extends BroadcastReceiver {


    private final GCMLogger mLogger = new GCMLogger(GCMBroadcastReceiver.class.getSimpleName(),
            "[" + getClass().getName() + "]: ");

    /**
     * {@inheritDoc}
     */
    @Override
    public final void onReceive(Context context, Intent intent) {
    	try{
        	boolean igawSignature = false;
        	
        	// The extra is parsed with Boolean.parseBoolean, so only "true" in any letter case
        	// counts; "1" or "yes" leave the flag false. An intent with no extras throws here and
        	// goes to the catch block.
        	String igawSignatureStr = intent.getExtras().getString("com.igaworks.liveops.sender.id");
        	if(igawSignatureStr!=null) igawSignature = Boolean.parseBoolean(igawSignatureStr);
            
        	LiveOpsLogger.logging(context, "LiveOps", "GCMBroadcastReceiver >> onReceive() igawSignature = "+igawSignature, Log.VERBOSE);
        	        	
            // Messages whose "from" extra equals this string are consumed like flagged ones; any
            // other sender is passed on to other receivers.
            String igawSenderID = "910677924034";
            if(igawSignature){
            	mLogger.log(Log.VERBOSE, "onReceive: %s", intent.getAction());

                final String receiver = getClass().getName();
                // mReceiverSet is static, so the retry receiver name is stored once per process
                // rather than once per receiver instance; the same guard repeats in all three
                // handling paths.
                if (!mReceiverSet) {
                	mReceiverSet=true;
                	GCMRegistrar.setRetryReceiverClassName(context, receiver);
                	
                }
                String className = getGCMIntentServiceClassName(context);
                mLogger.log(Log.VERBOSE, "GCM IntentService class: %s", className);
                
                GCMBaseIntentService.runIntentInService(context, intent, className);
                LiveOpsLogger.logging(context, "LiveOps", "GCMBroadcastReceiver: Process GCM broadcast message", Log.VERBOSE);
                // RESULT_CANCELED plus abortBroadcast ends an ordered broadcast here, so
                // lower-priority receivers for the same action never get this message.
                setResultCode(Activity.RESULT_CANCELED);
                abortBroadcast();
            }else{
            	String senderID = intent.getExtras().getString("from");
            	if(senderID!=null){
            		LiveOpsLogger.logging(context, "LiveOps", "GCM Sender ID: "+senderID, Log.VERBOSE);
            	}
            	
            	// A null "from" makes equals throw, which sends the intent down the catch path.
            	if(senderID.equals(igawSenderID)){
            		mLogger.log(Log.VERBOSE, "onReceive: %s", intent.getAction());

                    final String receiver = getClass().getName();
                    if (!mReceiverSet) {
                    	mReceiverSet=true;
                    	GCMRegistrar.setRetryReceiverClassName(context, receiver);
                    	
                    }
                    String className = getGCMIntentServiceClassName(context);
                    mLogger.log(Log.VERBOSE, "GCM IntentService class: %s", className);
                    
                    GCMBaseIntentService.runIntentInService(context, intent, className);
                    LiveOpsLogger.logging(context, "LiveOps", "GCMBroadcastReceiver: Stop forwarding GCM broadcast message", Log.VERBOSE);
                    setResultCode(Activity.RESULT_CANCELED);
                    abortBroadcast();
            	}else{
            		// There is no abort here, so the broadcast continues to the next receiver,
            		// which can handle messages from other senders.
            		setResultCode(Activity.RESULT_OK);
            		LiveOpsLogger.logging(context, "LiveOps", "GCMBroadcastReceiver: Forward GCM broadcast message", Log.VERBOSE);
            	}
            }
        	
    	}catch(Exception e){
    		// Any exception above, such as from an intent without extras, still passes the intent
    		// to the intent service; RESULT_OK without an abort lets other receivers see it too.
    		LiveOpsLogger.logging(context, "LiveOps", "GCMBroadcastReceiver >> GCM Registration", Log.VERBOSE);
    		mLogger.log(Log.VERBOSE, "onReceive: %s", intent.getAction());

            final String receiver = getClass().getName();
            if (!mReceiverSet) {
            	mReceiverSet=true;
            	GCMRegistrar.setRetryReceiverClassName(context, receiver);
            	
            }
            String className = getGCMIntentServiceClassName(context);
            mLogger.log(Log.VERBOSE, "GCM IntentService class: %s", className);
            
            GCMBaseIntentService.runIntentInService(context, intent, className);
            setResultCode(Activity.RESULT_OK);
    	}
     
        
    }

    /**
     * Gets the class name of the intent service that will handle GCM messages.
     */
    protected String getGCMIntentServiceClassName(Context context) {
        return getDefaultIntentServiceClassName(context);
    }

    /**
     * Gets the default class name of the intent service that will handle GCM
     * messages.
     */
    static final String getDefaultIntentServiceClassName(Context context) {
        // For package "com.example.app" this yields "com.example.app.GCMIntentService", a class in
        // the app's root package.
        String className = context.getPackageName() + ".GCMIntentService";
        
        return className;

    }

    /**
     * Indicates whether the receiver was already notified to be set on retry
     * mode.
     */
    private static boolean mReceiverSet = false;
    
}
