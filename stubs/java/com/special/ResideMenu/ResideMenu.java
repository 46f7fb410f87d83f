package com.special.ResideMenu;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the ResideMenu side-menu library (not the real library): a small working side menu
 * with only the members the app calls. It takes the activity's content into a FrameLayout, holds
 * the menu views behind it and, when a menu opens, scales the content and moves it aside so the
 * menu shows. A horizontal swipe opens or closes it; a tap on the moved content closes it.
 */
public class ResideMenu extends FrameLayout {

    public static final int DIRECTION_LEFT = 0;
    public static final int DIRECTION_RIGHT = 1;

    /**
     * Part of the screen's width the content moves aside by when a menu is open.
     */
    private static final float SHIFT = 0.6f;

    private final View[] mMenus = new View[2];
    private final List<View> mIgnoredViews = new ArrayList<View>();
    private final List<Integer> mDisabledDirections = new ArrayList<Integer>();
    private final int mTouchSlop;
    private View mContent;
    private OnMenuListener mMenuListener;
    private float mScaleValue = 0.5f;
    private boolean mOpened;
    private int mOpenDirection;

    private float mDownX, mDownY;
    private boolean mSwipeAllowed, mSwiping, mOnMovedContent;

    public ResideMenu(Context context) {
        super(context);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public interface OnMenuListener {
        void openMenu();

        void closeMenu();
    }

    public void setMenuListener(OnMenuListener listener) {
        mMenuListener = listener;
    }

    public void setBackground(int resId) {
        setBackgroundResource(resId);
    }

    public void setScaleValue(float scaleValue) {
        mScaleValue = scaleValue;
    }

    /**
     * Puts the activity's content (the decor view's first child) into this layout and this
     * layout in its place.
     */
    public void attachToActivity(Activity activity) {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        mContent = decor.getChildAt(0);
        decor.removeViewAt(0);
        addView(mContent, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        decor.addView(this, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Holds the menu of one side behind the content; it stays hidden until that menu opens.
     */
    public void addMenuView(View menu, int direction) {
        if (mMenus[direction] != null) {
            removeView(mMenus[direction]);
        }
        mMenus[direction] = menu;
        menu.setVisibility(View.GONE);
        addView(menu, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void addIgnoredView(View view) {
        mIgnoredViews.add(view);
    }

    public void clearIgnoredViewList() {
        mIgnoredViews.clear();
    }

    public void setSwipeDirectionDisable(int direction) {
        mDisabledDirections.add(direction);
    }

    public boolean isOpened() {
        return mOpened;
    }

    public void openMenu(int direction) {
        View menu = mMenus[direction];
        if (menu == null || mContent == null) {
            return;
        }
        for (View other : mMenus) {
            if (other != null) {
                other.setVisibility(other == menu ? View.VISIBLE : View.GONE);
            }
        }
        int width = getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
        int height = getHeight() > 0 ? getHeight() : getResources().getDisplayMetrics().heightPixels;
        mContent.setPivotX(direction == DIRECTION_LEFT ? 0 : width);
        mContent.setPivotY(height / 2f);
        mContent.setScaleX(mScaleValue);
        mContent.setScaleY(mScaleValue);
        mContent.setTranslationX((direction == DIRECTION_LEFT ? 1 : -1) * width * SHIFT);
        boolean wasOpened = mOpened;
        mOpened = true;
        mOpenDirection = direction;
        if (!wasOpened && mMenuListener != null) {
            mMenuListener.openMenu();
        }
    }

    public void closeMenu() {
        if (!mOpened) {
            return;
        }
        mContent.setScaleX(1f);
        mContent.setScaleY(1f);
        mContent.setTranslationX(0);
        for (View menu : mMenus) {
            if (menu != null) {
                menu.setVisibility(View.GONE);
            }
        }
        mOpened = false;
        if (mMenuListener != null) {
            mMenuListener.closeMenu();
        }
    }

    /**
     * Passes touches on to the views; a horizontal swipe that does not start on an ignored view
     * opens the menu of its side (unless that side is disabled) or closes an open menu, and a tap
     * on the moved content closes it.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            mDownX = ev.getRawX();
            mDownY = ev.getRawY();
            mSwiping = false;
            mSwipeAllowed = !isInIgnoredView(ev);
            Rect content = new Rect();
            if (mOpened) {
                mContent.getHitRect(content);
            }
            mOnMovedContent = mOpened && content.contains((int) ev.getX(), (int) ev.getY());
            break;
        case MotionEvent.ACTION_MOVE:
            float dx = ev.getRawX() - mDownX;
            float dy = ev.getRawY() - mDownY;
            if (!mSwiping && mSwipeAllowed && Math.abs(dx) > mTouchSlop && Math.abs(dx) > Math.abs(dy)) {
                mSwiping = true;
                MotionEvent cancel = MotionEvent.obtain(ev);
                cancel.setAction(MotionEvent.ACTION_CANCEL);
                super.dispatchTouchEvent(cancel);
                cancel.recycle();
            }
            break;
        case MotionEvent.ACTION_UP:
            if (mSwiping) {
                mSwiping = false;
                swipeEnded(ev.getRawX() - mDownX);
                return true;
            }
            if (mOnMovedContent) {
                closeMenu();
                return true;
            }
            break;
        default:
            break;
        }
        if (mSwiping || mOnMovedContent) {
            return true;
        }
        return super.dispatchTouchEvent(ev);
    }

    private void swipeEnded(float dx) {
        // A swipe to the right opens the left menu and closes the right one, and the other way.
        int direction = dx > 0 ? DIRECTION_LEFT : DIRECTION_RIGHT;
        if (mOpened) {
            if (direction != mOpenDirection) {
                closeMenu();
            }
        } else if (!mDisabledDirections.contains(direction)) {
            openMenu(direction);
        }
    }

    private boolean isInIgnoredView(MotionEvent ev) {
        Rect rect = new Rect();
        for (View view : mIgnoredViews) {
            if (view.getGlobalVisibleRect(rect) && rect.contains((int) ev.getRawX(), (int) ev.getRawY())) {
                return true;
            }
        }
        return false;
    }
}
