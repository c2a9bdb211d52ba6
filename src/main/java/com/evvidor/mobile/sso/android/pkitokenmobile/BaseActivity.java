package com.evvidor.mobile.sso.android.pkitokenmobile;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

public abstract class BaseActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutResource());
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    protected abstract int getLayoutResource();

    /* also called from Volley's worker threads: the toast is shown on the UI thread */
    public void makeToast(final String text) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                GlobalUtilsAndHelpers.makeToast(text, BaseActivity.this);
            }
        });
    }
}
