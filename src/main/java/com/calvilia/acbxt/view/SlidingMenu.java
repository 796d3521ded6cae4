package com.calvilia.acbxt.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.calvilia.acbxt.R;

/**
 * A content view over two menus: the menu (left) and the secondary menu (right), each inflated
 * from the layout the attributes app:contentView, app:menuView and app:secondaryMenuView name.
 * A horizontal swipe on the content slides it aside to show a menu (rightward: the menu,
 * leftward: the secondary menu), unless a view under the finger can scroll that way; a swipe back
 * or a tap on the uncovered strip of the content closes it. The show* calls change the state at
 * once.
 */
public class SlidingMenu extends ViewGroup {
	public interface OnOpenListener {
		void onOpen();
	}

	public interface OnCloseListener {
		void onClose();
	}

	private static final int STATE_CONTENT = 0;
	private static final int STATE_MENU = 1;
	private static final int STATE_SECONDARY = 2;
	/** Width of the content strip left visible beside an open menu. */
	private static final int BEHIND_OFFSET_DP = 60;

	private final View content;
	private final View menu;
	private final View secondaryMenu;
	private final int behindOffset;
	private final int touchSlop;

	private int state = STATE_CONTENT;
	private OnOpenListener secondaryOnOpenListener;
	private OnCloseListener onCloseListener;

	private boolean dragging;
	/** Left edge of the content while dragging. */
	private int dragLeft;
	private float downX;
	private float downY;
	private float lastX;

