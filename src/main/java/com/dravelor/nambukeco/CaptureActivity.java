/*
 * Extends the barcode scanner's capture screen: it keeps the display on and lays an extra view
 * over the scanner, whose back button closes the screen.
 */
package com.dravelor.nambukeco;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

public class CaptureActivity extends com.journeyapps.barcodescanner.CaptureActivity {
    TextView backButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT);

        LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with no parent drops the layout's own root parameters. Match-parent params are
        // therefore passed to addContentView, which adds the view over the scanner layout that
        // super.onCreate set up.
        View v = inflater.inflate(R.layout.capture_multi, null);
        backButton = (TextView) v.findViewById(R.id.back_button);
        backButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });

        addContentView(v, params);
    }
}
