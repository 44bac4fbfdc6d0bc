package com.evsario.photo.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evsario.photo.R;

/**
 * The first-start screen MainActivity opens once when AppGlobals.showcaseEnabled is set: it shows
 * the app's name and one button, and leaving it (the button or back) opens MainActivity again,
 * which then starts the app as usual.
 */
public class ShowcaseActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);

        TextView title = new TextView(this);
        title.setText(R.string.app_name);
        title.setGravity(Gravity.CENTER);
        layout.addView(title);

        Button button = new Button(this);
        button.setText(R.string.general_ok);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                returnToStart();
            }
        });
        layout.addView(button);

        setContentView(layout);
    }

    @Override
    public void onBackPressed() {
        returnToStart();
    }

    private void returnToStart() {
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        finish();
    }
}
