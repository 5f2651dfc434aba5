/*
 * Entry screen that copies the license settings and the stored user name into Application's static
 * fields. It then asks for a license key, shows the login form, or goes straight to
 * PreConnectActivity when a token exists and the sync status allows it. A login sends an MD5 hash
 * of the password to fetch a user token through DownloadManager. It then runs downloadMainSyncInfo
 * before moving on. A demo license lets empty credentials skip the login.
 */
package com.fendatro.android.assetcontrol.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.fendatro.android.assetcontrol.R;
import com.fendatro.android.assetcontrol.core.Application;
import com.fendatro.android.assetcontrol.core.EpcInfo;
import com.fendatro.android.assetcontrol.helpers.DialogsHelper;
import com.fendatro.android.assetcontrol.helpers.SecurityHelper;
import com.fendatro.android.assetcontrol.managers.AccountManager;
import com.fendatro.android.assetcontrol.managers.DownloadManager;
import com.fendatro.android.assetcontrol.managers.LicenseManager;

public class LoginActivity extends BaseSyncActivity {

    private EditText usernameText;
    private TextInputEditText passwordText;
    private Button button;
    private LicenseManager licenseManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        usernameText = findViewById(R.id.edit_username);
        passwordText = findViewById(R.id.edit_password);
        button = findViewById(R.id.button_login);
        // Must be assigned before getSyncStatus below and before any login click uses it.
        downloadManager = new DownloadManager(this);
        AccountManager accountManager = new AccountManager(this);
        licenseManager = new LicenseManager(this);
        // The license and the login keep these values in preferences, while the app reads them
        // from Application; they are handed on here at start.
        handOnLicense();
        Application.USER_NAME = accountManager.getUserName();
        // With no valid license, the token check is skipped and the form is armed, so after a key
        // is accepted the user still logs in by hand.
        if (!licenseManager.isValid()) {
            askLicense(getString(R.string.license_key_message));
            setLoginButtonClick();
            return;
        }
        int syncStatus = downloadManager.getSyncStatus();
        String userToken = accountManager.getUserToken();
        // No token, or an error, main-ongoing or main-error status, keeps the user here; a
        // successful login then reruns the main sync download.
        if (userToken == null || syncStatus == DownloadManager.SYNC_STATUS_ERROR || syncStatus == DownloadManager.SYNC_STATUS_MAIN_ONGOING || syncStatus == DownloadManager.SYNC_STATUS_MAIN_ERROR)
            setLoginButtonClick();
        else
            goToPreConnectActivity();
    }

    private void setLoginButtonClick() {
        button.setOnClickListener(view -> {
            String username = usernameText.getText().toString();
            String password = passwordText.getText().toString();
            // Both-empty is tested first, so each single-field message appears only when the other
            // field is filled.
            if (password.isEmpty() && username.isEmpty()) {
                if (licenseManager.isDemo())
                    goToPreConnectActivity();
                else
                    Snackbar.make(findViewById(R.id.main_layout), R.string.login_user_and_password_message, Snackbar.LENGTH_SHORT).show();
            } else if (username.isEmpty())
                Snackbar.make(findViewById(R.id.main_layout), R.string.login_user_message, Snackbar.LENGTH_SHORT).show();
            else if (password.isEmpty())
                Snackbar.make(findViewById(R.id.main_layout), R.string.login_password_message, Snackbar.LENGTH_SHORT).show();
            else {
                // Only the hash leaves the device; the plain password is not sent.
                password = SecurityHelper.getMd5(password);
                dialog = DialogsHelper.getDialog(this, ProgressDialog.STYLE_SPINNER, R.string.sync_connecting);
                dialog.show();
                downloadManager.getUserToken(username, password, new DownloadManager.OnSyncListener() {
                    @Override
                    public void onSyncOk() {
                        dialog.dismiss();
                        // The result of the main sync download is ignored; PreConnectActivity
                        // opens once it calls back.
                        downloadMainSyncInfo(result -> goToPreConnectActivity());
                    }

                    @Override
                    public void onSyncError(String error) {
                        dialog.dismiss();
                        // The error text is shown as given, and the button stays armed so the user
                        // can retry.
                        Snackbar.make(findViewById(R.id.main_layout), error, Snackbar.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    /**
     * The plainest prompt: one key field in a dialog that cannot be dismissed, so the login stays
     * behind the license check until the license service accepts a key. A refusal shows its text
     * and asks again.
     */
    private void askLicense(String message) {
        EditText keyText = new EditText(this);
        new AlertDialog.Builder(this)
                .setTitle(R.string.license_title)
                .setMessage(message)
                .setView(keyText)
                .setCancelable(false)
                .setPositiveButton(R.string.ok, (dialog, which) -> licenseManager.validate(keyText.getText().toString(),
                        new LicenseManager.OnLicenseResponseListener() {
                            @Override
                            public void onLicenseOk() {
                                // The button was already armed in onCreate, so after this the user
                                // can log in with the new license settings.
                                handOnLicense();
                                // EpcInfo reads the EPC header once, so a new license needs a new one.
                                Application.EPC_INFO = new EpcInfo(LoginActivity.this);
                            }

                            @Override
                            public void onLicenseError(String text) {
                                // Each refusal opens a fresh non-cancellable dialog whose message
                                // is the service's error text.
                                askLicense(text);
                            }
                        }))
                .show();
    }

    /**
     * Runs at start and again after a key is accepted, so later reads of BASE_URL and CLIENT_ID
     * see the current license.
     */
    private void handOnLicense() {
        Application.CLIENT_ID = licenseManager.getClient();
        Application.BASE_URL = licenseManager.getBaseUrl();
        Application.IS_STANDALONE = licenseManager.isStandAlone();
    }

    private void goToPreConnectActivity() {
        Intent intent = new Intent(this, PreConnectActivity.class);
        startActivity(intent);
        // Finishing removes the login screen from the back stack, so Back from the next screen
        // does not return here.
        finish();
    }

}
