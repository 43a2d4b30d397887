// Stand-in for the Play Store's in-app billing service, which cannot be had here. It connects,
// knows every product id it is asked about, owns nothing and refuses every purchase; only a
// test's own call to markPaid makes a product paid, and to setUnavailable keeps it from connecting.
package com.android.vending.billing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BillingService {
    public interface SetupListener {
        void onSetupFinished(boolean connected);
    }

    private static final Set<String> sPaid = new HashSet<String>();
    private static boolean sUnavailable;

    /** For tests only: the store now counts the product as bought by this user. */
    public static synchronized void markPaid(String productId) {
        sPaid.add(productId);
    }

    /** For tests only: whether setup fails to connect. */
    public static synchronized void setUnavailable(boolean unavailable) {
        sUnavailable = unavailable;
    }

    private static synchronized boolean isAvailable() {
        return !sUnavailable;
    }

    /** For tests only: forgets what markPaid and setUnavailable recorded. */
    public static synchronized void reset() {
        sPaid.clear();
        sUnavailable = false;
    }

    public BillingService(Context context) {
    }

    /** Connects on the main thread's next turn, as the real service binds asynchronously. */
    public void startSetup(final SetupListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onSetupFinished(isAvailable());
            }
        });
    }

    /** Each asked product id, in order, with whether this user owns it. */
    public Map<String, Boolean> queryOwned(List<String> productIds) {
        Map<String, Boolean> owned = new LinkedHashMap<String, Boolean>();
        synchronized (BillingService.class) {
            for (String id : productIds) {
                owned.put(id, sPaid.contains(id));
            }
        }
        return owned;
    }

    /** True when the purchase went through: only for a product that is paid. */
    public boolean purchase(String productId) {
        synchronized (BillingService.class) {
            return sPaid.contains(productId);
        }
    }
}
