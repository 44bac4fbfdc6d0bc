/*
 * Test screen that shows test_layout, installs its toolbar as the action bar with a blue
 * background, and fills the options menu from list_of_folders_menu.
 */
package com.evsario.photo;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

public class TestActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.test_layout);

        Toolbar toolbar = findViewById(R.id.toolbarAB);

        setSupportActionBar(toolbar);

        toolbar.setBackgroundColor(Color.BLUE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.list_of_folders_menu, menu);

        // Returning true lets the inflated menu be shown.
        return true;
    }
}
