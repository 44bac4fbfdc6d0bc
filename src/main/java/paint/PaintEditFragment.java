/*
 * Paint mode for the image editor: it keeps separate brush and eraser settings, pushes them into a
 * CustomPaintView, and on apply merges the painted layer into the current bitmap. Setting changes
 * come from BrushConfigDialog and EraserConfigDialog through listener callbacks and take effect at
 * once. Applying renders on a background scheduler with a loading dialog shown, then hands the
 * result to the edit activity on the main thread and leaves paint mode. onActivityCreated must run
 * before any click or callback, because it looks up the views, creates both dialogs and resets the
 * paint view.
 */
package paint;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import app.image2.Matrix3x3;

import com.evsario.photo.R;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import editbase.BaseEditorFragment;

import iamutkarshtiwari.github.io.ananas.BaseActivity;
import iamutkarshtiwari.github.io.ananas.editimage.EditImageActivity;
import iamutkarshtiwari.github.io.ananas.editimage.view.CustomPaintView;

import reactive.BitmapSingle;
import reactive.TileGrid;

import disposables.DisposableGroup;
import disposables.Subscription;

public class PaintEditFragment extends BaseEditorFragment implements View.OnClickListener, BrushConfigDialog.BrushConfigListener, EraserConfigDialog.EraserConfigListener {
  /**
   * Stored per-tool settings; opacity is kept on a 0 to 255 scale, and these values are pushed
   * again each time a settings dialog is opened.
   */
  private boolean eraserEnabled = false;
  private float brushSize = 50;
  private float eraserSize = 50;
  private float opacity = 255;
  private int color = Color.WHITE;
  private Dialog loadingDialog;

  private CustomPaintView paintView;
  private View rootView, backButton;
  private LinearLayout eraserButton, brushButton;
  private BrushConfigDialog brushDialog;
  private EraserConfigDialog settingsDialog;
  private DisposableGroup disposables = new DisposableGroup();

  private void resetPaintView() {
    paintView.i(50);
    paintView.e(Color.WHITE);
    paintView.h(255);
    paintView.g(50);
  }

  /**
   * Works on a mutable ARGB_8888 copy of the source. The inverse of the matrix taken from
   * editActivity.Q is what drawPaint uses to place the paint layer on that copy.
   */
  private Bitmap renderPaintedBitmap(Bitmap oldBitmap) {
    Matrix matrix = editActivity.Q.l();
    Bitmap bitmap4Draw = Bitmap.createBitmap(oldBitmap).copy(Bitmap.Config.ARGB_8888, true);
    Canvas canvas = new Canvas(bitmap4Draw);
    float[] floats = new float[9];
    matrix.getValues(floats);
    Matrix3x3 matrix3x3 = new Matrix3x3(floats).invert();
    matrix = new Matrix();
    matrix.setValues(matrix3x3.getValues());
    drawPaint(canvas, matrix);
    return bitmap4Draw;
  }

  /**
   * A null render becomes an error, so the subscriber's error path runs instead of onPaintApplied.
   */
  private static BitmapSingle bitmapToResult(Bitmap resultBitmap) {
    if (resultBitmap == null) {
      return TileGrid.error(new Throwable("Error occurred while applying paint"));
    }
    return TileGrid.just(resultBitmap);
  }

  private void showLoading(Subscription disposable) {
    loadingDialog.show();
  }

  private void hideLoading() {
    loadingDialog.dismiss();
  }

  /**
   * Runs on the main thread after a successful render and ends by leaving paint mode through
   * hidePaintView.
   */
  private void onPaintApplied(Bitmap resultBitmap) {
    paintView.d();
    editActivity.T0(resultBitmap, true);
    hidePaintView();
  }

  // Errors are ignored.
  private static void logError(Throwable ignored) {
  }


  public static PaintEditFragment newInstance() {
    return new PaintEditFragment();
  }

  private void bindClickListeners() {
    eraserButton.setOnClickListener(this);
    brushButton.setOnClickListener(this);
  }

  private void createDialogs() {
    brushDialog = new BrushConfigDialog();
    brushDialog.setListener(this);
    settingsDialog = new EraserConfigDialog();
    settingsDialog.setListener(this);
  }

  /**
   * An already-added dialog is not shown again, so the same fragment is never added twice. After
   * showing, the stored settings of the active tool are pushed to the paint view.
   */
  private void showSettingsDialog(BottomSheetDialogFragment dialog) {
    String tag = dialog.getTag();

    if (dialog.isAdded()) return;

    dialog.show(requireFragmentManager(), tag);
    if (eraserEnabled) applyEraserSettings();
    else applyBrushSettings();
  }

  /**
   * Flips the mode and swaps both button icons so that the active tool shows its enabled icon.
   */
  private void toggleEraser() {
    eraserEnabled = !eraserEnabled;
    paintView.f(eraserEnabled);
    ((ImageView) eraserButton.findViewById(R.id.eraser_icon))
                             .setImageResource(eraserEnabled ? R.drawable.ic_eraser_enabled : R.drawable.ic_eraser_disabled);
    ((ImageView) brushButton.findViewById(R.id.brush_icon))
                            .setImageResource(eraserEnabled ? R.drawable.ic_brush_grey_24dp : R.drawable.ic_brush_white_24dp);
  }

