/*
 * Drives the screen that adds a photo source. The user picks a provider type on the first page of
 * a NoSwipeViewPager, onProviderSelected stores it in providerType, and showProviderStep swaps the
 * adapter's layouts and moves to page 1. Type 1 runs a browser OAuth flow in an embedded WebView,
 * type 2 picks a Google account and fetches a token on a background task, and type 3 reads server,
 * folder and login fields from EditTexts. A successful path stores a row through
 * AppState.storageHelper, passes its id to Utils.startCloudScanner and finishes the activity.
 * Results of started activities return through onActivityResult by request code, and providerType
 * survives configuration changes through SavedState.
 */
package com.evsario.photo.activity;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.Toast;

import com.evsario.photo.AppState;
import com.evsario.photo.NoSwipeViewPager;
import com.evsario.photo.R;
import com.evsario.photo.ThumbnailFactory;
import com.evsario.photo.Utils;
import com.github.scribejava.core.builder.ServiceBuilder;
import com.github.scribejava.core.oauth.OAuth20Service;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.AccountPicker;

import app.adapters.CloudProviderPagerAdapter;
import app.cloud.AccountInfo;
import app.cloud.DropboxApi;
import app.cloud.DropboxClient;
import app.cloud.SmbSync;
import app.drive.DriveApi;

