/*
 * Lets the user reorder the items of one menu by drag and drop and switch that menu's visibility,
 * working on the MenuModel that MenuConfig returns for the menuId intent extra. Drops move entries
 * in menuModel.items, and the check box writes menuModel.visible. onDestroy numbers the items in
 * list order, sorts them and saves the menu through MenuConfig. The reset button copies a default
 * menu into the same model object, so the adapter and the later save keep using it.
 */
package com.evsario.photo.activity;

import android.app.Activity;
import android.os.BaseBundle;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;

import com.ernestoyaquello.dragdropswiperecyclerview.DragDropSwipeRecyclerView;
import com.ernestoyaquello.dragdropswiperecyclerview.listener.OnItemDragListener;
import com.evsario.photo.R;
import com.evsario.photo.ThemeHelper;
import com.evsario.photo.Utils;

import java.util.Collections;
import java.util.Comparator;

import menu.MenuItemModel;
import menu.MenuModel;
import app.gallery.ToolbarVisibilityAdapter;
import app.data.MenuConfig;

public class EditToolbarAndMenuItemsActivity extends BaseActivity {

    DragDropSwipeRecyclerView recyclerView;
    ToolbarVisibilityAdapter adapter;
    MenuModel menuModel;
    CheckBox showToolbarCheckBox;
    int menuId;

    /**
     * Top-type menus get a disabled check box that still shows the model's value. The listener is
     * attached before setChecked, so setting the initial value also writes it back to
     * menuModel.visible.
     */
    public void setupShowToolbarCheckBox() {
        if (MenuConfig.isTopMenuType(menuId)) {
            showToolbarCheckBox.setEnabled(false);
        }
        showToolbarCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (menuModel != null)
                menuModel.visible = isChecked;
        });
        if (menuModel != null) {
            showToolbarCheckBox.setChecked(menuModel.visible);
        }
    }

    /**
     * Order numbers follow the current list position, e.g. items A, B, C get 0, 1, 2. The sort
     * then keeps that order, except that a type 1 item is placed before a type 2 item.
     */
    void saveItemOrder() {
        int counter = 0;

        for (MenuItemModel item : menuModel.items) {
            item.order = counter;
            counter++;
        }

        Collections.sort(menuModel.items, new ItemOrderComparator());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setTheme(ThemeHelper.getThemeStyle(1));
        applyPendingSettings();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_toolbar_items);

        // Set at the start so any way of leaving reports RESULT_OK to the caller.
        setResult(Activity.RESULT_OK);

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbarAB);
        setSupportActionBar(toolbar);
        Utils.styleToolbar(toolbar, false);

        setTitle(R.string.editToolbar_title);

        try {
            BaseBundle extras = getIntent().getExtras();
            if (extras != null) {
                menuId = extras.getInt("menuId");
                menuModel = MenuConfig.getMenuByType(menuId);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        recyclerView = (DragDropSwipeRecyclerView) findViewById(R.id.mainRecyclerView);
        showToolbarCheckBox=findViewById(R.id.showToolbarCheckBox);
        setupShowToolbarCheckBox();

        // menuModel is only set when the menuId extra is present, so the adapter needs that extra
        // here.
        adapter = new ToolbarVisibilityAdapter(this, menuModel.items, MenuConfig.isTopMenuType(menuId));
        recyclerView.setLayoutManager(new GridLayoutManager(this, 1));
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);

        // Move the dragged item to its new position in the model when it is dropped
        recyclerView.setDragListener(new OnItemDragListener<Object>() {
            @Override
            public void onItemDragged(int fromPosition, int toPosition, Object o) {
                // Do nothing
            }

            @Override
            public void onItemDropped(int fromPosition, int toPosition, Object o) {
                // Applies the drag to the model, e.g. dropping from 0 to 2 in [A, B, C] removes A
                // to give [B, C], then inserts it at 2 to give [B, C, A].
                MenuItemModel itemToMove=menuModel.items.get(fromPosition);
                menuModel.items.remove(fromPosition);
                menuModel.items.add(toPosition,itemToMove);
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        CheckBox showToolbarCheckBox = (CheckBox) findViewById(R.id.showToolbarCheckBox);
        // Numbering and saving happen here, so edits persist however the screen is left.
        saveItemOrder();
        MenuConfig.saveMenu(this, menuId);
    }

    public static class ItemOrderComparator implements Comparator {

        public int compareItems(MenuItemModel item1, MenuItemModel item2) {
            if (item1.type == 1 && item2.type == 2)
                return -1;
            if (item2.type == 1 && item1.type == 2)
                return 1;

            // Subtracts the list indices given by saveItemOrder; a negative result puts item1
            // first.
            return item1.order - item2.order;
        }

        @Override
        public int compare(Object o1, Object o2) {
            return compareItems((MenuItemModel) o1, (MenuItemModel) o2);
        }
    }

    /**
     * copyFrom fills the existing model in place rather than replacing it, so the object saved in
     * onDestroy and read by the drag listener stays the same; the adapter is given the list again
     * and redrawn.
     */
    public void onResetButtonClick(View view) {
        MenuModel menuModel = MenuConfig.createDefaultMenu(menuId);
        this.menuModel.copyFrom(menuModel);
        setupShowToolbarCheckBox();
        adapter.setDataSet(this.menuModel.items);
        adapter.notifyDataSetChanged();
    }
}
