/*
 * Asks for an album name and either creates an album or renames an existing one, depending on
 * whether an album was passed to newInstance. onCreateDialog reads the arguments back into fields.
 * On OK, a non-empty name goes to AppState.storageHelper, and for a new album any given images are
 * then added to it. After that, a host activity implementing AlbumSaveListener is notified and the
 * dialog closes.
 */
package app.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.evsario.photo.AppState;
import com.evsario.photo.R;
import com.evsario.photo.activity.ListOfSomethingActivity;
import app.adapters.ListItem;

import java.util.ArrayList;

public class NewAlbumDialog extends DialogFragment {
    public ArrayList imagesToInsert = null;
    public View dialogView;
    public ListItem album = null;
    public int parentAlbumId = 0;
    /**
     * Handed to addImagesToAlbum as is. This class never assigns it, so a caller that passes
     * images sets it after newInstance.
     */
    public ListOfSomethingActivity activity;
    EditText nameEditText;

    public static NewAlbumDialog newInstance(int parentAlbumId, ListItem album, ArrayList listOfImagesToInsert) {
        NewAlbumDialog frag = new NewAlbumDialog();

        Bundle args = new Bundle();
        args.putInt("parentAlbumId", parentAlbumId);
        args.putSerializable("album", album);
        args.putSerializable("listOfImagesToInsert", listOfImagesToInsert);
        frag.setArguments(args);

        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The fields are refreshed from the arguments each time the dialog is created, so the
        // values come back through the Bundle after recreation.
        parentAlbumId = getArguments().getInt("parentAlbumId");
        album = (ListItem) getArguments().getSerializable("album");
        imagesToInsert = (ArrayList) getArguments().getSerializable("listOfImagesToInsert");

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = getActivity().getLayoutInflater();

        dialogView = inflater.inflate(R.layout.new_album_dialog, null);

        builder.setView((dialogView));

        nameEditText = (EditText) dialogView.findViewById(R.id.albumNameEditText);

        builder.setTitle(R.string.newAlbumDialog_newAlbum);

        // Edit mode: this title replaces the new-album one, and the current name is prefilled and
        // selected so that typing overwrites it.
        if (album != null) {
            builder.setTitle(R.string.newAlbumDialog_editAlbum);
            nameEditText.setText(album.subtitle);
            nameEditText.selectAll();
        }

        builder.setPositiveButton(R.string.general_ok, new OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                if (album == null) {
                    String albumName = nameEditText.getText().toString();
                    // Only an exactly empty name is rejected; a name made of spaces is stored as
                    // is. A rejected name stores nothing, but the listener is still notified and
                    // the dialog still closes.
                    if (albumName.equals("") == false) {
                        // The returned id of the new album is the one the images are attached to.
                        long albumId = AppState.storageHelper.insertAlbum(albumName, 0, "", parentAlbumId, 0);

                        if (imagesToInsert != null) {
                            AppState.storageHelper.addImagesToAlbum(imagesToInsert, albumId, activity);
                        }
                    }
                } else {
                    String newName = nameEditText.getText().toString();
                    if (newName.equals("") == false) {
                        // Both the item's subtitle and the stored album get the new name.
                        album.subtitle = newName;
                        AppState.storageHelper.renameAlbum(album.itemId, album.subtitle);
                    }
                }

                // Runs after both branches, even when nothing was saved, so the listener cannot
                // assume a change happened.
                if (getActivity() instanceof AlbumSaveListener) {
                    ((AlbumSaveListener) getActivity()).onAlbumSaved();
                }

                dismiss();
            }
        });

        builder.setNegativeButton(R.string.general_cancel, new OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dismiss();
            }
        });

        return builder.create();
    }

    @Override
    public void onDestroyView() {
        if (getDialog() != null && getRetainInstance())
            getDialog().setDismissMessage(null);
        super.onDestroyView();
    }

    public interface AlbumSaveListener {
        void onAlbumSaved();
    }
}
