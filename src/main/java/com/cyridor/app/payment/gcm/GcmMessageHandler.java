/*
 * An IntentService that handles incoming GCM push messages, released from a
 * WakefulBroadcastReceiver. onHandleIntent accepts only regular messages whose "action" extra maps
 * to a known Action, then branches. A payment request is saved to the "Notification"
 * SharedPreferences and shown as an ongoing, full-screen notification that opens CardPayActivity.
 * A payment state update goes straight to PaymentManager. A job update refreshes the job tracker
 * and notifies. A plain message becomes a dialog or a notification depending on app visibility.
 * Every path ends by calling completeWakefulIntent so the receiver's wake lock is released.
 */
package com.cyridor.app.payment.gcm;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.cyridor.app.BaseActivity;
import com.cyridor.app.R;
import com.cyridor.app.base.CyriDorAppBase;
import com.cyridor.app.base.activity.DialogActivity;
import com.cyridor.app.base.activity.CyriDorBase;
import com.cyridor.app.cardpay.activity.CardPayActivity;
import com.cyridor.devicetracker.protocol.json.JSONNotificationInterface;

@SuppressLint("NewApi")
public class GcmMessageHandler extends IntentService  implements JSONNotificationInterface
{
	private static final String PAYMENT_REQUEST = "cardpay_request";
	private static final String PAYMENT_STATE_UPDATE = "cardpay_state_update";
    String action;
	
	static final String TAG = "GCMDEBUG";
	
	CyriDorAppBase mApp;
	public GcmMessageHandler()
    {
        super("GcmMessageHandler");
    }

