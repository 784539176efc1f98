/*
 * An activity that shows the grid of call pages and returns the chosen one. onCreate reads a
 * CallConfig from the intent extras, inflates the layout and sizes the title and button text to
 * the screen. It also sets the static pageNameHeight and fontSize that CallPageItemView reads when
 * it builds each item view. onStart pushes the configured page into the grid, and an OK click
 * writes the grid's page id back into the config, returns it as extras with RESULT_OK and
 * finishes.
 */
package com.caltaro.fakecall.dialog.callpage;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.caltaro.fakecall.CallConfig;
import com.caltaro.fakecall.MainActivity;
import com.caltaro.fakecall.R;

/**
 * This activity will handle choosing set of pictures (call pages).
 */
public class CallPageDialog extends Activity implements OnClickListener {

    private CallPageGridView gridView;

    /**
     * These statics are shared by all instances and read by CallPageItemView, which gets 0 for
     * both if they have not yet been set in this process.
     */
    public static int pageNameHeight;
    public static float fontSize;

    private CallConfig dialogData;

    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        if (dialogData == null) {
            dialogData = new CallConfig();
        }
        // Overwrites the config's fields from the launching intent's extras.
        dialogData.fromBundle(getIntent().getExtras());

        setContentView(R.layout.dialog_callpage);

        gridView = (CallPageGridView) findViewById(R.id.dialogCpGridView);

        Button okButton = (Button) findViewById(R.id.dialogCpButtonOk);

        okButton.setOnClickListener(this);

        Resources resources = getResources();

        float scaleToRealScreen = (float) MainActivity.getScreenWidth() / resources.getInteger(R.integer.prototype_screen_width);

        pageNameHeight = (int) (resources.getInteger(R.integer.prototype_dialog_cp_pagename_view_height) * scaleToRealScreen);

        TextView title = (TextView) findViewById(R.id.dialogCpTitle);

        fontSize = resources.getInteger(R.integer.prototype_dialog_fontsize) * scaleToRealScreen;

        title.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);

        // Sets the title height to the prototype title height scaled by the same screen ratio.
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, (int) (resources.getInteger(R.integer.prototype_dialog_title_height) * scaleToRealScreen));

        title.setLayoutParams(params);

        okButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getInteger(R.integer.prototype_dialog_buttonok_fontsize) * scaleToRealScreen);
    }

    public void onClick(View v) {

        // Only this click copies the grid selection into the config, so a selection made without
        // pressing OK is not returned.
        dialogData.callPage = gridView.getPageId();

        Intent intent = new Intent(this, MainActivity.class);

        // The whole config is sent back, not just the page, with callPage now updated.
        intent.putExtras(dialogData.toBundle());

        setResult(RESULT_OK, intent);

        finish();
    }

    protected void onStart() {

        super.onStart();

        // Runs each time the activity becomes visible, so the grid is reset to the config's
        // callPage and any unconfirmed click is dropped.
        if (gridView != null) {
            gridView.setPageId(dialogData.callPage);
        }
    }
}
