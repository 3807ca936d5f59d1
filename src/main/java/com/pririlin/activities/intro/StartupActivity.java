/*
 * Builds the signed-out start screen: a marketing pager opened on its last page, and two buttons
 * that start the login and registration screens on top of this one. When the
 * IS_INVALID_AUTHENTICATION extra is true, it also shows the invalid-authentication notice in a
 * dialog.
 */
package com.pririlin.activities.intro;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

import com.pririlin.R;
import com.pririlin.adapters.TabPagerAdapter;

/**
 * First screen of a signed-out user: the marketing pages, with buttons to log in and to
 * register. It stays below the login and register screens, which return here with Up.
 */
public class StartupActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_startup);

        ViewPager viewPager = (ViewPager) findViewById(R.id.marketingViewPager);
        // getCount is read from this adapter, so the opening page follows the number of pages the
        // adapter reports.
        TabPagerAdapter adapter = new TabPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(adapter);
        // The pages run in reverse for right-to-left reading, so the first message is the last page.
        viewPager.setCurrentItem(adapter.getCount() - 1);

        Button loginButton = (Button) findViewById(R.id.loginButton);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getApplicationContext(), LoginActivity.class));
            }
        });

        Button registerButton = (Button) findViewById(R.id.registerButton);
        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getApplicationContext(), InitRegisterActivity.class));
            }
        });

        // Set by MyApplication.logout after the server refused the session.
        if (savedInstanceState == null && getIntent().getBooleanExtra("IS_INVALID_AUTHENTICATION", false)) {
            new AlertDialog.Builder(this)
                    .setMessage(getString(R.string.invalid_authentication_message))
                    .setPositiveButton(getString(R.string.dialog_ok), null)
                    .show();
        }
    }
}
