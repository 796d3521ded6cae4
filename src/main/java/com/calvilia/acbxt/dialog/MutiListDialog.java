/*
 * Shows a multi-select list dialog with OK and cancel buttons over a caller-supplied list of Item
 * objects. Tapping a row toggles its selected flag in place. When select-all mode is on, row 0
 * controls and mirrors all the other rows. The dialog is its own item-click and button listener.
 * On OK or cancel it dismisses and hands the same list, with its updated flags, to the optional
 * listener. A layout listener caps the list's width and height against the screen.
 */
package com.calvilia.acbxt.dialog;

import android.app.Dialog;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.calvilia.acbxt.R;

import java.util.List;

public class MutiListDialog<T> extends Dialog implements AdapterView.OnItemClickListener, View.OnClickListener {

    /**
     * which is Dialog.BUTTON_POSITIVE for the OK button and Dialog.BUTTON_NEGATIVE for the cancel
     * button.
     */
    public interface OnClickListener<T> {
        /**
         * items is the very list passed to the constructor, so its flags reflect every toggle
         * made, whichever button was pressed.
         */
        public void onClick(Dialog dialog, int which, List<Item<T>> items);
    }

    /**
     * Plain holder: the dialog reads displayName for the row text and flips selected on each tap;
     * value is carried through for the caller.
     */
    public static class Item<T> {
        private boolean selected;
        private String displayName;
        private T value;

        public boolean isSelected() {
            return selected;
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
        }

        public String getDisplayName() {
            return displayName;
        }

        public void setDisplayName(String displayName) {
            this.displayName = displayName;
        }

        public T getValue() {
            return value;
        }

        public void setValue(T value) {
            this.value = value;
        }
    }

    class MyAdapter extends BaseAdapter {
        private LayoutInflater mLayoutInflater;

        public MyAdapter() {
            // getContext() is the enclosing dialog's context; the adapter reads the outer items
            // field on every call.
            mLayoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return items.size();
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
            View view = convertView;
            if (view == null) {
                view = mLayoutInflater.inflate(R.layout.dialog_mutilist_item, parent, false);
            }

            ImageView iv = (ImageView) view.findViewById(R.id.dialgo_item_selected);
            // Both branches set the image because a recycled row may still show the previous row's
            // check state.
            if (items.get(position).isSelected()) {
                iv.setImageResource(R.drawable.muti_checked);
            } else {
                iv.setImageResource(R.drawable.muti_unchecked);
            }

            TextView data = (TextView) view.findViewById(R.id.dialgo_item_data);
            data.setText(items.get(position).getDisplayName());

            return view;
        }
    }

    private OnClickListener<T> listener;
    private TextView titleView;
    private ListView listView;
    private List<Item<T>> items;
    private MyAdapter adapter;
    private boolean isSelectedAllAble;

    /**
     * Builds the view and wires the row and button clicks; items, listener, title and adapter are
     * filled in by the public constructor.
     */
    private MutiListDialog(Context context) {
        super(context, R.style.MyDialog);
        setContentView(R.layout.dialog_mutilist);

        isSelectedAllAble = false;
        listView = (ListView) findViewById(R.id.dialog_list);
        listView.setOnItemClickListener(this);
        ViewTreeObserver vto = listView.getViewTreeObserver();
        // The listener runs on every layout pass and only shrinks the list: width to the screen
        // minus 80dp, height to two thirds of the screen. For example, 1080x1920 at density 3
        // gives 840x1280.
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
                int max_width = dm.widthPixels - (int) (80 * dm.density + 0.5f);
                if (listView.getMeasuredWidth() > max_width) {
                    listView.getLayoutParams().width = max_width;
                }

                int max_height = dm.heightPixels * 2 / 3;
                if (listView.getMeasuredHeight() > max_height) {
                    listView.getLayoutParams().height = max_height;
                }
            }
        });

        findViewById(R.id.dialog_ok).setOnClickListener(this);
        findViewById(R.id.dialog_cancel).setOnClickListener(this);
    }

    public MutiListDialog(Context context, String title, List<Item<T>> items, OnClickListener<T> listener) {
        this(context);

        titleView = (TextView) findViewById(R.id.dialog_title);
        titleView.setText(title);

        this.listener = listener;
        // The list is stored by reference, not copied, so toggles change the caller's Item objects
        // directly.
        this.items = items;
        adapter = new MyAdapter();
        listView.setAdapter(adapter);
    }

    public void setTitleCenter() {
        titleView.setGravity(Gravity.CENTER);
    }

    public void setListViewHeight() {
        // Sets a fixed 500 px height; the layout listener can still lower it if 500 exceeds two
        // thirds of the screen.
        listView.getLayoutParams().height = 500;
    }

    public void setSelectedAll(boolean isSelectedAllAble) {
        // Takes effect from the next tap only; existing flags are not recomputed.
        this.isSelectedAllAble = isSelectedAllAble;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (isSelectedAllAble) {
            // The first item acts as "select all"
            if (position == 0) {
                // Row 0's new state is the inverse of its current one and is applied to every
                // item, row 0 included.
                boolean isSelected = !items.get(position).isSelected();
                for (Item<?> item : items) {
                    item.setSelected(isSelected);
                }
            } else {
                Item<?> item = items.get(position);
                item.setSelected(!item.isSelected());

                // After a row is checked, row 0 turns on only if rows 1..n-1 are all checked. With
                // rows [all, a, b, c] where a and b are on, checking c turns row 0 on. Unchecking
                // any row always turns row 0 off.
                if (item.isSelected()) {
                    items.get(0).setSelected(true);
                    for (int i = 1; i < items.size(); i++) {
                        if (!items.get(i).isSelected()) {
                            items.get(0).setSelected(false);
                            break;
                        }
                    }
                } else {

                    items.get(0).setSelected(false);
                }

            }
        } else {
            // Without select-all, every row, including row 0, is an independent toggle.
            items.get(position).setSelected(!items.get(position).isSelected());
        }

        // Rows are redrawn from the updated flags; a single tap can change many rows at once.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        // The dialog is dismissed before reporting. Only OK and cancel are wired to this handler,
        // so any id other than OK reports BUTTON_NEGATIVE.
        dismiss();
        if (v.getId() == R.id.dialog_ok) {
            if (listener != null) {
                listener.onClick(this, Dialog.BUTTON_POSITIVE, items);
            }
        } else {
            if (listener != null) {
                listener.onClick(this, Dialog.BUTTON_NEGATIVE, items);
            }
        }
    }
}
