/*
 * Builds the app's settings screen from an XML preference resource and wires each entry to a
 * handler that updates shared state in Globals, opens a dialog or starts another activity.
 * onCreate applies a theme before inflation, attaches the listeners, hides or disables entries
 * based on pro status and platform level, and fills in the summaries. Long work runs in one of two
 * ways: on a plain thread behind the managed progress dialog 3, or handed to LongTaskService,
 * whose finish broadcast is caught by a receiver registered in onResume and removed in onPause.
 * The static activeInstance lets those threads dismiss their dialog only while the activity is
 * still alive. On pause and on destroy, the default shared preferences are loaded again through
 * AppHelper.
 */
package com.evsario.photo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.widget.ListView;
import android.widget.Toast;

import com.fourmob.colorpicker.ColorPickerDialog;
import com.fourmob.colorpicker.ColorPickerSwatch;
import com.evsario.photo.Services.LongTaskService;
import com.evsario.photo.activity.ExcludedFoldersActivity;
import com.evsario.photo.activity.IncludedFoldersActivity;
import com.evsario.photo.callbacks.ActionCallbacks;
import com.evsario.photo.callbacks.LifecycleCallbacks;
import com.evsario.photo.dialogs.BackupDialog;
import com.evsario.photo.dialogs.FolderPickerDialog;
import com.evsario.photo.dialogs.MessageDialog;
import com.evsario.photo.dialogs.PasswordInputDialog;
import com.evsario.photo.dialogs.ProgressDialogFragment;
import com.evsario.photo.dialogs.SetPasswordDialog;

/**
 * Implementing these callback interfaces lets dialogs started from this screen call back into
 * restoreFromFile, startBackupTask, refreshAppState and onLifecycleNoop on this activity.
 */
