/*
 * Shared base for the app's activities. onCreate initializes app-wide data in AppState while its
 * flag is unset, may start a recycle-bin cleaner service at most once an hour, and applies theme
 * colors unless a subclass opts out. attachBaseContext swaps in an English locale when
 * AppState.forceEnglishLocale is set. The protected-folders flow checks whether a password or pin
 * exists and asks for it through a fingerprint or pin/pattern dialog. On success it either
 * switches an open ListOfSomethingActivity into protected-folder mode or launches that list and
 * finishes.
 */
package com.evsario.photo.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.dialogs.FingerprintDialog;
import app.dialogs.PinPatternDialog;
import app.evririo.ProtectedFolderListMode;

import com.evsario.photo.AppState;
import com.evsario.photo.ListOfSomethingLauncher;
import com.evsario.photo.LocaleHelper;
import com.evsario.photo.R;
import com.evsario.photo.Services.RecycleBinCleanerService;
import com.evsario.photo.ThemeHelper;
import com.evsario.photo.BrightnessHelper;
import com.evsario.photo.Utils;

import listeners.PasswordDialogListener;
import listeners.PasswordSetListener;

public class BaseActivity extends AppCompatActivity {
    
    /**
     * Initial launchMode value; modeFirst through modeThird are the other values, and launchMode
     * is passed on to ListOfSomethingLauncher.
     */
    public static int defaultMode = 0;
    /**
     * The context as received, before any locale wrapping in attachBaseContext.
     */
    protected Context attachedContext;
    
    public int launchMode = defaultMode;
    public static int modeFirst = 1;
    public static int modeSecond = 2;
    public static int modeThird = 3;
    