	public SlidingMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SlidingMenu);
		int contentLayout = a.getResourceId(R.styleable.SlidingMenu_contentView, 0);
		int menuLayout = a.getResourceId(R.styleable.SlidingMenu_menuView, 0);
		int secondaryMenuLayout = a.getResourceId(R.styleable.SlidingMenu_secondaryMenuView, 0);
		a.recycle();

		LayoutInflater inflater = LayoutInflater.from(context);
		menu = inflater.inflate(menuLayout, this, false);
		secondaryMenu = inflater.inflate(secondaryMenuLayout, this, false);
		content = inflater.inflate(contentLayout, this, false);
		// The content is added last, so it lies over the menus.
		addView(menu);
		addView(secondaryMenu);
		addView(content);
		showBehind(0);

		behindOffset = (int) (BEHIND_OFFSET_DP * getResources().getDisplayMetrics().density + 0.5f);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public View getContent() {
		return content;
	}

	public View getMenu() {
		return menu;
	}

	public View getSecondaryMenu() {
		return secondaryMenu;
	}

	public boolean isMenuShowing() {
		return state == STATE_MENU;
	}

	public boolean isSecondaryMenuShowing() {
		return state == STATE_SECONDARY;
	}

	public void showMenu() {
		setState(STATE_MENU);
	}

	public void showSecondaryMenu() {
		setState(STATE_SECONDARY);
	}

	public void showContent() {
		setState(STATE_CONTENT);
	}

	/**
	 * Called each time the secondary menu opens.
	 */
	public void setSecondaryOnOpenListner(OnOpenListener listener) {
		secondaryOnOpenListener = listener;
	}

	/**
	 * Called each time a menu closes, leaving the content alone on screen.
	 */
	public void setOnCloseListener(OnCloseListener listener) {
		onCloseListener = listener;
	}

	private void setState(int newState) {
		int old = state;
		state = newState;
		dragging = false;
		showBehind(newState == STATE_MENU ? 1 : newState == STATE_SECONDARY ? -1 : 0);
		requestLayout();
		if (old == newState) {
			return;
		}
		if (newState == STATE_SECONDARY && secondaryOnOpenListener != null) {
			secondaryOnOpenListener.onOpen();
		} else if (newState == STATE_CONTENT && onCloseListener != null) {
			onCloseListener.onClose();
		}
	}

	/**
	 * Shows only the menu the content uncovers when its left edge is at left (only the sign
	 * counts).
	 */
	private void showBehind(int left) {
		menu.setVisibility(left > 0 ? VISIBLE : INVISIBLE);
		secondaryMenu.setVisibility(left < 0 ? VISIBLE : INVISIBLE);
	}

	private int menuWidth() {
		return Math.max(0, getWidth() - behindOffset);
	}

	private int contentLeft(int state) {
		switch (state) {
		case STATE_MENU:
			return menuWidth();
		case STATE_SECONDARY:
			return -menuWidth();
		default:
			return 0;
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		setMeasuredDimension(width, height);
		int menuWidth = Math.max(0, width - behindOffset);
		int heightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
		content.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightSpec);
		menu.measure(MeasureSpec.makeMeasureSpec(menuWidth, MeasureSpec.EXACTLY), heightSpec);
		secondaryMenu.measure(MeasureSpec.makeMeasureSpec(menuWidth, MeasureSpec.EXACTLY), heightSpec);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		int height = b - t;
		int menuWidth = menu.getMeasuredWidth();
		menu.layout(0, 0, menuWidth, height);
		secondaryMenu.layout(width - menuWidth, 0, width, height);
		int left = dragging ? dragLeft : contentLeft(state);
		content.layout(left, 0, left + width, height);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			onDown(ev);
			// While a menu is open, the uncovered strip of the content belongs to this view.
			return state != STATE_CONTENT && isOnContent(ev.getX());
		case MotionEvent.ACTION_MOVE:
			if (!dragging) {
				startDrag(ev);
			}
			return dragging;
		default:
			return false;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			onDown(ev);
			return true;
		case MotionEvent.ACTION_MOVE:
			if (!dragging) {
				startDrag(ev);
			}
			if (dragging) {
				drag(ev.getX());
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (dragging) {
				// Settles on the nearest state.
				int half = menuWidth() / 2;
				setState(dragLeft > half ? STATE_MENU : dragLeft < -half ? STATE_SECONDARY : STATE_CONTENT);
			} else if (ev.getActionMasked() == MotionEvent.ACTION_UP && state != STATE_CONTENT
					&& isOnContent(ev.getX())) {
				showContent();
			}
			return true;
		default:
			return true;
		}
	}

	private void onDown(MotionEvent ev) {
		downX = lastX = ev.getX();
		downY = ev.getY();
		dragging = false;
	}

	private boolean isOnContent(float x) {
		return x >= content.getLeft() && x < content.getRight();
	}

	/**
	 * Starts a drag once the finger has moved past the touch slop, more across than down, and no
	 * view of the content under the finger can scroll that way.
	 */
	private void startDrag(MotionEvent ev) {
		float dx = ev.getX() - downX;
		float dy = ev.getY() - downY;
		if (Math.abs(dx) <= touchSlop || Math.abs(dx) <= Math.abs(dy)) {
			return;
		}
		if (state == STATE_CONTENT && canScroll(content, dx > 0 ? -1 : 1, (int) downX - content.getLeft(),
				(int) downY - content.getTop())) {
			return;
		}
		dragging = true;
		dragLeft = contentLeft(state);
		lastX = ev.getX();
		getParent().requestDisallowInterceptTouchEvent(true);
	}

	private void drag(float x) {
		int min = state == STATE_MENU ? 0 : -menuWidth();
		int max = state == STATE_SECONDARY ? 0 : menuWidth();
		dragLeft = Math.max(min, Math.min(max, dragLeft + (int) (x - lastX)));
		lastX = x;
		showBehind(dragLeft);
		content.offsetLeftAndRight(dragLeft - content.getLeft());
		invalidate();
	}

	/**
	 * Whether v, or a view of it under (x, y) (in v's coordinates), can scroll in direction
	 * (negative: towards its left).
	 */
	private static boolean canScroll(View v, int direction, int x, int y) {
		if (v instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) v;
			for (int i = group.getChildCount() - 1; i >= 0; i--) {
				View child = group.getChildAt(i);
				int cx = x + group.getScrollX() - child.getLeft();
				int cy = y + group.getScrollY() - child.getTop();
				if (child.getVisibility() == VISIBLE && cx >= 0 && cx < child.getWidth() && cy >= 0
						&& cy < child.getHeight() && canScroll(child, direction, cx, cy)) {
					return true;
				}
			}
		}
		if (v instanceof ViewPager) {
			ViewPager pager = (ViewPager) v;
			PagerAdapter adapter = pager.getAdapter();
			return adapter != null && (direction < 0 ? pager.getCurrentItem() > 0
					: pager.getCurrentItem() < adapter.getCount() - 1);
		}
		return v.canScrollHorizontally(direction);
	}
}
