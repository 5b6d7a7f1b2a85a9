/*
 * Email and password sign-in screen for cloud sync. submitLogin checks the fields and the network,
 * then performLogin runs the credential check on a background thread. handleLoginResponse maps the
 * returned code, on the UI thread, to stored sync settings and a toast. On success the credentials
 * and button flags are saved, a sync starts and the activity finishes with RESULT_OK. Signup is
 * opened through an activity-result launcher; if it returns RESULT_OK, a sync starts and this
 * screen closes as well.
 */
package com.selnevik.historytimeline.Sync;

import app.prefs.AppPreferences;
import app.prefs.AppUtils;
import app.prefs.KeyboardUtils;

import app.sync.HistorySync;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AppCompatActivity;

import androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult;

import kotlin.Unit;

import com.selnevik.historytimeline.R;
import com.selnevik.historytimeline.UIHelp.ClickTouchListener;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class Login extends AppCompatActivity {
    private EditText emailField;

    /**
     * Created in the constructor, since activity-result launchers have to be registered before the
     * activity is started; it receives the result from Signup.
     */
    private final ActivityResultLauncher<Intent> resultLauncher;
    private EditText passwordField;
    private TextView loginButton;
    public final AppPreferences getPrefs() {
        return this.prefs;
    }

    private TextView signupButton;
    /**
     * Null until onCreate runs; each use checks for null.
     */
    private AppPreferences prefs;

    public static void handleActivityResult(Login login, ActivityResult activityResult) {
        onLoginResult(login, activityResult);
    }

    /**
     * Only RESULT_OK from the launched screen counts. Any other result, such as backing out,
     * leaves this screen open with nothing started.
     */
    private static final void onLoginResult(Login login, ActivityResult activityResult) {
        Intrinsics.checkNotNullParameter(login, "this$0");
        if (activityResult.getResultCode() == RESULT_OK) {
            HistorySync historySync = new HistorySync(login);
            historySync.startSync(true);
            login.finish();
        }
    }

    /**
     * loginWithHashCheck runs off the UI thread via runInBackground. Its result comes back through
     * runOnUiThread because handleLoginResponse shows toasts and may finish the activity.
     */
    private final void performLogin(final String email, final String password) {
        final class LoginTask extends Lambda implements Function0 {
            private static final void onResult(Login login, int code, String email, String password) {
                Intrinsics.checkNotNullParameter(login, "this$0");
                Intrinsics.checkNotNullParameter(email, "$email");
                Intrinsics.checkNotNullParameter(password, "$password");
                login.handleLoginResponse(code, email, password);
            }

            @Override
            public Object invoke() {
                attemptLogin();
                return Unit.INSTANCE;
            }

            public final void attemptLogin() {
                AppPreferences appPreferences = Login.this.getPrefs();
                if (appPreferences != null) {
                    // The email is stored before the result is known. Codes 1 and 2 later call
                    // clearSyncSettings, while the other failure codes leave the stored email in
                    // place.
                    appPreferences.setSyncEmail(email);
                }
                int result = new HistorySync(Login.this).loginWithHashCheck(email, password);
                Login login = Login.this;
                login.runOnUiThread(() -> onResult(login, result, email, password));
            }

            LoginTask() {
                super(0);
            }
        }
        AppUtils.INSTANCE.runInBackground(new LoginTask());
    }

    /**
     * Maps the result code: 0 saves the credentials, starts a sync and finishes with RESULT_OK; 1
     * and 2 both show the L_ERROR message and clear the sync settings; 3 shows the blocked message
     * and changes no setting; any other value, or null, shows the failure toast and turns sync
     * off. For example, code 3 keeps the email stored by attemptLogin.
     */
    public final void handleLoginResponse(Integer code, final String email, final String password) {
        Intrinsics.checkNotNullParameter(email, "email");
        Intrinsics.checkNotNullParameter(password, "password");
        AppPreferences appPreferences = this.prefs;
        if (code != null && code.intValue() == 0) {
            onLoginSuccess(email, password);
            finishWithResult();
        } else if (code == null || code.intValue() != 1) {
            if (code == null || code.intValue() != 2) {
                if (code == null || code.intValue() != 3) {
                    showLoginFailedToast();
                    if (appPreferences != null) {
                        appPreferences.setSyncEnabled(false);
                    }
                } else {
                    showBlockedToast();
                }
            } else {
                showUnknownEmailToast();
                if (appPreferences != null) {
                    appPreferences.clearSyncSettings();
                }
            }
        } else {
            showWrongPasswordToast();
            if (appPreferences != null) {
                appPreferences.clearSyncSettings();
            }
        }
    }

    /**
     * Saves the working credentials and turns on sync and the add and edit buttons, then hides the
     * keyboard and starts a sync. With no prefs, only the keyboard and sync steps run.
     */
    private final void onLoginSuccess(String email, String password) {
        AppPreferences appPreferences = this.prefs;
        if (appPreferences != null) {
            appPreferences.setSyncEmail(email);
            appPreferences.setSyncEnabled(true);
            appPreferences.setSyncPassword(password);
            appPreferences.setShowAddButton(true);
            appPreferences.setShowEditButton(true);
        }
        KeyboardUtils.INSTANCE.hideKeyboard(this, this.emailField);
        HistorySync historySync = new HistorySync(this);
        historySync.startSync(true);
    }

    private final void showWrongPasswordToast() {
        Toast.makeText(this, getString(R.string.L_ERROR), Toast.LENGTH_LONG).show();
    }

    private final void showBlockedToast() {
        Toast.makeText(this, getString(R.string.USER_BLOCKED_POLICY), Toast.LENGTH_LONG).show();
    }

    private final void showLoginFailedToast() {
        Toast.makeText(this, getString(R.string.LOGIN_FAILED), Toast.LENGTH_LONG).show();
    }

    private final void showUnknownEmailToast() {
        Toast.makeText(this, getString(R.string.L_ERROR), Toast.LENGTH_LONG).show();
    }

    /**
     * Both buttons use ClickTouchListener with the same normal and pressed drawables, and pass it
     * a Function1 whose argument is ignored.
     */
    private final void setupButtons() {
        View view = this.loginButton;
        if (view != null) {
            final class LoginClick extends Lambda implements Function1 {
                public final void onClick(Object obj) {
                    Login.onLoginClick(Login.this);
                }

                @Override
                public Object invoke(Object obj) {
                    onClick(obj);
                    return Unit.INSTANCE;
                }

                LoginClick() {
                    super(1);
                }
            }
            view.setOnTouchListener(new ClickTouchListener(new LoginClick(), R.drawable.btn_login, R.drawable.btn_login_pressed));
        }
        View view2 = this.signupButton;
        if (view2 != null) {
            final class SignupClick extends Lambda implements Function1 {
                public final void onClick(Object obj) {
                    Login.onSignupClick(Login.this);
                }

                @Override
                public Object invoke(Object obj) {
                    onClick(obj);
                    return Unit.INSTANCE;
                }

                SignupClick() {
                    super(1);
                }
            }
            view2.setOnTouchListener(new ClickTouchListener(new SignupClick(), R.drawable.btn_login, R.drawable.btn_login_pressed));
        }
    }

    private final void bindViews() {
        this.emailField = (EditText) findViewById(R.id.emailField);
        this.passwordField = (EditText) findViewById(R.id.passwordField);
        this.loginButton = (TextView) findViewById(R.id.submitButton);
        this.signupButton = (TextView) findViewById(R.id.signupButton);
    }

    public static final void onSignupClick(Login login) {
        login.openSignup();
    }

    public static final void onLoginClick(Login login) {
        login.submitLogin();
    }

    private final void openSignup() {
        this.resultLauncher.launch(new Intent(this, Signup.class));
    }

    /**
     * Checks run in order: email, then password, then network. Only the first failure is shown, as
     * a short toast, and performLogin starts only when all three pass.
     */
    private final void submitLogin() {
        String str;
        String str2;
        EditText editText = this.emailField;
        String email = String.valueOf(editText != null ? editText.getText() : null);
        EditText editText2 = this.passwordField;
        String password = String.valueOf(editText2 != null ? editText2.getText() : null);
        AppUtils appUtils = AppUtils.INSTANCE;
        if (!appUtils.isNotEmpty(email)) {
            str2 = getString(R.string.PLEASE_ENTER_YOUR_EMAIL);
        } else if (!appUtils.isNotEmpty(password)) {
            str2 = getString(R.string.PLEASE_ENTER_A_PASSWORD);
        } else if (!appUtils.isNetworkAvailable(this)) {
            str = getString(R.string.NO_INTERNET_CONNECTION);
            Toast.makeText(this, str, Toast.LENGTH_SHORT).show();
            return;
        } else {
            performLogin(email, password);
            return;
        }
        str = str2;
        Toast.makeText(this, str, Toast.LENGTH_SHORT).show();
    }

    /**
     * Returns RESULT_OK, with the intent this screen was started with, to the screen that launched
     * it.
     */
    private final void finishWithResult() {
        setResult(RESULT_OK, getIntent());
        finish();
    }

    /**
     * prefs is created before the buttons are wired, so clicks that reach performLogin find it
     * set; views are bound before setupButtons reads them.
     */
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_login);
        this.prefs = new AppPreferences(this);
        bindViews();
        setupButtons();
        EditText editText = this.emailField;
        if (editText != null) {
            editText.requestFocus();
        }
        KeyboardUtils.INSTANCE.hideKeyboard(this, this.emailField);
    }

    /**
     * Registering in the constructor makes the launcher ready before onCreate. Its callback goes
     * through handleActivityResult to onLoginResult.
     */
    public Login() {
        ActivityResultLauncher<Intent> registerForActivityResult = registerForActivityResult(new StartActivityForResult(),
                result -> handleActivityResult(this, result));
        Intrinsics.checkNotNullExpressionValue(registerForActivityResult, "registerForActivityResul\u2026)\n            }\n        }");
        this.resultLauncher = registerForActivityResult;
    }
}
