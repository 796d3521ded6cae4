/*
 * Drives a right-hand sliding-menu panel that lists cached terminals, either grouped under
 * collapsible headers or, while the search box has text, as a flat filtered list. The panel hooks
 * (open, update, text change) feed MyAdapter, which copies the terminals from CacheHelper into a
 * locked snapshot and flattens them into shownTerminals, the rows the ListView draws. The groups
 * map outlives each rebuild and records which group ids are open, so expansion carries across
 * refreshes and searches. Tapping a member row makes it the current terminal in the cache, asks
 * AppMain to refresh its UI and closes the menu.
 */
package com.calvilia.acbxt.app;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.calvilia.acbxt.R;
import com.calvilia.acbxt.cache.CacheHelper;
import com.calvilia.acbxt.cache.entity.Terminal;
import com.calvilia.inject.Inject;
import com.calvilia.inject.annotation.InjectView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class AppMainMenuRightEnterprise extends AppMainMenuRight implements TextWatcher {
    @InjectView(id = R.id.app_main_menu_right_list)
    private ListView listView;
    @InjectView(id = R.id.app_main_menu_right_search_text)
    private EditText searchText;

    /**
     * Inject.init must run first because it fills listView and searchText from the given view; the
     * adapter then also serves as the row click handler.
     */
    public AppMainMenuRightEnterprise(AppMain context, View view) {
        super(context, view);
        Inject.init(this, view);
        adapter = new MyAdapter();
        listView.setAdapter(adapter);
        listView.setCacheColorHint(0);
        listView.setDividerHeight(0);
        listView.setScrollingCacheEnabled(true);
        listView.setOnItemClickListener(adapter);
        searchText.addTextChangedListener(this);
    }

    public MyAdapter adapter;

    @Override
    public void onUpdate(Terminal terminal) {
        // Any terminal change reloads the whole list from the cache; the terminal passed in is not
        // used.
        adapter.update();
    }

    @Override
    public void onOpen() {
        adapter.update();
    }

    @Override
    public void onClose() {
        // Hides the soft keyboard that the search box may have opened, using the box's window
        // token, when the menu closes.
        InputMethodManager im = (InputMethodManager) appMain.getSystemService(Context.INPUT_METHOD_SERVICE);
        im.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
    }

    @Override
    public void onBackPressed() {
        // Back only slides the menu shut; the search text and the open groups are kept.
        appMain.slidingMenu.showContent();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) { }

    /**
     * Runs after every edit, including clearing the box, which switches back to the grouped view;
     * only updateContents runs, so the snapshot from the last update() is filtered again rather
     * than reloaded.
     */
    @Override
    public void afterTextChanged(Editable s) {
        adapter.updateContents();
    }

    /**
     * One list row: either a group header (isHeader true, list holding its members, statusCount as
     * online/all) or a terminal row. status holds the localized online or offline string, which
     * bindView compares against to pick an icon.
     */
    class Item {
        public String name;
        public String mobile;
        public String owner;
        public String tid;
        public int group_id;
        public String statusCount;
        public int icon_type;
        public boolean isHeader = false;
        public boolean isOpen = false;
        public boolean isSelected = false;
        public String status;
        public List<Item> list;
    }

    @SuppressLint("UseSparseArrays")
    class MyAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
        /**
         * Snapshot of the cache's terminals; every read and write of it here happens inside
         * synchronized on this list.
         */
        private List<Terminal> terminals = new ArrayList<Terminal>();
        /**
         * Flattened rows in display order; a header is followed by its members only while its
         * group is open.
         */
        private List<Item> shownTerminals = new ArrayList<Item>();
        /**
         * Open group ids. The value is only a marker: 0L when opened by a tap, then replaced by
         * the current pass time in doAll so stale ids can be swept.
         */
        private Map<Integer, Long> groups = new HashMap<Integer, Long>();

        /**
         * Replaces the snapshot under the lock, then rebuilds the rows outside it; updateContents
         * locks again wherever it reads terminals.
         */
        public void update() {
            synchronized (terminals) {
                terminals.clear();
                terminals.addAll(CacheHelper.getInstance(appMain).findTerminalAll());
            }
            updateContents();
        }

        /**
         * Rebuilds shownTerminals from scratch and then tells the list to redraw; a blank or
         * whitespace-only query gives the grouped view.
         */
        public void updateContents() {
            shownTerminals.clear();
            String text = searchText.getText().toString().trim();
            if (text.length() == 0)
                doAll();
            else
                doSearch(text);
            notifyDataSetChanged();
        }

        /**
         * Starts a new header whenever a terminal's groupId differs from the previous one, so a
         * group gets a single header only when its terminals are adjacent: groups 2,2,5 give two
         * headers, while 2,5,2 give three.
         */
        private void doAll() {
            int groupId = -1;
            Item group = null;
            // Per-group counters, reset at each new header and written into that header as
            // online/all.
            int online = 0, all = 0;
            // Boxed once, so every open group stamped in this pass holds this same Long object;
            // the sweep below compares with !=, which is reference identity, and so keeps exactly
            // those entries.
            Long time = System.currentTimeMillis();
            synchronized (terminals) {
                for (Terminal terminal : terminals) {
                    if (groupId != terminal.groupId) {
                        group = new Item();
                        group.isHeader = true;
                        group.name = terminal.groupName;
                        group.list = new ArrayList<Item>();
                        group.group_id = terminal.groupId;
                        // An id already in groups marks this group as open; restamping it keeps it
                        // alive through the sweep.
                        if (groups.containsKey(group.group_id)) {
                            groups.put(group.group_id, time);
                            group.isOpen = true;
                        }
                        shownTerminals.add(group);
                        groupId = terminal.groupId;
                        online = 0;
                        all = 0;
                    }
                    Item item = new Item();
                    item.name = terminal.alias;
                    item.mobile = terminal.mobile;
                    item.owner = terminal.ownerMobile;
                    item.tid = terminal.tid;
                    item.icon_type = terminal.iconType;
                    item.isSelected = terminal.isSelected;
                    item.status = appMain.getString(terminal.login == 1 ? R.string.right_menu_status_online : R.string.right_menu_status_offline);
                    if (terminal.login == 1)
                        online++;
                    all++;

                    // Rewritten after each member, so the header ends with its group's totals; for
                    // example, 2 of 3 online gives 2/3. Groups with id 0 or below get no count.
                    if (groupId > 0)
                        group.statusCount = "" + online + "/" + all;
                    group.list.add(item);
                    // Members always go into group.list so the group can expand later. They appear on
                    // screen only if the group is open.
                    if (groups.containsKey(group.group_id)) {
                        shownTerminals.add(item);
                    }
                }
                // drop open groups that were not stamped with this pass's time (groups that no longer exist)
                Iterator<Integer> groupsKeys = groups.keySet().iterator();
                // Example: groups held {3, 7} and this pass met only group 3, so 7 still holds its
                // old marker and is removed.
                while (groupsKeys.hasNext()) {
                    if (groups.get(groupsKeys.next()) != time)
                        groupsKeys.remove();
                }

            }
        }

        /**
         * Case-sensitive substring match on mobile, alias or owner number. The results form a flat
         * list without headers and leave groups untouched, so the open groups reappear when the
         * query is cleared.
         */
        private void doSearch(String text) {
            synchronized (terminals) {
                for (Terminal terminal : terminals) {
                    if (terminal.mobile.indexOf(text) != -1 || terminal.alias.indexOf(text) != -1 || terminal.ownerMobile.indexOf(text) != -1) {
                        Item item = new Item();
                        item.name = terminal.alias;
                        item.mobile = terminal.mobile;
                        item.owner = terminal.ownerMobile;
                        item.tid = terminal.tid;
                        item.isSelected = terminal.isSelected;
                        item.icon_type = terminal.iconType;
                        item.status = appMain.getString(terminal.login == 1 ? R.string.right_menu_status_online : R.string.right_menu_status_offline);
                        shownTerminals.add(item);
                    }
                }
            }
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            Item terminal = shownTerminals.get(position);
            return terminal.isHeader ? 0 : 1;
        }

        @Override
        public int getCount() {
            return shownTerminals.size();
        }

        @Override
        public Object getItem(int position) {
            return shownTerminals.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        private void bindHeadView(View view, Item group) {
            ImageView imageView = (ImageView) view.findViewById(R.id.enterprise_image);
            imageView.setImageResource(group.isOpen ? R.drawable.bt_more_opened : R.drawable.bt_more);
            TextView name = (TextView) view.findViewById(R.id.enterprise_name);
            name.setText(group.name);
            TextView statusCount = (TextView) view.findViewById(R.id.enterprise_status_count);
            statusCount.setText(group.statusCount);
        }

        private void bindView(View view, Item terminal) {
            ImageView imageView = (ImageView) view.findViewById(R.id.enterprise_image);

            // The image pairs icon_type with online state; type 3 and any unlisted type fall to
            // the generic marker. Online is found by comparing the stored status text with the
            // online string, since Item keeps no login flag.
            switch (terminal.icon_type) {
                case 0:
                    if (terminal.status.equals(appMain.getString(R.string.right_menu_status_online)))
                        imageView.setImageResource(R.drawable.icontype_car);
                    else
                        imageView.setImageResource(R.drawable.icontype_car_offline);
                    break;
                case 1:
                    if (terminal.status.equals(appMain.getString(R.string.right_menu_status_online)))
                        imageView.setImageResource(R.drawable.icontype_moto);
                    else
                        imageView.setImageResource(R.drawable.icontype_moto_offline);
                    break;
                case 2:
                    if (terminal.status.equals(appMain.getString(R.string.right_menu_status_online)))
                        imageView.setImageResource(R.drawable.icontype_people);
                    else
                        imageView.setImageResource(R.drawable.icontype_people_offline);
                    break;
                case 4:
                    if (terminal.status.equals(appMain.getString(R.string.right_menu_status_online)))
                        imageView.setImageResource(R.drawable.icontype_police_car_online);
                    else
                        imageView.setImageResource(R.drawable.icontype_police_car_offline);
                    break;
                case 5:
                    if (terminal.status.equals(appMain.getString(R.string.right_menu_status_online)))
                        imageView.setImageResource(R.drawable.icontype_police_moto_online);
                    else
                        imageView.setImageResource(R.drawable.icontype_police_moto_offline);
                    break;
                default:
                    if (terminal.status.equals(appMain.getString(R.string.right_menu_status_online)))
                        imageView.setImageResource(R.drawable.marker_gpsvalid);
                    else
                        imageView.setImageResource(R.drawable.marker_gpsvalid_offline);
                    break;
            }

            imageView = (ImageView) view.findViewById(R.id.enterprise_selected);
            // INVISIBLE rather than GONE keeps the row's layout the same whether or not the mark
            // shows.
            imageView.setVisibility(terminal.isSelected ? View.VISIBLE : View.INVISIBLE);
            TextView name = (TextView) view.findViewById(R.id.enterprise_name);
            name.setText(terminal.name);
            TextView mobile = (TextView) view.findViewById(R.id.enterprise_mobile);
            mobile.setText(appMain.getString(R.string.corp_tracker_number, terminal.mobile));
            TextView owner = (TextView) view.findViewById(R.id.enterprise_owner);
            owner.setText(appMain.getString(R.string.corp_own_number, terminal.owner));
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            Item item = shownTerminals.get(position);
            if (view == null) {
                // Inflated without a parent, from the layout matching the row type, in line with
                // getItemViewType.
                view = appMain.getLayoutInflater().inflate(item.isHeader ? R.layout.app_main_menu_right_enterprise_head : R.layout.app_main_menu_right_enterprise_item, null, false);
            }
            if (item.isHeader) {
                bindHeadView(view, item);
            } else {
                bindView(view, item);
            }
            return view;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Item item = (Item) adapter.getItem(position);
            if (item.isHeader) {
                // Closing removes exactly this group's member objects from the rows, since Item
                // defines no equals of its own and removeAll therefore matches by identity.
                if (item.isOpen) {
                    item.isOpen = false;
                    groups.remove(item.group_id);
                    shownTerminals.removeAll(item.list);
                } else {
                    // 0L only marks the group as open until the next doAll restamps it; members
                    // are inserted right after the header at position + 1.
                    item.isOpen = true;
                    groups.put(item.group_id, 0L);
                    shownTerminals.addAll(position + 1, item.list);
                }
                notifyDataSetChanged();
            } else {
                // Tapping the current terminal does nothing, and the menu stays open.
                if (item.isSelected)
                    return;
                // Clears the selection of every row on screen (a search result has no headers) and
                // in every group reachable through a header on screen, so at most one row stays marked.
                for (Item i : shownTerminals) {
                    i.isSelected = false;
                    if (i.isHeader) {
                        for (Item j : i.list)
                            j.isSelected = false;
                    }
                }
                item.isSelected = true;
                notifyDataSetChanged();
                // Stores the choice in the cache by tid before AppMain refreshes and the menu
                // slides closed.
                CacheHelper.getInstance(appMain).updateTerminalSwitch(item.tid);
                appMain.startUpdateUi();
                appMain.slidingMenu.showContent();
            }
        }
    }
}
