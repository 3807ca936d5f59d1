/*
 * Dialog whose layout shows an email address. Tapping it builds an ACTION_SEND intent addressed to
 * the text currently displayed, and a chooser lets the user pick the app that sends it.
 */
package com.pririlin.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pririlin.R;

public final class EmailDialogFragment extends android.support.v4.app.DialogFragment {

    private TextView emailView;

    public EmailDialogFragment() {
        // Required empty public constructor
    }

    @Override
    public final View onCreateView(
            LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout
                .fragment_dialog_points, container, false);

        // Add click listener to email in dialog
        emailView = (TextView) rootView
                .findViewById(R.id.text_send_email);
        emailView.setOnClickListener(new View
                .OnClickListener() {
            @Override
            public void onClick(View v) {
                // Create email chooser intent
                String email = emailView.getText().toString();

                Intent emailIntent = new Intent(
                        Intent.ACTION_SEND);
                // message/rfc822 narrows the chooser to apps that accept email messages, and
                // EXTRA_EMAIL takes an array of recipients.
                emailIntent.setType("message/rfc822");
                emailIntent.putExtra(Intent.EXTRA_EMAIL,
                        new String[]{email});
                // Start send an email
                startActivity(Intent.createChooser(emailIntent,
                        "Send mail using..."));
            }
        });

        return rootView;
    }

}
