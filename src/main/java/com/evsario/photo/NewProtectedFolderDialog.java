/*
 * Dialog that, in mode 1, creates a protected folder from the typed name and moves the given items
 * into it, and in mode 2 renames an existing protected folder. mode and folder must be set before
 * the dialog is shown, because onCreate reads them.
 */
package com.evsario.photo;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import app.adapters.ListItem;

import com.evsario.photo.activity.ListOfSomethingActivity;

import java.util.ArrayList;

public class NewProtectedFolderDialog extends Dialog implements android.view.View.OnClickListener 
{
	public int mode;
	public ArrayList folders = null;
	public ListItem folder = null;
	
	Context context;
	private Button okButton, cancelButton;
	private EditText nameEdit; 
	
	public NewProtectedFolderDialog(Context context) 
	{
        super(context);
        this.context = context;
	}
	
	@Override
	public void onClick(View v) 
	{
		if (v == okButton)
		{
			// OK is disabled before the work starts, so further taps cannot repeat the insert
			// before dismiss.
			okButton.setEnabled(false);
			if (mode == 1)
			{
				String name = nameEdit.getText().toString();
				// An empty name creates nothing, but the dialog is still dismissed.
				if (!name.equals(""))
				{
					int folderId = AppState.storageHelper.insertProtectedFolder(name);
					
					if (folders != null)
					{
						// A ListOfSomethingActivity owner protects the items itself; for any other
						// owner the items go straight to storage, and errors are shown as a toast.
						if (getOwnerActivity() instanceof ListOfSomethingActivity)
						{
							((ListOfSomethingActivity)getOwnerActivity()).protectImages(folders, folderId);
						} else
						{
							try 
							{
								AppState.storageHelper.protectImages(folders, folderId);
							} catch (Exception e)
							{
								Toast.makeText(getOwnerActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
							}
							
							if (getOwnerActivity() instanceof ListOfSomethingActivity)
								((ListOfSomethingActivity)getOwnerActivity()).reloadList2();
						}
					}
				}
			} else if (mode == 2)
			{
				String name = nameEdit.getText().toString();
				// Updates both the in-memory row and the stored name; an empty name is accepted
				// here.
				folder.subtitle = name;
				AppState.storageHelper.setProtectedFolderName(folder.itemId, name);
			}
			
			dismiss();
		} else if (v == cancelButton)
		{
			dismiss();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.new_protected_folder_dialog);
		
		okButton = (Button) findViewById(R.id.okButton);
		cancelButton = (Button) findViewById(R.id.cancelButton);		
		nameEdit = (EditText) findViewById(R.id.folderNameEditText);

		okButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
		
		setTitle(R.string.newProtectedFolderDialog_newProtectedFolder);
		
		// Edit mode changes the title and preloads the current name, selected so that typing
		// replaces it.
		if (mode == 2)
		{
			setTitle(R.string.newProtectedFolderDialog_editProtectedFolder);
			nameEdit.setText(folder.subtitle);
			nameEdit.selectAll();
		}
	}
}
