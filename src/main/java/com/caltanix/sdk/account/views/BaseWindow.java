/*
 * Base of every account window. The constructor inflates the named layout against the current
 * activity, show attaches it to the activity's content view, and dismiss detaches it and drops it
 * from WindowManager's stack. Subclasses wire their buttons in their constructors through find,
 * onClick and input, which look ids up by resource name at run time.
 */
package com.caltanix.sdk.account.views;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.caltanix.sdk.utils.ContextUtils;
import com.caltanix.sdk.utils.ResourceUtils;

/**
 * An account window: its layout, shown over the game's activity until it is dismissed. A
 * window's message view (fp__account_message), where its layout has one, shows the outcome of
 * what the player did.
 */
public abstract class BaseWindow {
    final WindowId id;
    protected View view;

    protected BaseWindow(WindowId id, String layoutName) {
        this.id = id;
        Activity act = ContextUtils.getCurrentActivity();
        // Inflated with a null parent, so the view stays unattached until show adds it.
        this.view = LayoutInflater.from(act).inflate(ResourceUtils.getLayoutId(act, layoutName), null);
    }

    void show() {
        ((ViewGroup) ContextUtils.getCurrentActivity().findViewById(android.R.id.content)).addView(view);
    }

    public void dismiss() {
        // The parent check lets dismiss run twice, or before show, without failing; the stack
        // removal still happens.
        if (view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        WindowManager.getInstance().remove(this);
    }

    /** Whether the player may close the window without an outcome. */
    protected boolean canBeClosedByUser() {
        return true;
    }

    /** Shows the account's current state again. */
    public void reload() {
    }

    /** The view of that id name. */
    protected <T extends View> T find(String idName) {
        return view.findViewById(ResourceUtils.getId(ContextUtils.getCurrentActivity(), idName));
    }

    protected void onClick(String idName, Runnable action) {
        find(idName).setOnClickListener(v -> action.run());
    }

    protected String input(String idName) {
        // Input is trimmed, so surrounding spaces never reach the account calls.
        return ((TextView) find(idName)).getText().toString().trim();
    }

    void showMessage(String message) {
        TextView messageView = find("fp__account_message");
        if (messageView != null) {
            messageView.setText(message);
        }
    }
}
