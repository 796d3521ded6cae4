/*
 * Base class for map fragments: it takes the map from the host activity once created and wires the
 * map-type button, whose click opens a MapTypeDialog placed just below that button.
 */
package com.calvilia.acbxt.app.fragment;

import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;

import com.baidu.mapapi.map.BaiduMap;
import com.calvilia.acbxt.R;
import com.calvilia.acbxt.dialog.MapTypeDialog;
import com.calvilia.inject.Inject;
import com.calvilia.inject.annotation.InjectClick;
import com.calvilia.inject.annotation.InjectView;

public abstract class FragmentMap extends Fragment {
    protected BaiduMap baiduMap;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        baiduMap = appMain.getMap();
        new Holder();
    }

    class Holder {
        @InjectView(id = R.id.map_type_btn)
        private View mapTypeView;

        public Holder() {
            Inject.init(this, getView());
        }

        @InjectClick(id = R.id.map_type_btn)
        public void actionMapType(View v) {
            int[] point = new int[2];
            Rect statusBarRect = new Rect();
            mapTypeView.getLocationOnScreen(point);
            appMain.getWindow().getDecorView()
                    .getWindowVisibleDisplayFrame(statusBarRect);
            // Offset is the button's screen top minus the visible frame's top, plus its height;
            // e.g. top 300, frame top 50 and height 40 give 290.
            new MapTypeDialog(appMain, baiduMap, point[1]
                    - statusBarRect.top + mapTypeView.getMeasuredHeight()).show();
        }
    }
}
