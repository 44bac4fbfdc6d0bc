/*
 * Lists the stored tags with the number of items each is on, and lets the user rename one tag,
 * delete one tag, or delete every tag that is on no item. TagListAdapter fills its rows from
 * AppSettings.storageHelper. Its row buttons record the tapped tag in selectedTagId and then open
 * a managed dialog by id. onCreateDialog builds each dialog, and onPrepareDialog refreshes the
 * rename field each time that dialog opens. Rename and single delete are sent to LongTaskService,
 * and the rows reload when that service's local finished broadcast arrives; removing unused tags
 * goes straight through storageHelper and reloads at once.
 */
package com.evsario.photo.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.evsario.photo.AppSettings;
import com.evsario.photo.ThumbnailFactory;
import com.evsario.photo.R;
import com.evsario.photo.Services.LongTaskService;
import com.evsario.photo.ThemeHelper;

import java.util.ArrayList;

import app.adapters.ToolbarItem;

public class EditTagsActivity extends NavigationDrawerBaseActivity
{
    /**
     * Set in onCreate; the dialogs and onTaskFinished use it both to reload rows and as a Context,
     * so they rely on onCreate having run first.
     */
    private TagListAdapter tagsAdapter;

    /**
     * Keeps its rows in its own items list rather than in ArrayAdapter's storage, which is why
     * getCount is overridden. It is an inner class so its buttons can write selectedTagId and call
     * showDialog on the activity.
     */
    public class TagListAdapter extends ArrayAdapter
    {
        Context           context;
        /**
         * Filled only by loadTags; each entry carries the tag's itemId, its title and its
         * tagged-item count.
         */
        ArrayList<ToolbarItem> items = new ArrayList<>();

        /**
         * Both icons are tinted once in the constructor with the session text color and shared by
         * every row.
         */
        Drawable          clearIcon;
        Drawable          editIcon;

        /**
         * context must be an Activity, since it is cast here for icon tinting and in getView for
         * the layout inflater. Tags load before the constructor returns, so the list has rows as
         * soon as the adapter is set.
         */
        public TagListAdapter(Context context)
        {
            super(context, R.layout.edit_tags_adapter_item);
            this.context = context;
            clearIcon = ThumbnailFactory.createTintedIcon((Activity) context, R.raw.svg_clear, AppSettings.sessionSettings.textColor);
            editIcon = ThumbnailFactory.createTintedIcon((Activity) this.context, R.raw.svg_edit, AppSettings.sessionSettings.textColor);

            loadTags();
        }

        protected void confirmDelete(int itemId)
        {
            // Stored in the activity field rather than passed along, because the delete dialog's
            // Yes handler reads selectedTagId at the moment it is pressed.
            selectedTagId = itemId;
            showDialog(deleteDialogId);
        }

        /***
         * Counts the tags that are not assigned to any item
         * @return int - number of unused tags
         */
        public int countUnusedTags()
        {
            int count = 0;
            // count is the tagged-item count shown in each row, so zero means the tag is
            // on no item.
            for (ToolbarItem item : items)
                if (item.count == 0)
                    count++;
            return count;
        }

        public void loadTags()
        {
            // Cleared first so the list holds only what getTagsWithCounts adds on this load.
            items.clear();
            // storageHelper appends into the given list; notifyDataSetChanged then makes the
            // ListView ask getCount and getView again for the new rows.
            AppSettings.storageHelper.getTagsWithCounts(items);
            notifyDataSetChanged();
        }

        @Override
        public int getCount()
        {
            return items.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // Rows are recycled: a reused convertView already has this layout, so only a missing
            // one is inflated, and every text, color, icon and listener below is set again for the
            // current position.
            if (convertView == null)
                convertView = ((Activity) context).getLayoutInflater().inflate(R.layout.edit_tags_adapter_item, null, true);

            // Leaves the row itself with no click handler; actions come only from the delete and
            // edit buttons.
            convertView.setOnClickListener(null);

            final ToolbarItem item = items.get(position);

            final TextView folderNameTextView = (TextView) convertView.findViewById(R.id.folderNameTextView);
            folderNameTextView.setText(item.title);
            TextView numItemsTextView = (TextView) convertView.findViewById(R.id.numItemsTextView);
            // Shows the localized label, then ": " and the count, e.g. the label followed by ":
            // 3"; a count of 0 is what countUnusedTags treats as unused.
            numItemsTextView.setText(AppSettings.getResourceString(R.string.editTagsActivity_tagged) + ": " + item.count);

            folderNameTextView.setTextColor(AppSettings.sessionSettings.textColor);
            numItemsTextView.setTextColor(AppSettings.sessionSettings.textColor);

            ImageView tagDeleteImageView = (ImageView) convertView.findViewById(R.id.deleteButton);
            tagDeleteImageView.setImageDrawable(clearIcon);

            // The tag id is stored on the button view so the listener reads the id of the tag the
            // row is bound to now, which stays correct after a recycled view is rebound to another
            // tag.
            tagDeleteImageView.setTag(item.itemId);
            tagDeleteImageView.setOnClickListener(new View.OnClickListener()
            {

                @Override
                public void onClick(View v)
                {
                    int itemId = (Integer) ((ImageView) v).getTag();
                    confirmDelete(itemId);
                }
            });

            ImageView tagEditImageView = (ImageView) convertView.findViewById(R.id.editButton);
            tagEditImageView.setImageDrawable(editIcon);

            tagEditImageView.setTag(item.itemId);
            tagEditImageView.setOnClickListener(new View.OnClickListener()
            {

                @Override
                public void onClick(View v)
                {
                    ImageView tagEditImageView = (ImageView) v;
                    // Same pattern as delete: store the id, then open the rename dialog, whose
                    // onPrepareDialog reads selectedTagId to fill in the current name.
                    selectedTagId = (Integer) tagEditImageView.getTag();
                    showDialog(editDialogId);
                }
            });

            return convertView;
        }
    };

