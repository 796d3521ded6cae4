/*
 * Runs the alarm screen on top of the map fragment. A search panel collects a time range of at
 * most one week and a set of alert categories, then fetches pages of alerts for the current
 * terminal into a list. Tapping an alert that has a location hides the list and moves a single
 * reused marker and an info window to it on the map. The info window can look up a missing address
 * when clicked. The inquiry panel keeps the paging state, and the list keeps the loaded alerts;
 * both are reset whenever the terminal is switched.
 */
package com.calvilia.acbxt.app.fragment;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.model.LatLng;
import com.calvilia.acbxt.R;
import com.calvilia.acbxt.app.AppMainInfo;
import com.calvilia.acbxt.cache.CacheHelper;
import com.calvilia.acbxt.cache.entity.Point;
import com.calvilia.acbxt.cache.entity.Terminal;
import com.calvilia.acbxt.cache.entity.User;
import com.calvilia.acbxt.dialog.TimePickerDialog;
import com.calvilia.acbxt.net.HttpCallback;
import com.calvilia.acbxt.net.request.AlertInquiryRequest;
import com.calvilia.acbxt.net.request.GeocodeRequest;
import com.calvilia.acbxt.net.result.AlertInquiryResult;
import com.calvilia.acbxt.net.result.GeocodeResult;
import com.calvilia.acbxt.utils.TimeFormat;
import com.calvilia.acbxt.view.PullUpRefreshView;
import com.calvilia.inject.Inject;
import com.calvilia.inject.annotation.InjectClick;
import com.calvilia.inject.annotation.InjectContentView;
import com.calvilia.inject.annotation.InjectDialog;
import com.calvilia.inject.annotation.InjectItemClick;
import com.calvilia.inject.annotation.InjectResource;
import com.calvilia.inject.annotation.InjectView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * The four helper objects below each bind their own views from the fragment's root view, and they
 * call into one another through these fields.
 */
@InjectContentView(layout = R.layout.view_alert)
public class FragmentAlert extends FragmentMap {
    private ListViewOperation listViewOperation;
    private OverlayOperation overlayOperation;
    private InquiryViewOperation inquiryViewOperation;
    private InfoWindowOperation infoWindowOperation;

    /**
     * The helpers are built here because they need getView() and the inherited baiduMap; onUpdate
     * and onBackPressed dereference them, so they assume this has already run.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setTitle(R.string.menu_alarm);

        // init operations
        inquiryViewOperation = new InquiryViewOperation(getView());
        listViewOperation = new ListViewOperation(getView());
        // Building the overlay helper adds the one marker this screen uses and registers the map
        // click and marker click listeners.
        overlayOperation = new OverlayOperation(baiduMap, getView());
        infoWindowOperation = new InfoWindowOperation(getView());
    }

    @Override
    public void onUpdate(Terminal terminal, boolean isSwitch) {
        super.onUpdate(terminal, isSwitch);
        // Only a terminal switch resets the search panel and the list; a plain update of the same
        // terminal leaves the shown results alone.
        if (isSwitch) {
            // clean view for switching
            inquiryViewOperation.clean();
            listViewOperation.clean();
        }
    }

    @Override
    public boolean onBackPressed() {
        // Returning false lets the back press go on when the list is already showing; when the map
        // view is up, back brings the list back and consumes the press.
        if (listViewOperation.isContntsVisible()) {
            return false;
        } else {
            // change back to contents view
            listViewOperation.showContents();
            return true;
        }
    }

    class InquiryViewOperation implements TimePickerDialog.OnClickListener, PullUpRefreshView.OnPullUpRefreshListener {
        /**
         * Keeps the search panel's edited values apart from the inquiry* snapshot taken when Go is
         * pressed. Editing dates or categories therefore does not change the pages that a later
         * pull-up fetches.
         */
        @InjectView(id = R.id.alert_pull_up)
        private PullUpRefreshView pullUpRefreshView;
        @InjectView(id = R.id.view_alert_search)
        private View rootView;
        @InjectView(id = R.id.view_alert_search_begin)
        private TextView fromTextView;
        private Calendar fromCalendar;
        @InjectView(id = R.id.view_alert_search_end)
        private TextView toTextView;
        private Calendar toCalendar;
        /**
         * 0 means the shared time picker is editing the start, and 1 means the end; onClick reads
         * it to decide which bound it changes.
         */
        private int dialogType;
        private Set<Integer> categories = new HashSet<Integer>();
        private TimePickerDialog timePickerDialog;
        private CategoriesDialog categoriesDialog;
        // parameters of the running inquiry
        private String inquiryTid;
        private Set<Integer> inquiryCategories;
        private long inquiryFrom;
        private long inquiryTo;
        /**
         * -1 means the page count is still unknown before the first response; inquiryPagenum is
         * the index of the next page to request.
         */
        private int inquiryPagecnt;
        private int inquiryPagenum;

