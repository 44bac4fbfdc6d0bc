/*
 * Shows search results as an expandable list of groups, each headed by one SearchFinderItem.
 * loadResults reads the results from an Intent and builds the groups. Types 0, 5, 2 and 1 each
 * become a childless header when a result of that type exists; a type 4 header then collects every
 * type 3 result, and a type 7 header every type 6 result. Childless headers start a search for the
 * query, while headers with children expand and collapse. Click listeners find their item through
 * position tags on the views, and each GroupInfo's expanded flag is kept in step with the list.
 */
package app.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evsario.photo.AppState;
import com.evsario.photo.ThumbnailFactory;
import com.evsario.photo.ListOfSomethingLauncher;
import com.evsario.photo.R;
import com.evsario.photo.SearchFinderItem;
import com.evsario.photo.Utils;
import com.evsario.photo.activity.BaseActivity;
import com.evsario.photo.activity.ListOfSomethingActivity;

import drawables.SelectableBackgroundDrawable;
import app.ui.widget.TintStateDrawable;

import java.util.ArrayList;

public class SearchResultsAdapter extends BaseExpandableListAdapter {
    /**
     * Flat result list taken from the Intent. Groups only reference items from it, so checked
     * flags set in the rows land on these same objects.
     */
    public ArrayList<SearchFinderItem> 	    results 			= new ArrayList<SearchFinderItem>();
    /**
     * Group order is the order of the createGroup calls, and group positions index this list in
     * every tag and callback.
     */
    public ArrayList<GroupInfo> 	    	groups				= new ArrayList<GroupInfo>();
    /**
     * Passed unchanged to every launch made from this list.
     */
    public int								searchMode			= BaseActivity.defaultMode;
    private Activity 						activity;
    public String               query;
    public BitmapDrawable       tagDrawable;
    public BitmapDrawable       tagsDrawable;
    public BitmapDrawable       titleDrawable;
    public BitmapDrawable       cameraDrawable;

    /**
     * One header item plus its children. The click handlers keep expanded up to date by hand,
     * because the header toggle reads this flag, not the list's own expansion state.
     */
    public static class GroupInfo {
        SearchFinderItem item;
        ArrayList<SearchFinderItem> children = new ArrayList<SearchFinderItem>();
        boolean                     expanded = false;
    }

    @Override
    public boolean areAllItemsEnabled() {

        return true;
    }


    public SearchResultsAdapter(Context context, String query, int searchMode) {
        // context must be an Activity, used both to inflate rows and to launch screens; any other
        // context throws ClassCastException.
        this.activity = (Activity) context;
        this.query = query;

        {
             tagDrawable = (BitmapDrawable) AppState.appContext.getResources().getDrawable(R.drawable.search_results_tag);
            // mutate() gives this drawable its own state, so the color filter set next does not
            // change other drawables loaded from the same resource.
            tagDrawable =  (BitmapDrawable) tagDrawable.mutate();
            tagDrawable.setColorFilter(0x00ffffff, android.graphics.PorterDuff.Mode.SRC_ATOP);

            tagsDrawable = (BitmapDrawable) AppState.appContext.getResources().getDrawable(R.drawable.search_results_tags);
            tagsDrawable =  (BitmapDrawable) tagsDrawable.mutate();
            tagsDrawable.setColorFilter(0x00ffffff, android.graphics.PorterDuff.Mode.SRC_ATOP);

            titleDrawable = (BitmapDrawable) AppState.appContext.getResources().getDrawable(R.drawable.search_results_title);
            titleDrawable =  (BitmapDrawable) titleDrawable.mutate();
            titleDrawable.setColorFilter(0x00ffffff, android.graphics.PorterDuff.Mode.SRC_ATOP);

            cameraDrawable = (BitmapDrawable) AppState.appContext.getResources().getDrawable(R.drawable.search_results_camera_model);
            cameraDrawable =  (BitmapDrawable) cameraDrawable.mutate();
            cameraDrawable.setColorFilter(0x00ffffff, android.graphics.PorterDuff.Mode.SRC_ATOP);

        }

        // results and groups stay empty until loadResults fills them.
        this.searchMode = searchMode;
    }

