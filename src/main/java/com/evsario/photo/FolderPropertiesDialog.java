/*
 * Dialog that either creates a protected folder from a typed name or renames an existing one,
 * chosen by mode. Callers set mode, and editedItem for renames, before the dialog is shown,
 * because onCreate reads both to pick the title and prefill the name. In create mode, OK inserts a
 * non-empty name through the app's database helper. When targetList is set, those images are then
 * protected into the new folder id.
 */
package com.evsario.photo;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.evsario.photo.gallery.FolderItem;
import com.evsario.photo.activity.ListOfSomethingActivity;

import java.util.ArrayList;

public class FolderPropertiesDialog extends Dialog implements View.OnClickListener {
  private EditText folderNameEditText;
  private Button okButton;
  private Button cancelButton;
  Context context;
  public int mode; // 1 new protectedFolder,
  // 2 edit protectedFolder
  public ArrayList targetList = null;
  public FolderItem editedItem = null;

  public FolderPropertiesDialog(Context context) {
    super(context);
    this.context = context;
  }

  @Override
  public void onClick(View v) {
    if (v == okButton) {
      // Disabled at once so repeated taps cannot run the insert or rename again before dismiss
      // takes effect.
      okButton.setEnabled(false);
      if (mode == 1) {
        // No protected folder is created for an empty name
        String name = folderNameEditText.getText().toString();

        if (!name.equals("")) {
          int newMediaId = AppGlobals.databaseHelper.insertProtectedFolder(name);

          if (targetList != null) {
            // An owning ListOfSomethingActivity does the protecting itself; otherwise the database
            // helper is called directly and any failure is shown as a long toast.
            if (getOwnerActivity() instanceof ListOfSomethingActivity) {
              ((ListOfSomethingActivity) getOwnerActivity()).protectImages(targetList, newMediaId);
            } else {
              try {
                AppGlobals.databaseHelper.protectImages(targetList, newMediaId);
              } catch (Exception e) {
                Toast toast = Toast.makeText(getOwnerActivity(), e.getMessage(), Toast.LENGTH_LONG);
                toast.show();
              }
              if (getOwnerActivity() instanceof ListOfSomethingActivity) {
                ((ListOfSomethingActivity) getOwnerActivity()).reloadList2();
              }
            }
          }
        }
      } else if (mode == 2) {
        // Rename mode accepts any text, including an empty name, and updates both the in-memory
        // item and the stored folder name.
        String name = folderNameEditText.getText().toString();

        editedItem.fileName = name;
        AppGlobals.databaseHelper.setProtectedFolderName(editedItem.mediaId, name);
      }

      dismiss();
    } else if (v == cancelButton) {
      dismiss();
    }
  }

  @Override
  public void onCreate(Bundle b) {
    super.onCreate(b);
    setContentView(R.layout.new_protected_folder_dialog);

    okButton = (Button) findViewById(R.id.okButton);
    cancelButton = (Button) findViewById(R.id.cancelButton);
    folderNameEditText = (EditText) findViewById(R.id.folderNameEditText);

    okButton.setOnClickListener(this);
    cancelButton.setOnClickListener(this);

    setTitle(R.string.newProtectedFolderDialog_newProtectedFolder);
    if (mode == 2) {
      setTitle(R.string.newProtectedFolderDialog_editProtectedFolder);
      folderNameEditText.setText(editedItem.fileName);
      folderNameEditText.selectAll();
    }
  }
}
