package com.ixveza.insta3d;

import android.view.View;
import android.widget.PopupWindow;

/**
 * The share panel: a popup holding the platform buttons of view_share_panel, raised from the
 * bottom of the viewer once a picture is ready.
 */
public class Q3DSharePanel extends PopupWindow {

    public Q3DSharePanel(View contentView, int width, int height, boolean focusable) {
        super(contentView, width, height, focusable);
    }
}
