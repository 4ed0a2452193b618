/*
 * Handles GCM push messages: each payload is split on '@' into a server id, a hidden id, a channel
 * flag and the text to show. When this app's package is not the top task, the hidden id is
 * compared with the ddnsid column of the rows from NxDbHelper, and the first match broadcasts the
 * text and posts a notification. Notification ids come from a static counter and a static list of
 * active ids that every call shares. cancelNotification uses the NotificationManager that
 * generateNotification stores, so it works only after a notification has been built.
 */
package com.jalbeza.mprms;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.util.Log;

import com.jalbeza.mprms.co_ktnc.R;
import com.jalbeza.mprms.push.NxPushWakeLock;
import com.google.android.gcm.GCMBaseIntentService;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

public class GCMIntentService extends GCMBaseIntentService {
    // 사용자가 만든 프로젝트로 교체 해야 한다.
	public static String PROJECT_ID = "YOUR_GCM_SENDER_ID";
	/**
	 * Last id handed out by createNotificationId, so the first notification gets 1; it is static,
	 * so it counts for the life of the process.
	 */
	private static int mLastId = 0;
	/**
	 * Active ids in creation order, so index 0 is always the oldest one still tracked.
	 */
	private static List<Integer> mActiveIdList = new ArrayList<Integer>();

	// notification 만들 때 필요한 변수
	private static NotificationManager notificationManager;
	private static Notification notification = null;
	private static final String PUSH_CHANNEL = "push";

	protected void onRegistered(Context context, String reg_id) {

		Log.i("GCMBaseIntentService", "Device registered: regId = " + reg_id);
	}

	protected void onUnregistered(Context context, String regId) {

		Log.i("GCMBaseIntentService", "Device unregistered");
	}

	protected void onMessage(Context context, Intent intent) {
    	
    	 // Checked before parsing, although it is only used after the message text has been worked
    	 // out.
    	 boolean running = isRunningActivity(this);
    	
		String getmessage = intent.getExtras().getString("message");
		//서버로부터 전달 받은 메시지는 @로 구분하여 보여줘야 할 메시지와 내부적으로 사용해야 할 메시지로 나눠서 처리를 해야 함.
		StringTokenizer mSt = new StringTokenizer(getmessage, "@");
		// Fewer than three '@'-separated tokens makes nextToken throw NoSuchElementException, and
		// the message is dropped.
		String mServerId = mSt.nextToken();
		String mHiddenMsg = mSt.nextToken();
		String mChannelFlag = mSt.nextToken();

		// Skips past the three tokens. For "s1@d7@c@Hi|there", nPos = 2+1+2+1+1 = 7, and indexOf
		// then finds the '@' at index 7, so the text is substring(8) = "Hi|there".
		int nPos = mServerId.length() + 1 + mHiddenMsg.length() + 1 + mChannelFlag.length();
		int nStrlen = getmessage.length();
		String mTempShowMsg;
		nPos = getmessage.indexOf("@", nPos);	// 이메시지의 시작 위치를 구한다
		if(nStrlen > nPos) {
			// Taking a substring instead of the next token keeps any '@' inside the shown text.
			mTempShowMsg = getmessage.substring(nPos + 1, nStrlen);
		} else {
			mTempShowMsg = mSt.nextToken();
		}
		// '|' is the payload's line separator, so "Hi|there" becomes two lines.
		String mShowMsg = mTempShowMsg.replace("|", "\n");

if(!running){// 앱이 화면에 떠 있지 않을 때만 알림을 보여줌.

		NxPushWakeLock.acquireCpuWakeLock(context);

		// The helper is created lazily on the first message that arrives while the app is not in
		// front, then reused.
		if(mDBh == null) {
			mDBh = NxDbHelper.getHelperInstance(getApplicationContext());
		}

		Cursor c = mDBh.fetchAllRows();

		if(c.getCount() > 0) {

			if(c.moveToFirst()) {

				do {
					String ddnsId = c.getString(c.getColumnIndex("ddnsid"));
					Log.e("ddnsId", "ddnsId : " + ddnsId);
					Log.e("mHiddenMsg", "mHiddenMsg : " + mHiddenMsg);
					// Only a message whose hidden id matches a stored ddnsid is shown; the break
					// stops at the first match, so each message gives at most one notification.
					if (mHiddenMsg.equals(ddnsId)) {

						// 해당 ddns ID에 메시지를 보냄
						displayMessage(context, mShowMsg);
						// notifies user
						generateNotification(context, getmessage);

						break;
					}
				} while (c.moveToNext());

			} 
		}   
		c.close();
}
}

