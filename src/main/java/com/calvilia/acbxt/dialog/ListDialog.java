/*
 * Shows a single-choice list dialog with a title, and reports which row was tapped. The overloaded
 * constructors turn title and item resource ids into strings and funnel into one constructor,
 * which sets the title and installs the adapter. The private constructor adds a layout listener
 * that caps the list's size against the screen. The injected item-click handler dismisses the
 * dialog and passes the tapped position to the optional listener. mListView and titleView are read
 * right after super(...) returns, so they must already be bound by then.
 */
package com.calvilia.acbxt.dialog;

import android.app.Dialog;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.calvilia.acbxt.R;
import com.calvilia.inject.annotation.InjectDialog;
import com.calvilia.inject.annotation.InjectItemClick;
import com.calvilia.inject.annotation.InjectView;

@InjectDialog(layout = R.layout.dialog_list)
public class ListDialog extends com.calvilia.inject.app.InjectDialog {
    /**
     * which is the zero-based position of the tapped row in the data array.
     */
    public interface OnClickListener {
        public void onClick(Dialog dialog, int which);
    }

    @InjectView(id = R.id.dialog_list)
    private ListView mListView;

    @InjectView(id = R.id.dialog_title)
    private TextView titleView;
    private OnClickListener listener;

    /**
     * Every public constructor reaches this one first, so the size cap is in place before any
     * adapter is set.
     */
    private ListDialog(Context context) {
        super(context, R.style.MyDialog);

        ViewTreeObserver vto = mListView.getViewTreeObserver();
        // The listener is never removed, so it runs on every layout pass of the list; it only ever
        // shrinks the width or height, never restores them.
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
                // Leaves 80dp of horizontal room, rounded to pixels: on a 1080 px wide screen at
                // density 3, 80*3+0.5 = 240.5 truncates to 240, so max_width is 840.
                int max_width = dm.widthPixels - (int) (80 * dm.density + 0.5f);
                if (mListView.getMeasuredWidth() > max_width) {
                    mListView.getLayoutParams().width = max_width;
                }

                // Integer math on the full screen height: 1920 px gives 1920*2/3 = 1280 px.
                int max_height = dm.heightPixels * 2 / 3;
                if (mListView.getMeasuredHeight() > max_height) {
                    mListView.getLayoutParams().height = max_height;
                }
            }
        });
    }

    public ListDialog(Context context, String title, String[] data, int selected) {
        this(context);

        titleView.setText(title);
        // selected is the index of the row that shows the marker; a value outside
        // 0..data.length-1, such as -1, marks no row.
        MyAdapter myAdapter = new MyAdapter(data, selected);
        mListView.setAdapter(myAdapter);
    }

    public ListDialog(Context context, int title, int data, int selected) {
        // Both title and items come from resources here; the other overloads mix a resource id
        // with a plain value.
        this(context, context.getString(title), context.getResources().getStringArray(data), selected);
    }

    public ListDialog(Context context, int title, String[] data, int selected) {
        this(context, context.getString(title), data, selected);
    }

    public ListDialog(Context context, String title, int data, int selected) {
        this(context, title, context.getResources().getStringArray(data), selected);
    }

    public ListDialog(Context context, String title, String[] data, int selected, OnClickListener listener) {
        this(context, title, data, selected);
        // Set after chaining, so a dialog built without a listener just dismisses on a tap.
        this.listener = listener;
    }

    public ListDialog(Context context, int title, int data, int selected, OnClickListener listener) {
        this(context, context.getString(title), context.getResources().getStringArray(data), selected, listener);
    }

    public ListDialog(Context context, int title, String[] data, int selected, OnClickListener listener) {
        this(context, context.getString(title), data, selected, listener);
    }

    public ListDialog(Context context, String title, int data, int selected, OnClickListener listener) {
        this(context, title, context.getResources().getStringArray(data), selected, listener);
    }

    class MyAdapter extends BaseAdapter {
        private LayoutInflater mLayoutInflater;

        private String[] mData;
        private int mSelected;

        public MyAdapter(String[] data, int selected) {
            // getContext() is the enclosing dialog's context, so the adapter must be created
            // inside a live ListDialog.
            this.mLayoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.mData = data;
            this.mSelected = selected;
        }

        @Override
        public int getCount() {
            return mData.length;
        }

        @Override
        public Object getItem(int position) {
            // Rows carry no item objects or ids; the click handler works from the position alone.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                view = mLayoutInflater.inflate(R.layout.dialog_list_item, parent, false);
            }

            // Both branches set visibility because a recycled convertView may still show the
            // marker from an earlier row.
            if (position == mSelected) {
                view.findViewById(R.id.dialgo_item_selected).setVisibility(View.VISIBLE);
            } else {
                view.findViewById(R.id.dialgo_item_selected).setVisibility(View.GONE);
            }

            TextView data = (TextView) view.findViewById(R.id.dialgo_item_data);
            data.setText(mData[position]);

            return view;
        }
    }

    @InjectItemClick(id = R.id.dialog_list)
    public void actionItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The dialog is dismissed before the listener runs, so the listener sees it already
        // closing.
        dismiss();

        if (listener != null) {
            listener.onClick(this, position);
        }
    }
}
