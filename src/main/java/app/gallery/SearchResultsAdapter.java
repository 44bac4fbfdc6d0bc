/*
 * Shows search results as an expandable list of cards. loadResults reads the result items from an
 * Intent and builds groups: a childless group for each summary type 0, 5, 2 and 1 that has a
 * header item, then a tags group and a camera models group holding the matching items as children.
 * getGroupView draws a header that either starts a search (childless) or expands and collapses its
 * children. getChildView draws each child with a check box and an open action, and puts show-less
 * and all-results rows on the last child. Each group's expanded flag is kept in step with the
 * ExpandableListView by every handler that expands or collapses it.
 */
package app.gallery;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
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

import app.ui.widget.ResourceStateDrawable;
import app.ui.widget.TintStateDrawable;
import com.evsario.photo.AppGlobals;
import com.evsario.photo.AppUtils;
import com.evsario.photo.ThumbnailFactory;
import com.evsario.photo.ListOfSomethingLauncher;
import com.evsario.photo.R;
import com.evsario.photo.SearchFinderItem;
import com.evsario.photo.Utils;
import com.evsario.photo.activity.BaseActivity;
import com.evsario.photo.activity.ListOfSomethingActivity;

import java.util.ArrayList;

public class SearchResultsAdapter extends BaseExpandableListAdapter {
    private Activity activity;
    /**
     * Flat SearchFinderItem list set by loadResults; findItemByType, addTagItems and
     * addCameraModelItems scan it to build groups.
     */
    public ArrayList items = new ArrayList();
    /**
     * ResultGroup list in display order; the list view's group positions index it directly.
     */
    public ArrayList groups = new ArrayList();

    /**
     * Search text; a childless header tap saves it as a search term and passes it to startSearch.
     */
    public String query;

    /**
     * Passed on to every list or search screen this adapter launches.
     */
    public int viewMode = BaseActivity.defaultMode;

    /**
     * Shared mutated icons; tagsIcon and cameraModelIcon become the header overlay for groups of
     * type 4 and 7.
     */
    public BitmapDrawable tagIcon;
    public BitmapDrawable tagsIcon;
    public BitmapDrawable titleIcon;
    public BitmapDrawable cameraModelIcon;

    /**
     * Row address kept as a view tag, so click listeners look up the item a recycled row shows at
     * click time.
     */
    public class ChildTag {
        int groupIndex;
        int childIndex;
    }

    /**
     * One card. header is the item whose type matched createGroup, children are the items listed
     * under it (empty for the summary types), and expanded mirrors whether the list view shows
     * them.
     */
    public static class ResultGroup {
        SearchFinderItem header;
        ArrayList children = new ArrayList();
        boolean expanded = false;
    }