	public void displayMessage(Context context, String message) {
		Intent intent = new Intent("com.jalbeza.gcm.DISPLAY_MESSAGE");
		intent.putExtra("message", message);
		context.sendBroadcast(intent);
	}

	public NxDbHelper mDBh = null;

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onError(Context context, String errorId) {

	}

	/*----------------------------------------------------------------------------*/
	
	private static void generateNotification(Context context, String message) {

		int icon = R.drawable.icon;                // icon from resources

		long when = System.currentTimeMillis();         // notification time

		StringTokenizer mSt = new StringTokenizer(message, "@");
		String mServerId = mSt.nextToken();
		String mHiddenMsg = mSt.nextToken();
		String mChannelFlag = mSt.nextToken();

		int nPos = mServerId.length() + 1 + mHiddenMsg.length() + 1 + mChannelFlag.length();
		int nStrlen = message.length();
		String mTempShowMsg;
		nPos = message.indexOf("@", nPos);	// 이메시지의 시작 위치를 구한다
		if(nStrlen > nPos) {
			mTempShowMsg = message.substring(nPos + 1, nStrlen);
		} else {
			mTempShowMsg = mSt.nextToken();
		}
		String mShowMsg = mTempShowMsg.replace("|", "\n");
		CharSequence tickerText = mShowMsg;
		try {
			notificationManager = (NotificationManager)
			context.getSystemService(Context.NOTIFICATION_SERVICE);
			String title = context.getString(R.string.app_name);

			Intent notificationIntent = new Intent(context, Main.class);// 공지를 누르면 이 액티비티로 간다.

			//공지클릭하면 Main에 해당 값을 넘겨주다.
			notificationIntent.putExtra("Main_hiddenMsg", mHiddenMsg);//공지클릭하면 Main에 해당 해당서버 id값을 넘겨주다.
			notificationIntent.putExtra("Main_loginstatus", true);//로그인했다고 알려준다.

			// The id is recorded before the size check, so the 11th notification pushes the list
			// to 11 and cancels id 1, leaving ten tracked.
			int requestId = createNotificationId();
			// 활성 공지는 최대 10개로 제한한다.
			if(mActiveIdList.size() > 10) {
				cancelNotification();
			}
			Log.i("requestId", "requestId : " + requestId);
			// A distinct request code per notification stops PendingIntent matching from reusing
			// an earlier intent with old extras.
			PendingIntent pi = PendingIntent.getActivity(context, requestId, notificationIntent, PendingIntent.FLAG_IMMUTABLE);

			Notification.Builder nb = new Notification.Builder(context);
			// From Android O on, a notification without a channel is not shown, so the channel is
			// created and set here.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				notificationManager.createNotificationChannel(new NotificationChannel(PUSH_CHANNEL, title, NotificationManager.IMPORTANCE_DEFAULT));
				nb.setChannelId(PUSH_CHANNEL);
			}
			notification = nb.setSmallIcon(icon).setTicker(tickerText).setWhen(when)
					.setContentTitle(title).setContentText(mShowMsg).setContentIntent(pi).build();
			notification.flags |= Notification.FLAG_AUTO_CANCEL;// 클릭하면 공지가 지워지게 만드는 것

			// LED 셋팅
			notification.defaults |= Notification.DEFAULT_LIGHTS;

			notificationManager.notify(requestId, notification);
            
		} catch(Exception e) {
			// The id was already added to mActiveIdList, so a failed notification still counts
			// toward the limit of ten.
			Log.i("GCMBaseIntentService", " setNotification Exception : " + e.getMessage());
		}
	}

	/**
	 * Creates a new incremental notification ID and records it as active.
	 *
	 * @return the new id.
	 */
	public static int createNotificationId() {
		
		int id = ++mLastId;
		mActiveIdList.add(id);
		return id;
	}

	/**
	 * Cancels the oldest active notification, if any.
	 */
	public static void cancelNotification() {
		
		if(!mActiveIdList.isEmpty()) {
			int id =  mActiveIdList.remove(0);
			notificationManager.cancel(id);
		}
	}
	
	public static boolean isRunningActivity(Context context) {
    	boolean isRunning=false;
    	
    	ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
		// Looks only at the top task; with an empty list the method returns false.
		List<ActivityManager.RunningTaskInfo> info = am.getRunningTasks(1);			
		
			ActivityManager.RunningTaskInfo rap;	
			Iterator<ActivityManager.RunningTaskInfo> iterator = info.iterator();
			if(iterator.hasNext())
			{
			   rap = iterator.next();
			
			   if(rap.topActivity.getPackageName().equals("com.jalbeza.mprms"))
			   {   
				   isRunning =true;   
			   }else{
				   isRunning =false;   
			   }
			}

		return isRunning;
    }
	
	
}