    public void fillCameraModelGroup() {
        // The header is created only when some result has type 7. Its children are every type 6
        // result, in results order.
        GroupInfo cameraModelGroup = createGroup(7);
        if (cameraModelGroup != null) {
            for (SearchFinderItem r : results) {
                if (r.type == 6) {
                    cameraModelGroup.children.add(r);
                }
            }
        }
    }

    public GroupInfo createGroup(int groupId) {
        // The first result of the given type becomes the header, and the group is appended to
        // groups. With results of types [3, 4, 3], createGroup(4) finds the second entry and adds
        // a group, while createGroup(7) returns null and adds nothing.
        SearchFinderItem r = findResultByType(groupId);

        if (r != null) {
            GroupInfo grp = new GroupInfo();
            grp.item = r;
            groups.add(grp);
            return grp;
        }

        return null;
    }

    public void fillTagsGroup() {
        // The header is the first type 4 result, and the children are every type 3 result. A type
        // 4 result with no type 3 results still makes a group, which getGroupView then treats as
        // childless.
        GroupInfo tagsGroup = createGroup(4);
        if (tagsGroup != null) {
            for (SearchFinderItem r : results) {
                if (r.type == 3) {
                    tagsGroup.children.add(r);
                }
            }

        }
    }

    // Enlarges the checkbox's touch area by 40px on each side
    public void expandTouchArea(final CheckBox cb) {
        final View parent = (View) cb.getParent();
        // Posted so the rectangle is read after layout; before layout the checkbox's bounds are
        // still zero.
        parent.post(new Runnable() {
            @Override
            public void run() {
                Rect r = new Rect();
                // The hit rect is in the parent's coordinates, which is what a TouchDelegate set
                // on that parent expects. A 20x20 box at (100, 30) grows from (100, 30, 120, 50)
                // to (60, -10, 160, 90). A view holds only one delegate, so a later call on the
                // same parent replaces this one.
                cb.getHitRect(r);
                r.top -= 40;
                r.bottom += 40;
                r.left -= 40;
                r.right += 40;

                parent.setTouchDelegate(new TouchDelegate(r, cb));
            }
        });
    }

    public String getGroupDescription(int group) {
        // Only types 0, 1, 2 and 5 have a description; any other type gets an empty string.
        String s = "";
        switch (group) {
            case 0:
                s = AppState.getResourceString(R.string.search_allDescription);
                break;
            case 1:
                s = AppState.getResourceString(R.string.search_metadataDescription);
                break;
            case 2:
                s = AppState.getResourceString(R.string.search_filenameDescription);
                break;
            case 5:
                s = AppState.getResourceString(R.string.search_titleDescription);
                break;
        }

        return s;
    }

