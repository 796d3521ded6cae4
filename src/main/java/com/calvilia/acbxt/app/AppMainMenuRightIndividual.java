/*
 * Drives the individual-user right menu as a grid with one cell per cached terminal plus a
 * trailing add cell. MyAdapter reloads the terminal list from CacheHelper on open and on updates.
 * One click handler serves every cell and chooses between registering a new tracker, confirming a
 * deletion and switching the current terminal. A long press turns on deleteMode, which makes
 * tracker cells wobble and sends taps to a confirm dialog; back or reopening the menu turns it
 * off. Deletion goes through DeleteListener and, for bound trackers, an unbind request whose
 * DeleteCallback removes the terminal locally on success.
 */
package com.calvilia.acbxt.app;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvilia.acbxt.R;
import com.calvilia.acbxt.cache.CacheHelper;
import com.calvilia.acbxt.cache.entity.Terminal;
import com.calvilia.acbxt.cache.entity.User;
import com.calvilia.acbxt.dialog.ConfirmDialog;
import com.calvilia.acbxt.net.HttpCallback;
import com.calvilia.acbxt.net.HttpResult;
import com.calvilia.acbxt.net.request.UnbindRequest;
import com.calvilia.inject.Inject;
import com.calvilia.inject.annotation.InjectView;

import java.util.List;

public class AppMainMenuRightIndividual extends AppMainMenuRight {
    @InjectView(id = R.id.app_main_menu_left_enterprise)
    private View enterpriseView;

    @InjectView(id = R.id.app_main_menu_left_gridview)
    private GridView gridView;
    private MyAdapter adapter;
    private boolean deleteMode = false;

    public AppMainMenuRightIndividual(AppMain appMain, View view) {
        super(appMain, view);
        Inject.init(this, view);
        // The layout holds both an enterprise view and this grid; this panel shows only the grid.
        gridView.setVisibility(View.VISIBLE);
        this.enterpriseView.setVisibility(View.GONE);
        adapter = new MyAdapter();
        gridView.setAdapter(adapter);
    }

    @Override
    public void onUpdate(Terminal terminal) {
        adapter.update();
    }

    @Override
    public void onBackPressed() {
        // Back first leaves delete mode and redraws to stop the wobble; only a second back closes
        // the menu.
        if (deleteMode) {
            deleteMode = false;
            adapter.notifyDataSetChanged();
        } else {
            appMain.slidingMenu.showContent();
        }
    }

    @Override
    public void onOpen() {
        deleteMode = false;
        adapter.update();
    }

    class MyAdapter extends BaseAdapter implements View.OnClickListener, View.OnLongClickListener {
        private List<Terminal> terminals;
        private RotateAnimation rotateAnimation;

        public MyAdapter() {
            // A rotation from -2 to 2 degrees about a point 46% across and down each cell,
            // reversed every 100 ms and repeated forever, gives the delete-mode wobble; this one
            // instance is shared by all tracker cells.
            rotateAnimation = new RotateAnimation(-2f, 2f, RotateAnimation.RELATIVE_TO_SELF, 0.46f,
                    RotateAnimation.RELATIVE_TO_SELF, 0.46f);
            rotateAnimation.setRepeatCount(RotateAnimation.INFINITE);
            rotateAnimation.setRepeatMode(RotateAnimation.REVERSE);
            rotateAnimation.setDuration(100);
            rotateAnimation.setInterpolator(new LinearInterpolator());
        }

