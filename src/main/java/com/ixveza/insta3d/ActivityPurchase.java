/*
 * Shows one product by its id, with its large icon. When Buy is tapped it asks the billing wrapper
 * to sell the product, and only an accepted purchase starts a download through the HTTP helper.
 * The download callback unzips the product archive into Cache. The unzip callback then marks the
 * product in the engine's store data, saves that data, refreshes the shared purchase list and
 * returns RESULT_OK. A progress dialog that cannot be cancelled covers the wait. A failed download
 * dismisses it and shows an error alert.
 */
package com.ixveza.insta3d;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * One store product, opened from the purchase list with its store index ("name") and product id
 * ("pid"). Buy asks the store; a refused purchase is said and nothing is downloaded. A purchase
 * that goes through downloads the product's assets into Cache, registers them with the engine,
 * marks the product purchased and closes the screen.
 */
public class ActivityPurchase extends Activity {

    /**
     * Product id from the "pid" extra. It names the icon path, the downloaded archive and the
     * engine store entry that gets marked.
     */
    private String mPID = null;
    private Q3DIAB mIab = null;
    private Q3DHttpURLConnection mConn = null;
    private ProgressDialog mProgressDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_purchase);

        mPID = getIntent().getStringExtra("pid");
        ((TextView) findViewById(R.id.textPurchaseName)).setText(mPID);
        try {
            ((ImageView) findViewById(R.id.imgPurchase)).setImageBitmap(BitmapFactory.decodeStream(
                    Q3DGlobals.getIconFIS(getString(R.string.dataPath) + "/Icons/" + mPID + "/" + mPID + "_B0.png")));
        } catch (FileNotFoundException e) {
            // A missing icon leaves the image view empty: only the stack trace is printed, and the
            // screen still opens.
            e.printStackTrace();
        }

        // These billing callbacks only log. The buy button calls the wrapper directly and does not
        // wait for onGetSkuSuccess.
        mIab = new Q3DIAB(this, new Q3DIAB.CBIab() {
            public void onSetupFail() {
                Q3DGlobals.Log("d", "Q3DIab.onSetupFail()");
            }

            public void onGetListFail() {
                Q3DGlobals.Log("d", "Q3DIab.onGetListFail()");
            }

            public void onQueryFail() {
                Q3DGlobals.Log("d", "Q3DIab.onQueryFail()");
            }

            public void onGetSkuSuccess() {
                Q3DGlobals.Log("d", "Q3DIab.onGetSkuSuccess()");
            }
        });
        mConn = new Q3DHttpURLConnection(this);

        findViewById(R.id.btnPurchaseBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        findViewById(R.id.btnPurchaseBuy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // purchase returns once the store has answered. A refusal shows an alert and
                // nothing is downloaded.
                if (!mIab.purchase(mPID)) {
                    showMessage("The store did not accept this purchase.");
                    return;
                }
                downloadAsset();
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Destruction is forwarded to the HTTP helper before the activity itself is torn down.
        mConn.onDestroy();
        super.onDestroy();
    }

    private void showMessage(String msg) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setMessage(msg);
        dialog.setPositiveButton(R.string.confirm, null);
        dialog.show();
    }

    private void downloadAsset() {
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setMessage("Downloading...");
        // The user cannot dismiss it while the download and unzip run. Only the success path or
        // the failure callback dismisses it.
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();

        mConn.downloadPurchasedAsset(mPID, new Q3DHttpURLConnection.CBResDLPchedAst() {
            public void cbDLPchedAstSuccess() {
                // For pid "hat01" the archive is read from dataPath/Data/Purchase_hat01.zip and
                // extracted into dataPath/Cache.
                final String source = getString(R.string.dataPath) + "/Data/Purchase_" + mPID + ".zip";
                String target = getString(R.string.dataPath) + "/Cache";

                Q3DGlobals.unzip2Dir(source, target, new Q3DGlobals.CBFileProcess() {
                    public void success() {
                        // The archive is deleted first. Then the product is marked purchased and
                        // the store data is saved, before the shared purchase list is refreshed
                        // from it.
                        Q3DGlobals.deleteFiles(new File(source), true);
                        FlyJNILib.SetStoreDataPurchased(mPID, 0);
                        FlyJNILib.SaveStoreData();
                        Q3DGlobals.refreshPurchaseList();
                        mProgressDialog.dismiss();
                        setResult(RESULT_OK);
                        finish();
                    }

                    public void fail() {
                    }

                    // Called for each extracted file, so every asset is checked while unzipping.
                    public void process(String filename) {
                        Q3DGlobals.checkAssetFile(filename);
                    }
                });
            }

            public void cbDLPchedAstFail() {
                // The failure may come from the download thread.
                runOnUiThread(new Runnable() {
                    public void run() {
                        // The dialog is dismissed before the alert, which leaves the screen open
                        // for another try.
                        mProgressDialog.dismiss();
                        showMessage(getString(R.string.descErrorDLURL));
                    }
                });
            }
        });
    }
}