        /**
         * Inject.init must run first, because clean() and the pull-up setup below use the injected
         * views.
         */
        public InquiryViewOperation(View v) {
            Inject.init(this, v);
            timePickerDialog = new TimePickerDialog(appMain);
            timePickerDialog.setOnClickListener(this);
            clean();
            categoriesDialog = new CategoriesDialog(appMain);
            pullUpRefreshView.setBackgroundColor(getResources().getColor(R.color.common_background));
            pullUpRefreshView.setCircleColor(getResources().getColor(R.color.bt_blue_nor));
            pullUpRefreshView.setOnPullUpRefreshListener(this);
        }

        /**
         * called on creation and when the terminal is switched
         */
        public void clean() {
            // time
            fromCalendar = Calendar.getInstance();
            // The start is set to today at 00:00:00 and the end to now with seconds cleared; at
            // 14:37:25 the default range is 00:00 to 14:37 of the same day.
            fromCalendar.set(Calendar.HOUR_OF_DAY, 0);
            fromCalendar.set(Calendar.MINUTE, 0);
            fromCalendar.set(Calendar.SECOND, 0);
            fromTextView.setText(TimeFormat.formatYMDHM(fromCalendar));
            toCalendar = Calendar.getInstance();
            toCalendar.set(Calendar.SECOND, 0);
            toTextView.setText(TimeFormat.formatYMDHM(toCalendar));
            // type
            categories.clear();
            // The default selection is only the first key of alert_key, which the categories
            // dialog treats as the "all" entry.
            categories.add(getResources().getIntArray(R.array.alert_key)[0]);
        }

        public void setCategories(Set<Integer> categories) {
            // The incoming set is copied rather than kept, so later edits to the dialog's own set
            // do not reach the panel.
            this.categories.clear();
            this.categories.addAll(categories);
        }

        /**
         * R.id.view_alert_search_begin
         */
        @InjectClick(id = R.id.view_alert_search_begin)
        public void actionFrom(View v) {
            dialogType = 0;
            timePickerDialog.setDate(fromCalendar.getTimeInMillis());
            timePickerDialog.show();
        }

        /**
         * R.id.view_alert_search_end
         */
        @InjectClick(id = R.id.view_alert_search_end)
        public void actionTo(View v) {
            dialogType = 1;
            timePickerDialog.setDate(toCalendar.getTimeInMillis());
            timePickerDialog.show();
        }

        /**
         * R.id.view_alert_search_type
         */
        @InjectClick(id = R.id.view_alert_search_type)
        public void actionType(View v) {
            // The dialog gets its working copy from the panel's current categories each time it
            // opens, so changes discarded with cancel are gone on the next open.
            categoriesDialog.setSelected(categories);
            categoriesDialog.show();
        }

