/*
 * Sends user feedback to the server through ServerSideApi.sendLog, along with the stored profile's
 * id, its API key and the device info. submitFeedback runs the call on the calling thread;
 * submitFeedbackAsync runs it on an AsyncTask that also checks cancellation and connectivity
 * first. Both do nothing when no profile is stored and discard any exception from the send, so the
 * caller never learns whether it succeeded.
 */
package com.pririlin.util;

import android.content.Context;
import android.os.AsyncTask;

import com.pririlin.content_provider.PririlinProviderDao;
import com.pririlin.data.model.MyProfile;
import com.pririlin.server_side.ServerSideApi;

public final class FeedbackSubmitter {

    public static void submitFeedback(Context context, String subject, String message) {
        // The profile is read from the content provider; a null result means no user is signed in,
        // and nothing is sent.
        MyProfile user = PririlinProviderDao.getProfile(context);
        if (user != null) {
            try {
                ServerSideApi.sendLog(context,
                        Integer.toString(user.id),
                        subject,
                        message,
                        DeviceInfo.getDeviceInfo(),
                        user.apiKey);
            } catch (Exception ignored) { }
        }
    }

    /**
     * Sends the feedback on a background task.
     */
    public final void submitFeedbackAsync(Context context, String subject, String message) {
        // The profile is read on the caller's thread, before the task starts.
        MyProfile user = PririlinProviderDao.getProfile(context);
        if (user != null) {
            new SubmitTask(context, user, subject, message).execute();
        }
    }

    /**
     * As a non-static inner class it can only be created from a FeedbackSubmitter instance, which
     * is why submitFeedbackAsync is an instance method.
     */
    public final class SubmitTask extends AsyncTask<Void, Void, Void> {
        Context context;
        MyProfile user;
        String subject;
        String message;

        public SubmitTask(Context context, MyProfile user, String subject, String message) {
            this.context = context;
            this.user = user;
            this.subject = subject;
            this.message = message;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // When offline or cancelled the feedback is dropped; there is no retry.
            if (!isCancelled() && NetworkUtils.isOnline(context)) {
                try {
                    ServerSideApi.sendLog(context,
                            Integer.toString(user.id),
                            subject,
                            message,
                            DeviceInfo.getDeviceInfo(),
                            user.apiKey);
                } catch (Exception e) {

                }
            }
            return null;
        }
    }
}
