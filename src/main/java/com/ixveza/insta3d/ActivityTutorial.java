package com.ixveza.insta3d;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

/**
 * First-run tutorial, opened by the login screen. Its end button records the tutorial as finished
 * and reports LOGINOK.
 */
public class ActivityTutorial extends Activity {

    private Button mBtnEnd = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial);
        Q3DGlobals.setStatus(Q3DGlobals.APPSTATUS.TUTORIAL);

        mBtnEnd = (Button) findViewById(R.id.btnTutorialEnd);
        mBtnEnd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Q3DGlobals.setPrefTutorialFinish(true);
                setResult(Q3DGlobals.RESULT.LOGINOK.toInt());
                finish();
            }
        });
    }
}
