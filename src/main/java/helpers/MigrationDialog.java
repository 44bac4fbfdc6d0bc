package helpers;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.evsario.photo.AppSettings;
import com.evsario.photo.R;
import com.evsario.photo.activity.MainPreferenceActivity;

import java.io.File;
import java.util.ArrayList;

import app.database.PhotoDatabase;

/**
 * Offers the folder migration when the database names scan folders that are not on this device,
 * as after restoring a backup made on another one.
 */
public class MigrationDialog
{
	private final MainPreferenceActivity activity;

	public MigrationDialog(MainPreferenceActivity activity)
	{
		this.activity = activity;
	}

	public void showIfNeeded()
	{
		if (AppSettings.storageHelper == null)
			return;
		boolean needed = false;
		for (Object folder : (ArrayList) AppSettings.storageHelper.getFolders(true))
			needed |= !new File(((PhotoDatabase.IdName) folder).name).exists();
		if (!needed)
			return;
		new AlertDialog.Builder(activity)
				.setMessage(R.string.commonTask_performingFolderMigration)
				.setPositiveButton(R.string.general_ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						activity.performFolderMigration();
					}
				})
				.setNegativeButton(R.string.general_cancel, null)
				.show();
	}
}
