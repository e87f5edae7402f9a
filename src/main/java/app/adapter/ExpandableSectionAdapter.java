/*
 * Shows a list of ItemConfig sections, each with a title, an icon, an optional badge, a count and
 * a collapsible container of child option rows. When Amplify reports that it should prompt, one
 * extra feedback row is added at the end. Each section holder gets six child holders when it is
 * created, and onBindViewHolder clears them from the container and re-adds them on every bind.
 * Clicks on a row or on its icon send the ItemConfig id, stored as the view tag, to the host.
 * selectedIndex decides which row's icon is tinted as selected.
 */
package app.adapter;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.github.stkent.amplify.prompt.CustomLayoutPromptView;
import com.github.stkent.amplify.tracking.Amplify;
import com.mikepenz.actionitembadge.library.utils.BadgeDrawableBuilder;
import com.mikepenz.actionitembadge.library.utils.UIUtil;
import com.norrirex.android.soundseeder.player.R;
import com.norrirex.android.view.ExpandableLayout;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import listener.AdapterHost;
import app.model.ItemConfig;
import app.streaming.DeviceUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows built from ItemConfig, each with up to six child option rows. One extra type-2 row is added
 * at the end when Amplify.getSharedInstance().shouldPrompt() returns true.
 */
public class ExpandableSectionAdapter extends RecyclerView.Adapter {

    /**
     * Receives the ItemConfig id from clicks on a row or on its icon, through the holder's click
     * listeners.
     */
    public final AdapterHost host;
    /**
     * The adapter position whose icon gets the selected tint. onBindViewHolder reads it, so
     * changing it affects only rows that are bound afterwards.
     */
    public int selectedIndex;

    public ArrayList<ItemConfig> dataList;

    // c'tor
    public ExpandableSectionAdapter(ArrayList<ItemConfig> data, AdapterHost host) {
        this.dataList = data;
        this.host = host;

        // Stable ids are simply the positions (see getItemId), so an id follows a row's place in
        // the list, not its ItemConfig.
        setHasStableIds(true);
    }

