/*
 * Handles Firebase Cloud Messaging callbacks for the stored profile. onNewToken posts each new
 * registration token to the server, records the outcome in the SENT_TOKEN_TO_SERVER preference and
 * reports failures through reportError. onMessageReceived reads the data payload and ignores it
 * unless receiverId matches the stored profile id. It then branches on messageType to bump
 * counters, request syncs, update the badge and write lessons or chat data through
 * PririlinProviderDao. Connection, lesson and activation events end in an inline notification
 * titled with the app name, while chat messages use showNotification only when isAppInBackground
 * finds no foreground process of this package; both callbacks do nothing without a stored profile,
 * and every notification uses id 0.
 */
package com.pririlin.fcm;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.util.Log;
import android.util.Pair;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.pririlin.R;
import com.pririlin.TabActivity;
import com.pririlin.content_provider.PririlinProviderDao;
import com.pririlin.data.model.ChatMessage;
import com.pririlin.data.model.ChatRoom;
import com.pririlin.data.model.MyProfile;
import com.pririlin.data.model.User;
import com.pririlin.server_side.ServerSideApi;
import com.pririlin.server_side.net.ErrorResponse;
import com.pririlin.server_side.net.JsonParser;
import com.pririlin.sync_adapter.SyncHelper;
import com.pririlin.util.AppException;
import com.pririlin.util.ArabicUtils;
import com.pririlin.util.BadgeUpdater;
import com.pririlin.util.DateUtils;
import com.pririlin.util.FeedbackSubmitter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Nothing is sent or recorded when no profile is stored, so the token only reaches the server
     * for a signed-in user.
     */
    @Override
    public final void onNewToken(String token) {
        super.onNewToken(token);
        Context context = this.getApplicationContext();
        MyProfile user = PririlinProviderDao.getProfile(context);
        if (user != null) {
            // The same PRIRILIN_PREFERENCE file holds the notification counters that
            // onMessageReceived updates.
            android.content.SharedPreferences sharedPreferences
                         = context.getSharedPreferences("PRIRILIN_PREFERENCE",
                    MODE_PRIVATE);
            // Stays false unless the server answers with success 1, and every other outcome ends
            // in the catch block with the flag cleared.
            boolean sentTokenToServer = false;
            try {
                // SERVER URL for FCM
                String url = context.getString(R.string.server_url) + "v0/gcm";
                String accountId = Integer.toString(user.id);
                String apiKey = user.apiKey;
                // Form fields, in order: an empty gcm action, the account id, the token as
                // registration and the profile's API key; for profile id 42 the id field is "42".
                List<Pair<String, String>> params = new ArrayList<>();
                Pair<String, String> action = new Pair<>("gcm", "");
                params.add(action);
                Pair<String, String> id = new Pair<>("id", accountId);
                params.add(id);
                Pair<String, String> registration
                        = new Pair<>("registration", token);
                params.add(registration);
                Pair<String, String> key = new Pair<>("apikey", apiKey);
                params.add(key);
                JSONObject rootObject = JsonParser.postForm(url, params);
                Log.d(MyFirebaseMessagingService.class.getSimpleName(),
                        "Response: " + rootObject);
                String msg = "";
                String result = "";
                Gson gson;
                ErrorResponse error;
                int code;
                // A null response is treated as an unknown error.
                if (rootObject == null) {
                    msg = context.getString(R.string.error_unknown);
                } else if (rootObject.getString("success") != null) {
                    // success arrives as a string and is parsed as an integer; a non-numeric value
                    // throws NumberFormatException, which the catch below handles like any other
                    // failure.
                    result = rootObject.getString("success");
                    if (Integer.parseInt(result) == 1) {
                        sentTokenToServer = true;
                    } else {
                        gson = new Gson();
                        // Any other success value is re-read as an ErrorResponse to get its
                        // numeric error code.
                        error = gson.fromJson(rootObject.toString(),
                                ErrorResponse.class);
                        code = error.error;
                        // Error code 50 broadcasts invalid authentication and then throws
                        // AppException, so it still goes through the failure path below instead of
                        // setting a message.
                        if (code == 50) {
                            ServerSideApi.broadcastInvalidAuthentication(context);
                            throw new AppException();
                        }
                        msg = context.getString(R.string.error_unknown);
                    }
                } else {
                    msg = context.getString(R.string.error_unknown);
                }
                // Throwing here sends null responses and non-1 codes into the same catch block as
                // network and parsing exceptions.
                if (!sentTokenToServer) {
                    throw new Exception(msg);
                }
            } catch(Exception e) {
                e.printStackTrace();
                // On failure the flag is cleared and a report with the full stack trace is
                // submitted.
                sharedPreferences.edit().putBoolean(
                        "SENT_TOKEN_TO_SERVER", false).apply();
                String stackTrace = Log.getStackTraceString(e);
                reportError(user, "Error: Failed to register user in Firebase "
                        + "Cloud Messaging"
                        + " - " + stackTrace);
            }

            // This runs after the try/catch in both cases. A failure therefore writes false a
            // second time and submits a second, generic report next to the detailed one.
            if (sentTokenToServer) {
                sharedPreferences.edit().putBoolean(
                        "SENT_TOKEN_TO_SERVER", true).apply();
            } else {
                sharedPreferences.edit().putBoolean(
                        "SENT_TOKEN_TO_SERVER", false).apply();
                reportError(user, "Error: Failed to sendRegistrationToServer()");
            }

        }

    }

    /**
     * Prefixes the text with the profile id, or -1 when no profile is given, and submits it under
     * a fixed subject; for id 42 the body starts "User ID: 42, Error: ...".
     */
    private void reportError(MyProfile user, String errorMessage) {
        Context context = this.getApplicationContext();
        String subject = "MyFBMessagingService | Error";
        int userId = -1;
        if (user != null) {
            userId = user.id;
        }
        errorMessage = "User ID: " + userId + ", " + errorMessage;
        FeedbackSubmitter.submitFeedback(context, subject, errorMessage);
    }

    /**
     * Acts only for a stored profile whose id equals the receiverId field, and drops messages that
     * lack messageType or receiverId.
     */
    @Override
    public final void onMessageReceived(
            final RemoteMessage remoteMessage) {
        Context context = this.getApplicationContext();
        MyProfile user = PririlinProviderDao.getProfile(context);
        if (user != null) {
            Map<String, String> data = getDataMap(remoteMessage);
            String messageType = data.get("messageType");
            String targetUser = data.get("receiverId");
            String nameUser = data.get("requesterName");
            if ((messageType != null) && (targetUser != null)) {
                android.content.SharedPreferences sharedPreferences
                        = context.getSharedPreferences("PRIRILIN_PREFERENCE",
                        MODE_PRIVATE);
                int targetId;
                try {
                    // A non-numeric receiverId becomes -1 instead of throwing, so it matches only
                    // a profile whose id is -1.
                    targetId = Integer.valueOf(targetUser);
                } catch (NumberFormatException e) {
                    targetId = -1;
                }
                if (targetId == user.id) {
                    // Stays empty for event types that should not raise the generic notification
                    // at the bottom, which is built only for non-empty text.
                    String message = "";
                    // True only for ACTIVATE_ACCOUNT, since every other branch clears it; this
                    // selects the launch flags below.
                    boolean notifyToFront = true;
                    // Connection request: the text is the requester's name followed by a
                    // role-dependent suffix, and the shared connection counter grows by one before
                    // a sync and badge update.
                    if (messageType.equals("ADD")) {
                        notifyToFront = false;
                        int notificationsCount = sharedPreferences.getInt(
                                "CONNECTION_NOTIFICATION_COUNT", 0);
                        if (user.isStudent()) {
                            message = nameUser
                                    + context.getString(
                                    R.string.notification_tutor_added_you);
                        } else {
                            message = nameUser
                                    + context.getString(
                                    R.string.notification_student_added_you);
                        }
                        // apply persists the counter asynchronously while the sync and badge
                        // update are requested.
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putInt("CONNECTION_NOTIFICATION_COUNT", notificationsCount + 1)
                                   .apply();
                        SyncHelper.requestSync(context, 3);
                        BadgeUpdater.updateBadgeCount(context, user);
                    } else if (messageType.equals("ACCEPT")) {
                        notifyToFront = false;
                        int notificationsCount = sharedPreferences.getInt(
                                "CONNECTION_NOTIFICATION_COUNT", 0);
                        if (user.isStudent()) {
                            message = nameUser
                                    + context.getString(
                                    R.string.notification_user_accepted_you);
                        } else {
                            message = nameUser
                                    + context.getString(
                                    R.string.notification_user_accepted_you);
                        }
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putInt("CONNECTION_NOTIFICATION_COUNT", notificationsCount + 1)
                                   .apply();
                        SyncHelper.requestSync(context, 3);
                        BadgeUpdater.updateBadgeCount(context, user);
                    } else if (messageType.equals("NEW_LESSON")) {
                        notifyToFront = false;
                        int notificationsCount = sharedPreferences.getInt(
                                "LESSON_NOTIFICATION_COUNT", 0);
                        message = this.getString(
                                R.string.notification_new_lesson)
                                + nameUser;
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putInt(
                                "LESSON_NOTIFICATION_COUNT",
                                notificationsCount + 1).apply();
                        SyncHelper.requestSync(context, 4);
                        BadgeUpdater.updateBadgeCount(context, user);
                    } else if (messageType.equals("LESSON_VIEWED")) {
                        notifyToFront = false;
                        String lessonViewId = data.get("lessonId");
                        String viewedDate = data.get("viewDate");
                        int lessonId;
                        try {
                            lessonId = Integer.valueOf(lessonViewId);
                            PririlinProviderDao.updateLesson(context, user,
                                    Integer.toString(lessonId), viewedDate);
                        } catch (NumberFormatException e) {
                            // Not valid message
                        }
                    } else if (messageType.equals("ACTIVATE_ACCOUNT")) {
                        // Account activation keeps notifyToFront true, so tapping its notification
                        // clears and restarts the task.
                        message = this.getString(
                                R.string.notification_account_is_activated);
                        SyncHelper.requestSync(context, 2);
                    } else if (messageType.equals("NEW_CHAT_MESSAGE")) {
                        notifyToFront = false;
                        // The chat room is stored first if it is not yet known, then the message
                        // is inserted. A push without either is dropped.
                        String chatRoomString = data.get("chatRoom");
                        Gson gson = new Gson();
                        // Gson returns null for a missing field, which the check below turns into
                        // a dropped push.
                        ChatRoom chatRoom = gson.fromJson(chatRoomString, ChatRoom.class);
                        String chatMessageString = data.get("chatMessage");
                        ChatMessage chatMessage = gson.fromJson(chatMessageString,
                                ChatMessage.class);
                        if (chatRoom == null || chatMessage == null) {
                            // Not valid message
                            return;
                        }
                        // sentAt is converted from GMT to local time before storage, so stored
                        // chat times are local.
                        chatMessage.sentAt = DateUtils.convertGmtToLocal(
                                chatMessage.sentAt);
                        try {
                            if (!PririlinProviderDao.hasChatRoom(context, chatRoom.id)) {
                                PririlinProviderDao.saveChatRoom(context, user, chatRoom);
                            }
                            PririlinProviderDao.insertChatMessage(context, user, chatMessage);
                            // The badge is refreshed and the ON_CHAT_MESSAGE_RECEIVED broadcast
                            // goes out whether or not the app is in the foreground; a system
                            // notification follows only in the background.
                            BadgeUpdater.updateBadgeCount(context, user);
                          Intent onChatReceiver = new Intent("com.pririlin.ON_CHAT_MESSAGE_RECEIVED");
                          getApplicationContext().sendBroadcast(onChatReceiver);
                          if (isAppInBackground(getApplicationContext())) {
                            int senderId = chatMessage.senderId;
                            // The sender is looked up among stored connections, and an unknown
                            // sender gets no notification.
                            User sender = PririlinProviderDao.getConnection(getApplicationContext(), senderId);
                            if (sender != null) {
                                message = "";
                                int remainingMessages = PririlinProviderDao.countUnreadMessages(getApplicationContext(), user.id);
                                // With exactly one unread message the notification shows the
                                // sender's name in bold above the text. Otherwise a plural summary
                                // becomes the only text, for 3 unread the quantity string for 3
                                // from the Arabic resources.
                                if (remainingMessages == 1) {
                                    showNotification(sender.getFullName(), chatMessage.message);
                                } else {
                                    Context appContext = getApplicationContext();
                                    Resources resources = ArabicUtils.getArabicResources(appContext);
                                    String locMessages = resources.getQuantityString(R.plurals.messages, remainingMessages, remainingMessages);
                                    showNotification(locMessages, "");
                                }
                            }
                          }
                        } catch (NumberFormatException e) {
                            // Not valid message
                        }
                    } else {
                        // Unknown message types do nothing.
                        notifyToFront = false;
                    }

                    // Create an explicit intent for an Activity in your app
                    if (!message.isEmpty()) {
                        Intent launchIntent = new Intent(this,
                                TabActivity.class);
                        // For account activation the existing task is cleared and TabActivity
                        // starts in a new task, while other events only clear activities above an
                        // existing TabActivity.
                        if (notifyToFront) {
                            launchIntent.setFlags(Intent
                                    .FLAG_ACTIVITY_SINGLE_TOP
                                    | Intent.FLAG_ACTIVITY_CLEAR_TOP
                                    | Intent.FLAG_ACTIVITY_NEW_TASK
                                    | Intent.FLAG_ACTIVITY_CLEAR_TASK
                            );
                        } else {
                            launchIntent.addFlags(
                                    Intent.FLAG_ACTIVITY_CLEAR_TOP
                            );
                        }
                        // Request code 0 with FLAG_ONE_SHOT lets the pending intent be sent only
                        // once.
                        PendingIntent pendingIntent = PendingIntent.getActivity(
                                this, 0,
                                launchIntent, PendingIntent.FLAG_ONE_SHOT
                        );
                        Uri defaultSoundUri
                                = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                        // The event text is the content, and setAutoCancel removes the
                        // notification once it is tapped.
                        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                                .setSmallIcon(R.mipmap.ic_notification)
                                .setContentTitle(getString(R.string.app_name))
                                .setContentText(message).setAutoCancel(true);
                        int fillColor = getResources().getColor(R.color.notification_color);
                        notificationBuilder.setColor(fillColor);
                        notificationBuilder = notificationBuilder.setSound(defaultSoundUri);
                        // showNotification also uses id 0, so each new notification replaces
                        // whichever one is currently shown.
                        int notificationId = 0;
                        notificationBuilder.setContentIntent(pendingIntent);
                        NotificationManager notificationManager = (NotificationManager)
                                getSystemService(NOTIFICATION_SERVICE);
                        Notification notification = notificationBuilder.build();
                        notificationManager.notify(notificationId, notification);
                    }
                }
            }
        }
    }

  /**
   * Posts a chat notification that opens TabActivity in a fresh task. With a non-empty msg, title
   * becomes the bold content title and msg the text. With an empty msg the app name stays as title
   * and title is shown as the text.
   */
  private void showNotification(String title, String msg) {
    // Create an explicit intent for an Activity in your app
    Intent launchIntent = new Intent(this,
      TabActivity.class);
    launchIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
      | Intent.FLAG_ACTIVITY_CLEAR_TOP
      | Intent.FLAG_ACTIVITY_NEW_TASK
      | Intent.FLAG_ACTIVITY_CLEAR_TASK
    );
    PendingIntent pendingIntent = PendingIntent.getActivity(
      this, 0,
      launchIntent, PendingIntent.FLAG_ONE_SHOT
    );
    Uri defaultSoundUri
      = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
    NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
      .setSmallIcon(R.mipmap.ic_notification)
      .setContentTitle(getString(R.string.app_name)).setAutoCancel(true);
    int color = getResources().getColor(R.color.notification_color);
    notificationBuilder.setColor(color);
    notificationBuilder = notificationBuilder.setSound(defaultSoundUri);
    notificationBuilder.setContentIntent(pendingIntent);
    if (!msg.isEmpty()) {
      // Bold title followed by the message text
      Spannable spannable = new SpannableString(title);
      // The bold span covers the whole title, from index 0 to its length.
      final int endIndex = title.length();
      spannable.setSpan(new StyleSpan(Typeface.BOLD), 0, endIndex,
        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
      notificationBuilder = notificationBuilder.setContentTitle(spannable)
        .setContentText(msg);
    } else {
      notificationBuilder = notificationBuilder
        .setContentText(title);
    }
    NotificationManager notificationManager = (NotificationManager)
      getSystemService(NOTIFICATION_SERVICE);
    Notification notification = notificationBuilder.build();
    int notificationId = 0;
    notificationManager.notify(notificationId, notification);
  }

    /**
     * Returns true unless a foreground process of this package is found.
     */
    private static boolean isAppInBackground(final Context context) {
        String packageName = context.getPackageName();
        ActivityManager am = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        boolean isInBackground = true;
        // Above KITKAT_WATCH the running processes are scanned for a foreground one whose package
        // list contains this package; older versions compare the package of the most recent task's
        // top activity.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
            List<ActivityManager.RunningAppProcessInfo> runningProcesses
                    = am.getRunningAppProcesses();
            for (ActivityManager.RunningAppProcessInfo runningProcess : runningProcesses) {
                if (runningProcess.importance == ActivityManager
                        .RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    String[] activeProcesses = runningProcess.pkgList;
                    for (String activeProcess : activeProcesses) {
                        if (activeProcess.equals(packageName)) {
                            isInBackground = false;
                        }
                    }
                }
            }
        } else {
            List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
            ComponentName componentInfo = taskInfo.get(0).topActivity;
            if (componentInfo.getPackageName().equals(context.getPackageName())) {
                isInBackground = false;
            }
        }

        return isInBackground;
    }


    /**
     * The message's data map (RemoteMessage.getData()). Only String values are kept. Keys starting
     * with "google." or "gcm.", and "from", "message_type" and "collapse_key", are left out.
     */
    private Map<String, String> getDataMap(RemoteMessage remoteMessage) {
        return remoteMessage.getData();
    }

}