public class MainPreferences extends PreferenceActivity implements
        BackupDialog.BackupListener, ActionCallbacks, LifecycleCallbacks {

    public final int mode = 1;

    /**
     * Kept as a field because onActivityResult refreshes its title and summary after the companion
     * key app returns, long after onCreate has finished.
     */
    Preference showHideKeyPreference;
    /**
     * Cached because updateBackupCategory can remove these entries from their category, after
     * which findPreference can no longer reach them to add them back.
     */
    Preference performBackupPreference;
    Preference restoreBackupPreference;
    /**
     * Non-null only while a service-backed task's progress dialog is up. Both the finish receiver
     * and onResume dismiss it and reset the field to null.
     */
    ProgressDialogFragment progressFragment;

    Handler handler = new Handler();
    /**
     * Replaced with a new instance on every onResume and unregistered in onPause, so it only hears
     * broadcasts while the screen is in the foreground.
     */
    BroadcastReceiver finishedReceiver;
    /**
     * Increased by one on each tap of the about entry, before updateBackupCategory reads it.
     */
    int aboutClickCount = 0;

    /**
     * The dialog always starts at progress 0. The "dialog" tag is the fragment manager key, and
     * progressFragment keeps the reference that later dismissal code relies on.
     */
    private void showProgressDialog(int messageResourceId,
                                    boolean updateProgress, int minProgress, int maxProgress) {
        // The factory's return value is cast, so it must hand back a ProgressDialogFragment or
        // this line throws ClassCastException.
        progressFragment = (ProgressDialogFragment) ProgressDialogFragment.newInstance(messageResourceId, updateProgress, minProgress, maxProgress);
        progressFragment.setProgress(0);
        progressFragment.show(getFragmentManager(), "dialog");
    }

    @Override
    public void restoreFromFile(String fileName) {
        // Hands the restore to AppHelper with this activity as context and the flag set to true;
        // the method itself shows no dialog of its own.
        AppHelper.restoreFromFile(fileName, this, true);
    }

    @Override
    public void startBackupTask(String selectedFile, boolean backupThumbnails) {
        // The backup runs in LongTaskService, not on this activity. The service is started with
        // the application context, so it is not tied to this screen's lifetime.
        Intent intent = new Intent(Globals.appContext, LongTaskService.class);
        Bundle data = new Bundle();
        // Task type 15 tells the service which job to run. The file name and the thumbnail flag
        // travel in the same bundle under the keys the service reads.
        data.putInt("taskType", 15);
        data.putString("backupFileName", selectedFile);
        data.putBoolean("backupThumbnails", backupThumbnails);
        intent.putExtras(data);
        Globals.appContext.startService(intent);
        // No progress steps are shown (updateProgress false, range 0 to 0). The dialog stays until
        // the finish broadcast or onResume finds the task no longer running.
        showProgressDialog(R.string.commonTask_performingBackup, false, 0, 0);
    }

    /**
     * A nested PreferenceScreen only has a dialog after it has been opened. When the dialog is
     * null, nothing happens and the screen keeps its dividers until onPreferenceTreeClick strips
     * them.
     */
    private void hideListDivider(String preferenceScreenId) {
        PreferenceScreen screen = (PreferenceScreen) findPreference(preferenceScreenId);
        if (screen.getDialog() != null) {
            // Within the nested screen's dialog window, the preference list uses the framework id
            // android.R.id.list, so that id is used to find it.
            ListView lv = (ListView) screen.getDialog().getWindow().getDecorView().findViewById(android.R.id.list);

            if (lv != null) {
                lv.setDivider(null);
            }
        }
    }

    private void setupThemePreferences() {
        // The same twenty-entry palette feeds both the primary and the accent color picker below,
        // so any change here shows up in both dialogs.
        final int[] colors = new int[]{-1754827, -2614432, -6543440, -10011977, -16732991, -16540699,
                -14776091, -12627531, -16738680, -12345273, -8604862, -4142541, -765666, -291840, -19712,
                -141259, -8825528, -10453621, -9079435, -14671840};

        findPreference("baseCustomTheme").setOnPreferenceChangeListener(
                new OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference arg0,
                                                      Object arg1) {
                        // ListPreference delivers its new value as a String, which is why only
                        // that case updates the theme. Any other type still falls through and sets
                        // themeChanged.
                        if (arg1 instanceof String) {
                            ((ListPreference) findPreference("theme"))
                                    .setValue(Integer
                                            .toString(1000));
                            Globals.themeId = 1000;
                            // Every theme path in this file clears both applied flags on the sort
                            // settings before changing the theme, so those settings are applied
                            // again afterwards.
                            Globals.primarySortSettings.applied = false;
                            Globals.secondarySortSettings.applied = false;
                            // The new value is parsed as an int; an entry value that is not
                            // numeric would throw NumberFormatException here.
                            Globals.baseCustomTheme = Integer.parseInt((String) arg1);
                            updateThemeSummaries();
                        }
                        Globals.themeChanged = true;

                        return true;
                    }
                });

        final ColorPickerPreference primaryPref = (ColorPickerPreference) findPreference("primaryColor");
        primaryPref
                .setOnPreferenceClickListener(new OnPreferenceClickListener() {

                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        ColorPickerDialog colorPickerDialog = new ColorPickerDialog();
                        // The picker opens with the current primary color selected. The same
                        // palette and the numbers 4 and 2 are passed as in the accent picker.
                        colorPickerDialog.initialize(R.string.prefs_chooseColor, colors, Globals.customPrimaryColor, 4, 2);
                        colorPickerDialog.setOnColorSelectedListener(new ColorPickerSwatch.OnColorSelectedListener() {
                            @Override
                            public void onColorSelected(int color) {
                                ((ListPreference) findPreference("theme"))
                                        .setValue(Integer.toString(1000));
                                Globals.primarySortSettings.applied = false;
                                Globals.secondarySortSettings.applied = false;
                                Globals.customPrimaryColor = color;
                                Globals.themeId = 1000;
                                AppHelper.updateTheme(Globals.appContext);
                                Globals.themeChanged = true;

                                // Refreshes the preference's color filter so its swatch shows the
                                // newly stored Globals color without reopening the screen.
                                primaryPref.updateColorFilter();
                                updateThemeSummaries();
                            }
                        });
                        colorPickerDialog.show(getFragmentManager(), "primary color");
                        return true;
                    }
                });

        final ColorPickerPreference accentPref = (ColorPickerPreference) findPreference("accentColor");
        accentPref
                .setOnPreferenceClickListener(new OnPreferenceClickListener() {

                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        final ColorPickerDialog colorPickerDialog = new ColorPickerDialog();
                        // Mirrors the primary picker, but reads and writes
                        // Globals.customAccentColor instead.
                        colorPickerDialog.initialize(R.string.prefs_chooseColor, colors, Globals.customAccentColor, 4, 2);
                        colorPickerDialog.setOnColorSelectedListener(new ColorPickerSwatch.OnColorSelectedListener() {
                            @Override
                            public void onColorSelected(int color) {
                                ((ListPreference) findPreference("theme"))
                                        .setValue(Integer.toString(1000));
                                Globals.primarySortSettings.applied = false;
                                Globals.secondarySortSettings.applied = false;
                                Globals.customAccentColor = color;
                                Globals.themeId = 1000;
                                AppHelper.updateTheme(Globals.appContext);
                                Globals.themeChanged = true;

                                accentPref.updateColorFilter();
                                updateThemeSummaries();
                            }
                        });
                        // The tag only names the fragment in the fragment manager; showing it has
                        // no other effect.
                        colorPickerDialog.show(getFragmentManager(), "whatsnew_dialog");

                        return true;
                    }
                });

        Preference backgroundPref = findPreference("backgroundInImageViewer");
        backgroundPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                // The list value is stored as an int and the theme is updated at once, so the
                // image viewer background follows without a restart.
                Globals.imageViewerBackground = Integer.parseInt((String) o);
                updateBackgroundSummary();
                AppHelper.updateTheme(Globals.appContext);

                return true;
            }
        });

        findPreference("performBackup");
    }

    /**
     * Listens only for the service's finish action. On receipt it closes the progress fragment
     * started by startBackupTask or any other caller of showProgressDialog.
     */
    private void registerFinishedReceiver() {
        // register for finished event
        IntentFilter filter = new IntentFilter(
                "com.evsario.photo.longtaskservice.finished");
        finishedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The filter already restricts delivery to this action; the check repeats that
                // guard inside onReceive.
                if (intent.getAction().equals(
                        "com.evsario.photo.longtaskservice.finished")) {
                    // The field is null when no dialog was shown or it was already closed by
                    // onResume, so a second broadcast does nothing.
                    if (progressFragment != null) {
                        progressFragment.dismiss();
                        progressFragment = null;
                    }

                    int taskType = intent.getIntExtra("taskType", -1);
                    String errorMessage = intent.getStringExtra("errorMessage");
                }

            }
        };

        // LocalBroadcastManager delivers only within this process, so the service must send its
        // finish intent through the same local manager for this receiver to hear it.
        LocalBroadcastManager.getInstance(MainPreferences.this)
                .registerReceiver(finishedReceiver, filter);
    }

    @Override
    public void refreshAppState() {
        // Delegates to AppHelper with this activity, which implements the callbacks it may need.
        AppHelper.refreshState(this);
    }

    /**
     * The title and summary describe the action a tap will take. A hidden icon offers "show", a
     * visible one offers "hide".
     */
    public void updateProIconPreference(Preference pref) {
        if (AppHelper.isKeyIconHidden()) {
            pref.setTitle(R.string.prefs_showProIcon);
            pref.setSummary(R.string.prefs_showProIconSummary);
        } else {
            pref.setTitle(R.string.prefs_hideProIcon);
            pref.setSummary(R.string.prefs_hideProIconSummary);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent intentData) {
        // Runs for every returned request, not just request 11. This keeps the icon entry in step
        // after the key app, started with request code 1, has toggled the icon.
        updateProIconPreference(showHideKeyPreference);

        // Only request code 11 with RESULT_OK is acted on; cancelled results and other codes
        // change nothing beyond the icon entry.
        if (requestCode == 11
                && resultCode == Activity.RESULT_OK) {
            Uri uri = intentData.getData();

            // takePersistableUriPermission exists only on newer platforms, so the grant is kept
            // across reboots only at LOLLIPOP and above. Read and write are asked for together.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                ContentResolver c = getContentResolver();
                c.takePersistableUriPermission(uri,
                        Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                                | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
        }
    }

    /**
     * Walks the fixed path generalScreen, then metadata category, then alwaysUseSidecarFiles. A
     * key renamed in the XML would throw NullPointerException here.
     */
    protected void setSidecarPreferenceEnabled(boolean enabled) {
        PreferenceScreen screen = (PreferenceScreen) findPreference("generalScreen");
        PreferenceCategory category = (PreferenceCategory) screen.findPreference("generalScreen_metadataCategory");
        CheckBoxPreference pref = (CheckBoxPreference) category.findPreference("alwaysUseSidecarFiles");
        pref.setEnabled(enabled);
    }

    /**
     * Same pattern for disablePanning under the image viewer's size and rotation category. It is
     * enabled only while enlarge-to-fill is on.
     */
    protected void setPanningPreferenceEnabled(boolean enabled) {
        PreferenceScreen screen = (PreferenceScreen) findPreference("imageViewerScreen");
        PreferenceCategory category = (PreferenceCategory) screen.findPreference("imageViewerScreen_SizeAndRotationKey");
        CheckBoxPreference pref = (CheckBoxPreference) category.findPreference("disablePanning");
        pref.setEnabled(enabled);
    }


    /**
     * With no user choice, the summary shows a "Default: " prefix before the default path;
     * otherwise it shows the chosen folder as is.
     */
    public void updateProtectedFoldersSummary() {
        Preference pref = findPreference("protectedFoldersLocation");
        if (Globals.protectedFolderSetByUser == null) {
            pref.setSummary("Default: " + Globals.getDefaultProtectedPath());
        } else {
            pref.setSummary(Globals.protectedFolderSetByUser);
        }
    }

    /**
     * The picker's callback is the only place the protected folder choice is saved. Dismissing the
     * picker without a selection leaves Globals and the stored value unchanged.
     */
    public void chooseProtectedFolder() {
        final FolderPickerDialog folderPickerDialog = FolderPickerDialog.newInstance();
        folderPickerDialog.setFolderSelectListener(new FolderPickerDialog.FolderSelectListener() {

            @Override
            public void onFolderSelected(String folderPath) {
                Globals.protectedFolderSetByUser = folderPath;

                // Globals.protectedDirectoryPath is set to null in the same step that records the
                // new folder.
                Globals.protectedDirectoryPath = null;
                SharedPreferences pref = PreferenceManager
                        .getDefaultSharedPreferences(MainPreferences.this);
                SharedPreferences.Editor editor = pref.edit();
                editor.putString("protectedFolderSetByUser", Globals.protectedFolderSetByUser);
                // commit writes synchronously, so the new folder is on disk before the summary is
                // refreshed and before any later reload in onPause or onDestroy.
                editor.commit();
                updateProtectedFoldersSummary();
            }
        });
        folderPickerDialog.show(getFragmentManager(), "select folder");
    }

    /**
     * Empty on purpose as far as this class goes: the lifecycle callback needs no action here.
     */
    @Override
    public void onLifecycleNoop() {
    }

    /**
     * Chooses a platform theme by SDK level: a plain black theme below 11, ThemeUtils' theme for 1
     * below 21, and Material light or dark from 21 on. It must run before the preference views are
     * inflated.
     */
    public void applyTheme() {
        if (Build.VERSION.SDK_INT < 11) {
            setTheme(android.R.style.Theme_Black_NoTitleBar);
        } else if (Build.VERSION.SDK_INT < 21) {
            int themeId = ThemeUtils.getThemeResId(1);
            setTheme(themeId);
        } else {
            if (ThemeUtils.isLightTheme()) {
                setTheme(android.R.style.Theme_Material_Light);
            } else {
                setTheme(android.R.style.Theme_Material);
            }
        }
    }

    /**
     * One listener is shared by all four grid-column lists. It always accepts the new value, shows
     * an information dialog, and marks the result when that dialog is confirmed.
     */
    Preference.OnPreferenceChangeListener numGridPreferenceChange = new Preference.OnPreferenceChangeListener() {

        @Override
        public boolean onPreferenceChange(Preference arg0, Object arg1) {
            AlertDialog.Builder builder = new AlertDialog.Builder(
                    MainPreferences.this);
            builder.setMessage(R.string.mainPreferences_numGridColumnsInformation)
                    .setTitle(R.string.mainPreferences_information)
                    .setPositiveButton(R.string.general_ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int id) {
                                    Intent intent = new Intent();
                                    // Result code 1000 with an empty intent tells the caller of
                                    // this activity that a grid column count changed. It is set
                                    // only when OK is pressed.
                                    setResult(1000,
                                            intent);
                                    dialog.cancel();
                                }
                            });
            AlertDialog alert = builder.create();
            alert.show();
            return true;
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Published first so the background cache threads started from this screen can find the
        // live activity. onDestroy clears it again.
        activeInstance = this;

        // setTheme only takes effect before the content is created, so the theme is applied ahead
        // of super.onCreate and addPreferencesFromResource.
        applyTheme();

        super.onCreate(savedInstanceState);
        setTitle(R.string.prefs_settings);
        addPreferencesFromResource(R.xml.main_preferences);
        // Cleared at each launch of the screen.
        Globals.settingsChanged = false;

        Preference passwordPref = findPreference("protectedFoldersPassword");
        passwordPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                // A non-empty stored password sends the user to PasswordInputDialog with a message
                // asking for the old password. An empty one goes straight to SetPasswordDialog.
                if (!Globals.protectedPassword.equals("")) {
                    PasswordInputDialog setPasswordDialog = new PasswordInputDialog();
                    Bundle data = new Bundle();
                    data.putInt("messageId", R.string.general_inputOldPasswordToChangePassword);
                    setPasswordDialog.setArguments(data);
                    setPasswordDialog.show(getFragmentManager(), "input password");
                } else {
                    SetPasswordDialog setPasswordDialog = new SetPasswordDialog();
                    setPasswordDialog.show(getFragmentManager(), "set password");
                }

                return true;
            }
        });

        showHideKeyPreference = findPreference("showHideKeyIcon");
        // The icon toggle is enabled only when the key app is installed; otherwise the entry stays
        // visible but cannot be tapped.
        if (AppHelper.isKeyInstalled()) {
            updateProIconPreference(showHideKeyPreference);

            showHideKeyPreference
                    .setOnPreferenceClickListener(new OnPreferenceClickListener() {

                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            try {
                                Bundle b = new Bundle();
                                // showIcon carries the current hidden state, so the request always
                                // asks the key app to flip it. Hidden icon gives true, visible
                                // icon gives false.
                                b.putBoolean("showIcon", AppHelper.isKeyIconHidden());
                                Intent i = new Intent();
                                i.putExtras(b);
                                // An explicit component in the key package. If it is missing or
                                // cannot be started, the exception is caught and a toast asks the
                                // user to update the key app.
                                i.setComponent(new ComponentName("com.evsario.photo.key",
                                        "com.evsario.photo.key.HideShowIconActivity"));
                                // Request code 1 is not handled specially; onActivityResult simply
                                // refreshes the icon entry's text for any returning request.
                                startActivityForResult(i, 1);
                            } catch (Exception ex1) {
                                Toast.makeText(MainPreferences.this, R.string.prefs_updateKeyApp,
                                        Toast.LENGTH_LONG).show();
                            }

                            return true;
                        }
                    });
        } else {
            showHideKeyPreference.setEnabled(false);
        }

        findPreference("includedFolders").setOnPreferenceClickListener(
                new OnPreferenceClickListener() {

                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        Intent intent = new Intent(MainPreferences.this,
                                IncludedFoldersActivity.class);

                        startActivity(intent);
                        return true;
                    }

                });

        findPreference("excludedFolders").setOnPreferenceClickListener(
                new OnPreferenceClickListener() {

                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        Intent intent = new Intent(MainPreferences.this,
                                ExcludedFoldersActivity.class);

                        startActivity(intent);
                        return true;
                    }

                });

        findPreference("buyKey").setOnPreferenceClickListener(
                new OnPreferenceClickListener() {

                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        try {
                            // Both building and starting the purchase intent sit inside the try,
                            // so having no app to handle it ends in a toast instead of a crash.
                            Intent intent = AppHelper.getBuyKeyIntent();

                            startActivity(intent);
                        } catch (Exception ex) {
                            Toast.makeText(MainPreferences.this,
                                    Globals.getString(R.string.general_errorNoAppToHandleLinks),
                                    Toast.LENGTH_LONG).show();
                        }

                        return true;
                    }
                });

        findPreference("help").setOnPreferenceClickListener(
                new OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference arg0) {
                        // Opens Globals.helpUrl with ACTION_VIEW. Unlike the purchase entry, this
                        // call has no try, so a missing handler is not caught here.
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse(Globals.helpUrl));
                        startActivity(i);

                        return true;
                    }
                });

        Preference aboutThisAppPref = findPreference("aboutThisApp");
        aboutThisAppPref
                .setOnPreferenceClickListener(new OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference arg0) {
                        // The count is increased before updateBackupCategory runs, so that method
                        // sees the value from this tap.
                        aboutClickCount++;

                        updateBackupCategory();
                        // Managed dialog 5 is built by onCreateDialog as an AboutDialog. The
                        // activity creates it on first show and reuses it afterwards.
                        showDialog(5);
                        return true;
                    }
                });

        PreferenceScreen rootScreen = (PreferenceScreen) findPreference("rootPreference");
        Preference getPermissionForSDCardPref = findPreference("getPermissionForSDCard");
        // Below LOLLIPOP the SD card permission entry is removed from the root screen, since
        // persistable tree grants are only taken at that level and above in onActivityResult.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            rootScreen.removePreference(getPermissionForSDCardPref);
        } else {
            getPermissionForSDCardPref
                    .setOnPreferenceClickListener(new OnPreferenceClickListener() {

                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            AppHelper.requestSDCardPermission(MainPreferences.this);
                            return true;
                        }
                    });
        }

        Preference protectedFolderLocationPref = findPreference("protectedFoldersLocation");
        updateProtectedFoldersSummary();
        protectedFolderLocationPref
                .setOnPreferenceClickListener(new OnPreferenceClickListener() {

                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        // The protected folder cannot be moved while the database still holds
                        // protected images; the user is told to unprotect them first.
                        if (Globals.database.hasProtectedImages()) {
                            Toast.makeText(MainPreferences.this,
                                    R.string.prefs_unprotect_protected_files,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            chooseProtectedFolder();
                        }

                        return true;
                    }
                });

        findPreference("whatsNew").setOnPreferenceClickListener(
                new OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference arg0) {
                        // Shows the what's-new content from AppHelper in a MessageDialog, with the
                        // dialog kind 1 and the further numeric options as passed.
                        MessageDialog newMessageDialog = (MessageDialog) MessageDialog
                                .newInstance(1,
                                        Globals.getString(R.string.whatsNewDialog_whatsNew), 0,
                                        AppHelper.getWhatsNewResource(), 3, 0, 0);

                        newMessageDialog.show(getFragmentManager(),
                                "whatsnew_dialog");
                        return true;
                    }

                });

        findPreference("setLanguage").setOnPreferenceClickListener(
                new OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference arg0) {
                        // Reuses MessageDialog with kind 2 and the raw translators_needed resource
                        // instead of the what's-new text.
                        MessageDialog newMessageDialog = (MessageDialog) MessageDialog
                                .newInstance(2,
                                        Globals.getString(R.string.translatorsNeededDialog_title), 0,
                                        R.raw.translators_needed, 3, 0, 0);

                        newMessageDialog.show(getFragmentManager(),
                                "translators_needed_dialog");
                        return true;
                    }

                });

        findPreference("reportBugs").setOnPreferenceClickListener(
                new OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference arg0) {
                        // Builds a plain-text send intent with a fixed recipient and subject and
                        // wraps it in a chooser with an empty title, so the user picks the mail
                        // app.
                        Intent i = new Intent(Intent.ACTION_SEND);
                        i.setType("text/plain");
                        i.putExtra(Intent.EXTRA_EMAIL,
                                new String[]{"help@mail.example"});
                        i.putExtra(Intent.EXTRA_SUBJECT,
                                "Bug report/suggestion for FStop app");
                        startActivity(Intent.createChooser(i, ""));

                        return true;
                    }

                });

        Preference p1 = (Preference) findPreference("customizeNavigationDrawer");
        p1.setOnPreferenceClickListener(new OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                // null is passed as the second argument, along with this activity.
                AppHelper.customizeNavigationDrawer(MainPreferences.this, null);
                return true;
            }
        });

        Preference p2 = (Preference) findPreference("deletePreviewImages");
        p2.setOnPreferenceClickListener(new OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                AlertDialog.Builder builder = new AlertDialog.Builder(MainPreferences.this);
                builder.setMessage(R.string.mainPreferences_confirmDeletePreviewCache)
                        .setTitle(R.string.mainPreferences_confirm)
                        .setPositiveButton(R.string.general_yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Dialog 3 is the non-cancelable, indeterminate "please wait"
                                // dialog from onCreateDialog. It stays up until the worker thread
                                // finishes.
                                MainPreferences.this.showDialog(3);
                                // Deleting the preview cache folder can take long, so it runs on a
                                // new thread and never on the UI thread.
                                new Thread(new Runnable() {
                                    public void run() {
                                        AppHelper.deleteFolderContents(Globals.getCachePath());
                                        // dismissDialog must run on the UI thread, hence
                                        // runOnUiThread.
                                        MainPreferences.this.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // If the activity was destroyed while the thread
                                                // ran, onDestroy has set activeInstance to null and
                                                // the dismiss is skipped.
                                                if (MainPreferences.activeInstance != null)
                                                    MainPreferences.activeInstance.dismissDialog(3);
                                            }
                                        });
                                    }
                                }).start();
                            }
                        })
                        .setNegativeButton(R.string.general_no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();

                return true;
            }
        });

        p2 = (Preference) findPreference("refreshCache");
        p2.setOnPreferenceClickListener(new OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                AlertDialog.Builder builder = new AlertDialog.Builder(MainPreferences.this);
                builder.setMessage(R.string.mainPreferences_confirmRegenerateThumbnails)
                        .setTitle(R.string.mainPreferences_confirm)
                        .setPositiveButton(R.string.general_yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                MainPreferences.this.showDialog(3);
                                new Thread(new Runnable() {
                                    public void run() {
                                        // Same pattern as clearing the preview cache. It also
                                        // clears Globals.sessionHelper after deleting thumbnails,
                                        // so the session does not keep using the removed ones.
                                        AppHelper.deleteThumbnails();
                                        Globals.sessionHelper.clear();
                                        MainPreferences.this.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (MainPreferences.activeInstance != null)
                                                    MainPreferences.activeInstance.dismissDialog(3);
                                            }
                                        });
                                    }
                                }).start();
                            }
                        })
                        .setNegativeButton(R.string.general_no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
                return true;
            }
        });

        // By the time this click listener runs, the checkbox has already toggled itself. The
        // dialog either keeps that new state or undoes it.
        final Preference preference = findPreference("drawSquareThumbs");
        preference.setOnPreferenceClickListener(new OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                CheckBoxPreference chk = (CheckBoxPreference) preference;

                AlertDialog.Builder builder = new AlertDialog.Builder(MainPreferences.this);
                builder.setMessage(R.string.mainPreferences_confirmRegenerateThumbnails2)
                        .setTitle(R.string.mainPreferences_confirm)
                        .setPositiveButton(R.string.general_ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Reads the already toggled state into Globals before thumbnails
                                // are deleted and regenerated.
                                Globals.drawSquareThumbs = ((CheckBoxPreference) preference).isChecked();
                                MainPreferences.this.showDialog(3);
                                new Thread(new Runnable() {
                                    public void run() {
                                        AppHelper.deleteThumbnails();
                                        Globals.sessionHelper.clear();
                                        MainPreferences.this.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (MainPreferences.activeInstance != null)
                                                    MainPreferences.activeInstance.dismissDialog(3);
                                            }
                                        });
                                    }
                                }).start();
                            }
                        })
                        .setNegativeButton(R.string.general_cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                CheckBoxPreference tmpPref = (CheckBoxPreference) preference;
                                // Cancel flips the checkbox back, undoing the toggle that happened
                                // just before this listener ran. Globals.drawSquareThumbs is left
                                // unchanged.
                                tmpPref.setChecked(!tmpPref.isChecked());
                                dialog.cancel();
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();

                return true;
            }
        });

        {
            ((ListPreference) findPreference("numGridColumnsLandscape"))
                    .setOnPreferenceChangeListener(numGridPreferenceChange);
            ((ListPreference) findPreference("numGridColumnsPortrait"))
                    .setOnPreferenceChangeListener(numGridPreferenceChange);
            ((ListPreference) findPreference("numGridColumnsListOfSomethingPortrait"))
                    .setOnPreferenceChangeListener(numGridPreferenceChange);
            ((ListPreference) findPreference("numGridColumnsListOfSomethingLandscape"))
                    .setOnPreferenceChangeListener(numGridPreferenceChange);

            // Both the pro and free branches below remove entries from generalScreen's other
            // category. The key names must match the XML or the lookups return null.
            PreferenceScreen generalScreen = (PreferenceScreen) findPreference("generalScreen");
            PreferenceCategory prefCategory = (PreferenceCategory) generalScreen.findPreference("generalScreen_otherCategory");

            // Pro users lose the purchase entry and the disabled startup placeholder. Free users
            // lose the real startup entry and keep the placeholder.
            if (Globals.isPro) {
                Preference p = (Preference) findPreference("buyKey");
                PreferenceCategory otherCategory = (PreferenceCategory) findPreference("otherCategory");
                otherCategory.removePreference(p);

                prefCategory.removePreference(findPreference("startupScreenDisabled"));
            } else {
                prefCategory.removePreference(findPreference("startupScreen"));

                // Shared by the three metadata checkboxes. It shows the pro-required notice and
                // forces any checkbox back to unchecked, so a free user cannot turn these options
                // on.
                OnPreferenceClickListener keyPreferenceHandler = new OnPreferenceClickListener() {

                    @Override
                    public boolean onPreferenceClick(Preference pref) {
                        AppHelper.showProVersionRequired(MainPreferences.this);
                        if (pref instanceof CheckBoxPreference) {
                            CheckBoxPreference checkboxPref = (CheckBoxPreference) pref;
                            checkboxPref.setChecked(false);
                        }

                        return true;
                    }
                };

                // The startup placeholder only shows the pro notice; it is not a checkbox, so
                // there is nothing to reset.
                findPreference("startupScreenDisabled").setOnPreferenceClickListener(new OnPreferenceClickListener() {

                    @Override
                    public boolean onPreferenceClick(Preference pref) {
                        AppHelper.showProVersionRequired(MainPreferences.this);
                        return true;
                    }
                });
                findPreference("autoUpdateMetadata").setOnPreferenceClickListener(keyPreferenceHandler);
                findPreference("useSidecarFiles").setOnPreferenceClickListener(keyPreferenceHandler);
                findPreference("alwaysUseSidecarFiles").setOnPreferenceClickListener(keyPreferenceHandler);
            }

            PreferenceCategory sidecarCategory = (PreferenceCategory) generalScreen.findPreference("generalScreen_metadataCategory");
            CheckBoxPreference chk = (CheckBoxPreference) sidecarCategory.findPreference("useSidecarFiles");
            chk.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // newValue is the checkbox's Boolean. alwaysUseSidecarFiles is enabled only
                    // while useSidecarFiles is on.
                    setSidecarPreferenceEnabled((Boolean) newValue);

                    return true;
                }
            });

            chk = (CheckBoxPreference) findPreference("offlineModeEnabled");
            chk.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // Only turning offline mode off shows warning dialog 12; turning it on accepts
                    // the change silently.
                    if (!(Boolean) newValue) {
                        showDialog(12);
                    }

                    return true;
                }
            });

            PreferenceScreen imageViewerPrefsScreen = (PreferenceScreen) findPreference("imageViewerScreen");
            PreferenceCategory imageViewerResizingPrefCategory = (PreferenceCategory) imageViewerPrefsScreen.findPreference("imageViewerScreen_SizeAndRotationKey");
            chk = (CheckBoxPreference) imageViewerResizingPrefCategory.findPreference("enlargeTofillScreen");

            chk.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {

                    // The disablePanning entry follows the new enlarge-to-fill value straight
                    // away.
                    setPanningPreferenceEnabled((Boolean) newValue);

                    return true;
                }
            });

            // Listeners fire only on user changes, so the dependent entries are set once here from
            // the current Globals values.
            setSidecarPreferenceEnabled(Globals.useSidecarFiles);
            setPanningPreferenceEnabled(Globals.enlargeToFillScreen);
        }

        final ListPreference themePref = (ListPreference) findPreference("theme");
        themePref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference arg0, Object arg1) {
                Globals.primarySortSettings.applied = false;
                Globals.secondarySortSettings.applied = false;
                Globals.themeChanged = true;
                // The new id is stored in Globals before the pro check.
                Globals.themeId = Integer.parseInt((String) arg1);

                updateThemeSummaries();

                // Returning false makes the ListPreference reject the value, so a non-free theme
                // chosen by a free user is not persisted.
                if (Globals.isPro || ThemeUtils.isFreeTheme((String) arg1)) {
                    return true;
                } else {
                    return false;
                }
            }
        });

        // Free users see the full list, but every non-free theme gets a " (PRO)" suffix on its
        // label.
        if (!Globals.isPro) {
            CharSequence[] entryValues = themePref.getEntryValues();
            CharSequence[] entries = themePref.getEntries();

            // Labels are copied into a String array because CharSequence entries cannot be
            // appended to in place.
            String[] newEntries = new String[entries.length];
            int i = 0;
            for (CharSequence entry : entries) {
                newEntries[i++] = entry.toString();
            }

            // i starts at 1 and indexes with i - 1, so label n matches value n. If value 0 is not
            // free, entry 0 becomes "Name (PRO)". The entries and values arrays must have the same
            // length.
            i = 1;
            for (CharSequence entryValue : entryValues) {
                if (!ThemeUtils.isFreeTheme((String) entryValue)) {
                    newEntries[i - 1] += " (PRO)";
                }
                i++;
            }

            themePref.setEntries(newEntries);
        }

        Preference p = (Preference) findPreference("logFile");
        // With no log buffer, the log entry is removed from the other category. Otherwise it
        // shares the buffer text as an HTML-typed send intent.
        if (Globals.logBuffer == null) {
            PreferenceCategory prefCategory = (PreferenceCategory) findPreference("otherCategory");
            prefCategory.removePreference(p);
        } else {
            p.setOnPreferenceClickListener(new OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference arg0) {
                    // Checked again at click time, so a buffer cleared after onCreate sends
                    // nothing.
                    if (Globals.logBuffer != null) {
                        Intent i = new Intent(Intent.ACTION_SEND);
                        i.setType("text/html");
                        i.putExtra(Intent.EXTRA_SUBJECT, "Log from F-Stop");
                        i.putExtra(Intent.EXTRA_TEXT, Globals.logBuffer.toString());
                        startActivity(Intent.createChooser(i, "Share"));
                    }
                    return true;
                }
            });
        }

        // Runs after the theme list listener is in place. The summaries are filled last so they
        // show the current Globals values.
        setupThemePreferences();
        updateThemeSummaries();
        updateBackgroundSummary();
    }

    /**
     * Both summaries come from Globals, not from the preferences' stored values, so they must be
     * refreshed after any Globals theme change.
     */
    public void updateThemeSummaries() {
        findPreference("baseCustomTheme").setSummary(
                ThemeUtils.getThemeName(Globals.baseCustomTheme));

        ListPreference listPreference = (ListPreference) findPreference("theme");
        listPreference.setSummary(ThemeUtils.getThemeName(Globals.themeId));
    }

    public void updateBackgroundSummary() {
        findPreference("backgroundInImageViewer").setSummary(ThemeUtils.getBackgroundName(Globals.imageViewerBackground));
    }

    /**
     * Static so the background threads above can reach the live activity. It is set in onCreate
     * and set to null in onDestroy.
     */
    static Activity activeInstance;

    /**
     * Called on each tap of the about entry. It finds the backup entries once, keeps them in
     * fields, and then adds or removes them from the other category.
     */
    public void updateBackupCategory() {
        PreferenceCategory otherCategory = (PreferenceCategory) findPreference("otherCategory");

        if (performBackupPreference == null)
            performBackupPreference = findPreference("performBackup");

        if (restoreBackupPreference == null)
            restoreBackupPreference = findPreference("restoreBackup");

        // If either entry is missing from the XML and was never cached, the method returns without
        // touching the category.
        if ((performBackupPreference == null) || (restoreBackupPreference == null))
            return;

        if (aboutClickCount >= 0) {
            otherCategory.addPreference(performBackupPreference);
            otherCategory.addPreference(restoreBackupPreference);
            // The backup dialog calls back into startBackupTask through
            // BackupDialog.BackupListener, which this activity implements.
            performBackupPreference
                    .setOnPreferenceClickListener(new OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference arg0) {
                            BackupDialog backupDialog = BackupDialog.newInstance();
                            backupDialog
                                    .show(getFragmentManager(), "backup dialog");
                            return true;
                        }

                    });

            restoreBackupPreference
                    .setOnPreferenceClickListener(new OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference arg0) {
                            return true;
                        }
                    });
        } else {
            otherCategory.removePreference(performBackupPreference);
            otherCategory.removePreference(restoreBackupPreference);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Builds managed dialogs on first use: 12 is the offline mode warning, 5 the about dialog,
        // 3 the please-wait dialog. Any other id returns null.
        switch (id) {
            case 12: {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(
                        getResources().getString(R.string.mainPreferences_disableOfflineModeWarning))
                        .setTitle(getResources().getString(R.string.general_warning))
                        .setPositiveButton(
                                getResources().getString(R.string.general_ok),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface arg0, int arg1) {
                                    }
                                });

                return builder.create();
            }

            case 5:
                return new AboutDialog(this);

            case 3: {
                // The dialog is also kept in the progressDialog field. It cannot be cancelled, so
                // only the worker threads' dismissDialog(3) closes it.
                progressDialog = new ProgressDialog(this);
                progressDialog
                        .setMessage(getResources().getString(R.string.mainPreferences_pleaseWait));
                progressDialog.setIndeterminate(true);
                progressDialog.setCancelable(false);
                return progressDialog;
            }
        }
        return null;
    }

    ProgressDialog progressDialog;

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        switch (id) {
            case 3:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // Clearing activeInstance stops pending worker threads from dismissing a dialog on a
        // destroyed activity. Preferences are then reloaded into the app state.
        super.onDestroy();
        activeInstance = null;
        AppHelper.loadPreferences(PreferenceManager.getDefaultSharedPreferences(getBaseContext()));
    }

    @Override
    public void onPause() {
        // Unregistering pairs with the registration in onResume. Any exception is swallowed, so
        // pausing never fails because of the receiver.
        super.onPause();

        // unregister
        try {
            LocalBroadcastManager.getInstance(MainPreferences.this)
                    .unregisterReceiver(finishedReceiver);
        } catch (Exception ex) {
        }

        // Reloads the shared preferences on every pause, so changes made on this screen reach the
        // app state before another screen resumes.
        AppHelper.loadPreferences(PreferenceManager.getDefaultSharedPreferences(getBaseContext()));
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        // super opens a nested screen as a dialog, so the divider is removed only after that call,
        // once the dialog exists.
        super.onPreferenceTreeClick(preferenceScreen, preference);

        if ((preference != null) && (preference instanceof PreferenceScreen)) {
            PreferenceScreen screen = (PreferenceScreen) preference;
            if (screen.getDialog() != null) {
                ListView lv = (ListView) screen.getDialog().getWindow().getDecorView().findViewById(android.R.id.list);

                if (lv != null) {
                    lv.setDivider(null);
                }
            }
        }

        // Returning false leaves the click unhandled from this method's side, so the framework's
        // default handling still applies.
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registering here means a finish broadcast sent while paused is missed. The
        // isLongTaskRunning check below covers that case.
        registerFinishedReceiver();
        // Removes the dividers from the root list and from any nested screen dialogs that are
        // already open. Screens not yet opened are handled by onPreferenceTreeClick.
        getListView().setDivider(null);
        hideListDivider("generalScreen");
        hideListDivider("layoutScreen");
        hideListDivider("showStatusIcons");
        hideListDivider("imageViewerScreen");
        hideListDivider("slideshowTransitions");
        hideListDivider("cacheScreen");
        hideListDivider("themeScreen");

        if (progressFragment != null) {
            // If the service finished while the screen was paused, its broadcast was not received,
            // so the leftover progress dialog is closed here.
            if (!AppHelper.isLongTaskRunning(this)) {
                progressFragment.dismiss();
                progressFragment = null;
            }
        }
    }
}