import listeners.ProviderSelectListener;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class AddCloudServiceActivity extends NavigationDrawerBaseActivity implements ProviderSelectListener {
    /**
     * Request codes for started activities and the permission request; onActivityResult and
     * onRequestPermissionsResult switch on these values, so each must stay distinct from the
     * others.
     */
    private static final int REQUEST_PERMISSIONS = 1003;
    private static final int OAUTH_TOKEN_REFRESH_REQUEST_CODE = 1001;
    private static final int REQUEST_INTENT_CODE = 1000;
    private static final int OPEN_DOC_TREE_INTENT_CODE = 1005;
    
    /**
     * Holder for providerType across a configuration change, returned by
     * onRetainCustomNonConfigurationInstance and read back in onCreate.
     */
    public class SavedState {
        int providerType;
    }
    
    /**
     * Selected provider type: 0 until one is chosen, then 1 for the WebView flow, 2 for the
     * account picker or 3 for the server form; the token paths pass it to insertMedia.
     */
    int       providerType = 0;
    /**
     * True while the spinner from showRefreshing is active; the WebView progress callback checks
     * it so repeated progress events start the spinner only once per load.
     */
    boolean   refreshing   = false;
    
    /**
     * Set in onCreateOptionsMenu and null before the menu exists, which showRefreshing and
     * hideRefreshing check before touching items.
     */
    Menu           optionsMenu2;
    
    NoSwipeViewPager          viewPager;
    CloudProviderPagerAdapter pagerAdapter;
    /**
     * Set from the account picker result; fetchAuthToken reads it on the first attempt and again
     * when it re-runs after the consent screen.
     */
    String         accountName  = null;
    
    /**
     * Field references are refreshed by loadInputFields before each form action, so they come from
     * the pages currently inflated by the pager.
     */
    EditText titleEditText;
    EditText serverEditText;
    EditText folderEditText;
    EditText usernameEditText;
    EditText passwordEditText;
    
    @Override
    public void onPrepareSearchMenu(Menu menu) {
        // Either item may be absent from the inflated menu, so each icon is set only when findItem
        // returns the item.
        MenuItem refreshingMenuItem = menu.findItem(R.id.refreshingMenuItem);
        if (refreshingMenuItem != null)
            refreshingMenuItem.setIcon(ThumbnailFactory.createIcon(this, R.raw.svg_refresh));
        MenuItem doneMenuItem = menu.findItem(R.id.doneMenuItem);
        if (doneMenuItem != null)
            doneMenuItem.setIcon(ThumbnailFactory.createIcon(this, R.raw.svg_done));
    }
    
    @Override
    public int getLayoutResId() {
        return R.layout.add_cloud_service_activity;
    }
    
    private void showToast(final int messageId) {
        Toast.makeText(
                this,
                AppState.getResourceString(messageId),
                Toast.LENGTH_LONG
        ).show();
    }
    
    private void runConnectionTest() {
        testSambaConnection();
    }
    
    /**
     * Reads the field views on the calling thread first, then runs the connection attempt on a new
     * thread so it stays off the UI thread.
     */
    public void testConnectionInBackground() {
        loadInputFields();
        new Thread(this::runConnectionTest).start();
    }
    
    
    /**
     * Each case follows the same order: swap layouts, call notifyDataSetChanged so the pager
     * rebuilds its pages, move to page 1, then start that provider's own step. startOAuthFlow
     * looks up authWebView, so the authorization page must be in place first. Any other value
     * leaves the pager untouched.
     */
    public void showProviderStep(int providerType) {
        switch (providerType) {
        case 1:
            pagerAdapter.useAuthorizationLayouts();
            pagerAdapter.notifyDataSetChanged();
            viewPager.setCurrentItem(1);
            startOAuthFlow();
            break;
        case 2:
            pagerAdapter.useAuthorizationLayouts();
            pagerAdapter.notifyDataSetChanged();
            viewPager.setCurrentItem(1);
            launchAccountPicker();
            break;
        case 3:
            pagerAdapter.useDefaultLayouts();
            pagerAdapter.notifyDataSetChanged();
            viewPager.setCurrentItem(1);
            break;
        }
    }
    
    /**
     * Asks for response_type=token, so the provider returns the access token directly in the
     * redirect instead of a code that would need exchanging.
     */
    public void startOAuthFlow() {
        OAuth20Service service = new ServiceBuilder()
                .apiKey("YOUR_API_KEY")
                .apiSecret("YOUR_API_SECRET")
                .build(DropboxApi.getInstance());
        Map<String, String> additionalParams = new HashMap<>();
        additionalParams.put("response_type", "token");
        String url = service.getAuthorizationUrl(additionalParams);
        WebView webView = (WebView) findViewById(R.id.authWebView);
        webView.getSettings().setJavaScriptEnabled(true);
        // Shows the spinner while a page loads and hides it at 100 percent; the refreshing check
        // keeps intermediate progress values from restarting the animation.
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                if (progress != 100 && !refreshing) {
                    showRefreshing();
                    return;
                }
                if (progress == 100) {
                    hideRefreshing();
                }
            }
        });
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // A redirect to localhost ends the flow here instead of loading that address.
                if (url.startsWith("http://localhost")) {
                    // the redirect carries the access token in the URL fragment
                    Uri uri = Uri.parse(url);
                    uri = Uri.parse(uri.toString().replace("#", "?"));
                    final String accessToken = uri.getQueryParameter("access_token");
                    if (accessToken != null) {
                        // The account lookup runs on a new thread, off the UI thread; the stored
                        // row uses the account email as its name and the access token as its
                        // credential.
                        new Thread() {
                            @Override
                            public void run() {
                                try {
                                    AccountInfo userInfo = DropboxClient.getCurrentAccount(accessToken);
                                    if (userInfo != null) {
                                        long id = AppState.storageHelper.insertMedia(
                                                providerType,
                                                userInfo.email,
                                                accessToken,
                                                null, null, null
                                        );
                                        Utils.startCloudScanner(AddCloudServiceActivity.this, id);
                                    }
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                                // finish runs whether the lookup succeeded, returned null or
                                // threw, so a failed lookup closes the screen without adding a
                                // row.
                                finish();
                            }
                        }.start();
                    } else {
                        finish();
                    }
                    // Returning true stops the WebView from loading the localhost address itself.
                    return true;
                }
                return super.shouldOverrideUrlLoading(view, url);
            }
        });
        webView.loadUrl(url);
    }
    
    /**
     * Limits the picker to the com.google account type and shows it even when only one account
     * exists; the choice returns under REQUEST_INTENT_CODE.
     */
    public void launchAccountPicker() {
        Intent intent = AccountPicker.newChooseAccountIntent(
                new AccountPicker.AccountChooserOptions.Builder()
                        .setAlwaysShowAccountPicker(true)
                        .setAllowableAccountsTypes(Arrays.asList(new String[] {"com.google"}))
                        .build()
        );
        startActivityForResult(intent, REQUEST_INTENT_CODE);
    }
    
    /**
     * onActivityResult calls this after the account pick and again after the consent screen
     * returns OK; the work runs in the task's background step.
     */
    public void fetchAuthToken() {
        AsyncTask task = new AsyncTask() {
            protected String fetchToken(Void... args) {
                Thread.currentThread().setName("getTokenAsyncTask");
                String token = null;
                try {
                    token = GoogleAuthUtil.getToken(
                            AddCloudServiceActivity.this,
                            accountName,
                            "oauth2:https://www.googleapis.com/auth/drive"
                    );
                    // A token that DriveApi rejects is cleared from the cache and fetched once
                    // more, giving one retry rather than a loop.
                    if (token != null && !DriveApi.isTokenValid(token)) {
                        GoogleAuthUtil.clearToken(AddCloudServiceActivity.this, token);
                        token = GoogleAuthUtil.getToken(
                                AddCloudServiceActivity.this,
                                accountName,
                                "oauth2:https://www.googleapis.com/auth/drive"
                        );
                    }
                    if (token != null) {
                        // The row stores the account name with an empty token string; the fetched
                        // token itself is not saved here.
                        long id = AppState.storageHelper.insertMedia(
                                providerType,
                                accountName,
                                "",
                                null, null, null
                        );
                        Utils.startCloudScanner(AddCloudServiceActivity.this, id);
                    }
                } catch (IOException e) {
                    Log.e("BI", e.toString());
                } catch (UserRecoverableAuthException e) {
                    Log.e("BI", e.toString());
                    // The exception carries the consent intent; its result returns as
                    // OAUTH_TOKEN_REFRESH_REQUEST_CODE, which runs fetchAuthToken again.
                    Intent recoverIntent = e.getIntent();
                    AddCloudServiceActivity.this
                            .startActivityForResult(recoverIntent, OAUTH_TOKEN_REFRESH_REQUEST_CODE);
                    // The screen stays open for the consent screen's result.
                    return token;
                } catch (GoogleAuthException e) {
                    Log.e("BI", e.toString());
                }
                // Runs on every path except the one that started the consent intent.
                finish();
                return token;
            }
            
            @Override
            protected Object doInBackground(Object[] params) {
                // The raw AsyncTask type delivers an Object array; the cast hands it to
                // fetchToken.
                return fetchToken((Void[]) params);
            }
            
            protected void onTokenFetched(String token) {
            
            }
            
            @Override
            protected void onPostExecute(final Object token) {
                onTokenFetched((String) token);
            }
        };
        
        task.execute(new Void[0]);
    }
    
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
        // The folder picker returns a full path; the part after the server text becomes the folder
        // field.
        case OPEN_DOC_TREE_INTENT_CODE:
            if (resultCode == Activity.RESULT_OK && data != null) {
                String path = data.getStringExtra("path");
                if (path != null) {
                    EditText folderEditText = (EditText) findViewById(R.id.folderEditText);
                    EditText serverEditText = (EditText) findViewById(R.id.serverEditText);
                    
                    String server = serverEditText.getText().toString().trim();
                    String folder = path.substring(path.indexOf(server) + server.length());
                    while (folder.length() != 0 && folder.charAt(0) == '/') {
                        folder = folder.substring(1);
                    }
                    // Collapses doubled slashes inside the remaining path, so a//b becomes a/b.
                    folder = folder.replace("//", "/");
                    folderEditText.setText(folder);
                }
            }
            break;
        case REQUEST_INTENT_CODE:
            if (resultCode == Activity.RESULT_OK) {
                // The picked account is kept in accountName for fetchAuthToken and for its retry
                // after consent.
                accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                fetchAuthToken();
            }
            break;
        case OAUTH_TOKEN_REFRESH_REQUEST_CODE:
            if (resultCode == Activity.RESULT_OK) {
                fetchAuthToken();
            }
            break;
        }
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Non-null only when the activity is recreated after a configuration change; it is the
        // SavedState built in onRetainCustomNonConfigurationInstance.
        Object lastData = getLastCustomNonConfigurationInstance();
        if (lastData != null) {
            providerType = ((SavedState) lastData).providerType;
        }
        viewPager = (NoSwipeViewPager) findViewById(R.id.pager);
        pagerAdapter = new CloudProviderPagerAdapter(this);
        // Restores the adapter layouts for a retained type; with 0 the adapter keeps the layouts
        // it starts with.
        switch (providerType) {
        case 1:
        case 2:
            pagerAdapter.useAuthorizationLayouts();
            break;
        case 3:
            pagerAdapter.useDefaultLayouts();
            break;
        }
        viewPager.setAdapter(pagerAdapter);
        setTitle(R.string.addCloudServiceProvider_title);
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.add_cloud_service_activity_menu, menu);
        // Kept so showRefreshing, hideRefreshing and onProviderSelected can change item visibility
        // later.
        this.optionsMenu2 = menu;
        onPrepareSearchMenu(menu);
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.doneMenuItem:
            // The done item is made visible only for type 3, so it saves the server form.
            onSambaProviderAdded(null);
            return true;
        }
        return false;
    }
    
    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults
    ) {
        switch (requestCode) {
        case REQUEST_PERMISSIONS: {
            // An empty result array means the request was interrupted; only a grant of the first
            // permission opens the account picker.
            if (grantResults.length > 0) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    launchAccountPicker();
                }
            }
            break;
        }
        }
    }
    
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        SavedState state = new SavedState();
        state.providerType = providerType;
        return state;
    }
    
    /**
     * Saves the form as a type 3 provider with no token, trims every value including the password,
     * passes the new row id to the scanner and then closes.
     */
    public void onSambaProviderAdded(View v) {
        loadInputFields();
        String title = titleEditText.getText().toString().trim();
        String server = serverEditText.getText().toString().trim();
        String folder = folderEditText.getText().toString().trim();
        String username = usernameEditText.getText().toString().trim();
        String password = passwordEditText.getText().toString().trim();
        long id = AppState.storageHelper.insertCloudProvider(
                3,
                username,
                null,
                password,
                server,
                folder,
                title
        );
        Utils.startCloudScanner(AddCloudServiceActivity.this, id);
        this.finish();
    }
    
    public void onTestSambaProvider(View v) {
        loadInputFields();
        String server = serverEditText.getText().toString();
        // Only the server is required here; the other fields may be empty when the test starts.
        if ((server != null) && !server.equals("")) {
            testConnectionInBackground();
        } else {
            Toast.makeText(this, R.string.sambaDialog_inputServer, Toast.LENGTH_SHORT).show();
        }
    }
    
    @Override
    public boolean hasDrawer() {
        return true;
    }
    
    /**
     * Every form action calls this before reading the fields, so the references match the views
     * now in the hierarchy.
     */
    public void loadInputFields() {
        titleEditText = (EditText) findViewById(R.id.titleEditText);
        serverEditText = (EditText) findViewById(R.id.serverEditText);
        folderEditText = (EditText) findViewById(R.id.folderEditText);
        usernameEditText = (EditText) findViewById(R.id.usernameEditText);
        passwordEditText = (EditText) findViewById(R.id.passwordEditText);
    }
    
    @Override
    public void onProviderSelected(int position, int accountType) {
        providerType = accountType;
        showProviderStep(providerType);
        // Only the server form is saved through the done item, so the item is shown just for type
        // 3; optionsMenu2 must already exist when a provider is selected.
        if (accountType == 3) {
            optionsMenu2.findItem(R.id.doneMenuItem).setVisible(true);
        }
    }
    
    @Override
    public boolean canExitOnBack() {
        return false;
    }
    
    /**
     * Toasts from background threads are posted through runOnUiThread; testSambaConnection uses
     * this because it runs on the test thread.
     */
    public void toastOnUiThread(final int messageId) {
        AddCloudServiceActivity.this.runOnUiThread(() -> showToast(messageId));
    }
    
    public void showRefreshing() {
        refreshing = true;
        if (optionsMenu2 != null) {
            optionsMenu2.findItem(R.id.refreshingMenuItem).setVisible(true);
        }
        // The item's view is animated only if it is in the hierarchy; the infinite repeat keeps it
        // spinning until hideRefreshing clears the animation.
        View v = findViewById(R.id.refreshingMenuItem);
        if (v != null) {
            Animation animation = AnimationUtils.loadAnimation(this, R.anim.rotate_refresh);
            animation.setRepeatCount(Animation.INFINITE);
            v.startAnimation(animation);
        }
    }
    
    public void hideRefreshing() {
        refreshing = false;
        View v = findViewById(R.id.refreshingMenuItem);
        if (v != null) {
            v.clearAnimation();
            if (optionsMenu2 != null) {
                optionsMenu2.findItem(R.id.refreshingMenuItem).setVisible(false);
            }
        }
    }
    
    public void testSambaConnection() {
        String server = serverEditText.getText().toString().trim();
        String share = folderEditText.getText().toString().trim();
        String username = usernameEditText.getText().toString().trim();
        String password = passwordEditText.getText().toString().trim();
        // Runs on the thread started by testConnectionInBackground, and the folder field is passed
        // as the share.
        boolean res = SmbSync.tryConnect(server, share, username, password);
        if (res) {
            toastOnUiThread(R.string.sambaDialog_testPassedOK);
            // the server answered: its folder is picked next, returned with OPEN_DOC_TREE_INTENT_CODE
            Intent pick = new Intent(this, PickSambaFolderActivity.class).putExtra("server", server).putExtra("username", username)
                    .putExtra("password", password).putExtra("initialFolder", share);
            // Starting the activity is posted to the UI thread because this method runs on the
            // test thread.
            runOnUiThread(() -> startActivityForResult(pick, OPEN_DOC_TREE_INTENT_CODE));
        } else {
            toastOnUiThread(R.string.sambaDialog_error);
        }
    }
}