  private void applyBrushSettings() {
    paintView.e(color);
    paintView.i(brushSize);
    paintView.h(opacity);
  }

  private void applyEraserSettings() {
    paintView.g(eraserSize);
  }


  private TileGrid applyPaintAsync(Bitmap oldBitmap) {
    return TileGrid.fromCallable(() -> renderPaintedBitmap(oldBitmap));
  }

  /**
   * Only the translation entries (2 and 5) and the scale entries (0 and 4) are read, and the
   * translation is cut to int. For example, values {2,0,10.7,0,2,5.2,…} translate by (10,5) and
   * then scale by 2. save and restore keep this transform from carrying over to later drawing on
   * the canvas.
   */
  private void drawPaint(Canvas canvas, Matrix matrix) {
    float[] sv = new float[9];
    matrix.getValues(sv);
    int x = (int) sv[2];
    int y = (int) sv[5];
    float sx = sv[0];
    float sy = sv[4];
    canvas.save();
    canvas.translate(x, y);
    canvas.scale(sx, sy);
    if (paintView.b() != null) canvas.drawBitmap(paintView.b(), .0f, .0f, null);
    canvas.restore();
  }

  /**
   * Paired with hidePaintView, which undoes showNext with showPrevious and sets the same activity
   * field back to 0.
   */
  public void showPaintView() {
    editActivity.S = 6;
    editActivity.Q.setImageBitmap(editActivity.a1());
    editActivity.X.showNext();
    paintView.setVisibility(View.VISIBLE);
  }

  /**
   * The subscription is kept in disposables so onDestroy can cancel it. doFinally hides the
   * loading dialog on success, on error and on disposal, and errors go to logError, which discards
   * them.
   */
  public void applyPaint() {
    Subscription disposable = applyPaintAsync(editActivity.a1())
        .flatMap(x -> bitmapToResult(x))
        .subscribeOn(workers.WorkerSchedulers.background())
        .observeOn(mainthread.MainThreadSchedulers.mainThread())
        .doOnSubscribe(x -> showLoading(x))
        .doFinally(() -> hideLoading())
        .subscribe(bitmap -> onPaintApplied(bitmap), x -> logError(x));
    disposables.add(disposable);
  }


  /**
   * The size goes to whichever tool is active, so the eraser and the brush keep separate sizes.
   */
  @Override
  public void onSizeChanged(int newSize) {
    if (eraserEnabled) {
      eraserSize = newSize;
      applyEraserSettings();
    } else {
      brushSize = newSize;
      applyBrushSettings();
    }
  }

  /**
   * The value is treated as a percentage: 40 gives 0.4 × 255 = 102.0 and 100 gives 255.
   */
  @Override
  public void onOpacityChanged(int percent) {
    opacity = (percent / 100f) * 255;
    applyBrushSettings();
  }

  @Override
  public void onColorSelected(int newColor) {
    color = newColor;
    applyBrushSettings();
  }

  /**
   * rootView must already be set by onCreateView. The paint view is looked up in the activity
   * rather than in this fragment's layout, and the settings button is matched by id in onClick.
   */
  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    loadingDialog = BaseActivity.E0(getActivity(), R.string.iamutkarshtiwari_github_io_ananas_loading, false);
    paintView = (CustomPaintView) requireEditActivity().findViewById(R.id.custom_paint_view);
    backButton = rootView.findViewById(R.id.back_to_main);
    eraserButton = rootView.findViewById(R.id.eraser_btn);
    brushButton = rootView.findViewById(R.id.brush_btn);
    rootView.findViewById(R.id.settings).setOnClickListener(this);
    createDialogs();
    backButton.setOnClickListener(this);
    bindClickListeners();
    resetPaintView();
  }

  /**
   * The eraser and brush buttons toggle only when the mode differs, so repeated taps do nothing.
   * The settings button opens the dialog for the current tool.
   */
  @Override
  public void onClick(View view) {
    if (view == backButton) {
      hidePaintView();
    } else if (view == eraserButton) {
      if (!eraserEnabled) toggleEraser();
    } else if (view == brushButton) {
      if (eraserEnabled) toggleEraser();
    } else if (view.getId() == R.id.settings) {
      showSettingsDialog(eraserEnabled ? settingsDialog : brushDialog);
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    rootView = inflater.inflate(R.layout.fragment_edit_paint, null);
    return rootView;
  }

  /**
   * Disposing here stops a pending apply before the fragment is destroyed.
   */
  @Override
  public void onDestroy() {
    disposables.dispose();
    super.onDestroy();
  }

  public void hidePaintView() {
    editActivity.S = 0;
    editActivity.b0.S(0);
    editActivity.Q.setVisibility(View.VISIBLE);
    editActivity.X.showPrevious();
    paintView.d();
    paintView.setVisibility(View.GONE);
  }
}
