/*
 * Asks which view a home-screen shortcut should open (thumbnails, image viewer or slideshow). On
 * OK it asks a ShortcutCreationHost activity to add one shortcut per stored item with that view
 * type. The items are kept in a field set by newInstance and survive configuration changes because
 * the instance is retained. The two non-thumbnail choices are gated by ViewTypeClickListener,
 * which sends the selection back to thumbnails and shows the upgrade dialog unless the purchase is
 * unlocked.
 */
package app.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.evsario.photo.AppState;
import com.evsario.photo.R;
import com.evsario.photo.ExportItem;
import com.evsario.photo.Utils;

import app.billing.PurchaseCache;
import app.listeners.ShortcutCreationHost;

import java.util.ArrayList;

public class ShortcutViewTypeDialogFragment extends DialogFragment
{
  View dialogView;
  /**
   * Raw list set only by newInstance and not stored in the arguments; the OK handler casts its
   * elements to ExportItem.
   */
  ArrayList shortcutItems;


  /**
   * Fragments need a public no-argument constructor so the framework can recreate them.
   */
  public ShortcutViewTypeDialogFragment()
  {

  }

  public static DialogFragment newInstance(ArrayList shortcutItems)
  {
    DialogFragment frag = new ShortcutViewTypeDialogFragment();

    ((ShortcutViewTypeDialogFragment) frag).shortcutItems = shortcutItems;


    return frag;
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setRetainInstance(true);
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState)
  {
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    LayoutInflater inflater = getActivity().getLayoutInflater();
    dialogView = inflater.inflate(R.layout.select_shortcut_view_type_dialog, null);

    // Set title
    builder.setTitle(AppState.getResourceString(R.string.selectShortcutViewTypeDialogFragment_title));
    builder.setView(dialogView);


    builder.setPositiveButton(R.string.general_ok,
                              new DialogInterface.OnClickListener()
                              {
                                public void onClick(DialogInterface dialog, int id)
                                {
                                  final RadioGroup radioGroup = (RadioGroup) dialogView.findViewById(R.id.radioGroup);
                                  radioGroup.getCheckedRadioButtonId();

                                  // 1 = thumbnails, 2 = image viewer, 3 = slideshow
                                  int type = 1;
                                  // Any other checked id, including none, leaves type 1.
                                  if (radioGroup.getCheckedRadioButtonId() == R.id.imageViewerRadio)
                                    type = 2;
                                  if (radioGroup.getCheckedRadioButtonId() == R.id.slideshowRadio)
                                    type = 3;

                                  // If the activity is not a ShortcutCreationHost or no items were
                                  // given, OK adds nothing and just closes.
                                  if (getActivity() instanceof ShortcutCreationHost)
                                  {
                                    if (shortcutItems != null)
                                    {
                                      // Every element must be an ExportItem or the cast fails.
                                      // All shortcuts receive the same type. The thumbnail's
                                      // image id comes from the entry's list item (none for
                                      // single images).
                                      for (ExportItem shortcutItem : (ArrayList<ExportItem>) shortcutItems)
                                        ((ShortcutCreationHost) getActivity()).addHomeShortcut(shortcutItem.id, shortcutItem.name, shortcutItem.path, shortcutItem.thumbnailPath, shortcutItem.item != null ? shortcutItem.item.metadata.getSourceId() : 0, shortcutItem.rating, shortcutItem.type, shortcutItem.nestedLevel, type);
                                    }
                                  }
                                  ShortcutViewTypeDialogFragment.this.dismiss();
                                }
                              }
                             );

    builder.setNegativeButton(R.string.general_cancel,
                              new DialogInterface.OnClickListener()
                              {
                                public void onClick(DialogInterface dialog, int id)
                                {
                                  ShortcutViewTypeDialogFragment.this.dismiss();
                                }
                              }
                             );

    AlertDialog dialog = builder.create();
    final RadioButton imageViewer = (RadioButton) dialogView.findViewById(R.id.imageViewerRadio);
    // Only the image viewer and slideshow buttons get the purchase gate; the thumbnails button
    // needs none.
    imageViewer.setOnClickListener(new ViewTypeClickListener());
    ((RadioButton) dialogView.findViewById(R.id.slideshowRadio)).setOnClickListener(new ViewTypeClickListener());

    // Disable accidental click outside the dialog to close it
    dialog.setCanceledOnTouchOutside(false);

    return dialog;
  }

  /**
   * Runs after the clicked radio button has been checked. When locked, it checks the thumbnails
   * button instead, so the OK handler then reads type 1.
   */
  class ViewTypeClickListener implements View.OnClickListener
  {

    @Override
    public void onClick(View v)
    {
      if (!PurchaseCache.isUnlocked())
      {
        final RadioGroup radioGroup = (RadioGroup) dialogView.findViewById(R.id.radioGroup);
        radioGroup.check(R.id.thumbnailsRadio);
        Utils.showUpgradeDialog(getActivity());
      }
    }

  }

  @Override
  public void onDestroyView()
  {
    // Clearing the dismiss message stops the retained dialog from being reported as dismissed when
    // its view is torn down during a configuration change.
    if (getDialog() != null && getRetainInstance())
      getDialog().setDismissMessage(null);
    super.onDestroyView();
  }
}