    @Override
    public int getItemCount() {
        // shouldPrompt is asked again on every call, so the count can change between layout passes
        // if Amplify's answer changes.
        int count = dataList.size();
        // one extra row for the prompt view
        Amplify ctl = Amplify.getSharedInstance();
        if (ctl.shouldPrompt()) {
            count += 1;
        }
        return count;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // For example, with 5 configs and the prompt active, positions 0 to 4 are sections and
        // position 5 is the prompt (type 2). With the prompt off, every position is type 0.
        if (position < dataList.size() || !Amplify.getSharedInstance().shouldPrompt()) {
            return 0;
        }
        return 2;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        if (getItemViewType(position) != 2) {
            ItemViewHolder vh = (ItemViewHolder) holder;

            // A null entry leaves the recycled holder exactly as its previous binding left it.
            ItemConfig item = dataList.get(position);
            if (item == null) {
                return;
            }

            // Both the row and its icon carry the ItemConfig id, and the holder's click handlers
            // pass that id to the host.
            vh.itemView.setTag(item.getId());
            vh.iconView.setTag(item.getId());

            vh.getTitleView().setText(item.getTitleRes());
            if (item.getSubtitle() != null) {
                vh.getTrailingView().setVisibility(View.VISIBLE);
                vh.getTrailingView().setText(item.getSubtitle());
            } else {
                vh.getTrailingView().setVisibility(View.GONE);
            }

            if (vh.getSubtitleView() != null) {
                // A label resource takes precedence over a plain label. When both are absent, the
                // subtitle keeps its old text.
                if (item.getLabelRes() != 0) {
                    vh.getSubtitleView().setText(item.getLabelRes());
                } else if (item.getLabel() != null) {
                    vh.getSubtitleView().setText(item.getLabel());
                }
            }

            // With no icon URL and no icon resource, the icon keeps its previous drawable.
            if (!TextUtils.isEmpty(item.getIconUrl())) {
                // The icon resource, if there is one, serves as the placeholder while the remote
                // icon loads.
                Picasso.get().load(item.getIconUrl())
                        .placeholder(item.getIconRes() != 0 ? AppCompatResources.getDrawable(vh.getIconView().getContext(), item.getIconRes()) : null)
                        .into(vh.getIconView());
            } else if (item.getIconRes() != 0) {
                vh.getIconView().setImageDrawable(AppCompatResources.getDrawable(vh.getIconView().getContext(), item.getIconRes()));
            }

            // The tint is applied to the drawable present right now. With a remote icon this may
            // still be the placeholder.
            if (position == selectedIndex) {
                DeviceUtils.tintDrawable(vh.getIconView().getDrawable(), ContextCompat.getColor(vh.getIconView().getContext(), R.color.navigation_selected));
            }
            else {
                DeviceUtils.tintDrawable(vh.getIconView().getDrawable(), ContextCompat.getColor(vh.getIconView().getContext(), R.color.icon_tint));
            }

            int countRes = item.getCountRes();
            if (countRes != 0) {
                vh.getCountView().setVisibility(View.VISIBLE);
                // This goes through setText(int), so countRes is used as a string resource id.
                vh.getCountView().setText(countRes);
            } else {
                vh.getCountView().setVisibility(View.GONE);
            }


            LinearLayout optionsList = vh.getOptionsContainer();
            // The child views are detached here first, because a view that already has a parent
            // cannot be added to a layout again. The re-adds further down depend on this.
            optionsList.removeAllViews();

            List<ItemConfig> children = item.getItems();
            List<ItemViewHolder> childHolders = vh.getChildHolders();

            // bind child views container - views are created in onCreateViewHolder
            if (children != null && children.size() > 0) {

                int count = children.size();
                if (count > 6) {
                    // Each holder has exactly six child holders, made in onCreateViewHolder, so a
                    // seventh child would have no holder to bind.
                    throw new RuntimeException("too many childviews defined: " + count);
                }

                // The loop works on a copy, so it runs over the children as they were when the
                // bind started.
                ArrayList<ItemConfig> clone = new ArrayList<>(children);
                for (int i = 0, childrenSize = clone.size(); i < childrenSize; i++) {
                    ItemConfig child = clone.get(i);

                    {
                        ItemViewHolder childVh = childHolders.get(i);

                        // hide root
                        if (i == 0) {
                            // The container of the first child row is hidden, and the other child
                            // rows keep their container visibility.
                            childVh.getContainer().setVisibility(View.GONE);
                        }

                        childVh.itemView.setTag(child.getId());
                        childVh.iconView.setTag(child.getId());
                        childVh.getTitleView().setText(child.getTitleRes());

                        // Highlighted children use the same color as the selected row's icon.
                        if (child.isHighlighted()) {
                            childVh.getTitleView().setTextColor(ContextCompat.getColor(vh.getIconView().getContext(), R.color.navigation_selected));
                        }
                        else {
                            childVh.getTitleView().setTextColor(ContextCompat.getColor(vh.getIconView().getContext(), R.color.icon_tint));
                        }


                        if (childVh.getSubtitleView() != null) {
                            if (child.getLabelRes() != 0) {
                                childVh.getSubtitleView().setText(child.getLabelRes());
                            } else if (child.getLabel() != null) {
                                childVh.getSubtitleView().setText(child.getLabel());
                            }
                        }

                        if (!TextUtils.isEmpty(child.getIconUrl())) {
                            Picasso.get().load(child.getIconUrl())
                                    .placeholder(child.getIconRes() != 0 ? AppCompatResources.getDrawable(childVh.getIconView().getContext(), child.getIconRes()) : null)
                                    .into(childVh.getIconView(), new Callback() {
                                        @Override
                                        public void onSuccess() {
                                            // A successfully loaded remote icon has its tint list
                                            // cleared, so the downloaded image is shown in its own
                                            // colors.
                                            DrawableCompat.setTintList(childVh.getIconView().getDrawable(), null);
                                        }

                                        @Override
                                        public void onError(Exception error) {

                                        }
                                    });
                        } else if (child.getIconRes() != 0) {
                            childVh.getIconView().setImageDrawable(AppCompatResources.getDrawable(childVh.getIconView().getContext(), child.getIconRes()));
                        }

                        ItemConfig.HelpLevel type = child
                                .getType();
                        {
                            // A help child shows a help icon that runs the child's own click
                            // listener, and an info child shows an info icon with no listener. A
                            // none child hides the button, and any other value leaves it as it
                            // was.
                            switch (type) {
                                case help:
                                    childVh.getActionButton().setVisibility(View.VISIBLE);
                                    childVh.getActionButton().setImageDrawable(AppCompatResources.getDrawable(childVh.getActionButton().getContext(), R.drawable.ic_help));
                                    childVh.getActionButton().setOnClickListener(child.getOnClickListener());
                                    break;
                                case info:
                                    childVh.getActionButton().setVisibility(View.VISIBLE);
                                    childVh.getActionButton().setImageDrawable(AppCompatResources.getDrawable(childVh.getActionButton().getContext(), R.drawable.ic_info));
                                    childVh.getActionButton().setOnClickListener(null);
                                    break;
                                case none:
                                    childVh.getActionButton().setVisibility(View.GONE);
                                default:
                                    break;
                            }
                        }

                        // Adds the views in child order, so the options read in the same order as
                        // getItems.
                        optionsList.addView(childVh.itemView);
                    }

                }
            }

            // Only rows where isExpandable is true show the expand arrow. Their arrow turns 180
            // degrees when expanded.
            if (item.isExpandable()) {
                // The switch is hidden only on expandable rows, and other rows leave it as it was.
                vh.getSwitchView().setVisibility(View.GONE);

                vh.getExpandView().setVisibility(View.VISIBLE);
                // The arrow's rotation follows the same isExpanded flag, so the arrow points the
                // other way while the section is open.
                vh.getExpandableLayout().setExpanded(item.isExpanded(), true);
                vh.getExpandView().setRotation(item.isExpanded() ? 180F : 0F);
            }
            else {
                vh.getExpandView().setVisibility(View.GONE);
                // The layout still follows isExpanded, but setEnabled below disables it for these
                // rows.
                vh.getExpandableLayout().setExpanded(item.isExpanded(), true);
            }

            // Expansion stays enabled only on expandable rows.
            vh.getExpandableLayout().setEnabled(item.isExpandable());
        }
        else {
            PromptViewHolder vh = (PromptViewHolder) holder;
            // Amplify decides when to fill the prompt view and what to show in it.
            Amplify.getSharedInstance().promptIfReady(vh.getPromptView());
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        AppCompatDelegate.getDefaultNightMode();

        // Only view types 0 and 2 are created, and these are the only types getItemViewType
        // returns.
        switch (viewType) {
            case 2:
                View pv = LayoutInflater.from(parent.getContext()).inflate(R.layout.navigation_prompt_item, parent, false);
                return new PromptViewHolder(pv);
            case 0:
                View sv = LayoutInflater.from(parent.getContext()).inflate(R.layout.navigation_section_item, parent, false);
                ItemViewHolder ivh = new ItemViewHolder(sv);

                // add children views for later display
                for (int i = 0; i < 6; i++) {
                    View iv = LayoutInflater.from(parent.getContext()).inflate(R.layout.navigation_option_item, parent, false);
                    ivh.addChild(new ItemViewHolder(iv));
                }
                return ivh;
        }

        return null;
    }

    public void setSelectedIndex(int index) {
        selectedIndex = index;
    }


    public class ItemViewHolder extends RecyclerView.ViewHolder {

        public final TextView titleView;
        public final View container;
        public final TextView countView;
        public final SwitchCompat switchView;
        public final View expandView;
        public final ExpandableLayout expandableLayout;
        public final TextView subtitleView;
        public final ImageView iconView;
        public final ImageView actionButton;
        public final TextView trailingView;

        // child views, inflated in onCreateViewHolder
        public ArrayList<ItemViewHolder> childHolders = new ArrayList(3);

        public final LinearLayout optionsContainer;

        public ItemViewHolder(View itemView) {
            super(itemView);

            container = itemView.findViewById(R.id.container);

            this.expandableLayout = (ExpandableLayout) itemView.findViewById(R.id.section_expandable);

            this.countView = (TextView) itemView.findViewById(R.id.section_count);
            this.titleView = (TextView) itemView.findViewById(R.id.section_title);
            this.subtitleView = (TextView) itemView.findViewById(R.id.section_subtitle);
            this.iconView = (ImageView) itemView.findViewById(R.id.section_icon);
            this.trailingView = (TextView) itemView.findViewById(R.id.section_trailing);
            if (trailingView != null) {
                // Gives the trailing text a badge background with rounded corners, in the selected
                // navigation color and a highlight color when pressed.
                UIUtil.setBackground(trailingView, new BadgeDrawableBuilder().corners(5)
                        .color(ResourcesCompat.getColor(trailingView.getResources(), R.color.navigation_selected, null))
                        .colorPressed(ResourcesCompat.getColor(trailingView.getResources(), R.color.navigation_highlight, null))
                        .build(trailingView.getContext()));
            }
            this.optionsContainer = itemView.findViewById(R.id.section_options);
            this.expandView = itemView.findViewById(R.id.section_expand);

            this.switchView = (SwitchCompat) itemView.findViewById(R.id.section_switch);

            // root container
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    ItemViewHolder.this.onItemClick(v);

                }
            });


