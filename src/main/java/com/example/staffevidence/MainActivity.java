/*
 * When created, makes the KIT folder under external storage, then calls newdownload on a Newsync
 * and afterwards on a Newsyncupload.
 */
package com.example.staffevidence;

import android.app.Activity;
import android.os.Bundle;
import android.os.Environment;

import java.io.File;

public class MainActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new File(Environment.getExternalStorageDirectory(), "KIT").mkdirs();
        new Newsync().newdownload();
        new Newsyncupload().newdownload();
    }
}
