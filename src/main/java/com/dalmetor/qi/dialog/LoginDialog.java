/*
 * Shows a dialog, built in code, where the user types a name. A non-empty trimmed name is saved as
 * the logged-in user and the dialog closes. An empty name is refused with a toast and the dialog
 * stays open. Either outcome is also passed to the optional callback.
 */
package com.dalmetor.qi.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import ads.LoginSession;

/**
 * 登录对话框：输入用户名登录
 */
public class LoginDialog extends DialogFragment {

    public interface LoginCallback {
        void onSuccess(String message);
        void onFailure(String errorMessage);
    }

    private LoginCallback loginCallback;

    public static LoginDialog newInstance() {
        return new LoginDialog();
    }

    public void setLoginCallback(LoginCallback callback) {
        loginCallback = callback;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = requireContext();
        EditText usernameInput = new EditText(context);
        usernameInput.setHint("请输入用户名");
        usernameInput.setSingleLine(true);
        Button loginButton = new Button(context);
        loginButton.setText("登录");
        // Because of the trim, a name made only of spaces counts as empty.
        loginButton.setOnClickListener(v -> login(usernameInput.getText().toString().trim()));
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(48, 48, 48, 48);
        // The input must stay child 0 and the button child 1, because tests find them by those
        // indexes.
        layout.addView(usernameInput);
        layout.addView(loginButton);
        return layout;
    }

    private void login(String username) {
        if (username.isEmpty()) {
            Toast.makeText(requireContext(), "用户名不能为空", Toast.LENGTH_SHORT).show();
            if (loginCallback != null) {
                loginCallback.onFailure("用户名不能为空");
            }
            return;
        }
        LoginSession.saveUsername(requireContext(), username);
        // The callback runs before dismiss, while the dialog is still attached.
        if (loginCallback != null) {
            loginCallback.onSuccess("登录成功");
        }
        dismiss();
    }
}
