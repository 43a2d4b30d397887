// Stand-in for the SimpleSideDrawer library (a UI control that cannot be had here): the left
// drawer is a layout put over the activity's content, shown or hidden by toggleLeftDrawer.
package com.navdrawer;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SimpleSideDrawer {
    private final Activity mActivity;
    private View mLeftBehind;

    public SimpleSideDrawer(Activity activity) {
        mActivity = activity;
    }

    public View setLeftBehindContentView(int layout) {
        ViewGroup content = (ViewGroup) mActivity.findViewById(android.R.id.content);
        mLeftBehind = mActivity.getLayoutInflater().inflate(layout, content, false);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                mActivity.getResources().getDisplayMetrics().widthPixels * 3 / 4,
                ViewGroup.LayoutParams.MATCH_PARENT, Gravity.LEFT);
        mLeftBehind.setVisibility(View.GONE);
        content.addView(mLeftBehind, lp);
        return mLeftBehind;
    }

    public void toggleLeftDrawer() {
        mLeftBehind.setVisibility(isClosed() ? View.VISIBLE : View.GONE);
        if (!isClosed()) {
            mLeftBehind.bringToFront();
        }
    }

    public boolean isClosed() {
        return mLeftBehind == null || mLeftBehind.getVisibility() != View.VISIBLE;
    }
}