    @Override
    protected Dialog onCreateDialog(int id) {
        return null;
    }
    
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
    }
    
    /**
     * Applies the primary sort settings once, with theme style 1, then points the session settings
     * at the same object; this is a reference assignment, so both names share it.
     */
    public void applyPendingSettings() {
        if (!AppState.primarySortSettings.applied) {
            AppState.primarySortSettings.apply(this, ThemeHelper.getThemeStyle(1));
        }
        AppState.sessionSettings = AppState.primarySortSettings;
    }
    
    public boolean isToolbarTranslucent() {
        return false;
    }
    
    void applyDisplaySettings() {
        Utils.applyThemeColor(this, ThemeHelper.getPrimaryColorOrZero());
    }
    
    public void applyToolbarColor(Toolbar toolbar) {
        int color = ThemeHelper.getPrimaryColor();
        // Alpha 125 of 255 makes the color about half transparent; for example 0xFF3366CC becomes
        // 0x7D3366CC.
        if (isToolbarTranslucent()) {
            color = Color.argb(125, Color.red(color),
                    Color.green(color), Color.blue(color)
            );
        }
        toolbar.setBackgroundColor(color);
    }
    
    void initAppData() {
        // The static flag lets initialization and the updater start run only while the flag is
        // unset, even as several activities are created.
        if (!AppState.appDataInitialized) {
            AppState.initialize(this);
            AppState.startDatabaseUpdater();
            AppState.appDataInitialized = true;
        }
    }
    
    boolean shouldApplyDisplaySettings() {
        return true;
    }
    
    protected void showSetPasswordDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        AlertDialog dialog = builder
                .setMessage(getResources().getString(R.string.dashboard_doYouWantToSetPassword))
                .setTitle(
                        getResources().getString(R.string.dashboard_setPassword)
                )
                .setPositiveButton(
                        getResources().getString(R.string.general_yes),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // After a password is set, opens the protected folders with this
                                // activity's launchMode and closes this activity; the No button
                                // does nothing.
                                Utils.showSetPasswordDialog(BaseActivity.this,
                                        new PasswordSetListener() {
                                            @Override
                                            public void onPasswordSet(String password) {
                                                ListOfSomethingLauncher.startProtectedFolders(BaseActivity.this, launchMode);
                                                finish();
                                            }
                                        }
                                );
                            }
                        }
                )
                .setNegativeButton(
                        getResources().getString(R.string.general_no),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }
                )
                .create();
        
        dialog.show();
    }
    
    @Override
    protected void attachBaseContext(Context newBase) {
        attachedContext = newBase;
        // The base context is wrapped before it is attached, so this activity's resources resolve
        // in English.
        if (AppState.forceEnglishLocale) {
            super.attachBaseContext(LocaleHelper.setLocale(newBase, "en"));
        } else {
            super.attachBaseContext(newBase);
        }
    }
    
    public void onClickProtectedFoldersButton(View v) {
        // A non-empty cloudSyncStatus or pin/pattern string means a credential exists, so it is
        // requested; otherwise the user is offered to set a password.
        if (!AppState.cloudSyncStatus.equals("") || !AppState.currentPinPatternString.equals("")) {
            requestPasswordOrPin(
                    new Runnable() {
                        @Override
                        public void run() {
                            // On cancel, only MainActivity opens the normal folder list; other
                            // activities stay as they are.
                            if (BaseActivity.this instanceof MainActivity) {
                                ListOfSomethingLauncher.startFolders(BaseActivity.this, launchMode);
                            }
                        }
                    },
                    new Runnable() {
                        @Override
                        public void run() {
                            // user logged in
                            AppState.viewCount = 7;
                            // An open list activity is switched in place; any other activity
                            // launches the protected list and finishes itself.
                            if (BaseActivity.this instanceof ListOfSomethingActivity) {
                                openProtectedFolders();
                            } else {
                                ListOfSomethingLauncher
                                        .startProtectedFolders(BaseActivity.this, launchMode);
                                finish();
                            }
                        }
                    }
            );
        } else {
            showSetPasswordDialog();
        }
    }
    
    void openProtectedFolders() {
        // The cast requires this to be a ListOfSomethingActivity; the success callback checks that
        // before calling.
        ListOfSomethingActivity activity = (ListOfSomethingActivity) this;
        activity.listMode = AppState.ViewCategory.PROTECTED_FOLDERS;
        activity.dialogHelper = new ProtectedFolderListMode();
        activity.resetView();
        activity.refreshAll();
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Order here: app data first, then the hourly cleanup check, then theme colors unless a
        // subclass returns false from shouldApplyDisplaySettings.
        initAppData();
        
        cleanupRecycleBinPeriodically();
        
        if (shouldApplyDisplaySettings()) {
            applyDisplaySettings();
        }
    }
    
    public void requestPasswordOrPin(final Runnable failCallback, final Runnable successCallback) {
        Runnable onCancel = failCallback;
        Runnable onSuccess = successCallback;
        // The fingerprint dialog is used whenever cloudSyncStatus is non-empty; otherwise the
        // pin/pattern dialog checks against the stored string, with isUsingPin passed to it. A
        // null callback is skipped in either dialog.
        if (!AppState.cloudSyncStatus.equals("")) {
            FingerprintDialog dialog = new FingerprintDialog();
            dialog.setCallback(new PasswordDialogListener() {
                @Override
                public void onCancel() {
                    if (onCancel != null) {
                        onCancel.run();
                    }
                }
                
                @Override
                public void onSuccess() {
                    if (onSuccess != null) {
                        onSuccess.run();
                    }
                }
            });
            dialog.show(getFragmentManager(), "input password");
        } else {
            PinPatternDialog dialog = PinPatternDialog.newInstance(
                    2,
                    AppState.currentPinPatternString,
                    AppState.isUsingPin
            );
            dialog.setListener(new PinPatternDialog.AuthCallback() {
                @Override
                public void onSuccess() {
                    if (onSuccess != null) {
                        onSuccess.run();
                    }
                }
                
                @Override
                public void onCancel() {
                    if (onCancel != null) {
                        onCancel.run();
                    }
                }
            });
            dialog.show(getSupportFragmentManager(), "pinPatternDialog");
        }
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Consumes the call key so it never reaches the window.
        if (event.getKeyCode() == KeyEvent.KEYCODE_CALL) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }
    
    public void cleanupRecycleBinPeriodically() {
        if (!AppState.recycleBinCleanupEnabled) {
            return;
        }
        
        // Runs only when more than 3,600,000 ms, one hour, has passed since the last run. The
        // timestamp is set before settings are saved and the service starts, so a swallowed
        // RuntimeException still waits a full hour before the next attempt.
        if (System.currentTimeMillis() - AppState.lastClearRecycleBinDate > 3600 * 1000) {
            try {
                AppState.lastClearRecycleBinDate = System.currentTimeMillis();
                BrightnessHelper.saveAllSettings(this);
                Intent intent = new Intent(AppState.appContext,
                        RecycleBinCleanerService.class
                );
                AppState.appContext.startService(intent);
            } catch (RuntimeException e) {
            }
        }
    }
}
