/*
 * Shows a tutor whose account is pending, with the stored phone number, and asks the server for
 * the current profile once on creation and again on each tap of the check button. UserTypeTask
 * fetches the profile with the stored id and API key behind a progress dialog that back cannot
 * close. A profile passing isTutor is written to the local store and the main tab screen opens;
 * otherwise a Snackbar says the account is not approved yet. A broadcast receiver, registered in
 * onCreate and unregistered in onDestroy, refreshes the phone number when the profile changes.
 */
package com.pririlin.activities.intro;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.pririlin.R;
import com.pririlin.TabActivity;
import com.pririlin.activities.CommonActivity;
import com.pririlin.content_provider.PririlinProviderDao;
import com.pririlin.data.model.MyProfile;
import com.pririlin.server_side.ServerSideApi;
import com.pririlin.util.NetworkUtils;

public class PendingTutorActivity extends CommonActivity {

    /**
     * Created by the first check and reused; onPostExecute and onDestroy dismiss it.
     */
    private ProgressDialog progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pending_tutor);



        // Paired with unregisterReceiver in onDestroy; each profile update broadcast refreshes the
        // shown number.
        registerReceiver(profileUpdateReceiver, new IntentFilter("com.pririlin.ON_PROFILE_UPDATE_RECEIVED"));
        showPhoneNumber();

        Button button = (Button) findViewById(R.id.checkUserTypeButton);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(!NetworkUtils.isConnected(getApplicationContext())){
                    showMessage(getString(R.string.no_connection));
                    return;
                }
                checkUserType();
            }
        });
        // The check runs once as soon as the screen opens, without a tap.
        checkUserType();
    }

    private BroadcastReceiver profileUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            showPhoneNumber();
        }
    };

    public void checkUserType() {
        if(!NetworkUtils.isConnected(getApplicationContext())){
            showMessage(getString(R.string.no_connection));
            return;
        }
        // The id and API key come from the locally saved profile.
        MyProfile profile = PririlinProviderDao.getProfile(getApplicationContext());
        userTypeTask = new UserTypeTask(profile);
        userTypeTask.execute();
    }



    @Override
    public void setupActionBar() {
        // Hides the up arrow and clears the title, so the action bar offers no way back from this
        // screen.
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setDisplayShowCustomEnabled(false);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle("");
    }

    private void showPhoneNumber() {
        MyProfile profile = PririlinProviderDao.getProfile(getApplicationContext());
        TextView tv = (TextView) findViewById(R.id.phoneNumber);
        // The number comes from the local profile, not from the server reply.
        tv.setText(profile.getPhoneNumber());
    }

    private void dismissProgress() {
        if(progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes any open dialog before the window goes away.
        dismissProgress();
        // A new screen runs its own check, so this one's is dropped.
        if (userTypeTask != null) {
            userTypeTask.cancel(true);
        }
        //Unregister the receiver defined previously.
        unregisterReceiver(profileUpdateReceiver);
    }

    /** Shows a message in a Snackbar. */
    public void showMessage(String message) {
        Snackbar.make(findViewById(android.R.id.content), message, Snackbar.LENGTH_LONG)
                .show();
    }

    private UserTypeTask userTypeTask;

    public final class UserTypeTask extends AsyncTask<Void, Void, MyProfile> {
        MyProfile user;

        UserTypeTask(MyProfile user) {
            this.user = user;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The dialog is built once and reused by later checks; setCancelable(false) stops back
            // from closing it before onPostExecute dismisses it.
            if(progressDialog == null) {
                progressDialog = new ProgressDialog(PendingTutorActivity.this);
                progressDialog.setMessage(getString(R.string.checking_usertype));
                progressDialog.setIndeterminate(true);
                progressDialog.setCancelable(false);
            }
            progressDialog.show();
        }

        @Override
        protected MyProfile doInBackground(Void... params) {
            return fetchUser();
        }

        @Override
        protected void onPostExecute(MyProfile myProfile) {
            userTypeTask = null;
            dismissProgress();

            // fetchUser swallows all errors and returns null, so a failed check closes the dialog
            // with the generic error.
            if(myProfile == null) {
                showMessage(getString(R.string.error_unknown));
                return;
            }

            //Account was successfully approved.
            if(myProfile.isTutor()) {
                //Save user to database.
                PririlinProviderDao.updateProfile(getApplicationContext(), myProfile);

                //Move to main screen.
                finish();
                // Only a profile passing isTutor is saved, and this screen closes before the main
                // screen opens.
                startActivity(new Intent(getApplicationContext(), TabActivity.class));
            } else {
                // A profile failing isTutor is not saved, and this screen stays open.
                showMessage(getString(R.string.your_account_is_not_approved_yet));
            }


        }


        private MyProfile fetchUser() {
            try {
                Context context = getApplicationContext();
                // Uses the id and apiKey of the profile passed to the constructor.
                MyProfile user = ServerSideApi.getMyProfile(context, this.user.id, this.user.apiKey);

                return user;
            } catch (Exception ex) {
                // Any failure is treated as no result.
            }

            return null;
        }

        @Override
        protected void onCancelled() {
            // Only the field is cleared here; onDestroy dismisses the dialog.
            userTypeTask = null;
        }
    }

}
