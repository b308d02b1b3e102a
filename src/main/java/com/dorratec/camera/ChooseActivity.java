/*
 * A single-choice list screen: the caller's "items" fill an ArrayAdapter, the incoming "index" row
 * is checked, and one tap sends that position straight back and closes the screen.
 */
package com.dorratec.camera;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * Lists the "items" it is given with the current "index" marked, and returns the picked position
 * as "index". Left with Back it returns no "index", so the caller keeps its value.
 */
public class ChooseActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose);

        ListView list = (ListView) findViewById(R.id.choose_list);
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_single_choice,
                getIntent().getStringArrayExtra("items")));
        // Without an "index" extra, the first row is checked.
        list.setItemChecked(getIntent().getIntExtra("index", 0), true);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position is the row's 0-based place in items; in the exposure list, position
                // 5 stands for +2.
                setResult(RESULT_OK, new Intent().putExtra("index", position));
                finish();
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // This is set before the default Back handling closes the screen, so the caller sees
            // RESULT_CANCELED.
            setResult(RESULT_CANCELED, new Intent());
        }
        return super.onKeyDown(keyCode, event);
    }
}
