/*
 * Account creation screen for cloud sync. The submit button and the Done or Enter key on the
 * confirmation field both lead to validateAndSubmit, which checks the inputs and the network in
 * order and shows the first problem as a toast. When every check passes, registerUser starts
 * createCloudAccount on a background thread and the screen finishes with RESULT_OK straight away.
 * The background result is handled afterwards: 1 stores the email and enables sync, 0 blanks the
 * stored email and password, and other codes clear the sync settings.
 */
package com.selnevik.historytimeline.Sync;

import app.prefs.AppPreferences;
import app.prefs.AppUtils;
import app.prefs.DbHelper;

import app.sync.HistorySync;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import kotlin.Unit;

import com.selnevik.historytimeline.R;
import com.selnevik.historytimeline.UIHelp.ClickTouchListener;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class Signup extends Activity {
    private EditText emailField;
    private EditText passwordField;
    private EditText confirmField;

    private View submitButton;

    public final AppPreferences getPrefs() {
        return this.prefs;
    }

    private DbHelper db;
    private AppPreferences prefs;
    /**
     * Static entry points called from the inner classes. onAccountExists and onSignupFailed are
     * reached from the background task, so the methods they call post their toasts to the UI
     * thread.
     */
    public static final void onAccountExists(Signup signup) {
        signup.showAccountExistsMessage();
    }

    public static final void onSignupFailed(Signup signup) {
        signup.showFailureMessage();
    }

    public static final void attemptSignup(Signup signup) {
        signup.validateAndSubmit();
    }

    /**
     * Only the confirmation field gets the editor action, so Done in the email or password field
     * does not submit.
     */
    public final void setupEditorAction() {
        AppUtils.INSTANCE.logDebug("Adder: setEditTextOnEditorAction");
        TextView textView = this.confirmField;
        if (textView != null) {
            Intrinsics.checkNotNull(textView);
            textView.setOnEditorActionListener((view, actionId, keyEvent) -> onEditorAction(this, view, actionId, keyEvent));
        }
    }

    /**
     * Returns true, consuming the event, for a hardware Enter key-down or the IME Done action.
     * Enter key-up and every other action return false and go to default handling.
     */
    private static final boolean onEditorAction(Signup signup, TextView textView, int actionId, KeyEvent keyEvent) {
        Intrinsics.checkNotNullParameter(signup, "this$0");
        if ((keyEvent != null && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER && keyEvent.getAction() == KeyEvent.ACTION_DOWN) || actionId == EditorInfo.IME_ACTION_DONE) {
            signup.validateAndSubmit();
            return true;
        }
        return false;
    }

    private final void focusEmailField() {
        View view = this.emailField;
        if (view != null) {
            view.requestFocus();
        }
    }

    /**
     * The toast is posted with runOnUiThread because this runs on the background registration
     * thread.
     */
    private final void showAccountExistsMessage() {
        runOnUiThread(() -> showAccountExistsToast(this));
    }

    private static final void showAccountExistsToast(Signup signup) {
        Intrinsics.checkNotNullParameter(signup, "this$0");
        Toast.makeText(signup, signup.getString(R.string.ACCOUNT_CREATED), Toast.LENGTH_LONG).show();
    }

    private final void showFailureMessage() {
        runOnUiThread(() -> showFailureToast(this));
    }

    private static final void showFailureToast(Signup signup) {
        Intrinsics.checkNotNullParameter(signup, "this$0");
        Toast.makeText(signup, signup.getString(R.string.LOGIN_ERROR), Toast.LENGTH_LONG).show();
    }

    /**
     * Checks run in order: email and password both non-empty, password equal to the confirmation,
     * password at least 6 characters, email format valid, network available. For example, a
     * 5-character password that matches its confirmation shows Password_one and stops there. An
     * empty email or password shows the email-format message.
     */
    private final void validateAndSubmit() {
        Toast toast;
        EditText editText = this.emailField;
        Intrinsics.checkNotNull(editText);
        String email = editText.getText().toString();
        EditText editText2 = this.passwordField;
        Intrinsics.checkNotNull(editText2);
        String password = editText2.getText().toString();
        EditText editText3 = this.confirmField;
        Intrinsics.checkNotNull(editText3);
        String confirmation = editText3.getText().toString();
        AppUtils appUtils = AppUtils.INSTANCE;
        if (appUtils.isNotEmpty(email) && appUtils.isNotEmpty(password)) {
            if (!Intrinsics.areEqual(password, confirmation)) {
                Toast.makeText(this, getString(R.string.PASSWORD_MISMATCH), Toast.LENGTH_LONG).show();
            } else if (!(email.length() <= 0)) {
                if (password.length() < 6) {
                    Toast.makeText(this, getString(R.string.Password_one), Toast.LENGTH_LONG).show();
                } else if (!appUtils.isValidEmail(email)) {
                    Toast.makeText(this, getString(R.string.EMAIL_FORMAT_INFO), Toast.LENGTH_LONG).show();
                } else if (appUtils.isNetworkAvailable(this)) {
                    // The empty third argument becomes the username. finishWithResult runs at once
                    // and does not wait for the background result.
                    registerUser(email, password, "");
                    finishWithResult();
                    return;
                } else {
                    toast = Toast.makeText(this, getString(R.string.NO_INTERNET_CONNECTION), Toast.LENGTH_SHORT);
                    toast.show();
                }
            }
        } else {
            toast = Toast.makeText(this, getString(R.string.EMAIL_FORMAT_INFO), Toast.LENGTH_LONG);
            toast.show();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * createCloudAccount runs off the UI thread, and its integer result decides what is stored. 1
     * saves the email and enables sync and both buttons; 0 reports the account message and blanks
     * the stored email and password; -2 only clears the sync settings; any other value reports
     * failure and clears them too.
     */
    private final void registerUser(final String email, final String password, final String username) {
        final class SignupTask extends Lambda implements Function0 {
            private static final void showLoggedInToast(Signup signup) {
                Intrinsics.checkNotNullParameter(signup, "this$0");
                Toast.makeText(signup, signup.getString(R.string.sync_signed_up), Toast.LENGTH_SHORT).show();
            }

            @Override
            public Object invoke() {
                register();
                return Unit.INSTANCE;
            }

            public final void register() {
                int result = new HistorySync(Signup.this).createCloudAccount(email, password, username);
                AppPreferences appPreferences;
                // The -2 branch and the fall-through failure branch both end at clearSyncSettings
                // below; the 0 and 1 branches return before reaching it.
                if (result != -2) {
                    if (result == 0) {
                        Signup.onAccountExists(Signup.this);
                        appPreferences = Signup.this.getPrefs();
                        if (appPreferences != null) {
                            appPreferences.setSyncEmail("");
                            appPreferences.setSyncPassword("");
                        }
                        return;
                    }
                    if (result == 1) {
                        AppUtils.INSTANCE.logDebug("on SIGNUP EMAIL: " + email);
                        appPreferences = Signup.this.getPrefs();
                        if (appPreferences != null) {
                            appPreferences.setSyncEmail(email);
                            appPreferences.setSyncEnabled(true);
                            appPreferences.setShowAddButton(true);
                            appPreferences.setShowEditButton(true);
                        }
                        Signup signup = Signup.this;
                        signup.runOnUiThread(() -> showLoggedInToast(signup));
                        return;
                    }
                    Signup.onSignupFailed(Signup.this);
                    appPreferences = Signup.this.getPrefs();
                    if (appPreferences == null) {
                        return;
                    }
                } else {
                    appPreferences = Signup.this.getPrefs();
                    if (appPreferences == null) {
                        return;
                    }
                }
                appPreferences.clearSyncSettings();
            }

            SignupTask() {
                super(0);
            }
        }
        AppUtils.INSTANCE.runInBackground(new SignupTask());
    }

    private final void setupSubmitButton() {
        // Looks up the button by id directly, so this does not depend on the submitButton field
        // set in bindViews.
        TextView textView = (TextView) findViewById(R.id.submitButton);
        if (textView != null) {
            final class SubmitClick extends Lambda implements Function1 {
                public final void onClick(Object obj) {
                    Signup.attemptSignup(Signup.this);
                }

                @Override
                public Object invoke(Object obj) {
                    onClick(obj);
                    return Unit.INSTANCE;
                }

                SubmitClick() {
                    super(1);
                }
            }
            textView.setOnTouchListener(new ClickTouchListener(new SubmitClick(), R.drawable.btn_login, R.drawable.btn_login_pressed));
        }
    }

    private final void bindViews() {
        this.emailField = (EditText) findViewById(R.id.emailField);
        this.passwordField = (EditText) findViewById(R.id.passwordField);
        this.confirmField = (EditText) findViewById(R.id.confirmField);
        this.submitButton = findViewById(R.id.submitButton);
    }

    private final void finishWithResult() {
        setResult(RESULT_OK, getIntent());
        finish();
    }

    /**
     * Views are bound before they are focused and wired, because those steps read the fields that
     * bindViews sets, and validateAndSubmit asserts that they are non-null.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_signup);
        this.db = new DbHelper(this);
        DbHelper dbHelper = this.db;
        dbHelper.open();
        this.prefs = new AppPreferences(this);
        bindViews();
        focusEmailField();
        setupSubmitButton();
        setupEditorAction();
    }

    /**
     * Back closes the screen without setting a result, so Login gets a non-OK result and stays
     * open.
     */
    @Override
    public void onBackPressed() {
        finish();
    }

    public final void setSubmitButton(View view) {
        this.submitButton = view;
    }
}