            {
                this.actionButton = (ImageView) itemView.findViewById(R.id.section_action);

                // An icon click reports the icon's own tag but passes the row's root view to the
                // host.
                iconView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ItemViewHolder.this.onInnerClick(itemView, v);
                    }
                });
            }
        }

        private void onInnerClick(View root, View view) {

            // An untagged icon sends nothing, which can happen before the first bind.
            if (view.getTag() != null) {
                host.onItemClick((Integer) view.getTag(), root);
            }
        }

        private void onItemClick(View root) {

            if (root.getTag() != null) {
                host.onItemClick((Integer) root.getTag(), root);
            }
        }

        public void addChild(ItemViewHolder child) {
            childHolders.add(child);
        }

        public View getContainer() {
            return container;
        }

        public TextView getCountView() {
            return countView;
        }
        public TextView getTrailingView() {
            return trailingView;
        }

        public LinearLayout getOptionsContainer() {
            return optionsContainer;
        }

        public View getExpandView() {
            return expandView;
        }

        public List<ItemViewHolder> getChildHolders() {
            return childHolders;
        }

        public TextView getSubtitleView() {
            return subtitleView;
        }


        public TextView getTitleView() {
            return titleView;
        }

        public ImageView getActionButton() {
            return actionButton;
        }

        public ExpandableLayout getExpandableLayout() {
            return expandableLayout;
        }

        public ImageView getIconView() {
            return iconView;
        }

        public SwitchCompat getSwitchView() {
            return switchView;
        }

    }

    public class PromptViewHolder extends RecyclerView.ViewHolder {

        public final CustomLayoutPromptView promptView;

        public PromptViewHolder(View itemView) {
            super(itemView);

            promptView = (CustomLayoutPromptView) itemView.findViewById(R.id.section_prompt);
        }

        public CustomLayoutPromptView getPromptView() {
            return promptView;
        }
    }
}
