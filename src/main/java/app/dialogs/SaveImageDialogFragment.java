/*
 * Shows a save dialog with two 0 to 100 sliders for output size and quality, format radio buttons,
 * and metadata and overwrite checkboxes, and on OK hands these values to a SaveImageListener.
 * newInstance stores the source dimensions in the arguments. onCreateDialog reads them and looks
 * up every control, then calls setupListeners, which sets slider defaults and keeps the status
 * texts in step. The listener must be set with setSaveListener before OK is pressed, and the
 * retained instance keeps it across configuration changes.
 */
package app.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.evsario.photo.R;

import listeners.SaveImageListener;

/**
 * Collects scale, output format, quality and the metadata and overwrite choices, then passes them
 * to the SaveImageListener when OK is pressed.
 */
public class SaveImageDialogFragment extends DialogFragment {
  TextView qualityStatusView;
  TextView sizeStatusView;

  SeekBar qualitySeekBar;
  SeekBar sizeSeekBar;

  CheckBox copyMetadataCheckBox;
  CheckBox overwriteCheckBox;

  RadioButton jpgRadioButton;
  RadioButton pngRadioButton;
  RadioButton webpRadioButton;
  View dialogView;

  /**
   * Source image size in pixels, read from the arguments in onCreateDialog and used only for the
   * size preview text.
   */
  int imageWidth;
  int imageHeight;

  /**
   * Held only in this field, not in the arguments; it survives rotation because the instance is
   * retained.
   */
  SaveImageListener saveListener;

  /**
   * Width and height go into the arguments bundle so they are available again whenever
   * onCreateDialog runs.
   */
  public static SaveImageDialogFragment newInstance(int width, int height) {
    SaveImageDialogFragment frag = new SaveImageDialogFragment();
    Bundle args = new Bundle();
    args.putInt("width", width);
    args.putInt("height", height);
    frag.setArguments(args);
    return frag;
  }

  /**
   * Both sliders start at 100, so by default the image is saved at full size and full quality. The
   * status texts are filled here explicitly because setProgress runs before the change listeners
   * are attached.
   */
  public void setupListeners(View view) {
    qualitySeekBar.setMax(100);
    qualitySeekBar.setProgress(100);
    updateQualityText();

    sizeSeekBar.setMax(100);
    sizeSeekBar.setProgress(100);
    updateSizeText();

    qualitySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @Override
      public void onStopTrackingTouch(SeekBar seekBar) {
      }

      @Override
      public void onStartTrackingTouch(SeekBar seekBar) {
      }

      @Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        SaveImageDialogFragment.this.updateQualityText();
      }
    });

    sizeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @Override
      public void onStopTrackingTouch(SeekBar seekBar) {
      }

      @Override
      public void onStartTrackingTouch(SeekBar seekBar) {
      }

      @Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        SaveImageDialogFragment.this.updateSizeText();
      }
    });

    // PNG and WEBP disable and hide the quality slider, and JPG restores it; the slider's value is
    // still passed on OK whatever the format.
    pngRadioButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        qualitySeekBar.setEnabled(false);
        qualityStatusView.setVisibility(View.INVISIBLE);
      }
    });

    webpRadioButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        qualitySeekBar.setEnabled(false);
        qualityStatusView.setVisibility(View.INVISIBLE);
      }
    });

    jpgRadioButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        qualitySeekBar.setEnabled(true);
        qualityStatusView.setVisibility(View.VISIBLE);
      }
    });
  }

  public void updateQualityText() {
    qualityStatusView.setText(Integer.toString(qualitySeekBar.getProgress()));
  }

  public void setSaveListener(SaveImageListener saveListener) {
    this.saveListener = saveListener;
  }

  /**
   * Scaled sizes are truncated: a 4000 x 3001 image at 50% shows "2000 x 1500 (50%)", and at 0% it
   * shows "0 x 0 (0%)".
   */
  public void updateSizeText() {
    float scale = sizeSeekBar.getProgress() / 100.0f;
    sizeStatusView.setText((int) (imageWidth * scale) + " x " + (int) (imageHeight * scale) + " (" + sizeSeekBar.getProgress() + "%)");
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setRetainInstance(true);
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    // Read on every build, so the size text is correct after a rebuild too.
    imageWidth = getArguments().getInt("width");
    imageHeight = getArguments().getInt("height");

    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    dialogView = getActivity().getLayoutInflater().inflate(R.layout.save_image_as_layout, null);

    qualityStatusView = (TextView) dialogView.findViewById(R.id.qualityStatusTextView);
    sizeStatusView = (TextView) dialogView.findViewById(R.id.sizeStatusTextView);
    qualitySeekBar = (SeekBar) dialogView.findViewById(R.id.qualitySeekBar);
    sizeSeekBar = (SeekBar) dialogView.findViewById(R.id.sizeSeekBar);
    jpgRadioButton = (RadioButton) dialogView.findViewById(R.id.jpgRadioButton);
    pngRadioButton = (RadioButton) dialogView.findViewById(R.id.pngRadioButton);
    webpRadioButton = (RadioButton) dialogView.findViewById(R.id.webpRadioButton);
    copyMetadataCheckBox = (CheckBox) dialogView.findViewById(R.id.copyMetadataFromOriginalFileCheckBox);
    overwriteCheckBox = (CheckBox) dialogView.findViewById(R.id.overwriteCheckBox);

    setupListeners(dialogView);

    builder.setView(dialogView);
    builder.setTitle("Save image");
    builder.setPositiveButton("OK",
                              new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                  // Without a listener, OK saves nothing but still closes the
                                  // dialog.
                                  if (SaveImageDialogFragment.this.saveListener != null) {
                                    // JPEG is the default. WEBP is tested last, so it wins if both
                                    // the PNG and WEBP buttons report checked.
                                    Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;
                                    if (pngRadioButton.isChecked())
                                      format = Bitmap.CompressFormat.PNG;
                                    if (webpRadioButton.isChecked())
                                      format = Bitmap.CompressFormat.WEBP;

                                    // Scale goes out as a fraction, so progress 75 becomes 0.75;
                                    // quality goes out as the raw 0 to 100 progress.
                                    saveListener.saveImage(sizeSeekBar.getProgress() / 100.0f, format,
                                                         qualitySeekBar.getProgress(), copyMetadataCheckBox.isChecked(), overwriteCheckBox.isChecked());
                                  }
                                  SaveImageDialogFragment.this.dismiss();
                                }
                              }
                             );

    builder.setNegativeButton("Cancel",
                              new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id)
                                {
                                  SaveImageDialogFragment.this.dismiss();
                                }
                              }
                             );

    return builder.create();
  }

  @Override
  public void onDestroyView() {
    // Clearing the dismiss message stops the retained dialog from being reported as dismissed when
    // its view is torn down during a configuration change.
    if (getDialog() != null && getRetainInstance())
      getDialog().setDismissMessage(null);
    super.onDestroyView();
  }

}
