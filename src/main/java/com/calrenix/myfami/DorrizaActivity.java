/*
 * Shows the dorriza_main layout and exposes a fixed app id constant, with no other behavior.
 */
package com.calrenix.myfami;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class DorrizaActivity extends AppCompatActivity {
    public static final String nAppId = "__UNI__0000000";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dorriza_main);
    }

}
