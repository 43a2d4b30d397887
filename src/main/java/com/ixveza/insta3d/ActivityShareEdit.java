/*
 * Shows the picture passed in and lets the user type a message. On Send it hands the text and
 * picture to the shared share helper, choosing the GIF or the image call by the file ending. The
 * screen finishes at once with SHAREEDITOK. The platform's result reaches only the logging
 * callback set just before the share.
 */
package com.ixveza.insta3d;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

/**
 * Share editor, opened by the viewer with the platform ("plat") and the picture ("image"). Send
 * shares the typed text with the picture and reports SHAREEDITOK; cancel reports SHAREEDITCANCEL.
 */
public class ActivityShareEdit extends Activity {

    private String mPlatname = null;
    private String mImagePath = null;
    private EditText mEditText = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_edit);

        mPlatname = getIntent().getStringExtra("plat");
        // The image path decides both the preview and which share call is made.
        mImagePath = getIntent().getStringExtra("image");

        ((ImageView) findViewById(R.id.imgShareEdit)).setImageBitmap(BitmapFactory.decodeFile(mImagePath));
        mEditText = (EditText) findViewById(R.id.editShareText);

        findViewById(R.id.btnShareEditSend).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = mEditText.getText().toString();
                // The platform's answer comes after this screen has closed; its toast tells it.
                Q3DGlobals.getSS().setCBShareRes(new Q3DShareSDK.CBShareRes() {
                    @Override
                    public void response(int res) {
                        Q3DGlobals.Log("d", "Share to " + mPlatname + ": " + res);
                    }
                });
                // Only a path ending in lowercase ".gif" takes the GIF call, because endsWith is
                // case-sensitive. For example, "x.GIF" goes to shareImage.
                if (mImagePath.endsWith(".gif")) {
                    Q3DGlobals.getSS().shareGIF(mPlatname, text, mImagePath);
                    // Sends the "shared_to" event through sendGGA with the platform, the kind and
                    // the value 2.
                    Q3DGlobals.sendGGA("shared_to", mPlatname, "gif", 2);
                } else {
                    Q3DGlobals.getSS().shareImage(mPlatname, text, mImagePath);
                    Q3DGlobals.sendGGA("shared_to", mPlatname, "image", 2);
                }
                Q3DGlobals.sendCurOutfit();
                // The result is set right after the share call, without waiting for the platform's
                // answer.
                setResult(Q3DGlobals.RESULT.SHAREEDITOK.toInt());
                finish();
            }
        });

        findViewById(R.id.btnShareEditCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel shares nothing and sends no event.
                setResult(Q3DGlobals.RESULT.SHAREEDITCANCEL.toInt());
                finish();
            }
        });
    }
}
