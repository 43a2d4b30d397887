package com.ixveza.insta3d;

import android.content.Context;

import com.android.vending.billing.BillingService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * In-app billing wrapper. It connects to the store, asks it about the product ids of the store
 * data the engine holds, and keeps each product with whether this user has bought it; the bought
 * ones are marked purchased in the engine. The callbacks come after the constructor has returned.
 */
public class Q3DIAB {

    public interface CBIab {
        void onSetupFail();

        void onGetListFail();

        void onQueryFail();

        void onGetSkuSuccess();
    }

    private final BillingService mService;
    private final List<String> mSkuIDs = new ArrayList<String>();
    private final List<Boolean> mSkuPurchased = new ArrayList<Boolean>();

    public Q3DIAB(Context context, final CBIab cb) {
        mService = new BillingService(context);
        mService.startSetup(new BillingService.SetupListener() {
            @Override
            public void onSetupFinished(boolean connected) {
                if (!connected) {
                    cb.onSetupFail();
                    return;
                }
                // No store data is no failure: it ends with no products.
                Map<String, Boolean> owned = mService.queryOwned(getStorePIDs());
                if (owned == null) {
                    cb.onQueryFail();
                    return;
                }
                for (Map.Entry<String, Boolean> sku : owned.entrySet()) {
                    mSkuIDs.add(sku.getKey());
                    mSkuPurchased.add(sku.getValue());
                    // What this user owns counts as purchased in the engine's store data.
                    if (sku.getValue()) {
                        FlyJNILib.SetStoreDataPurchased(sku.getKey(), 0);
                    }
                }
                cb.onGetSkuSuccess();
            }
        });
    }

    private static List<String> getStorePIDs() {
        List<String> pIDs = new ArrayList<String>();
        int num = FlyJNILib.GetStoreDataCurrentNumber();
        for (int i = 0; i < num; i++) {
            JNIStoreData data = FlyJNILib.GetCurrentStoreDataByIndex(new JNIStoreData(), i);
            if (data != null) {
                pIDs.add(data.pID);
            }
        }
        return pIDs;
    }

    public int getNumValidSku() {
        return mSkuIDs.size();
    }

    public String getCurSkuID(int index) {
        return mSkuIDs.get(index);
    }

    public boolean getCurSkuPurchased(int index) {
        return mSkuPurchased.get(index);
    }

    /** Asks the store to sell the product; true when the purchase went through. */
    public boolean purchase(String pID) {
        return mService.purchase(pID);
    }
}