        public void update() {
            terminals = CacheHelper.getInstance(appMain).findTerminalAll();
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // While terminals is null, before the first update(), the grid is empty and has no add
            // cell either; otherwise one extra cell follows the terminals, so 3 terminals give 4
            // cells.
            return terminals == null ? 0 : terminals.size() + 1;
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
                convertView = appMain.getLayoutInflater().inflate(R.layout.app_main_menu_right_individual_item,
                        parent, false);
            }
            ImageView avatarView = (ImageView) convertView.findViewById(R.id.app_main_menu_right_item_icon);
            ImageView deletedView = (ImageView) convertView.findViewById(R.id.app_main_menu_right_item_delete);
            ImageView selectedView = (ImageView) convertView.findViewById(R.id.app_main_menu_right_item_selected);
            TextView nameView = (TextView) convertView.findViewById(R.id.app_main_menu_right_item_name);
            TextView statusView = (TextView) convertView.findViewById(R.id.app_main_menu_right_item_status);
            if (position >= terminals.size()) {
                // trailing "add" cell
                avatarView.setImageResource(R.drawable.tracker_a);
                // A recycled view may come from a wobbling tracker cell, so its animation, tag and
                // long-press handler are reset; the null tag is how onClick recognises this cell.
                avatarView.clearAnimation();
                avatarView.setTag(null);
                avatarView.setOnClickListener(this);
                avatarView.setOnLongClickListener(null);
                deletedView.setVisibility(View.GONE);
                selectedView.setVisibility(View.GONE);
                nameView.setText("");
                statusView.setText("");
            } else {
                Terminal terminal = terminals.get(position);
                avatarView
                        .setImageResource(terminal.login == 1 ? R.drawable.tracker_s : R.drawable.tracker_n);
                avatarView.setTag(terminal);
                avatarView.setOnClickListener(this);
                avatarView.setOnLongClickListener(this);
                // In delete mode each tracker cell starts the shared animation; once delete mode
                // ends, the next redraw clears it.
                if (deleteMode) {
                    deletedView.setTag(terminal);
                    avatarView.startAnimation(rotateAnimation);
                    deletedView.setVisibility(View.VISIBLE);
                } else {
                    avatarView.clearAnimation();
                    deletedView.setVisibility(View.GONE);
                }
                selectedView.setVisibility(terminal.isSelected ? View.VISIBLE : View.GONE);
                nameView.setText(terminal.alias);
                // A terminal that is still binding shows the binding status whatever its login
                // value.
                if (terminal.isBinding)
                    statusView.setText(R.string.right_menu_status_binding);
                else if (terminal.login == 1)
                    statusView.setText(R.string.right_menu_status_online);
                else
                    statusView.setText(R.string.right_menu_status_offline);
            }
            return convertView;
        }

        @Override
        public void onClick(View view) {
            // A null tag means the add cell, which opens AppRegister with the login extra set to
            // true.
            if (view.getTag() == null) {
                Intent intent = new Intent(appMain, AppRegister.class);
                intent.putExtra("login", true);
                appMain.startActivity(intent);
            } else if (deleteMode) {
                new ConfirmDialog(appMain, R.string.dialog_sure_to_remove, R.string.dialog_clean_data,
                        true, new DeleteListener((Terminal) view.getTag())).show();
            } else {
                Terminal terminal = (Terminal) view.getTag();
                // A terminal that is still binding cannot be switched to; tapping the current
                // terminal just closes the menu.
                if (terminal.isBinding)
                    appMain.showLongToast(R.string.alert_binding_no_switch);
                else if (terminal.isSelected) {
                    appMain.slidingMenu.showContent();
                } else {
                    CacheHelper.getInstance(appMain).updateTerminalSwitch(terminal.tid);
                    appMain.startUpdateUi();
                    appMain.slidingMenu.showContent();
                }
            }
        }

        @Override
        public boolean onLongClick(View view) {
            // A long press on a tracker cell enters delete mode.
            deleteMode = true;
            notifyDataSetChanged();
            // Returning true consumes the press, so the click handler does not also run for it.
            return true;
        }

        class DeleteListener implements ConfirmDialog.OnClickListener {
            private Terminal terminal;

            public DeleteListener(Terminal terminal) {
                this.terminal = terminal;
            }

            @Override
            public void onClick(Dialog dialog, int which, boolean isCleanData) {
                // Only the positive button acts. Trial accounts are refused, and terminals still
                // binding are only removed from the cache. Any other terminal is unbound on the
                // server first, with flag 1 when the dialog reports isCleanData.
                if (which == Dialog.BUTTON_POSITIVE) {
                    if (CacheHelper.getInstance(appMain).findUser().type == User.TYPE_TRIAL) {
                        appMain.showLongToast(R.string.alert_trial_not_support);
                    } else if (terminal.isBinding) {
                        CacheHelper.getInstance(appMain).deleteTerminal(terminal.tid);
                        appMain.startUpdateUi();
                    } else {
                        UnbindRequest request = new UnbindRequest(appMain);
                        request.flag = isCleanData ? 1 : 0;
                        request.tmobile = terminal.mobile;
                        request.asyncExecute(new DeleteCallback(appMain, terminal));
                    }
                }
            }
        }

        class DeleteCallback extends HttpCallback<HttpResult> {
            private Terminal terminal;

            public DeleteCallback(Context context, Terminal terminal) {
                super(context);
                this.terminal = terminal;
            }

            @Override
            public void onSuccess(HttpResult data) {
                // The local delete and UI refresh happen only here, after the unbind request
                // succeeds.
                CacheHelper.getInstance(appMain).deleteTerminal(terminal.tid);
                appMain.startUpdateUi();
            }
        }
    }
}
