/*
 * Single instance keeping the open windows on a deque whose head is the top. The show methods push
 * a new window and attach it, and a window's dismiss calls back into remove, so the stack and the
 * screen stay in step. Outcome handlers either close everything (login, logout), unwind to a
 * window kind, or route a message to the top window.
 */
package com.caltanix.sdk.account.views;

import com.caltanix.sdk.CGError;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;

/**
 * The stack of account windows over the game: each show opens a window on top; an outcome
 * closes the windows it ends, or shows its message in the top window.
 */
public class WindowManager {
    private static final WindowManager instance = new WindowManager();
    /**
     * Head is the newest window; push and peek both work on it.
     */
    private final Deque<BaseWindow> stack = new ArrayDeque<>();

    public static WindowManager getInstance() {
        return instance;
    }

    private void open(BaseWindow window) {
        stack.push(window);
        window.show();
    }

    void remove(BaseWindow window) {
        // Removes that exact window wherever it sits, not only at the head; a window not in the
        // deque is ignored.
        stack.remove(window);
    }

    private boolean inStack(WindowId id) {
        for (BaseWindow window : stack) {
            if (window.id == id) {
                return true;
            }
        }
        return false;
    }

    private void closeAll() {
        // Iterates over a copy because each dismiss removes from the stack, which would break
        // iteration over the deque itself.
        for (BaseWindow window : new ArrayList<>(stack)) {
            window.dismiss();
        }
    }

    /**
     * Closes the window of that id with the windows opened over it; the window left on top shows
     * the state they left.
     */
    private void close(WindowId id) {
        // Each pass dismisses the top, which removes it, until no window of that id remains. For
        // example, with MainLogin, Bind, Email from the bottom, close(Bind) dismisses Email, then
        // Bind, and reloads MainLogin.
        while (inStack(id)) {
            stack.peek().dismiss();
        }
        if (!stack.isEmpty()) {
            stack.peek().reload();
        }
    }

    private void message(String message) {
        BaseWindow top = stack.peek();
        // With no window open the message is dropped.
        if (top != null) {
            top.showMessage(message);
        }
    }

    public void showLogin() {
        open(new MainLoginWindow());
    }

    public void showEmailAccount() {
        open(new EmailWindow());
    }

    public void showMobilelAccount() {
        open(new MobileWindow());
    }

    public void showBind() {
        open(new BindWindow());
    }

    public void showUserCenter() {
        open(new UserCenterWindow());
    }

    public void showSwitchAccount() {
        open(new SwitchAccountWindow());
    }

    public void showChangePassword() {
        open(new ChangePasswordWindow());
    }

    public void showResetPassword() {
        open(new ResetPasswordWindow());
    }

    public void showAccountMismatch() {
        open(new AccountMismatchWindow());
    }

    public void showSwitchToBoundAccount() {
        open(new SwitchToBoundAccountWindow());
    }

    public int getStackSize() {
        return stack.size();
    }

    public boolean isMainLoginInStack() {
        return inStack(WindowId.MainLogin);
    }

    public boolean isUserCenterInStack() {
        return inStack(WindowId.UserCenter);
    }

    public boolean isResetPasswordInStack() {
        return inStack(WindowId.ResetPassword);
    }

    public boolean isChangePasswordInStack() {
        return inStack(WindowId.ChangePassword);
    }

    public void onLoginSuccess() {
        closeAll();
    }

    public void onLoginError(CGError error) {
        // Errors appear as the error's JSON text in the top window's message view.
        message(error.toJsonString());
    }

    public void onLogout() {
        closeAll();
    }

    public void onBindAccountSuccess() {
        close(WindowId.Bind);
    }

    public void onBindAccountError(CGError error) {
        message(error.toJsonString());
    }

    public void onResetPasswordPending(String fpid) {
        // Closing first means the message lands on the window that was under the reset window.
        close(WindowId.ResetPassword);
        message("A password reset mail was sent for " + fpid);
    }

    public void onResetPasswordError(CGError error) {
        message(error.toJsonString());
    }

    public void onChangePasswordPending(String fpid) {
        close(WindowId.ChangePassword);
        message("The password of " + fpid + " was changed");
    }

    public void onChangePasswordError(CGError error) {
        message(error.toJsonString());
    }

    /** The windows are views of the game's activity, which keeps them while it is paused. */
    public void onPause() {
    }

    public void onResume() {
        // Reload runs on every window, top to bottom, not only the top one.
        for (BaseWindow window : stack) {
            window.reload();
        }
    }
}
