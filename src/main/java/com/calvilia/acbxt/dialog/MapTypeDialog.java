/*
 * Shows a translucent full-screen overlay with a small panel for switching a BaiduMap between
 * normal, satellite and tilted ("stereoscopic") views. The constructor stores the map and the top
 * offset, then builds MyViewGroup. MyViewGroup inflates the panel, binds its views and click
 * handlers through Inject.init, and highlights the current mode. Each click applies the chosen
 * mode and dismisses, and any touch that reaches the group also dismisses. MyViewGroup's
 * constructor reads offset and baiduMap from the outer dialog, so both must be set before it is
 * created.
 */
package com.calvilia.acbxt.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.calvilia.acbxt.R;
import com.calvilia.inject.Inject;
import com.calvilia.inject.annotation.InjectClick;
import com.calvilia.inject.annotation.InjectView;

public class MapTypeDialog extends Dialog {
    /**
     * Root of the dialog content: it fills the window, dims the map and pins the panel to the
     * top-right.
     */
    class MyViewGroup extends RelativeLayout {

        @InjectView(id = R.id.map_normal)
        private ImageView mapTypeNormal;

        @InjectView(id = R.id.map_satellite)
        private ImageView mapTypeSatellite;

        @InjectView(id = R.id.map_stereoscopic)
        private ImageView mapStereoscopic;

        public MyViewGroup(Context context) {
            super(context);

            // The panel is inflated without being attached (false), so it can be added below with
            // its own RelativeLayout rules.
            View view = typeView = LayoutInflater.from(context).inflate(R.layout.map_type, this, false);
            Inject.init(this, view);

            LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            // offset pushes the panel down from the top edge; the right margin is the app's
            // default margin and the other sides are zero.
            params.setMargins(0, offset, getResources().getDimensionPixelSize(R.dimen.default_margins), 0);
            addView(view, params);

            // Grow the panel out of the top-right corner
            ScaleAnimation scaleAnimation = new ScaleAnimation(0, 1, 0, 1, Animation.RELATIVE_TO_SELF, 0.96f, Animation.RELATIVE_TO_SELF, 0.5f / 100) {
            };
            // The panel grows in over 150 ms, starting as soon as it is added.
            scaleAnimation.setDuration(150);
            view.startAnimation(scaleAnimation);

            // Satellite type is checked first; otherwise a tilt (overlook below -1) means
            // stereoscopic; anything else counts as normal. For example, a normal map at overlook
            // -30 highlights stereoscopic, and at overlook 0 it highlights normal.
            if (baiduMap.getMapType() == BaiduMap.MAP_TYPE_SATELLITE) {
                mapTypeNormal.setSelected(false);
                mapTypeSatellite.setSelected(true);
                mapStereoscopic.setSelected(false);
            } else if (baiduMap.getMapStatus().overlook < -1) {
                mapTypeNormal.setSelected(false);
                mapTypeSatellite.setSelected(false);
                mapStereoscopic.setSelected(true);
            } else {
                mapTypeNormal.setSelected(true);
                mapTypeSatellite.setSelected(false);
                mapStereoscopic.setSelected(false);
            }

        }

        @InjectClick(id = R.id.map_satellite)
        public void setSatellite(View view) {
            // Acts unless the map is already a flat satellite map; it switches type and resets the
            // tilt to 0. A normal map at overlook -30 becomes a satellite map at overlook 0.
            if (baiduMap.getMapType() != BaiduMap.MAP_TYPE_SATELLITE || baiduMap.getMapStatus().overlook < -1) {
                baiduMap.setMapType(BaiduMap.MAP_TYPE_SATELLITE);

                MapStatus mapStatus = new MapStatus.Builder(baiduMap.getMapStatus()).overlook(0).build();
                baiduMap.setMapStatus(MapStatusUpdateFactory.newMapStatus(mapStatus));
            }
            dismiss();
        }

        @InjectClick(id = R.id.map_stereoscopic)
        public void setStereoscopic(View view) {
            // Acts when the map is satellite or not tilted (overlook above -1); it switches to the
            // normal type with a -30 tilt, keeping the other status fields from the current
            // MapStatus.
            if (baiduMap.getMapType() == BaiduMap.MAP_TYPE_SATELLITE || baiduMap.getMapStatus().overlook > -1) {
                baiduMap.setMapType(BaiduMap.MAP_TYPE_NORMAL);

                MapStatus mapStatus = new MapStatus.Builder(baiduMap.getMapStatus()).overlook(-30).build();
                baiduMap.setMapStatus(MapStatusUpdateFactory.newMapStatus(mapStatus));
            }
            dismiss();
        }

        @InjectClick(id = R.id.map_normal)
        public void setNormal(View view) {
            // Acts when the map is satellite or tilted; it returns to the normal type at overlook
            // 0.
            if (baiduMap.getMapType() == BaiduMap.MAP_TYPE_SATELLITE || baiduMap.getMapStatus().overlook < -1) {
                baiduMap.setMapType(BaiduMap.MAP_TYPE_NORMAL);

                MapStatus mapStatus = new MapStatus.Builder(baiduMap.getMapStatus()).overlook(0).build();
                baiduMap.setMapStatus(MapStatusUpdateFactory.newMapStatus(mapStatus));
            }
            dismiss();
        }

        private View typeView;

        @Override
        @SuppressLint("ClickableViewAccessibility")
        public boolean onTouchEvent(MotionEvent event) {
            // Any touch that reaches the group dismisses the dialog, and the event still goes on
            // to the default handling.
            dismiss();
            return super.onTouchEvent(event);
        }

        @Override
        protected void dispatchDraw(Canvas canvas) {
            // The fill is painted before super.dispatchDraw, so the panel's children are drawn
            // over it.
            canvas.drawColor(0x80000000);
            super.dispatchDraw(canvas);
        }
    }

    private int offset;
    private BaiduMap baiduMap;

    public MapTypeDialog(Context context, BaiduMap baiduMap, int offset) {
        super(context, R.style.MyDialogGuid);

        this.offset = offset;
        this.baiduMap = baiduMap;

        // Created after both fields are assigned, because MyViewGroup's constructor reads them.
        MyViewGroup viewGroup = new MyViewGroup(context);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        viewGroup.setLayoutParams(layoutParams);
        setContentView(viewGroup);
    }

}