    /**
     * context must be an Activity, since it is cast and later used for inflating rows and
     * launching screens.
     */
    public SearchResultsAdapter(Context context, String query, int viewMode) {
        this.activity = (Activity) context;
        this.query = query;
        tagIcon = (BitmapDrawable) AppGlobals.appContext.getResources().getDrawable(R.drawable.search_results_tag);
        // mutate gives this drawable its own state, so the color filter set next leaves other
        // drawables from the same resource unchanged.
        tagIcon = (BitmapDrawable) tagIcon.mutate();
        tagIcon.setColorFilter(0x00ffffff, PorterDuff.Mode.SRC_ATOP);

        tagsIcon = (BitmapDrawable) AppGlobals.appContext.getResources().getDrawable(R.drawable.search_results_tags);
        tagsIcon = (BitmapDrawable) tagsIcon.mutate();
        tagsIcon.setColorFilter(0x00ffffff, PorterDuff.Mode.SRC_ATOP);

        titleIcon = (BitmapDrawable) AppGlobals.appContext.getResources().getDrawable(R.drawable.search_results_title);
        titleIcon = (BitmapDrawable) titleIcon.mutate();
        titleIcon.setColorFilter(0x00ffffff, PorterDuff.Mode.SRC_ATOP);

        cameraModelIcon = (BitmapDrawable) AppGlobals.appContext.getResources().getDrawable(R.drawable.search_results_camera_model);
        cameraModelIcon = (BitmapDrawable) cameraModelIcon.mutate();
        cameraModelIcon.setColorFilter(0x00ffffff, PorterDuff.Mode.SRC_ATOP);

        this.viewMode = viewMode;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return ((ResultGroup) groups.get(groupPosition)).children.get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    /**
     * Binds one child row. The row layout also holds the group's closing rows, which only the last
     * child shows, so show-less and all-results appear after all of the children.
     */
    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView,
                             final ViewGroup parent) {
        View r = convertView;
        if (r == null) {
            LayoutInflater inflater = activity.getLayoutInflater();
            r = inflater.inflate(R.layout.search_results_adapter_item, parent, false);
        }

        // A new tag is made on every bind, so a recycled view never keeps an older row's address.
        ChildTag childTag = new ChildTag();
        childTag.childIndex = childPosition;
        childTag.groupIndex = groupPosition;

        SearchFinderItem searchFinderItem = (SearchFinderItem) getChild(groupPosition, childPosition);
        ResultGroup resultGroup = (ResultGroup) getGroup(groupPosition);

        LinearLayout childBackgroundLayout = (LinearLayout) r.findViewById(R.id.childBackgroundLayout);
        LinearLayout showLessLayout = (LinearLayout) r.findViewById(R.id.showLessLayout);
        LinearLayout childBottomLayout = (LinearLayout) r.findViewById(R.id.childBottomLayout);
        LinearLayout resultsLayout = (LinearLayout) r.findViewById(R.id.resultsLayout);

        CheckBox itemCheckedCheckBox = (CheckBox) r.findViewById(R.id.itemCheckedCheckBox);
        TextView numItemsTextView = (TextView) r.findViewById(R.id.numItemsTextView);
        TextView titleTextView = (TextView) r.findViewById(R.id.titleTextView);
        TextView showLessTextView = (TextView) r.findViewById(R.id.showLessTextView);
        TextView resultsTextView = (TextView) r.findViewById(R.id.resultsTextView);
        ImageView showLessImageView = (ImageView) r.findViewById(R.id.showLessImageView);
        ImageView resultsImageView = (ImageView) r.findViewById(R.id.resultsImageView);

        View topDividerView = r.findViewById(R.id.topDividerView);
        // Only the first child of a group shows the top divider.
        topDividerView.setVisibility(childPosition == 0 ? View.VISIBLE : View.GONE);

        // New tinted icons are built on each bind, using normal and pressed colors from the
        // session settings.
        showLessImageView.setImageDrawable(
                new TintStateDrawable(ThumbnailFactory.createIcon(activity, R.raw.svg_up),
                        AppGlobals.sessionSettings.cardTextDescription, AppGlobals.sessionSettings.cardTextDescriptionPressed, false));
        resultsImageView.setImageDrawable(
                new TintStateDrawable(ThumbnailFactory.createIcon(activity, R.raw.svg_forward),
                        AppGlobals.sessionSettings.cardTextDescription, AppGlobals.sessionSettings.cardTextDescriptionPressed, false));

        showLessTextView.setTextColor(AppUtils.getPressedColorStateList(AppGlobals.sessionSettings.cardTextDescription, AppGlobals.sessionSettings.cardTextDescriptionPressed));
        resultsTextView.setTextColor(AppUtils.getPressedColorStateList(AppGlobals.sessionSettings.cardTextDescription, AppGlobals.sessionSettings.cardTextDescriptionPressed));
        numItemsTextView.setTextColor(AppUtils.getPressedColorStateList(AppGlobals.sessionSettings.cardTextNumItems, AppGlobals.sessionSettings.cardTextNumItemsPressed));
        titleTextView.setTextColor(AppUtils.getPressedColorStateList(AppGlobals.sessionSettings.cardTitle, AppGlobals.sessionSettings.cardTitlePressed));

        titleTextView.setText(searchFinderItem.label);

        numItemsTextView.setText(Integer.toString(searchFinderItem.count));

        itemCheckedCheckBox.setChecked(searchFinderItem.checked);
        // The wider hit area is installed on the check box's parent after layout; see
        // expandTouchArea.
        expandTouchArea(itemCheckedCheckBox);
        itemCheckedCheckBox.setTag(childTag);
        // Writes the check state straight into the item without redrawing the list, because the
        // box already shows the new state.
        itemCheckedCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChildTag tag = (ChildTag) v.getTag();
                SearchFinderItem searchFinderItem = (SearchFinderItem) getChild(tag.groupIndex, tag.childIndex);
                searchFinderItem.checked = ((CheckBox) v).isChecked();
            }
        });

        applyRowBackground(resultsLayout);
        applyRowBackground(showLessLayout);
        applyRowBackground(childBackgroundLayout);

        childBackgroundLayout.setTag(childTag);
        // Tapping the row opens a list for the item: type 3 by its tagId, type 6 with the label in
        // both of the first two arguments. Other types do nothing.
        childBackgroundLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChildTag tag = (ChildTag) v.getTag();
                SearchFinderItem searchFinderItem = (SearchFinderItem) getChild(tag.groupIndex, tag.childIndex);

                // 3: tag, 6: camera model
                if (searchFinderItem.type == 3) {
                    ListOfSomethingLauncher.startTagsWithClass(searchFinderItem.tagId, searchFinderItem.label, activity,
                            ListOfSomethingActivity.class, true, true, viewMode);
                } else if (searchFinderItem.type == 6) {
                    ListOfSomethingLauncher.startCameraModel(searchFinderItem.label, searchFinderItem.label,
                            activity, ListOfSomethingActivity.class, true, true, viewMode);
                }
            }
        });

        ImageView thumbImageView = (ImageView) r.findViewById(R.id.thumbImageView);
        // The lookup can return null, and in that case no thumbnail is loaded.
        if (thumbImageView != null) {
            Bitmap thumb = AppGlobals.sessionHelper.getBitmap(searchFinderItem.image.getThumbnailPath(),
                    searchFinderItem.image.getThumbnailId(), null, Utils.getThumbnailOptions());
            thumbImageView.setImageBitmap(thumb);
        }

        // The bottom section shows only on a group's last child. With 3 children, positions 0 and
        // 1 hide it and position 2 shows it, since 3 == 2 + 1.
        childBottomLayout.setVisibility(resultGroup.children.size() == (childPosition + 1) ? View.VISIBLE : View.GONE);

        // Tags are set on every child, but listeners only on the last child, whose bottom rows are
        // the only visible ones.
        showLessLayout.setTag(Integer.valueOf(groupPosition));
        resultsLayout.setTag(Integer.valueOf(groupPosition));
        if (resultGroup.children.size() == (childPosition + 1)) {
            childBottomLayout.setVisibility(View.VISIBLE);
            showLessLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // expanded is cleared before collapsing so the header's next tap expands the
                    // group, rather than first collapsing a group that is already closed.
                    int groupPosition = (Integer) v.getTag();
                    // mark this group as collapsed
                    ResultGroup resultGroup1 = (ResultGroup) groups.get(groupPosition);
                    resultGroup1.expanded = false;
                    ExpandableListView elv = (ExpandableListView) parent;
                    elv.collapseGroup(groupPosition);
                }
            });
            resultsLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    int groupPosition = (Integer) v.getTag();
                    ResultGroup resultGroup = (ResultGroup) groups.get(groupPosition);

                    // Opens the full result list using the header's label, type and stored query
                    // rather than the typed search text.
                    ListOfSomethingLauncher.startSearch(resultGroup.header.label, resultGroup.header.type,
                            activity, true, viewMode, resultGroup.header.query, null);
                }
            });
        } else {
            childBottomLayout.setVisibility(View.GONE);
        }

        return r;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return ((ResultGroup) groups.get(groupPosition)).children.size();
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    /**
     * Binds a group header. Its behavior depends on whether the group has children, and
     * isExpanded, supplied by the list view, decides which header rows show.
     */
    @Override
    public View getGroupView(final int groupPosition, final boolean isExpanded, View convertView,
                             final ViewGroup parent) {
        View r = convertView;
        if (r == null) {
            LayoutInflater inflater = activity.getLayoutInflater();
            r = inflater.inflate(R.layout.search_results_adapter_header_item, parent, false);
        }

        // A childless group acts as a button: the whole header view starts a search. A group with
        // children puts its listener on headerBackgroundLayout and toggles expansion.
        ResultGroup resultGroup = (ResultGroup) groups.get(groupPosition);
        if (resultGroup.children.size() == 0) {
            r.setTag(Integer.valueOf(groupPosition));
            r.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Integer index = (Integer) v.getTag();
                    ResultGroup group = (ResultGroup) groups.get(index);
                    // The term is saved on every tap, even for types that start no search here.
                    AppGlobals.databaseHelper.saveSearchTerm(query);

                    // for the all, title, filename and metadata types, open search window
                    int type = group.header.type;
                    // A childless group of any other type, such as a tags group with no tag items,
                    // only saves the search term.
                    if (type == 0 ||
                            type == 5 ||
                            type == 2 ||
                            type == 1) {
                        ListOfSomethingLauncher.startSearch(query, type, activity, true, viewMode, query, null);
                    }
                }
            });
        } else {
            LinearLayout headerBackgroundLayout = (LinearLayout) r.findViewById(R.id.headerBackgroundLayout);
            headerBackgroundLayout.setTag(Integer.valueOf(groupPosition));
            headerBackgroundLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int groupPosition = (Integer) v.getTag();

                    ResultGroup resultGroup = (ResultGroup) groups.get(groupPosition);

                    // The direction comes from expanded, not isExpanded, and the flag is flipped
                    // afterwards so the two stay in step.
                    if (resultGroup.expanded) {
                        ExpandableListView elv = (ExpandableListView) parent;
                        elv.collapseGroup(groupPosition);
                    } else {
                        ExpandableListView elv = (ExpandableListView) parent;
                        elv.expandGroup(groupPosition);
                    }
                    resultGroup.expanded = !resultGroup.expanded;
                }
            });
        }

        TextView titleTextView = (TextView) r.findViewById(R.id.titleTextView);
        CheckBox itemCheckedCheckBox = (CheckBox) r.findViewById(R.id.itemCheckedCheckBox);
        TextView numItemsTextView = (TextView) r.findViewById(R.id.numItemsTextView);

        LinearLayout showMoreLayout = (LinearLayout) r.findViewById(R.id.showMoreLayout);
        LinearLayout resultsLayout = (LinearLayout) r.findViewById(R.id.resultsLayout);
        LinearLayout dividerView = (LinearLayout) r.findViewById(R.id.dividerView);
        LinearLayout headerBottomLayout = (LinearLayout) r.findViewById(R.id.headerBottomLayout);
        LinearLayout headerBackgroundLayout = (LinearLayout) r.findViewById(R.id.headerBackgroundLayout);

        TextView descriptionTextView = (TextView) r.findViewById(R.id.descriptionTextView);
        TextView showMoreTextView = (TextView) r.findViewById(R.id.showMoreTextView);
        TextView resultsTextView = (TextView) r.findViewById(R.id.resultsTextView);
        ImageView showMoreImageView = (ImageView) r.findViewById(R.id.showMoreImageView);
        ImageView resultsImageView = (ImageView) r.findViewById(R.id.resultsImageView);

        showMoreImageView.setImageDrawable(
                new TintStateDrawable(ThumbnailFactory.createIcon(activity, R.raw.svg_down),
                        AppGlobals.sessionSettings.cardTextDescription, AppGlobals.sessionSettings.cardTextDescriptionPressed, false));
        resultsImageView.setImageDrawable(
                new TintStateDrawable(ThumbnailFactory.createIcon(activity, R.raw.svg_forward),
                        AppGlobals.sessionSettings.cardTextDescription, AppGlobals.sessionSettings.cardTextDescriptionPressed, false));

        numItemsTextView.setTextColor(AppUtils.getPressedColorStateList(AppGlobals.sessionSettings.cardTextNumItems, AppGlobals.sessionSettings.cardTextNumItemsPressed));
        descriptionTextView.setTextColor(AppUtils.getPressedColorStateList(AppGlobals.sessionSettings.cardTextDescription, AppGlobals.sessionSettings.cardTextDescriptionPressed));
        titleTextView.setTextColor(AppUtils.getPressedColorStateList(AppGlobals.sessionSettings.cardTitle, AppGlobals.sessionSettings.cardTitlePressed));
        showMoreTextView.setTextColor(AppUtils.getPressedColorStateList(AppGlobals.sessionSettings.cardTextDescription, AppGlobals.sessionSettings.cardTextDescriptionPressed));
        resultsTextView.setTextColor(AppUtils.getPressedColorStateList(AppGlobals.sessionSettings.cardTextDescription, AppGlobals.sessionSettings.cardTextDescriptionPressed));

        // The title comes from the header's type. The description is the type's fixed text for
        // childless groups and the header's own label otherwise.
        titleTextView.setText(getTypeTitle(resultGroup.header.type));

        if (resultGroup.children.size() == 0) {
            descriptionTextView.setText(getTypeDescription(resultGroup.header.type));
        } else {
            descriptionTextView.setText(resultGroup.header.label);
        }

        ImageView thumbImageView = (ImageView) r.findViewById(R.id.thumbImageView);
        // Only childless groups show the header item's thumbnail; expandable groups clear it so a
        // recycled view drops its old image.
        if (resultGroup.children.size() == 0) {
            Bitmap thumb = AppGlobals.sessionHelper.getBitmap(resultGroup.header.image.getThumbnailPath(),
                    resultGroup.header.image.getThumbnailId(), null, Utils.getThumbnailOptions());
            thumbImageView.setImageBitmap(thumb);
        } else {
            thumbImageView.setImageBitmap(null);
        }

        // Expandable groups get the tags or camera models overlay by type, and childless groups
        // clear the overlay.
        if (resultGroup.children.size() != 0) {
            ImageView tagOverlayImageView = (ImageView) r.findViewById(R.id.tagOverlayView);
            // 4: tags group, 7: camera models group
            if (resultGroup.header.type == 4) {
                tagOverlayImageView.setImageDrawable(tagsIcon);
            } else if (resultGroup.header.type == 7) {
                tagOverlayImageView.setImageDrawable(cameraModelIcon);
            }
        } else {
            ((ImageView) r.findViewById(R.id.tagOverlayView)).setImageDrawable(null);
        }

        expandTouchArea(itemCheckedCheckBox);
        itemCheckedCheckBox.setChecked(resultGroup.header.checked);
        itemCheckedCheckBox.setTag(Integer.valueOf(groupPosition));
        itemCheckedCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike the child check boxes, this redraws the list after updating the header
                // item.
                int pos = (Integer) v.getTag();
                ResultGroup resultGroup = (ResultGroup) groups.get(pos);
                resultGroup.header.checked = ((CheckBox) v).isChecked();
                notifyDataSetChanged();
            }
        });

        applyRowBackground(headerBackgroundLayout);
        applyRowBackground(showMoreLayout);
        applyRowBackground(resultsLayout);

        numItemsTextView.setText(Integer.toString(resultGroup.header.count));

        // Childless groups hide the bottom rows and keep the divider; their check box is hidden
        // only for type 0.
        if (resultGroup.children.size() == 0) {
            headerBottomLayout.setVisibility(View.GONE);
            dividerView.setVisibility(View.VISIBLE);

            if (resultGroup.header.type == 0) {
                itemCheckedCheckBox.setVisibility(View.GONE);
            } else {
                itemCheckedCheckBox.setVisibility(View.VISIBLE);
            }
        } else {
            itemCheckedCheckBox.setVisibility(View.VISIBLE);

            // A collapsed group shows show-more and all-results under its header. When it is
            // expanded, those rows move to the last child, so the header hides its own.
            if (!isExpanded) {
                dividerView.setVisibility(View.VISIBLE);
                headerBottomLayout.setVisibility(View.VISIBLE);
                showMoreLayout.setTag(Integer.valueOf(groupPosition));
                showMoreLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Integer groupPosition = (Integer) v.getTag();
                        ExpandableListView elv = (ExpandableListView) parent;
                        // Marks the group expanded after expanding it, so a later header tap
                        // collapses it rather than expanding it again.
                        elv.expandGroup(groupPosition);

                        ResultGroup resultGroup1 = (ResultGroup) groups.get(groupPosition);
                        resultGroup1.expanded = true;
                    }
                });
            } else {
                headerBottomLayout.setVisibility(View.GONE);
                dividerView.setVisibility(View.GONE);
            }

            resultsLayout.setTag(Integer.valueOf(groupPosition));
            resultsLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    int groupPosition = (Integer) v.getTag();
                    ResultGroup resultGroup = (ResultGroup) groups.get(groupPosition);
                    ListOfSomethingLauncher.startSearch(resultGroup.header.label, resultGroup.header.type,
                            activity, true, viewMode, resultGroup.header.query, null);
                }
            });
        }

        return r;
    }

    /**
     * Fixed description for the four summary types, and an empty string for any other type,
     * including 4 and 7.
     */
    public String getTypeDescription(int type) {
        switch (type) {
            case 0:
                return AppGlobals.getStringById(R.string.search_allDescription);
            case 5:
                return AppGlobals.getStringById(R.string.search_titleDescription);
            case 2:
                return AppGlobals.getStringById(R.string.search_filenameDescription);
            case 1:
                return AppGlobals.getStringById(R.string.search_metadataDescription);
        }
        return "";
    }

    /**
     * Linear scan that returns the first item of the given type, or null when no item has it.
     */
    public SearchFinderItem findItemByType(int type) {
        for (SearchFinderItem searchFinderItem : (ArrayList<SearchFinderItem>) items) {
            if (searchFinderItem.type == type)
                return searchFinderItem;
        }
        return null;
    }

    /**
     * Only the first item of a type becomes a header. No group is added when no item has the type,
     * so loadResults can yield fewer than six groups.
     */
    public ResultGroup createGroup(int type) {
        // find the item with type==type
        SearchFinderItem searchFinderItem = findItemByType(type);
        if (searchFinderItem != null) {
            // create a new resultGroup and add it to groups
            ResultGroup resultGroup = new ResultGroup();
            resultGroup.header = searchFinderItem;
            groups.add(resultGroup);
            return resultGroup;
        } else
            return null;
    }

    /**
     * The group exists only if a type 7 header item is present. Without one, type 6 items appear
     * in no group.
     */
    public void addCameraModelItems() {
        ResultGroup cameraModelResultGroup =
                createGroup(7);

        if (cameraModelResultGroup != null) {
            // loop through items, if item is of type CAMERA_MODEL, add it to the right group
            for (SearchFinderItem searchFinderItem : (ArrayList<SearchFinderItem>) items) {
                if (searchFinderItem.type == 6) {
                    cameraModelResultGroup.children.add(searchFinderItem);
                }
            }
        }
    }

    /**
     * Same pattern for tags: a type 4 header collects every type 3 item in list order, and nothing
     * is added without that header.
     */
    public void addTagItems() {
        ResultGroup tagResultGroup = createGroup(4);

        if (tagResultGroup != null) {
            // loop through items, if item is of type TAG, add it to the right group
            for (SearchFinderItem searchFinderItem : (ArrayList<SearchFinderItem>) items) {
                if (searchFinderItem.type == 3) {
                    tagResultGroup.children.add(searchFinderItem);
                }
            }
        }
    }

    /**
     * Titles cover all six group types; any other type gets an empty string.
     */
    public String getTypeTitle(int type) {
        switch (type) {
            case 0:
                return AppGlobals.getStringById(R.string.search_all);
            case 5:
                return AppGlobals.getStringById(R.string.search_title);
            case 2:
                return AppGlobals.getStringById(R.string.search_filename);
            case 1:
                return AppGlobals.getStringById(R.string.search_metadata);
            case 4:
                return AppGlobals.getStringById(R.string.search_tags);
            case 7:
                return AppGlobals.getStringById(R.string.search_cameraModels);
        }
        return "";
    }

    /**
     * The work is posted so it runs after layout, because getHitRect returns empty bounds before
     * the box is laid out. A parent holds only one TouchDelegate, so each call replaces the
     * previous one on that parent.
     */
    public void expandTouchArea(final CheckBox cb) {
        final View parent = (View) cb.getParent();
        parent.post(new Runnable() {
            @Override
            public void run() {
                final Rect rect = new Rect();
                cb.getHitRect(rect);
                // The hit rect is widened by 40 pixels on each side: a box at 10,10 to 58,58
                // becomes -30,-30 to 98,98, a 128-pixel square.
                final int delta = 40;
                rect.top -= delta;
                rect.bottom += delta;
                rect.left -= delta;
                rect.right += delta;
                parent.setTouchDelegate(new TouchDelegate(rect, cb));
            }
        });
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

    /**
     * Each view gets a new drawable, because a drawable's state and bounds belong to one view at a
     * time.
     */
    public void applyRowBackground(View v) {
        v.setBackgroundDrawable(new app.ui.widget.ColorStateDrawable(AppGlobals.primarySortSettings.cardBackground,
                AppGlobals.primarySortSettings.cardBackgroundPressed));
    }

    /**
     * Reads the "results" extra. Groups are appended, not reset, in the order all, title,
     * filename, metadata, tags, camera models, skipping any type that has no header item.
     */
    public void loadResults(Intent data) {
        items = data.getParcelableArrayListExtra("results");

        // all, title, filename, metadata
        createGroup(0);
        createGroup(5);
        createGroup(2);
        createGroup(1);

        addTagItems();
        addCameraModelItems();
    }
}
