/*
 * An activity that only runs the base creation step and adds no behaviour or layout of its own.
 */
package com.talmeza.android.arch;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class RwActionNextStop extends AppCompatActivity {
    static final String TAG = "RwActionNextStop";

    @Override
    public void onCreate (Bundle bundle) {
        super.onCreate(bundle);
    }
}