    @Override
	public void onCreate()
    {
		// mApp is set here and is used by every handler below to reach the managers and
		// SharedPreferences.
		mApp = (CyriDorAppBase) getApplication();
    	super.onCreate();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // The Action name map is initialized before the Action.getAction lookups below.
        Action.initNameMap();
    	
        Bundle extras = intent.getExtras();

        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // The getMessageType() intent parameter must be the intent you received
        // in your BroadcastReceiver.
        String messageType = gcm.getMessageType(intent);

        // only regular messages of a known action are handled; send errors and deleted messages are ignored
        if (!GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)
                && !GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)
                && GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)
                && Action.getAction(extras.getString("action")) != null)
        {
            action = extras.getString("action");

            // The action string is looked up again here. The if condition above already guarantees
            // the result is non-null.
            switch(Action.getAction(action)) {
                case CARDPAY_REQUEST: {
                    NotificationCompat.Builder mNotificationBuilder = new NotificationCompat.Builder(this)
                            .setSmallIcon(R.drawable.payment_notification)
                            .setContentTitle("CyriDor")
                            .setLights(Color.GREEN,5000,5000);
                    Uri notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                    mNotificationBuilder.setSound(notificationSound);


                    // Store the notification details in SharedPreferences for later retrieval in Intent
                    SharedPreferences sp = mApp.getSharedPreferences("Notification", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sp.edit();
                    editor.putString("action", action);
                    editor.putString("job_id",     extras.getString("job_id",     "0"));
                    editor.putString("user_id",    extras.getString("user_id",    "0"));
                    editor.putString("user_email", extras.getString("user_email", ""));
                    editor.putString("status",     extras.getString("status",     ""));
                    editor.putString("ts",         extras.getString("ts",         "0"));
                    editor.commit();

                    mNotificationBuilder.setOngoing(true);

                    mNotificationBuilder.setContentText(getResources().getString(R.string.incoming_payment_request));

                    createPaymentRequestIntent(mNotificationBuilder);

                    // Id 1 is reserved for payment requests. The cancel followed by notify
                    // replaces any earlier request notification rather than stacking a second one.
                    // Job updates use 100 and messages use 10, so the different kinds never
                    // replace each other.
                    int notificationId = 1;
                    NotificationManager mNotifyMgr =
                            (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                    mNotifyMgr.cancel(notificationId);

                    mNotifyMgr.notify(notificationId, mNotificationBuilder.build());

                    // Release the wake lock provided by the WakefulBroadcastReceiver.
                    WakefulBroadcastReceiver.completeWakefulIntent(intent);
                    break;
                }
                case CARDPAY_STATE_UPDATE: {
                    // The "ts" extra is used as the attempt index. Both values must be numeric
                    // strings, and missing ones default to 0.
                    long job_id = Long.parseLong(        extras.getString("job_id", "0"));
                    long att_idx = Long.parseLong(        extras.getString("ts", "0"));

                    mApp.getPaymentManager().onCardPayStateUpdate(job_id, att_idx);
                    WakefulBroadcastReceiver.completeWakefulIntent(intent);
                    break;
                }
                case JOB_UPDATE: {
                    long job_id = Long.parseLong(        extras.getString("job_id", "0"));
                    // jobUpdateNotification releases the wake lock itself, so this case does not
                    // call completeWakefulIntent.
                    jobUpdateNotification(intent, job_id);
                    break;
                }
                case MESSAGE: {
                    String title = extras.getString("title", getString(R.string.brand_appname));
                    String message = extras.getString("message", "");

                    sendNotification(title, message);
                    WakefulBroadcastReceiver.completeWakefulIntent(intent);
                    break;
                }
                // Known actions without a branch still release the wake lock.
                default:
                    WakefulBroadcastReceiver.completeWakefulIntent(intent);
                    break;
            }

        }
        else
        {
            // Messages that are filtered out are dropped, but the wake lock is still released.
            WakefulBroadcastReceiver.completeWakefulIntent(intent);
        }
    }

    /**
     * Posts or replaces the single job-update notification, with id 100, whose tap opens
     * CyriDorBase for the given job. It then releases the wake lock held for the intent.
     */
    public void jobUpdateNotification(Intent intent, long job_id) {
        NotificationCompat.Builder mNotificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.payment_notification)
                .setContentTitle("CyriDor")
                .setContentText(getResources().getString(R.string._ride_updated))
                .setLights(Color.GREEN,5000,5000)
                .setAutoCancel(true);
        Uri notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        mNotificationBuilder.setSound(notificationSound);
        mNotificationBuilder.setOngoing(true);
        int notificationId = 100;
        createJobUpdateIntent(mNotificationBuilder, job_id);
        NotificationManager mNotifyMgr =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        mNotifyMgr.cancel(notificationId);

        mNotifyMgr.notify(notificationId, mNotificationBuilder.build());
        Log.d("taxicller", "gcmmessagehandle jobUpdate should be sent with " + mNotificationBuilder);

        WakefulBroadcastReceiver.completeWakefulIntent(intent);
    }

    private void createJobUpdateIntent(NotificationCompat.Builder builder, long job_id) {

        // Refreshing the job tracker happens as a side effect of building the tap intent, before
        // the notification is posted.
        mApp.getBookerManager().getMyJobsTracker().refresh();

        Intent intent = new Intent(this, CyriDorBase.class);
        Bundle bundle = new Bundle();
        bundle.putLong("jobid", job_id);
        bundle.putBoolean("push", true);

        intent.putExtras(bundle);

        // FLAG_CANCEL_CURRENT drops any existing matching PendingIntent, so the new jobid and push
        // extras take effect instead of stale ones.
        PendingIntent pIntent = PendingIntent.getActivity(this.getApplicationContext(), 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        builder.setContentIntent(pIntent);
    }


	private void createPaymentRequestIntent(NotificationCompat.Builder builder) {
    	
    	// get the notification details from the SharedPreferences
        SharedPreferences sp = mApp.getSharedPreferences("Notification", Context.MODE_PRIVATE);
        // These values were committed in onHandleIntent just before this call. Defaults of "0"
        // keep parseLong working when a key is absent.
        long jobId =  Long.parseLong(sp.getString("job_id", "0"));
        long userId =  Long.parseLong(sp.getString("user_id", "0"));
        long attIdx =  Long.parseLong(sp.getString("ts", "0"));
        String userEmail = sp.getString("user_email", "");

        // if a session is open, update the card request and card pay state
        if (mApp.getClientSessionManager().isSessionOpen())
        {
        	// Payment state is pushed to PaymentManager only while a client session is open. The
        	// notification is built either way.
        	mApp.getPaymentManager().onCardRequestUpdate(jobId, attIdx);
        	mApp.getPaymentManager().onCardPayStateUpdate(jobId, attIdx);
        }
        
        // Pass these notification details to the CardPayActivity within the Intent
		Intent intent = CardPayActivity.newIntent(this, jobId, userId, true);
		intent.putExtra("user_email", userEmail);
		PendingIntent pIntent = PendingIntent.getActivity(this.getApplicationContext(), 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

		builder.setContentIntent(pIntent);
		// The same PendingIntent serves as the full-screen intent, so the payment screen can be
		// launched directly as well as from a tap on the notification.
		builder.setFullScreenIntent(pIntent, true);
    }

    // Show the message in a dialog if the app is visible, otherwise post a notification.
    private void sendNotification(String title, String message)
    {
    	// When the app is visible, the message is shown at once in DialogActivity and no
    	// notification is posted.
    	if (CyriDorAppBase.isAppVisible())
        {
	    	Intent intent = DialogActivity.newIntent(this, title, message);
	    	// FLAG_ACTIVITY_NEW_TASK is added because the activity is started from a service, not
	    	// from an activity context.
	    	intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        startActivity(intent);
        }
    	else
    	{
	        // FLAG_ONE_SHOT makes the tap intent usable a single time.
	        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
	                BaseActivity.newIntent(this, title, message), PendingIntent.FLAG_ONE_SHOT);
	        Uri notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
	
	        NotificationCompat.Builder mBuilder =
	                new NotificationCompat.Builder(this)
	                .setSmallIcon(R.drawable.toolbar_logo)
	                .setContentTitle(title)
	                .setContentText(message)
	                .setPriority(NotificationCompat.PRIORITY_HIGH)
	                .setAutoCancel(true)
	                .setTicker(message)
	                .setLights(Color.GREEN,5000,5000)
	                .setSound(notificationSound)
	                .setContentIntent(contentIntent);
	
	        NotificationManager mNotificationManager =
	                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	        // Id 10 means each new plain message replaces the previous message notification.
	        mNotificationManager.notify(10, mBuilder.build());
    	}
    }

}
