/*
 * Minimal activity that runs only the base onCreate, sets no content view, and leaves its tv field
 * null.
 */
package com.melnetor.music.activity;

import android.app.Activity;
import android.os.Bundle;

import com.melnetor.music.custom.TextViewSimple;

public class ShowLrcActivity extends Activity {

    public TextViewSimple tv = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
