/*
 * Lists the store entries the engine holds, one row each with its product id and whether it is
 * purchased. The list is read once, when the screen is created. The back button only closes the
 * screen.
 */
package com.ixveza.insta3d;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Pay info: the store entries the engine holds, each with whether it is purchased.
 */
public class ActivityMenuSetPayInfo extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu_set_pay_info);

        findViewById(R.id.btnPayInfoBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        List<String> rows = new ArrayList<String>();
        int num = FlyJNILib.GetStoreDataCurrentNumber();
        for (int i = 0; i < num; i++) {
            // Each entry is fetched into a fresh holder object. An index whose fetch returns null
            // gets no row, so the list can be shorter than num. The rows are not rebuilt while the
            // screen stays open.
            JNIStoreData data = FlyJNILib.GetCurrentStoreDataByIndex(new JNIStoreData(), i);
            if (data != null) {
                rows.add(data.pID + ": " + (data.bePurchased != 0 ? "purchased" : "not purchased"));
            }
        }
        ((ListView) findViewById(R.id.lvPayInfo)).setAdapter(
                new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows));
    }
}
