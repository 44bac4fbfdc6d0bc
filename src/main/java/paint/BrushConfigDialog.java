/*
 * Bottom-sheet dialog where the user adjusts brush opacity and size with two seek bars and picks a
 * color from a horizontal list. Seek bar moves go straight to the registered BrushConfigListener,
 * told apart by the bar's view id. A color tap closes the sheet before the color is reported.
 * setListener must be called before events arrive; with no listener, every event is dropped and a
 * color tap leaves the sheet open.
 */
package paint;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import colorpicker.ColorPickerAdapter;

import com.evsario.photo.R;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

public class BrushConfigDialog extends BottomSheetDialogFragment implements SeekBar.OnSeekBarChangeListener {
  private BrushConfigListener listener;

  /**
   * Dismisses first and then reports, so the listener runs after the sheet has begun closing; a
   * null listener means neither step happens.
   */
  private void dismissAndSelectColor(int color) {
    if (listener != null) {
      dismiss();
      listener.onColorSelected(color);
    }
  }

  void setListener(BrushConfigListener listener) {
    this.listener = listener;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_brush_config, container, false);
  }

  @Override
  public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    // One callback serves both bars, so the view id decides which listener method gets the
    // progress, and the value is passed on unscaled.
    int id = seekBar.getId();
    if (id == R.id.sbOpacity) {
      if (listener != null) {
        listener.onOpacityChanged(progress);
      }
    } else if (id == R.id.sbSize) {
      if (listener != null) {
        listener.onSizeChanged(progress);
      }
    }
  }

  @Override
  public void onStartTrackingTouch(SeekBar seekBar) {

  }

  @Override
  public void onStopTrackingTouch(SeekBar seekBar) {

  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    RecyclerView colorListView = view.findViewById(R.id.rvColors);

    SeekBar opacityBar = view.findViewById(R.id.sbOpacity);
    SeekBar sizeBar = view.findViewById(R.id.sbSize);

    opacityBar.setOnSeekBarChangeListener(this);
    sizeBar.setOnSeekBarChangeListener(this);
    // The color list scrolls sideways; the adapter's click callback routes every tapped color
    // through dismissAndSelectColor.
    colorListView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
    ColorPickerAdapter adapter = new ColorPickerAdapter(getActivity());
    adapter.setOnColorClickListener(color -> dismissAndSelectColor(color));
    colorListView.setAdapter(adapter);
  }


  public interface BrushConfigListener {
    void onSizeChanged(int newSize);

    void onOpacityChanged(int newOpacity);

    void onColorSelected(int selectedColor);
  }
}