        /**
         * {@link TimePickerDialog.OnClickListener} callback; keeps the range within one week
         */
        @Override
        public void onClick(Dialog dia, long millis) {
            // 7*24*60*60*1000 is 604,800,000 ms, which still fits in an int. A start after the end
            // is refused and nothing changes. A range of exactly one week is accepted. With the
            // end on day 10 at 00:00 and a picked start of day 1 at 00:00, the nine-day gap is too
            // wide, so the start stays at day 1 and the end moves to day 8 at 00:00.
            if (dialogType == 0) {
                // from time
                if (millis > toCalendar.getTimeInMillis()) {
                    // time start less than time end
                    showLongToast(R.string.alert_timestart_less_timeend);
                } else if (toCalendar.getTimeInMillis() - millis > 7 * 24 * 60 * 60 * 1000) {
                    // time range
                    showLongToast(R.string.alert_time_is_out_of_range);
                    // set to ONE WEEK on time start
                    fromCalendar.setTimeInMillis(millis);
                    fromTextView.setText(TimeFormat.formatYMDHM(fromCalendar));
                    // The end is rebuilt from the new start, so it can land later than the earlier
                    // end or the current time.
                    toCalendar.setTimeInMillis(millis + (long) (7 * 24 * 60 * 60 * 1000));
                    toTextView.setText(TimeFormat.formatYMDHM(toCalendar));
                } else {
                    fromCalendar.setTimeInMillis(millis);
                    fromTextView.setText(TimeFormat.formatYMDHM(fromCalendar));
                }
            } else {
                // to time
                if (millis < fromCalendar.getTimeInMillis()) {
                    // time end less than time start
                    showLongToast(R.string.alert_timeend_greater_timestart);
                } else if (millis - fromCalendar.getTimeInMillis() > 7 * 24 * 60 * 60 * 1000) {
                    // time range
                    showLongToast(R.string.alert_time_is_out_of_range);
                    //set to ONE WEEK on time end
                    toCalendar.setTimeInMillis(millis);
                    toTextView.setText(TimeFormat.formatYMDHM(toCalendar));
                    // This mirrors the start branch: the new end is kept and the start is pulled
                    // back to exactly one week before it. An end of day 20 with a start of day 1
                    // becomes day 13 to day 20.
                    fromCalendar.setTimeInMillis(millis - (long) (7 * 24 * 60 * 60 * 1000));
                    fromTextView.setText(TimeFormat.formatYMDHM(fromCalendar));
                } else {
                    toCalendar.setTimeInMillis(millis);
                    toTextView.setText(TimeFormat.formatYMDHM(toCalendar));
                }
            }
        }

        /**
         * R.id.view_alert_search_go
         */
        @InjectClick(id = R.id.view_alert_search_go)
        public void actionInquiry(View v) {
            // Without a selected terminal, the press does nothing and shows no message.
            if (terminal != null) {
                if (categories == null || categories.isEmpty()) {
                    // type array is empty
                    showLongToast(R.string.alert_no_type);
                } else {
                    // The list is emptied and the inquiry parameters are snapshotted. Times are
                    // sent in whole seconds, because integer division drops the milliseconds.
                    // Resetting the count to -1 and the page to 0 makes the call below request the
                    // first page, which then replaces the list.
                    listViewOperation.clean();
                    inquiryTid = terminal.tid;
                    inquiryCategories = new HashSet<Integer>(categories);
                    inquiryFrom = fromCalendar.getTimeInMillis() / 1000;
                    inquiryTo = toCalendar.getTimeInMillis() / 1000;
                    inquiryPagecnt = -1;
                    inquiryPagenum = 0;
                    this.onPullUpRefresh();
                }
            }
        }

        /**
         * {@link PullUpRefreshView.OnPullUpRefreshListener#onPullUpRefresh()}
         */
        @Override
        public void onPullUpRefresh() {
            // Pages run from 0 to pagecnt-1. With pagecnt 3, the third success raises
            // inquiryPagenum to 3, so the next pull only shows the finish toast. A response with
            // pagecnt 0 stops further pulls right after the first page.
            if (inquiryPagecnt >= 0 && inquiryPagecnt <= inquiryPagenum) {
                showLongToast(R.string.alert_toast_finish);
                pullUpRefreshView.finishRefresh();
            } else {
                AlertInquiryRequest request = new AlertInquiryRequest(appMain);
                request.tid = inquiryTid;
                request.categories = inquiryCategories;
                request.from = inquiryFrom;
                request.to = inquiryTo;
                request.pagecnt = inquiryPagecnt;
                request.pagenum = inquiryPagenum;
                // The refresh indicator is not stopped here; the callback stops it.
                request.asyncExecute(new InquiryCallback(appMain));
            }
        }

        // Inner Class
        class InquiryCallback extends HttpCallback<AlertInquiryResult> {
            public InquiryCallback(Context context) {
                super(context);
            }

            /**
             * inquiryPagenum is read before it is incremented, so only page 0 replaces the list
             * and later pages append. The page count is taken from each response, so the stop test
             * in onPullUpRefresh uses the latest server value.
             */
            @Override
            public void onSuccess(AlertInquiryResult data) {
                listViewOperation.update(data, inquiryPagenum == 0);
                inquiryPagecnt = data.pagecnt;
                ++inquiryPagenum;
            }

