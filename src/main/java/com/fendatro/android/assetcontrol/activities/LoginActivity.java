package com.fendatro.android.assetcontrol.activities;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.fendatro.android.assetcontrol.R;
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
        downloadManager = new DownloadManager(this);
        AccountManager accountManager = new AccountManager(this);
        licenseManager = new LicenseManager(this);
        int syncStatus = downloadManager.getSyncStatus();
        String userToken = accountManager.getUserToken();
        if (userToken == null || syncStatus == 0 || syncStatus == 1 || syncStatus == 3)
            setLoginButtonClick();
        else
            goToPreConnectActivity();
    }

    private void setLoginButtonClick() {
        button.setOnClickListener(view -> {
            String username = usernameText.getText().toString();
            String password = passwordText.getText().toString();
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
                password = SecurityHelper.getMd5(password);
                dialog = DialogsHelper.getDialog(this, 0, R.string.sync_connecting);
                dialog.show();
                downloadManager.getUserToken(username, password, new DownloadManager.OnSyncListener() {
                    @Override
                    public void onSyncOk() {
                        dialog.dismiss();
                        downloadMainSyncInfo(result -> goToPreConnectActivity());
                    }

                    @Override
                    public void onSyncError(String error) {
                        dialog.dismiss();
                        Snackbar.make(findViewById(R.id.main_layout), error, Snackbar.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    private void goToPreConnectActivity() {
        Intent intent = new Intent(this, PreConnectActivity.class);
        startActivity(intent);
        finish();
    }

}