    public SearchFinderItem findResultByType(int type) {
        // Linear scan that returns the first match in results order, or null when no result has
        // that type.
        for (SearchFinderItem r : results) {
            if (r.type == type)
                return r;
        }

        return null;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Throws IndexOutOfBoundsException for a position outside groups or outside that group's
        // children.
        return groups.get(groupPosition).children.get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    /**
     * Both positions are stored so click handlers look the item up in groups at click time instead
     * of holding on to the item object.
     */
    public class ChildTag {
        int groupPosition;
        int childPosition;
    }

    public void setHeaderBackground(View v) {
        // Builds a new drawable for every view, so no two views share one pressed-state drawable.
        v.setBackgroundDrawable(new SelectableBackgroundDrawable(AppState.primarySortSettings.backgroundColor,
                AppState.primarySortSettings.backgroundPressedColor));
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, final ViewGroup parent) {
        View v = convertView;

        if (convertView == null) {
            LayoutInflater inflater = activity.getLayoutInflater();
            v = inflater.inflate(R.layout.search_results_adapter_item, parent, false);
        }

        // A new tag on each bind, so a recycled row's listeners always resolve to the child the
        // row now shows.
        ChildTag tag = new ChildTag();
        tag.childPosition = childPosition;
        tag.groupPosition = groupPosition;

        SearchFinderItem result = (SearchFinderItem) getChild(groupPosition, childPosition);
        final GroupInfo gr = (GroupInfo) getGroup(groupPosition);

        final LinearLayout childBackgroundLayout        = (LinearLayout) v.findViewById(R.id.childBackgroundLayout);
        LinearLayout showLessLayout                     = (LinearLayout) v.findViewById(R.id.showLessLayout);
        LinearLayout childBottomLayout                  = (LinearLayout) v.findViewById(R.id.childBottomLayout);
        LinearLayout resultsLayout                      = (LinearLayout) v.findViewById(R.id.resultsLayout);

        CheckBox itemCheckedCheckBox                    = (CheckBox) v.findViewById(R.id.itemCheckedCheckBox);
        TextView numItemsTextView                       = (TextView) v.findViewById(R.id.numItemsTextView);
                                                        v.findViewById(R.id.topDividerView).setVisibility(childPosition == 0 ? View.VISIBLE : View.GONE);

        TextView titleTextView                          = (TextView) v.findViewById(R.id.titleTextView);
        TextView showLessTextView                       = (TextView) v.findViewById(R.id.showLessTextView);
        TextView resultsTextView                        = (TextView) v.findViewById(R.id.resultsTextView);

        ImageView showLessImageView                     = (ImageView) v.findViewById(R.id.showLessImageView);
        ImageView resultsImageView                      = (ImageView) v.findViewById(R.id.resultsImageView);

        // The icons are rebuilt on every bind, tinted with the session's secondary colors for the
        // normal and pressed states.
        showLessImageView.setImageDrawable(
                new TintStateDrawable(ThumbnailFactory.createIcon(activity, R.raw.svg_up), AppState.sessionSettings.secondaryColor, AppState.sessionSettings.secondaryPressedColor, false)
        );

        resultsImageView.setImageDrawable(
                new TintStateDrawable(ThumbnailFactory.createIcon(activity, R.raw.svg_forward), AppState.sessionSettings.secondaryColor, AppState.sessionSettings.secondaryPressedColor, false)
        );

        showLessTextView.setTextColor(Utils.getTextColors(AppState.sessionSettings.secondaryColor, AppState.sessionSettings.secondaryPressedColor));
        resultsTextView.setTextColor(Utils.getTextColors(AppState.sessionSettings.secondaryColor, AppState.sessionSettings.secondaryPressedColor));
        numItemsTextView.setTextColor(Utils.getTextColors(AppState.sessionSettings.countColor, AppState.sessionSettings.countPressedColor));
        titleTextView.setTextColor(Utils.getTextColors(AppState.sessionSettings.titleColor, AppState.sessionSettings.titlePressedColor));
        titleTextView.setText(result.name);
        numItemsTextView.setText(Integer.toString(result.count));
        itemCheckedCheckBox.setChecked(result.checked);
        // Each bind posts another touch-delegate update, and the parent keeps only the newest.
        expandTouchArea(itemCheckedCheckBox);

        itemCheckedCheckBox.setTag(tag);
        itemCheckedCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChildTag tag = (ChildTag) v.getTag();
                SearchFinderItem result = (SearchFinderItem) getChild(tag.groupPosition, tag.childPosition);
                // Only the item's flag changes here; unlike the header checkbox, this one does not
                // ask the list to redraw.
                result.checked = ((CheckBox) v).isChecked();
            }
        });

        setHeaderBackground(resultsLayout);
        setHeaderBackground(showLessLayout);
        setHeaderBackground(childBackgroundLayout);

        childBackgroundLayout.setTag(tag);
        childBackgroundLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChildTag tag = (ChildTag) v.getTag();
                SearchFinderItem result = (SearchFinderItem) getChild(tag.groupPosition, tag.childPosition);
                // Type 3 children open the tag list by id and name, and type 6 children open the
                // camera-model list with the name passed twice. Any other type does nothing.
                if (result.type == 3)
                    ListOfSomethingLauncher.startTagsWithClass(result.id, result.name, activity, ListOfSomethingActivity.class, true, true, searchMode);
                else if (result.type == 6)
                    ListOfSomethingLauncher.startCameraModel(result.name, result.name, activity, ListOfSomethingActivity.class, true, true, searchMode);

            }
        });

        ImageView thumbImageView = (ImageView) v.findViewById(R.id.thumbImageView);
        // Skipped when the inflated layout has no thumbnail view.
        if (thumbImageView != null)
            thumbImageView.setImageBitmap(
                    AppState.sessionHelper.getThumbnail(result.thumbnail.getPath(), result.thumbnail.getId(), null, Utils.getThumbnailSize())
            );

        // The bottom bar shows only on a group's last child: with 3 children, childPosition 2
        // gives 3 == 2 + 1.
        childBottomLayout.setVisibility(gr.children.size() == childPosition + 1 ? View.VISIBLE : View.GONE);

        showLessLayout.setTag(groupPosition);

        resultsLayout.setTag(groupPosition);

        // These two listeners are set only on the last child. On other rows the bottom bar is
        // gone, so listeners left over from a recycled row can't be clicked.
        if (gr.children.size() == childPosition + 1) {
            childBottomLayout.setVisibility(View.VISIBLE);

            showLessLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Integer n = (Integer) v.getTag();
                    GroupInfo group = groups.get(n);
                    // Cleared when collapsing, so the header's next tap expands the group again.
                    group.expanded = false;
                    ((ExpandableListView)parent).collapseGroup(n);
                }
            });

            resultsLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Integer n = (Integer) v.getTag();
                    GroupInfo group = groups.get(n);
                    // Opens the full search for this group, using the header item's name, type and
                    // searchText.
                    ListOfSomethingLauncher.startSearch(group.item.name, group.item.type, activity, true, searchMode, group.item.searchText, null);
                }
            });

        } else {
            childBottomLayout.setVisibility(View.GONE);
        }


        return v;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return groups.get(groupPosition).children.size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, final ViewGroup parent) {
        View v = convertView;

        if (convertView == null) {
            LayoutInflater inflater = activity.getLayoutInflater();
            v = inflater.inflate(R.layout.search_results_adapter_header_item, parent, false);
        }

        // Decides the header's whole role: childless headers are links that start a search, and
        // the others are expand/collapse toggles.
        boolean noChildren =  groups.get(groupPosition).children.size() == 0;
        GroupInfo groupInfo = groups.get(groupPosition);

        final View lbackgroundLayout;
        if (!noChildren) {
            // Listeners from the other branch are cleared on both views, since a recycled header
            // may have been bound the other way.
            v.setOnClickListener(null);
            v.setClickable(false);
            lbackgroundLayout = v.findViewById(R.id.headerBackgroundLayout);
            lbackgroundLayout.setTag(groupPosition);
            lbackgroundLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Integer n = (Integer) v.getTag();
                    GroupInfo groupInfo = groups.get(n);

                    // Toggles on the stored expanded flag rather than isExpanded, so every other
                    // expand or collapse call in this class must keep that flag in step.
                    if (groupInfo.expanded)
                        ((ExpandableListView)parent).collapseGroup(n);
                    else
                        ((ExpandableListView)parent).expandGroup(n);

                    groupInfo.expanded = !groupInfo.expanded;
                }
            });
        } else {
            View headerLayout = v.findViewById(R.id.headerBackgroundLayout);
            headerLayout.setOnClickListener(null);
            headerLayout.setClickable(false);
            v.setTag(groupPosition);
            v.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    final Integer n = (Integer) v.getTag();
                    GroupInfo groupInfo = groups.get(n);
                    // The query is saved before the switch, even for types that launch nothing.
                    AppState.storageHelper.saveSearchTerm(query);
                    int gid = groupInfo.item.type;
                    // Only types 0, 5, 2 and 1 launch a search, with the query as both title and
                    // search text. A type 4 header with no type 3 children falls through, so
                    // tapping it does nothing.
                    switch (gid) {
                        case 0:
                        case 5:
                        case 2:
                        case 1: {
                            ListOfSomethingLauncher.startSearch(query, gid, activity, true, searchMode, query, null);
                            break;
                        }
                    }
                }
            });
        }

        TextView titleTextView          = (TextView) v.findViewById(R.id.titleTextView);
        CheckBox itemCheckedCheckBox    = (CheckBox) v.findViewById(R.id.itemCheckedCheckBox);
        TextView numItemsTextView       = (TextView) v.findViewById(R.id.numItemsTextView);

        LinearLayout showMoreLayout     = (LinearLayout) v.findViewById(R.id.showMoreLayout);
        LinearLayout resultsLayout      = (LinearLayout) v.findViewById(R.id.resultsLayout);
        LinearLayout dividerView        = (LinearLayout) v.findViewById(R.id.dividerView);
        LinearLayout headerBottomLayout = (LinearLayout) v.findViewById(R.id.headerBottomLayout);
        LinearLayout headerBackgroundLayout = (LinearLayout) v.findViewById(R.id.headerBackgroundLayout);

        TextView descriptionTextView    = (TextView) v.findViewById(R.id.descriptionTextView);
        TextView showMoreTextView       = (TextView) v.findViewById(R.id.showMoreTextView);
        TextView resultsTextView        = (TextView) v.findViewById(R.id.resultsTextView);

        ImageView showMoreImageView     = (ImageView) v.findViewById(R.id.showMoreImageView);
        ImageView resultsImageView      = (ImageView) v.findViewById(R.id.resultsImageView);

        showMoreImageView.setImageDrawable(
                new TintStateDrawable(ThumbnailFactory.createIcon(activity, R.raw.svg_down), AppState.sessionSettings.secondaryColor, AppState.sessionSettings.secondaryPressedColor,
                        false)
        );

        resultsImageView.setImageDrawable(
                new TintStateDrawable(ThumbnailFactory.createIcon(activity, R.raw.svg_forward),
                        AppState.sessionSettings.secondaryColor, AppState.sessionSettings.secondaryPressedColor,
                        false)
        );

        numItemsTextView.setTextColor(Utils.getTextColors(AppState.sessionSettings.countColor, AppState.sessionSettings.countPressedColor));
        descriptionTextView.setTextColor(Utils.getTextColors(AppState.sessionSettings.secondaryColor, AppState.sessionSettings.secondaryPressedColor));
        titleTextView.setTextColor(Utils.getTextColors(AppState.sessionSettings.titleColor, AppState.sessionSettings.titlePressedColor));
        showMoreTextView.setTextColor(Utils.getTextColors(AppState.sessionSettings.secondaryColor, AppState.sessionSettings.secondaryPressedColor));
        resultsTextView.setTextColor(Utils.getTextColors(AppState.sessionSettings.secondaryColor, AppState.sessionSettings.secondaryPressedColor));
        titleTextView.setText(getGroupTitle(groupInfo.item.type));

        // Childless headers show a fixed description for their type; headers with children show
        // the header item's name.
        if (noChildren)
            descriptionTextView.setText(getGroupDescription(groupInfo.item.type));
        else
            descriptionTextView.setText(groupInfo.item.name);

        ImageView thumbImageView = (ImageView) v.findViewById(R.id.thumbImageView);
        // Only childless headers get a thumbnail. The others are cleared, since a recycled view
        // may still hold an old one.
        if (noChildren)
            thumbImageView.setImageBitmap(
                    AppState.sessionHelper.getThumbnail(groupInfo.item.thumbnail.getPath(), groupInfo.item.thumbnail.getId(), null, Utils.getThumbnailSize())
            );
        else
            thumbImageView.setImageBitmap(null);

        // The overlay marks tag and camera-model groups. Childless headers clear it, again because
        // the view may be recycled.
        if (!noChildren) {
            ImageView tagOverlayView = (ImageView) v.findViewById(R.id.tagOverlayView);
            if (groupInfo.item.type == 4)
                tagOverlayView.setImageDrawable(tagsDrawable);
            else if (groupInfo.item.type == 7)
                tagOverlayView.setImageDrawable(cameraDrawable);
        } else {
            ((ImageView) v.findViewById(R.id.tagOverlayView)).setImageDrawable(null);
        }

        expandTouchArea(itemCheckedCheckBox);
        // Shows the header item's own checked flag, which is separate from the flags of its
        // children.
        itemCheckedCheckBox.setChecked(groupInfo.item.checked);
        itemCheckedCheckBox.setTag(groupPosition);
        itemCheckedCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Integer n = (Integer) v.getTag();
                GroupInfo gri = groups.get(n);
                gri.item.checked = ((CheckBox) v).isChecked();
                notifyDataSetChanged();
            }
        });

        setHeaderBackground(headerBackgroundLayout);
        setHeaderBackground(showMoreLayout);
        setHeaderBackground(resultsLayout);

        numItemsTextView.setText(Integer.toString(groupInfo.item.count));


        // Childless headers have no bottom bar, and their checkbox is hidden only for type 0.
        if (noChildren) {
            headerBottomLayout.setVisibility(View.GONE);
            dividerView.setVisibility(View.VISIBLE);
            if (groupInfo.item.type == 0)
                itemCheckedCheckBox.setVisibility(View.GONE);
            else
                itemCheckedCheckBox.setVisibility(View.VISIBLE);

        } else {
            itemCheckedCheckBox.setVisibility(View.VISIBLE);
            boolean b = isExpanded;

            // Collapsed groups show the divider and the show-more bar. Expanded ones hide both,
            // and their last child row shows the show-less bar instead.
            if (!b) {
                dividerView.setVisibility(View.VISIBLE);
                headerBottomLayout.setVisibility(View.VISIBLE);

                showMoreLayout.setTag(groupPosition);
                showMoreLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Integer n = (Integer) v.getTag();
                        ((ExpandableListView)parent).expandGroup(n);
                        GroupInfo group = groups.get(n);
                        // Set when expanding, so the header's next tap collapses the group.
                        group.expanded = true;
                    }
                });
            }
            else {
                headerBottomLayout.setVisibility(View.GONE);
                dividerView.setVisibility(View.GONE);
            }

            resultsLayout.setTag(groupPosition);
            resultsLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Integer n = (Integer) v.getTag();
                    GroupInfo group = groups.get(n);
                    ListOfSomethingLauncher.startSearch(group.item.name, group.item.type, activity, true, searchMode, group.item.searchText, null);
                }
            });
        }

        return v;
    }

    public String getGroupTitle(int g) {
        // Types 0, 1, 2, 4, 5 and 7 have titles; any other type gets an empty string.
        String s = "";
        switch (g) {
            case 0:
                s = AppState.getResourceString(R.string.search_all);
                break;
            case 1:
                s = AppState.getResourceString(R.string.search_metadata);
                break;
            case 2:
                s = AppState.getResourceString(R.string.search_filename);
                break;
            case 4:
                s = AppState.getResourceString(R.string.search_tags);
                break;
            case 5:
                s = AppState.getResourceString(R.string.search_title);
                break;
            case 7:
                s = AppState.getResourceString(R.string.search_cameraModels);
                break;
        }

        return s;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {

        return true;
    }

    public void loadResults(Intent data) {
        // The Intent must carry a "results" list. Without it, results becomes null and the scans
        // below throw NullPointerException.
        results = data.getParcelableArrayListExtra("results");

        // Groups are appended and never cleared, so a second call adds a second set. Headers come
        // in the order 0, 5, 2, 1, tags, then camera models, skipping any type with no result.
        createGroup(0);
        createGroup(5);
        createGroup(2);
        createGroup(1);

        fillTagsGroup();
        fillCameraModelGroup();
    }
}