            @Override
            public void onCancel() {
                // onError and onEnd both route through here, so the pull-up indicator is finished
                // from each of those paths.
                pullUpRefreshView.finishRefresh();
            }

            @Override
            public void onError(String message) {
                super.onError(message);
                onCancel();
            }

            @Override
            public void onEnd() {
                super.onEnd();
                onCancel();
            }
        }
    }

    /**
     * R.id.dialog_...
     */
    @InjectDialog(layout = R.layout.alert_fragment_dialog)
    class CategoriesDialog extends com.calvilia.inject.app.InjectDialog {
        /**
         * keys and values are parallel arrays; row i shows values[i] and stands for keys[i].
         * keys[0] is the "all" entry, and it is in the selection only while every key is.
         */
        @InjectResource(R.array.alert_key)
        private int[] keys;
        @InjectResource(R.array.alert_value)
        private String[] values;
        @InjectView(id = R.id.dialog_list)
        private ListView listView;
        /**
         * A working copy that only reaches the panel in actionOk; cancel simply dismisses it.
         */
        private Set<Integer> selected = new HashSet<Integer>();
        private MyAdapter adapter = new MyAdapter();

        public CategoriesDialog(Context context) {
            super(context, R.style.MyDialog);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(adapter);
            // After each layout pass the list is capped to the screen width minus 80dp and to two
            // thirds of the screen height. At density 2 on a 1080x1920 screen, the margin is
            // (int)(160+0.5)=160, giving at most 920 px wide and 1280 px high.
            ViewTreeObserver vto = listView.getViewTreeObserver();
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    final DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
                    final int margin = (int) (80 * dm.density + 0.5f);
                    final int maxWidth = dm.widthPixels - margin;
                    if (listView.getMeasuredWidth() > maxWidth) {
                        listView.getLayoutParams().width = maxWidth;
                    }
                    final int maxHeight = dm.heightPixels * 2 / 3;
                    if (listView.getMeasuredHeight() > maxHeight) {
                        listView.getLayoutParams().height = maxHeight;
                    }
                }
            });
        }

        @InjectClick(id = R.id.dialog_ok)
        public void actionOk(View v) {
            dismiss();
            // If "all" is chosen, the set is collapsed to keys[0] alone before it is handed over,
            // so the inquiry carries only that key. Otherwise keys the list does not offer are dropped.
            if (selected.contains(keys[0])) {
                selected.clear();
                selected.add(keys[0]);
            } else {
                // With six keys and a non-enterprise user, getCount is 4, so keys[4] and keys[5]
                // are removed even if "all" had added them earlier.
                for (int i = adapter.getCount(); i < keys.length; i++)
                    selected.remove(keys[i]);
            }
            // setCategories copies the set, so the dialog may keep changing its own set afterward.
            inquiryViewOperation.setCategories(selected);
        }

        @InjectClick(id = R.id.dialog_cancel)
        public void actionCancel(View v) {
            dismiss();
        }

        @Override
        public void show() {
            super.show();
            // The rows are redrawn after showing so they reflect the selection that setSelected
            // just loaded.
            adapter.notifyDataSetChanged();
        }

        public void setSelected(Set<Integer> selected) {
            this.selected.clear();
            this.selected.addAll(selected);
            // A set holding only the "all" key, such as the panel's default, is expanded to every
            // key so each row shows as checked.
            if (this.selected.contains(keys[0])) {
                for (int i : keys) {
                    this.selected.add(i);
                }
            }
        }

        // Inner Class
        class MyAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
            private LayoutInflater mLayoutInflater;

            public MyAdapter() {
                super();
                mLayoutInflater = (LayoutInflater) getContext().getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);
            }

            @Override
            public int getCount() {
                // The cached user is read on each call. Enterprise users see every key, while
                // other users see all but the last two; the hidden keys are the ones actionOk
                // strips.
                return CacheHelper.getInstance(getContext()).findUser().type == User.TYPE_ENTERPRISE ? keys.length :
                        keys.length - 2;
            }

            @Override
            public Object getItem(int position) {
                // Rows are identified by position only; neither the item nor the id is used.
                return null;
            }

            @Override
            public long getItemId(int position) {
                return 0;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = mLayoutInflater.inflate(R.layout.alert_fragment_dialog_item, parent, false);
                }
                TextView tv = (TextView) convertView.findViewById(R.id.text);
                tv.setText(values[position]);
                // The row's check mark uses the view's selected state, taken from whether its key
                // is in the working set.
                convertView.findViewById(R.id.selected).setSelected(selected.contains(keys[position]));
                // done
                return convertView;
            }

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Row 0 toggles everything: if "all" is set, the set is cleared; otherwise every
                // key, including any rows hidden by getCount, is added.
                if (position == 0) {
                    if (selected.contains(keys[position])) {
                        selected.clear();
                    } else {
                        for (int i : keys) {
                            selected.add(i);
                        }
                    }
                } else {
                    // Unchecking any single row also clears "all". Checking one adds it, and if
                    // that completes every key except "all", "all" is added too. With five keys
                    // and {k1,k2,k3} selected, tapping k4 makes the size 4 = 5-1, so k0 is added.
                    if (selected.contains(keys[position])) {
                        selected.remove(keys[0]);
                        selected.remove(keys[position]);
                    } else {
                        selected.add(keys[position]);
                        if (selected.size() == keys.length - 1) {
                            selected.add(keys[0]);
                        }
                    }
                }
                notifyDataSetChanged();
            }
        }
    }

    /**
     * R.id.alert_listview
     * <p/>
     * R.id.view_alert_content
     */
    class ListViewOperation {
        /**
         * Owns the loaded alerts and switches between the contents panel (search and list) and the
         * map view. The contents view's visibility is the state that onBackPressed and
         * isContntsVisible read.
         */
        @InjectView(id = R.id.view_alert_content)
        private View contentsView;
        @InjectView(id = R.id.alert_listview)
        private ListView listView;
        @InjectView(id = R.id.alert_no_data)
        private View noDataView;
        private MyAdapter adapter;
        /**
         * The adapter reads this list directly; pages are appended to it and it is cleared on
         * reset.
         */
        private List<AlertInquiryResult.Alert> alerts = new ArrayList<AlertInquiryResult.Alert>();

        public ListViewOperation(View v) {
            Inject.init(this, v);
            adapter = new MyAdapter();
            listView.setAdapter(adapter);
            // clean() starts the screen with the list hidden and the no-data placeholder showing.
            clean();
        }

        /**
         * called on creation, on terminal switch and before a new inquiry
         */
        public void clean() {
            listView.setVisibility(View.GONE);
            noDataView.setVisibility(View.VISIBLE);
            alerts.clear();
            adapter.notifyDataSetChanged();
            // If the map view is up, a reset also brings the contents panel back, so the emptied
            // list is what the user sees.
            if (!isContntsVisible()) {
                showContents();
            }
        }

        public void update(AlertInquiryResult data, boolean clean) {
            if (clean) {
                // clean is true only for page 0 of an inquiry; later pages add to what is already
                // shown.
                alerts.clear();
            }
            alerts.addAll(data.alerts);
            adapter.notifyDataSetChanged();
            // The no-data state and toast depend on the whole list, not on this page. A later page
            // that adds nothing to a non-empty list changes nothing visible.
            if (alerts.size() == 0) {
                listView.setVisibility(View.GONE);
                noDataView.setVisibility(View.VISIBLE);
                showLongToast(R.string.alert_no_alert);
            } else {
                listView.setVisibility(View.VISIBLE);
                noDataView.setVisibility(View.GONE);
            }
        }

        public void dismissContents() {
            // Spins twice around the view's center while shrinking to nothing over 500 ms,
            // speeding up.
            RotateAnimation rotateAnimation = new RotateAnimation(0f, 720f,
                    Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
                    0.5f);
            ScaleAnimation scaleAnimation = new ScaleAnimation(1f, 0f, 1f, 0f,
                    Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
                    0.5f);
            AnimationSet animationSet = new AnimationSet(true);
            animationSet.addAnimation(rotateAnimation);
            animationSet.addAnimation(scaleAnimation);
            animationSet.setInterpolator(new AccelerateInterpolator());
            animationSet.setDuration(500);
            contentsView.startAnimation(animationSet);
            // Visibility is set to GONE right after the animation starts, so isContntsVisible
            // reports false from this point on.
            contentsView.setVisibility(View.GONE);
        }

        public void showContents() {
            // The reverse of dismissContents: the view grows from zero and unwinds 720 degrees
            // while slowing down, and it is marked VISIBLE at once.
            RotateAnimation rotateAnimation = new RotateAnimation(720f, 0f,
                    Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
                    0.5f);
            ScaleAnimation scaleAnimation = new ScaleAnimation(0f, 1f, 0f, 1f,
                    Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
                    0.5f);
            AnimationSet animationSet = new AnimationSet(true);
            animationSet.addAnimation(rotateAnimation);
            animationSet.addAnimation(scaleAnimation);
            animationSet.setInterpolator(new DecelerateInterpolator());
            animationSet.setDuration(500);
            contentsView.startAnimation(animationSet);
            contentsView.setVisibility(View.VISIBLE);
        }

        public boolean isContntsVisible() {
            return contentsView.getVisibility() == View.VISIBLE;
        }

        /**
         * R.id.alert_listview
         */
        @InjectItemClick(id = R.id.alert_listview)
        public void actionItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The position indexes straight into alerts. An alert without a usable point only
            // shows a toast and keeps the list on screen.
            AlertInquiryResult.Alert alert = alerts.get(position);
            if (alert.isAvailablePoint()) {
                overlayOperation.update(alert);
                dismissContents();
            } else {
                showLongToast(R.string.alert_no_location);
            }
        }

        // Inner Class
        class MyAdapter extends BaseAdapter {
            /**
             * Locale.US keeps digits and separators fixed; H:mm prints the hour without a leading
             * zero, for example 9:05.
             */
            private SimpleDateFormat yyMMdd = new SimpleDateFormat("yy-MM-dd", Locale.US);
            private SimpleDateFormat Hmm = new SimpleDateFormat("H:mm", Locale.US);
            private SparseArray<String> categories;
            private LayoutInflater mLayoutInflater;

            public MyAdapter() {
                super();
                mLayoutInflater = LayoutInflater.from(appMain);
                // category key -> display name
                int[] keys = getResources().getIntArray(R.array.alert_key);
                String[] values = getResources().getStringArray(R.array.alert_value);
                categories = new SparseArray<String>();
                for (int i = 0; i < keys.length; ++i) {
                    categories.put(keys[i], values[i]);
                }
            }

            @Override
            public int getCount() {
                return alerts.size();
            }

            @Override
            public Object getItem(int position) {
                return null;
            }

            @Override
            public long getItemId(int position) {
                return 0;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = mLayoutInflater.inflate(R.layout.view_alert_item, parent, false);
                }
                AlertInquiryResult.Alert alert = alerts.get(position);
                Date date = new Date(alert.getTimeMillis());
                TextView tv;
                tv = (TextView) convertView.findViewById(R.id.item_date);
                tv.setText(yyMMdd.format(date));
                tv = (TextView) convertView.findViewById(R.id.item_time);
                tv.setText(Hmm.format(date));
                tv = (TextView) convertView.findViewById(R.id.item_type);
                // SparseArray.get yields null for a category missing from alert_key.
                tv.setText(categories.get(alert.category));
                tv = (TextView) convertView.findViewById(R.id.item_address);
                // The address text is shown if there is one; an alert with a point but no address
                // gets the no-address label, and an alert with neither gets the no-location label.
                if (alert.isAvailableAddress()) {
                    tv.setText(alert.address);
                } else if (alert.isAvailablePoint()) {
                    tv.setText(R.string.alert_no_address);
                } else {
                    tv.setText(R.string.alert_no_location);
                }

                // done
                return convertView;
            }
        }
    }

    /**
     * One marker is created at (0,0) when this is built, then moved and re-iconed for each chosen
     * alert instead of adding new overlays.
     */
    class OverlayOperation implements BaiduMap.OnMapClickListener, BaiduMap.OnMarkerClickListener {
        private BaiduMap baiduMap;
        private Marker marker;
        private AlertInquiryResult.Alert alert;

        public OverlayOperation(BaiduMap baiduMap, View v) {
            this.baiduMap = baiduMap;

            // There are no view fields here; the injection only binds the back button's click
            // handler.
            Inject.init(this, v);

            baiduMap.setOnMapClickListener(this);
            baiduMap.setOnMarkerClickListener(this);
            MarkerOptions markerOptions = new MarkerOptions().position(new LatLng(0, 0))
                    .extraInfo(new Bundle())
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.user_gpsvalid));
            marker = (Marker) baiduMap.addOverlay(markerOptions);
        }

        @InjectClick(id = R.id.view_alert_back)
        public void actionBack(View v) {
            // The back button on the map view returns to the list, as the system back press does.
            listViewOperation.showContents();
        }

        public void update(AlertInquiryResult.Alert alert) {
            this.alert = alert;
            // marker position
            marker.setPosition(alert.getLatLng());
            // Categories without a case keep whatever icon the marker had last, starting with
            // user_gpsvalid.
            switch (alert.category) {
                case 2:
                    marker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.push_2));
                    break;
                case 3:
                    marker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.push_3));
                    break;
                case 4:
                    marker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.push_4));
                    break;
                case 6:
                    marker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.push_6));
                    break;
                case 7:
                    marker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.push_7));
                    break;
                case 8:
                    marker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.push_8));
                    break;
                case 9:
                    marker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.push_9));
                    break;
                case 10:
                    marker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.push_10));
                    break;
                case 11:
                    marker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.push_11));
                    break;
                default:
                    break;
            }
            // info window
            infoWindowOperation.show(alert);
            // center
            MapStatusUpdate mapStatusUpdate = MapStatusUpdateFactory.newLatLngZoom(alert.getLatLng(), 17f);
            baiduMap.animateMapStatus(mapStatusUpdate);
        }

        /**
         * BaiduMap.OnMarkerClickListener.onMarkerClick()
         */
        @Override
        public boolean onMarkerClick(Marker marker) {
            // Clicking the marker reopens the info window for the alert last passed to update;
            // returning true consumes the click.
            infoWindowOperation.show(alert);
            return true;
        }

        /**
         * BaiduMap.OnMapClickListener.onMapClick()
         */
        @Override
        public void onMapClick(LatLng latLng) {
            // A tap on empty map closes the info window.
            infoWindowOperation.dismiss();
        }

        /**
         * BaiduMap.OnMapClickListener.onMapPoiClick()
         */
        @Override
        public boolean onMapPoiClick(MapPoi mapPoi) {
            // Returning false leaves POI clicks unhandled here.
            return false;
        }
    }

    /**
     * R.id.view_alert_info
     */
    class InfoWindowOperation implements AppMainInfo.OnClickListener {
        /**
         * Wraps the info view that shows the terminal and alert. Its click handler closes the
         * window once an address is known, and otherwise starts an address lookup.
         */
        @InjectView(id = R.id.view_alert_info)
        private AppMainInfo infoView;

        public InfoWindowOperation(View v) {
            Inject.init(this, v);
            infoView.setOnClickListener(this);
        }

        public void show(AlertInquiryResult.Alert alert) {
            // The info view is filled from the fragment's current terminal and the given alert
            // before it is shown.
            infoView.updateFromAlert(terminal, alert);
            infoView.show();
        }

        public void dismiss() {
            infoView.dismiss();
        }

        /**
         * {@link AppMainInfo.OnClickListener#onClick(AppMainInfo)}
         */
        @Override
        public void onClick(AppMainInfo view) {
            // The first click on a point without an address starts a geocode lookup. Once the
            // address has been filled in, a further click closes the window.
            Point point = view.getPoint();
            if (point.isAvailableAddress()) {
                //has address, dismiss
                view.dismiss();
            } else {
                //no address, get it
                GeocodeRequest request = new GeocodeRequest(appMain);
                request.latitude = point.getLat();
                request.longitude = point.getLng();
                request.asyncExecute(new GeocodeCallback(appMain, view));
            }
        }

        /**
         * Required by the listener interface; scroll changes are ignored here.
         */
        @Override
        public void onScrollChanged() {
        }

        // Inner Class
        /**
         * fills in the address of the info window's point
         */
        class GeocodeCallback extends HttpCallback<GeocodeResult> {
            /**
             * Holds the view that started the lookup, so the result is written to that view's
             * point.
             */
            private AppMainInfo infoView;

            public GeocodeCallback(Context context, AppMainInfo infoView) {
                super(context);
                this.infoView = infoView;
            }

            @Override
            public void onSuccess(GeocodeResult data) {
                // The address is stored on the point first, so the update() call that follows
                // redraws the window with it.
                infoView.getPoint().address = data.address.description;
                infoView.update();
            }
        }
    }
}