    public EditTagsActivity()
    {
    }

    @Override
    public int getLayoutResId()
    {
        return R.layout.edit_tags_activity;
    }

    /**
     * Fixed view id given to the rename dialog's EditText, so onPrepareDialog, which only receives
     * the Dialog, can find the field with findViewById.
     */
    private static int editTextId = 100000;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The theme is set before super.onCreate so it is in place before any view is inflated.
        setTheme(ThemeHelper.getThemeStyle(1));
        applyPendingSettings();
        super.onCreate(savedInstanceState);

        setTitle(R.string.listOfTags_editTags);

        ListView tagsListView = (ListView) findViewById(R.id.tagsListView);
        // Creating the adapter also loads the tags, so the list is filled here.
        tagsListView.setAdapter(tagsAdapter = new TagListAdapter(this));

        // After a configuration change this returns the value from
        // onRetainCustomNonConfigurationInstance, so a reopened rename or delete dialog still acts
        // on the same tag; on a fresh start it is null and selectedTagId stays -1.
        Object state = getLastCustomNonConfigurationInstance();
        if (state != null)
        {
            selectedTagId = (Integer) state;
        }
    }

    /**
     * Runs every time a managed dialog is shown, while onCreateDialog builds the rename dialog
     * once and reuses it. The field is therefore refilled here with the current name of
     * selectedTagId and fully selected so typing replaces it; if the name lookup returns null the
     * previous text stays.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        if (id == editDialogId)
        {

            EditText editText = (EditText) dialog.findViewById(editTextId);
            if (editText != null)
            {
                String folderName = AppSettings.storageHelper.getTagName(selectedTagId);
                if (folderName != null)
                {
                    editText.setText(folderName);
                    editText.selectAll();
                }
            }
        }
    }

    /**
     * Ids passed to showDialog and removeDialog and matched in onCreateDialog and onPrepareDialog;
     * being final with constant values they can serve as switch case labels.
     */
    private final int    editDialogId    = 1;
    private final int    deleteDialogId  = 2;
    private final int    unusedDialogId  = 3;

    /**
     * Tag that the open rename or delete dialog acts on; -1 until a row button sets it.
     */
    private int          selectedTagId   = -1;

    private boolean      unusedDialogShowing = false;

    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            // Built once and kept by the activity, so the OK handler reads selectedTagId when
            // pressed instead of capturing it at build time.
            case editDialogId:
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.listOfTags_editTag);

                // Set an EditText view to get user input
                final EditText editText = new EditText(this);
                editText.setId(editTextId);
                builder.setView(editText);

                builder.setPositiveButton(R.string.general_ok, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        Editable value = editText.getText();
                        String tagValue = AppSettings.storageHelper.getTagName(selectedTagId);
                        // Nothing is sent when the typed text equals the current name; a null
                        // current name always goes on to the duplicate check.
                        if (tagValue == null || !tagValue.equals(value.toString()))
                        {
                            // getTagId is asked for the typed name with selectedTagId passed
                            // along; any result other than -1 counts as a clash, so only a toast
                            // is shown and the dialog closes with no change.
                            if (AppSettings.storageHelper.getTagId(value.toString(), selectedTagId) != -1)
                            {
                                Toast.makeText(EditTagsActivity.this, AppSettings.getResourceString(R.string.listOfTags_tagAlreadyExist), Toast.LENGTH_LONG).show();
                            }
                            else
                            {
                                // The rename is handed to LongTaskService as task type 1 with the
                                // tag id and new name; the rows are not updated here but in
                                // onTaskFinished when the finished broadcast arrives.
                                Intent intent = new Intent(AppSettings.appContext, LongTaskService.class);
                                Bundle bundle = new Bundle();
                                bundle.putInt("taskType", 1);
                                bundle.putInt("tagId", selectedTagId);
                                bundle.putString("tagValue", value.toString());
                                intent.putExtras(bundle);
                                AppSettings.appContext.startService(intent);
                            }
                        }

                    }
                });

                builder.setNegativeButton(R.string.general_cancel, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                    }
                });

                return builder.create();
            }

            case deleteDialogId:
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(tagsAdapter.context);

                builder.setMessage(getResources().getString(R.string.editTagsActivity_confirmDeleteTag)).setTitle(getResources().getString(R.string.editTagsActivity_confirm))
                        .setPositiveButton(getResources().getString(R.string.general_yes), new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // Sent as a one-element list under tagIds with task type 2; as
                                // with rename, rows reload only when the finished broadcast
                                // arrives.
                                ArrayList<Integer> tagIdsList = new ArrayList<>();
                                tagIdsList.add(selectedTagId);

                                Intent intent = new Intent(AppSettings.appContext, LongTaskService.class);
                                Bundle bundle = new Bundle();
                                bundle.putInt("taskType", 2);
                                bundle.putIntegerArrayList("tagIds", tagIdsList);
                                intent.putExtras(bundle);
                                AppSettings.appContext.startService(intent);
                            }
                        }).setNegativeButton(getResources().getString(R.string.general_no), new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                            }
                        });

                return builder.create();
            }
            case unusedDialogId:
            {
                unusedDialogShowing = true;

                AlertDialog.Builder builder = new AlertDialog.Builder(tagsAdapter.context);
                // Every way out of this dialog, cancel included, calls removeDialog, so it is
                // rebuilt on the next showDialog and its count and message are current instead of
                // kept from an earlier showing.
                builder.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    public void onCancel(DialogInterface dialog)
                    {
                        EditTagsActivity.this.removeDialog(unusedDialogId);
                    }
                });
                // Counted from the rows currently loaded, e.g. three rows with counts 0, 4 and 0
                // give 2, which goes into the confirmation message.
                int cnt = tagsAdapter.countUnusedTags();

                if (cnt > 0)
                {

                    builder.setMessage(String.format(this.getResources().getString(R.string.editTagsActivity_confirmDeleteUnusedTags), cnt))
                            .setTitle(getResources().getString(R.string.editTagsActivity_confirm)).setPositiveButton(getResources().getString(R.string.general_yes), new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    // Runs straight through storageHelper instead of
                                    // LongTaskService, so the rows can be reloaded right after it
                                    // returns.
                                    AppSettings.storageHelper.deleteUnusedTags();
                                    tagsAdapter.loadTags();
                                    EditTagsActivity.this.removeDialog(unusedDialogId);
                                }
                            }).setNegativeButton(getResources().getString(R.string.general_no), new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    EditTagsActivity.this.removeDialog(unusedDialogId);
                                }
                            });
                }
                else
                {
                    // With no unused tags only an information message with an OK button is shown.
                    builder.setMessage(getResources().getString(R.string.editTagsActivity_noUnusedTags)).setTitle(getResources().getString(R.string.general_information)).setPositiveButton(getResources().getString(R.string.general_ok), new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            EditTagsActivity.this.removeDialog(unusedDialogId);
                        }
                    });
                }

                return builder.create();
            }
            default:
                // Unknown ids get no dialog.
                return null;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.edit_tags_menu, menu);

        return true;
    }

    /**
     * Reloads the rows for the two task types this activity starts, 1 for rename and 2 for delete,
     * and shows any error text in a toast; other task types only surface their error.
     */
    public void onTaskFinished(int taskType, String errorMessage)
    {
        if (taskType == 1 || taskType == 2)
        {
            tagsAdapter.loadTags();
        }
        if (errorMessage != null)
        {
            Toast.makeText(EditTagsActivity.this, errorMessage, Toast.LENGTH_LONG).show();
        }
    }

    BroadcastReceiver finishedReceiver;

    private void registerBroadcastReceiver()
    {
        IntentFilter ifilter = new IntentFilter("com.evsario.photo.longtaskservice.finished");
        // A new receiver is created on each onResume and onPause unregisters the current one, so
        // the list only reacts to finished tasks while the activity is in front.
        finishedReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                // Only the finished action is handled; a missing taskType extra reads as -1, which
                // onTaskFinished does not reload for.
                if (intent.getAction().equals("com.evsario.photo.longtaskservice.finished"))
                {
                    int taskType = intent.getIntExtra("taskType", -1);
                    String errorMessage = intent.getStringExtra("errorMessage");
                    onTaskFinished(taskType, errorMessage);
                }
            }
        };
        LocalBroadcastManager.getInstance(this).registerReceiver(finishedReceiver, ifilter);
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Any exception from unregistering is caught so onPause completes.
        try
        {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(finishedReceiver);
        }
        catch (Exception ex)
        {
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        registerBroadcastReceiver();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Boxed into an Integer and returned by getLastCustomNonConfigurationInstance in onCreate.
        return selectedTagId;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
                finish();
                return true;
            case R.id.removeUnusedTagsMenuItem:
                // The dialog counts unused tags when it is built; see onCreateDialog.
                showDialog(unusedDialogId);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }

    }

    @Override
    public boolean hasDrawer()
    {
        return false;
    }

    @Override
    public boolean canExitOnBack()
    {
        return false;
    }
}
