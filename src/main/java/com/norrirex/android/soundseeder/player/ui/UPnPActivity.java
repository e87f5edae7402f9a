/*
 * Shows UPnP devices in a list, lets the user browse their folders, and plays or queues the media
 * items found there. A ContentCache fragment, kept under the tag "task", does the browsing and
 * reports back through the BrowseListener callbacks. Those callbacks switch to the UI thread and
 * fill either listItems (devices, shown by listAdapter) or loadedItems (folder contents, shown by
 * loadedAdapter), and swap the RecyclerView between the two adapters. The folder path lives in the
 * static PathAdapter's stack and drives the toolbar spinner, while positionStack keeps one scroll
 * position per path level so a back press returns to the earlier place. Opening a folder pushes
 * onto both stacks, and a back press or a spinner pick pops them.
 */
package com.norrirex.android.soundseeder.player.ui;

import ads.AdBanner;

import android.content.Context;
import android.content.Intent;
import android.app.FragmentManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.util.Pair;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.appodeal.ads.Appodeal;
import com.norrirex.android.soundseeder.player.PlayerServiceProxy;
import com.norrirex.android.soundseeder.player.R;
import com.norrirex.android.soundseeder.speaker.ui.SpeakerSettingsDialog;
import com.turingtechnologies.materialscrollbar.DragScrollBar;

import java.util.ArrayList;
import java.util.Stack;

import player.state.AudioOutput;
import player.state.BooleanBox;
import player.state.ConnectionEvent;
import player.state.PanelState;

import listener.AdapterHost;

import app.model.DetailItem;

import app.upnp.browse.ContainerItem;
import app.upnp.browse.ContentCache;
import app.upnp.browse.MediaListAdapter;
import app.upnp.browse.UpnpMediaItem;

import com.mikepenz.actionitembadge.library.ActionItemBadge;
import com.mikepenz.actionitembadge.library.utils.BadgeStyle;
import com.mikepenz.actionitembadge.library.utils.UIUtil;
import app.streaming.DeviceUtils;
import resources.ScrollIndicator;

public class UPnPActivity extends ASoundSeederActivity implements ContentCache.BrowseListener, AdapterHost
{
    /**
     * Holds one entry per path level: the last visible list position at the moment that level was
     * entered from its parent. navigateTo trims it to match the path depth, and consumeBackPress
     * pops it.
     */
    public Stack      positionStack          = new Stack();
    /* restore position on back press */
    public boolean    restoring              = false;
    /**
     * The position addItems scrolls to while restoring is true. It is -1 when positionStack was
     * empty, and addItems skips scrolling for any negative value. It is set in consumeBackPress,
     * the only place that sets restoring to true, so it is never null while restoring is true.
     */
    public Integer    restorePosition;
    @BindView(R.id.recycler_view)
    RecyclerView       mRecyclerView;
    @BindView(R.id.wifi_warning)
    TextView           mWifi_warning;
    @BindView(R.id.list_layout)
    RelativeLayout     mListLayoutView;
    @BindView(R.id.listing_empty)
    TextView           mListEmptyView;
    @BindView(R.id.loadItems_progress)
    View               mLoadItemsProgressView;
    @BindView(R.id.dragScrollBar)
    DragScrollBar      dragScrollBar;
    /**
     * Kept as a field so onItemClick can read the last visible position and addItems can scroll
     * back to a saved one.
     */
    public LinearLayoutManager layoutManager;
    /**
     * Looked up in initContent. PathAdapter.push and popItem toggle its enabled state, so it must
     * exist before the path changes.
     */
    public Spinner  pathSpinner;
    /**
     * A fragment found by the tag "task" in onCreate, or created and added under that tag. Every
     * browse, refresh and navigateUp call goes to it.
     */
    public ContentCache listingTask;
    /**
     * Static, so the path survives activity recreation. It is recreated in initContent with the
     * themed context of the current action bar and takes over the previous path.
     */
    public static PathAdapter pathAdapter;
    /**
     * Shows listItems, the device containers that onContainerAdded and onContainerRemoved
     * maintain.
     */
    public MediaListAdapter  listAdapter;
    /**
     * Shows loadedItems, the contents of the folder being browsed, which addItems, clearItems and
     * onLoadFailed fill and empty.
     */
    public MediaListAdapter  loadedAdapter;
    /**
     * Position 0 is the current folder (the top of the path stack), so picking it does nothing.
     * Any other position navigates to that path entry. The last position maps to a null item,
     * which makes navigateTo reset to the root.
     */
    public AdapterView.OnItemSelectedListener itemSelectedListener = new AdapterView.OnItemSelectedListener()
    {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
        {
            // Example: with path [A, B, C], C on top, positions 1, 2 and 3 give B, A and null.
            if (position > 0)
                selectSpinnerItem(UPnPActivity.this, UPnPActivity.getPathAdapter().getItem(position));
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent)
        { }
    };
    public   ArrayList loadedItems = new ArrayList();
    public   ArrayList listItems = new ArrayList();

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.upnp_activity);
        ButterKnife.bind(this);
        FragmentManager fm = getFragmentManager();

        // Looks for a browse fragment that already exists under this tag, so that one is reused
        // and no duplicate is added.
        listingTask = (ContentCache) fm.findFragmentByTag("task");
        // listItems was created empty with this instance, so the empty view starts out visible.
        mListEmptyView.setVisibility(listItems.isEmpty() ? View.VISIBLE : View.GONE);


        // create the adaptors
        listAdapter = new MediaListAdapter(this, listItems);
        // Two adapters are kept so the view can switch between the device list and a folder
        // listing without rebuilding either.
        loadedAdapter = new MediaListAdapter(this, loadedItems);

        layoutManager = new LinearLayoutManager(this);

        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(layoutManager);
        // The view starts on the device list. The callbacks swap in loadedAdapter once a folder is
        // browsed.
        mRecyclerView.setAdapter(listAdapter);
        dragScrollBar.setIndicator(new ScrollIndicator(this), true);

        // if we don't have a background task, create one
        if (listingTask == null)
        {
            listingTask = new ContentCache();
            fm.beginTransaction().add(listingTask, "task").commit();
        }
        else
        {
            // An existing fragment is asked to refresh with false; the fast-forward menu action
            // calls the same method with true.
            listingTask.refresh(false);
        }

        // The enter transition waits until the first pre-draw of the decor view, when the layout
        // has been measured, so shared elements have their final bounds.
        postponeEnterTransition();
        final View  decorView = getWindow().getDecorView();
        decorView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // The listener removes itself so the transition starts only once. Returning true
                // lets that frame draw.
                decorView.getViewTreeObserver().removeOnPreDrawListener(this);
                startPostponedEnterTransition();
                return true;
            }
        });
    }

    @Override
    public void initContent()
    {
        // Clears the title and sets up the path spinner in the action bar.
        setTitle("");
        setSupportProgressBarIndeterminateVisibility(true);

        // The static adapter from an earlier instance is replaced by one built on this action
        // bar's themed context. Its stack object is taken over, so the path is kept.
        PathAdapter oldAdapter = pathAdapter;
        ActionBar ab = getSupportActionBar();
        pathAdapter = new PathAdapter(ab.getThemedContext());
        if (oldAdapter != null)
            pathAdapter.stack = oldAdapter.stack;

        pathSpinner = (Spinner) findViewById(R.id.spinner_device);
        // With an empty path, only the root entry exists, so the spinner is disabled.
        pathSpinner.setEnabled(!pathAdapter.stack.isEmpty());
        pathSpinner.setAdapter(pathAdapter);
        pathSpinner.setOnItemSelectedListener(itemSelectedListener);

        if (drawerToggle != null)
            drawerToggle.setDrawerIndicatorEnabled(false);
    }

    /**
     * Static entry point used by itemSelectedListener. It forwards to navigateTo on the given
     * activity.
     */
    public static void selectSpinnerItem(UPnPActivity activity, DetailItem item)
    {
        activity.navigateTo(item);
    }

    /**
     * Jumps to a path entry picked in the spinner, or to the root when item is null.
     */
    public final void navigateTo(DetailItem item)
    {
        // Pops entries down to and including one equal to item, then pushes item back. Example:
        // path [A, B, C] (C on top), positionStack [p1, p2, p3], pick A. The loop pops C, then B,
        // then A, and breaks. getCount() is then 1, so positionStack is cut to [p1], and A is
        // pushed, giving path [A]. If nothing in the path equals item, the loop empties the whole
        // path before the push.
        if (item != null)
        {
            // pop path entries until the selected one is reached
            while (pathAdapter.getCount() > 1)
            {
                DetailItem parent = pathAdapter.popItem();
                if (item.equals(parent))
                    break;
            }
            positionStack.setSize(pathAdapter.getCount());
            pathAdapter.push(item);
        }
        else
        {
            // The root: both the path and the saved positions are emptied.
            pathAdapter.clear();
            positionStack.clear();
        }
        // Returns the spinner to position 0, the current folder, which the listener ignores.
        pathSpinner.setSelection(0);
        listingTask.browse(item);
        // A forward jump needs no scroll restore, so restoring is turned off.
        restoring = false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // In a wide layout this activity adds no items and defers to the superclass.
        if (!isWideLayout())
        {
            // Inflate the menu; this adds items to the action bar if it is present.
            MenuInflater menuInflater = getMenuInflater();

            // Three menu variants are used. One is for speaker output; for other outputs there is
            // one for no entries in speakerVolumes and one for one or more entries. All three are
            // followed by the common and fast-forward menus.
            if (AudioOutput.speaker == PlayerServiceProxy.getAudioOutput())
            {
                menuInflater.inflate(R.menu.speaker, menu);
            }
            else
            {
                if( speakerVolumes.isEmpty() )
                {
                    menuInflater.inflate(R.menu.upnp_activity, menu);
                }
                else
                {
                    menuInflater.inflate(R.menu.upnp_activity_connected, menu);
                    // The badge on the speakers item shows the number of entries in
                    // speakerVolumes. Its text and background use the queue-item text color, and
                    // its stroke uses the accent color at 1 dp.
                    BadgeStyle config = new BadgeStyle(BadgeStyle.Style.DEFAULT, R.layout.speaker_count_badge, ResourcesCompat.getColor(getResources(), R.color.queue_item_text, null), ResourcesCompat.getColor(getResources(), R.color.queue_item_text, null), ResourcesCompat.getColor(getResources(), R.color.accent, null));
                    config.setStrokeColor(ResourcesCompat.getColor(getResources(), R.color.accent, null));
                    config.setStroke(UIUtil.convertDpToPx(this, 1.0F));

                    Drawable d = AppCompatResources.getDrawable(this, R.drawable.ic_speaker);
                    DeviceUtils.tintDrawable(d, ContextCompat.getColor(this, R.color.accent));

                    ActionItemBadge.update(this, menu.findItem(R.id.speakers), d, config, speakerVolumes.size());
                }
            }
            menuInflater.inflate(R.menu.common, menu);
            menuInflater.inflate(R.menu.fast_forward, menu);
            DeviceUtils.tintMenu(menu, getResources().getColor(R.color.accent));
            return true;
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Item ids not handled here fall through to the superclass.
        switch (item.getItemId())
        {
            case R.id.speakers:
                // Opens the device screen limited to speakers. The toolbar icon, the app bar and,
                // when present, the status bar background are shared elements.
                Intent intent = new Intent(this, SoundSeederDevicesActivity.class);
                intent.putExtra("type", "speakers");
                // Create the transition participants required by fab-transform.
                View fab = findViewById(R.id.toolbar_icon_speakers);
                View appbar = findViewById(R.id.appBar);
                // The capacity of 3 matches the most shared elements added below.
                ArrayList<Pair> sharedElements = new ArrayList(3);

                sharedElements.add(Pair.create(fab, getString(R.string.transition___selection_to_solo)));
                sharedElements.add(Pair.create(appbar, getString(R.string.transition__background_to_background)));

                View statusBar = findViewById(android.R.id.statusBarBackground);
                // findViewById can return null for the status bar background, so that element is
                // added only when the view exists.
                if (statusBar != null)
                    sharedElements.add(Pair.create(statusBar, Window.STATUS_BAR_BACKGROUND_TRANSITION_NAME));

                ActivityOptionsCompat options =
                        ActivityOptionsCompat.makeSceneTransitionAnimation(this, sharedElements.toArray(new Pair[sharedElements.size()]));

                ContextCompat.startActivity(this, intent, options.toBundle());
                return true;
            case R.id.fastforward:
                // Without a UPnP service there is nothing to refresh, so the tap is consumed and
                // ignored.
                if( PlayerServiceProxy.getUpnpService() != null )
                    listingTask.refresh(true);
                return true;
            case R.id.speaker_settings:
                // Any "settingsDiag" dialog already shown is removed first so at most one is
                // shown. The transaction goes on the back stack so back closes the dialog.
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                Fragment prev = getSupportFragmentManager().findFragmentByTag("settingsDiag");
                if (prev != null)
                    ft.remove(prev);
                ft.addToBackStack(null);

                DialogFragment settingsFrag = new SpeakerSettingsDialog();
                // A dialog is not shown while the activity is finishing.
                if (!isFinishing())
                    settingsFrag.show(ft, "settingsDiag");

                return true;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Handles back as one level up in the browse path. It returns false, leaving back to the
     * superclass, when listingTask.navigateUp() reports there is no level to go up.
     */
    @Override
    public boolean consumeBackPress()
    {
        // restoring and restorePosition are set before navigateUp, so addItems can scroll to the
        // saved position as the parent folder's items arrive. positionStack is popped even when
        // navigateUp then returns false.
        restoring = true;
        if (!positionStack.isEmpty())
            this.restorePosition = (Integer) positionStack.pop();
        else
            this.restorePosition = -1;
        if (listingTask.navigateUp())
        {
            // The path spinner drops the folder being left and shows the parent again.
            pathAdapter.popItem();
            pathSpinner.setSelection(0);
            return true;
        }
        return false;
    }

    /**
     * Opens a folder or plays a media item. listingTask.browse decides which: it returns true when
     * it started browsing item.
     */
    @Override
    public void onItemClick(int position, View view)
    {
        restoring = false;
        // Read before browsing replaces the list. It is pushed onto positionStack with the new
        // path entry, so back can scroll here again.
        int oldPosition = layoutManager.findLastVisibleItemPosition();
        // The item comes from whichever adapter is shown, device list or folder listing.
        DetailItem item = (DetailItem) ((MediaListAdapter) mRecyclerView.getAdapter()).getItems().get(position);
        if (item == null)
            return;
        // A container whose device is not fully hydrated is refused with a short message, and the
        // user has to wait.
        if (item instanceof ContainerItem && !(((ContainerItem) item).getDevice()).isFullyHydrated())
        {
            Toast.makeText(this, R.string.please_wait, Toast.LENGTH_SHORT).show();
            return ;
        }
        if (!listingTask.browse(item))
        {
            // process item
            if( item instanceof UpnpMediaItem )
            {
                UpnpMediaItem mediaItem = (UpnpMediaItem)item;
                // The value from getCachedArtUrl is checked as a mime string. A non-null value
                // must start with "audio" or "video", or the item is refused.
                String cachedMime = mediaItem.getCachedArtUrl();
                // we do not support jpgs for now
                String resourceUri = mediaItem.getResourceUri();
                if( cachedMime != null )
                {
                    if (!cachedMime.startsWith("audio") && !cachedMime.startsWith("video"))
                    {
                        Toast.makeText(this, "Unsupported mime type: " + cachedMime, Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
                if( resourceUri != null )
                {
                    if (resourceUri.toLowerCase().endsWith("jpg") || resourceUri.toLowerCase().endsWith("png"))
                    {
                        Toast.makeText(this, "Unsupported mime type", Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
                PlayerServiceProxy.playSong(((UpnpMediaItem)item).toSong());
            }
        }
        else
        {
                // The path and positionStack grow together, one entry each per level entered.
                pathAdapter.push(item);
                positionStack.push(oldPosition);
                pathSpinner.setSelection(0);
        }
    }

    /**
     * A long-press style action: builds a popup of play and queue choices for one media item.
     */
    @Override
    public void onItemAction(int position, View view)
    {
        // items is the live list behind the shown adapter. The click handler below reads it again
        // when a choice is picked.
        ArrayList items = ((MediaListAdapter) mRecyclerView.getAdapter()).getItems();
        final DetailItem item = (DetailItem) items.get(position);
        if (item == null)
            return;
        if ( item instanceof UpnpMediaItem)
        {

            UpnpMediaItem mediaItem = (UpnpMediaItem)item;
            String cachedMime = mediaItem.getCachedArtUrl();
            // we do not support jpgs for now
            String resourceUri = mediaItem.getResourceUri();
            // Containers get no popup.
            if( mediaItem.isContainer() )
            {
                return ;
            }
            if( cachedMime != null )
            {
                if (!cachedMime.startsWith("audio") && !cachedMime.startsWith("video"))
                {
                    Toast.makeText(this, "Unsupported mime type: " + cachedMime, Toast.LENGTH_SHORT).show();
                    return;
                }
            }
            if( resourceUri != null )
            {
                if (resourceUri.toLowerCase().endsWith("jpg") || resourceUri.toLowerCase().endsWith("png"))
                {
                    Toast.makeText(this, "Unsupported mime type", Toast.LENGTH_SHORT).show();
                    return;
                }
            }

            // All choices use group 3, and the handler tells them apart by item id 0 to 6. Ids 1,
            // 2, 4 and 6 are added only when the audio output is music.
            PopupMenu popup = new PopupMenu(this, view);
            Menu itemMenu = popup.getMenu();
            itemMenu.add(3, 0, 0, getString(R.string.AA_play_title));
            if (PlayerServiceProxy.getAudioOutput() == AudioOutput.music)
            {
                itemMenu.add(3, 1, 0, getString(R.string.AA_add_title));
                itemMenu.add(3, 2, 0, getString(R.string.AA_enqueue_title));
            }


            // Ids 3 and 4 need the item to be strictly between the first and last positions. Ids 5
            // and 6 need at least two items. Example: with 5 items, position 2 gets 3 to 6, and
            // positions 0 and 4 get only 5 and 6. With a single item there are only ids 0 to 2.
            if( items.size() > 1 )
            {
                if( position > 0 && position < (items.size() - 1) )
                {
                    itemMenu.add(3, 3, 0, getString(R.string.AA_enqueueNext_title));
                    if (PlayerServiceProxy.getAudioOutput() == AudioOutput.music)
                    {
                        itemMenu.add(3, 4, 0, getString(R.string.AA_playNext_title));
                    }
                }

                itemMenu.add(3, 5, 0, getString(R.string.AA_enqueueEnd_title));
                if (PlayerServiceProxy.getAudioOutput() == AudioOutput.music)
                {
                    itemMenu.add(3, 6, 0, getString(R.string.AA_playEnd_title));
                }
            }
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
            {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem)
                {
                    // Id 1 calls enqueueNext and id 2 calls enqueueSong, whatever the labels say.
                    // An unknown id still returns true.
                    switch (menuItem.getItemId())
                    {
                        case 0:
                            // play selected
                            PlayerServiceProxy.playSong(((UpnpMediaItem) item).toSong());
                            return true;
                        case 1:
                            PlayerServiceProxy.enqueueNext(((UpnpMediaItem) item).toSong());
                            return true;
                        case 2:
                            PlayerServiceProxy.enqueueSong(((UpnpMediaItem) item).toSong());
                            return true;
                        // Cases 3 and 4 collect from the tapped position to the end of the list.
                        // Cases 5 and 6 take the whole list. Cases 3 and 5 replace the queue and
                        // play it, while 4 and 6 append to it. In each case containers, entries that aren't
                        // UpnpMediaItem, and items whose getCachedArtUrl value is not null and has
                        // no audio or video prefix are skipped.
                        case 3:
                        {
                            ArrayList list = new ArrayList();
                            // Starts at the tapped position, so the tapped item is the first in
                            // the new queue.
                            for( int i = position; i< items.size(); i++ )
                            {
                                DetailItem iter = (DetailItem) items.get(i);
                                if ( iter instanceof UpnpMediaItem)
                                {
                                    UpnpMediaItem mediaItem = (UpnpMediaItem)iter;
                                    String cachedMime = mediaItem.getCachedArtUrl();
                                    if( mediaItem.isContainer() )
                                    {
                                        continue;
                                    }
                                    if( cachedMime != null )
                                    {
                                        if (!cachedMime.startsWith("audio") && !cachedMime.startsWith("video"))
                                        {
                                            continue;
                                        }
                                    }
                                    list.add(mediaItem.toSong());
                                }
                            }
                            PlayerServiceProxy.playQueue(list);
                            return true;
                        }
                        case 4:
                        {
                            ArrayList list = new ArrayList();
                            for( int i = position; i< items.size(); i++ )
                            {
                                DetailItem iter = (DetailItem) items.get(i);
                                if ( iter instanceof UpnpMediaItem)
                                {
                                    UpnpMediaItem mediaItem = (UpnpMediaItem)iter;
                                    String cachedMime = mediaItem.getCachedArtUrl();
                                    if( mediaItem.isContainer() )
                                    {
                                        continue;
                                    }
                                    if( cachedMime != null )
                                    {
                                        if (!cachedMime.startsWith("audio") && !cachedMime.startsWith("video"))
                                        {
                                            continue;
                                        }
                                    }
                                    list.add(mediaItem.toSong());
                                }
                            }
                            PlayerServiceProxy.appendToQueue(list);
                            return true;
                        }
                        case 5:
                        {
                            ArrayList list = new ArrayList();
                            // Starts at 0, so every media item in the list is queued, whichever
                            // was tapped.
                            for( int i = 0; i< items.size(); i++ )
                            {
                                DetailItem iter = (DetailItem) items.get(i);
                                if ( iter instanceof UpnpMediaItem)
                                {
                                    UpnpMediaItem mediaItem = (UpnpMediaItem)iter;
                                    String cachedMime = mediaItem.getCachedArtUrl();
                                    if( mediaItem.isContainer() )
                                    {
                                        continue;
                                    }
                                    if( cachedMime != null )
                                    {
                                        if (!cachedMime.startsWith("audio") && !cachedMime.startsWith("video"))
                                        {
                                            continue;
                                        }
                                    }
                                    list.add(mediaItem.toSong());
                                }
                            }
                            PlayerServiceProxy.playQueue(list);
                            return true;
                        }
                        case 6:
                        {
                            ArrayList list = new ArrayList();
                            for( int i = 0; i< items.size(); i++ )
                            {
                                DetailItem iter = (DetailItem) items.get(i);
                                if ( iter instanceof UpnpMediaItem)
                                {
                                    UpnpMediaItem mediaItem = (UpnpMediaItem)iter;
                                    String cachedMime = mediaItem.getCachedArtUrl();
                                    if( mediaItem.isContainer() )
                                    {
                                        continue;
                                    }
                                    if( cachedMime != null )
                                    {
                                        if (!cachedMime.startsWith("audio") && !cachedMime.startsWith("video"))
                                        {
                                            continue;
                                        }
                                    }
                                    list.add(mediaItem.toSong());
                                }
                            }
                            PlayerServiceProxy.appendToQueue(list);
                            return true;
                        }
                    }
                    return true;
                }
            });
            popup.show();
        }
    }

    /**
     * Switches the view back to the device list. The empty view then shows the empty-listing text
     * when no devices are known.
     */
    @Override
    public void showDeviceList()
    {
        // This callback and the ones below run their view and list changes on the UI thread,
        // whichever thread calls them.
        runOnUiThread(new Runnable()
        {
            public void run()
            {
                mRecyclerView.setAdapter(listAdapter);
                mListEmptyView.setText(R.string.empty_listing);
                mListEmptyView.setVisibility(listItems.isEmpty() ? View.VISIBLE : View.GONE);
            }
        });
    }

    /**
     * Appends a batch of folder entries. It can be called many times for one folder.
     */
    @Override
    public void addItems(final ArrayList list)
    {
        runOnUiThread(new Runnable()
        {
            public void run()
            {
                // The first batch switches to loadedAdapter and sets the text shown while the list
                // is still empty.
                if (!loadedAdapter.equals(mRecyclerView.getAdapter()))
                {
                    mRecyclerView.setAdapter(loadedAdapter);
                    mListEmptyView.setText(R.string.loading_items);
                }
                loadedItems.addAll(list);
                mListEmptyView.setVisibility(loadedItems.isEmpty() ? View.VISIBLE : View.GONE);
                loadedAdapter.notifyDataSetChanged();
                // While restoring, every batch scrolls again to the saved position, so it is
                // reached once enough items have arrived. navigateTo and onItemClick end this by
                // clearing restoring.
                if (UPnPActivity.isRestoring(UPnPActivity.this) && restorePosition.intValue() >= 0)
                {
                    getLayoutManager(UPnPActivity.this).scrollToPosition(restorePosition.intValue());
                }
            }
        });
    }

    /**
     * Shows the folder listing even before any items arrive. The empty view then reads as loading.
     */
    @Override
    public void showItemList()
    {
        runOnUiThread(new Runnable()
        {
            public void run()
            {
                mRecyclerView.setAdapter(loadedAdapter);
                mListEmptyView.setText(R.string.loading_items);
                mListEmptyView.setVisibility(loadedItems.isEmpty() ? View.VISIBLE : View.GONE);
            }
        });
    }

    /**
     * Empties the folder listing, for example before a new folder's batches arrive.
     */
    @Override
    public void clearItems()
    {
        runOnUiThread(new Runnable()
        {
            public void run()
            {
                loadedItems.clear();
                mListEmptyView.setVisibility(loadedItems.isEmpty() ? View.VISIBLE : View.GONE);
                loadedAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Hides the progress view. If nothing was loaded, a single entry with the download icon, the
     * failure text and the given string is added, so the failure appears in the list itself.
     */
    @Override
    public void onLoadFailed(final String item)
    {
        runOnUiThread(new Runnable()
        {
            public void run()
            {
                mLoadItemsProgressView.setVisibility(View.GONE);
                if (loadedItems.isEmpty())
                {
                    loadedItems.add(new DetailItem(R.drawable.ic_file_download, getResources().getString(R.string.failed_loading_items), item));
                    // The list now has one entry, so the empty view is hidden.
                    mListEmptyView.setVisibility(View.GONE);
                    loadedAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    @Override
    public void setProgressVisible(boolean inProgress)
    {
        // Copied to a final local so the posted Runnable can use it. Posting to the view's queue
        // puts the change on the UI thread.
        final boolean show = inProgress;
        mLoadItemsProgressView.post(new Runnable() {
            public void run() {
                mLoadItemsProgressView.setVisibility(show? View.VISIBLE : View.GONE);
            }
        });
    }

    /**
     * Adds a device container, or replaces an equal one where it stands.
     */
    @Override
    public void onContainerAdded(final ContainerItem item)
    {
        runOnUiThread(new Runnable()
        {
            public void run()
            {
                // An equal container is removed and the new instance is inserted at the same
                // index, which keeps the order. Example: [S1, S2] with S2 again gives [S1, S2']. A
                // new S3 is appended, giving [S1, S2, S3].
                int         i = listItems.indexOf(item);
                if( i >= 0 )
                {
                    listItems.remove(item);
                    listItems.add(i, item);
                }
                else
                {
                    listItems.add(item);
                }
                getListAdapter(UPnPActivity.this).notifyDataSetChanged();
                // The path is cleared only while the device list is shown, so a folder being
                // browsed keeps its path.
                if ( getListAdapter(UPnPActivity.this).equals(mRecyclerView.getAdapter()))
                {
                    mListEmptyView.setVisibility(getListItems(UPnPActivity.this).isEmpty() ? View.VISIBLE : View.GONE);
                    getPathAdapter().clear();
                }
            }
        });
    }

    @Override
    public void onContainerRemoved(final ContainerItem item)
    {
        runOnUiThread(new Runnable()
        {
            public void run()
            {
                // remove returns false for an unknown container, and then nothing is redrawn.
                if( listItems.remove(item) )
                {
                    getListAdapter(UPnPActivity.this).notifyDataSetChanged();
                    if (getListAdapter(UPnPActivity.this).equals(mRecyclerView.getAdapter()))
                    {
                        mListEmptyView.setVisibility(getListItems(UPnPActivity.this).isEmpty() ? View.VISIBLE : View.GONE);
                    }
                }
            }
        });
    }

    /**
     * Reacts to connection changes. Each branch acts only on a change in the warning's visibility,
     * so repeated events of the same kind do nothing more.
     */
    public void onEventMainThread(ConnectionEvent event)
    {
        switch (event)
        {
            default:
            {
                // nothin to do
                break;
            }
            case connect:
            {
                // Acts only when the warning was showing, that is, after a disconnect.
                if (View.GONE != mWifi_warning.getVisibility())
                {
                    mWifi_warning.setVisibility(View.GONE);
                    mListLayoutView.setVisibility(View.VISIBLE);
                    // wait a little before we reconnect
                    mListLayoutView.postDelayed(new Runnable()
                    {
                        public void run()
                        {
                            listingTask.browse(null);
                        }
                    }, 1500);
                }
                break;
            }
            case disconnect:
            {
                // The menu is rebuilt on every disconnect, because its variant depends on speaker
                // state.
                this.invalidateOptionsMenu();
                if (View.VISIBLE != mWifi_warning.getVisibility())
                {
                    // Shows the warning instead of the list and drops the path, the device list
                    // and the folder listing, so browsing starts over from the root.
                    mWifi_warning.setVisibility(View.VISIBLE);
                    mListLayoutView.setVisibility(View.GONE);
                    pathAdapter.clear();
                    listItems.clear();
                    listAdapter.notifyDataSetChanged();
                    loadedItems.clear();
                    loadedAdapter.notifyDataSetChanged();
                }
                break;
            }
        }
    }

    /**
     * Shows or hides the banner when the panel changes state.
     */
    public void onEventMainThread(PanelState state)
    {
        // update our banner
        switch (state)
        {
            // On collapse, the banner shows only when nothing is purchased, otherwise it is
            // hidden.
            case Collapsed:
                // The banner is shown only when getPendingFlags() is empty; otherwise it is
                // hidden. States other than Collapsed leave it as it is.
                if (playerService.getPendingFlags().isEmpty())
                {
                    Appodeal.setBannerViewId(R.id.appodealBannerView);
                    AdBanner.show();
                }
                else
                {
                    Appodeal.hide(this, 64);
                }
                break;
            default:
                break;
        }
    }

    /**
     * A true value hides the banner. A false value shows it only when no selected item is
     * Boolean.TRUE and the player service is ready; otherwise the banner is left as it is.
     */
    @Override
    public void onEventMainThread(BooleanBox event)
    {
        if (!event.getValue())
        {
            if( !PlayerServiceProxy.getSelectedItems().contains(Boolean.TRUE) )
            {
                if ( PlayerServiceProxy.isReady() )
                {
                    Appodeal.setBannerViewId(R.id.appodealBannerView);
                    AdBanner.show();
                }
            }
        }
        else
        {
            Appodeal.hide(this, 64);
        }
    }

    /**
     * Static accessors for the fields of this activity and the shared path adapter. They are used
     * by the callbacks above.
     */
    public static PathAdapter           getPathAdapter()
    {
        return pathAdapter;
    }
    public static Spinner               getPathSpinner(UPnPActivity activity)
    {
        return activity.pathSpinner;
    }
    public static LinearLayoutManager   getLayoutManager(UPnPActivity activity)
    {
        return activity.layoutManager;
    }
    public static Integer               getRestorePosition(UPnPActivity activity)
    {
        return activity.restorePosition;
    }
    public static MediaListAdapter      getListAdapter(UPnPActivity activity)
    {
        return activity.listAdapter;
    }
    public static ArrayList             getListItems(UPnPActivity activity)
    {
        return activity.listItems;
    }
    public static MediaListAdapter      getLoadedAdapter(UPnPActivity activity)
    {
        return activity.loadedAdapter;
    }
    public static ArrayList             getLoadedItems(UPnPActivity activity)
    {
        return activity.loadedItems;
    }
    public static boolean               isRestoring(UPnPActivity activity)
    {
        return activity.restoring;
    }

    /**
     * Adapts the path stack for the spinner. Position 0 is the top of the stack, and the extra
     * last position is the root, whose item is null.
     */
    public class PathAdapter extends ArrayAdapter
    {
        /**
         * The most recently entered folder is on top. initContent hands this object to each new
         * adapter.
         */
        public Stack stack = new Stack();
        public PathAdapter(Context context) {
            super(context, R.layout.cryptainer_path_spinner_text, R.id.cryptainer_path_spinner_label);
        }

        @Override
        public void add(Object item) {
            // Routed to push so the path spinner is also enabled and the adapter notified.
            push((DetailItem) item);
        }

        @Override
        public int getCount() {
            // One more than the stack size, for the root entry.
            return stack.size() + 1;
        }

        @Override
        public DetailItem getItem(int position) {
            // The position is read from the top of the stack. Example: stack [A, B, C] gives 0 for
            // C, 1 for B, 2 for A and 3 for null, the root.
            if (position == stack.size())
                return null;
            else
                return (DetailItem) stack.get(stack.size() - 1 - position);
        }

        @Override
        public void clear() {
            stack.clear();
            notifyDataSetChanged();
        }

        /**
         * The closed spinner always shows the top folder's summary, whatever the position. With an
         * empty path it shows the media-servers text.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            if (convertView == null) {
                LayoutInflater mInf = LayoutInflater.from(getContext());
                convertView = mInf.inflate(R.layout.cryptainer_path_spinner_text, parent, false);
            }
            TextView tv = (TextView) convertView.findViewById(R.id.cryptainer_path_spinner_label);
            // Only this branch sets the label visible. The root branch leaves visibility as it
            // was.
            if (getCount() > 1) {
                tv.setVisibility(View.VISIBLE);
                tv.setText(((DetailItem) stack.peek()).getSummary());
            }
            else
            {
                tv.setText(R.string.media_servers);
            }
            return convertView;
        }

        /**
         * The open list shows every level. The current folder at position 0 is marked with a
         * leading arrow, and the null root entry uses the root text.
         */
        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent)
        {
            if (convertView == null) {
                LayoutInflater mInf = LayoutInflater.from(getContext());
                convertView = mInf.inflate(R.layout.cryptainer_path_spinner_dropdown_item_text, parent, false);
            }
            TextView tv = (TextView) convertView.findViewById(R.id.cryptainer_path_spinner_label);
            DetailItem item = getItem(position);
            if (item == null)
                tv.setText(R.string.list_of_cryptainers);
            else if (position == 0)
                tv.setText("▶ " + item.getSummary());  // U+25B6
            else
                tv.setText(item.getSummary());
            return convertView;
        }

        /**
         * Returns null on an empty path and does not change it. Otherwise it disables the path
         * spinner once the last folder is popped.
         */
        public DetailItem popItem()
        {
            if( stack.isEmpty() )
                return null;
            DetailItem pop = (DetailItem) stack.pop();
            pathSpinner.setEnabled(!stack.isEmpty());
            notifyDataSetChanged();
            return pop;
        }

        /**
         * Any push gives a non-empty path, so the spinner is always enabled here.
         */
        public void push(DetailItem pathName)
        {
            stack.push(pathName);
            pathSpinner.setEnabled(true);
            notifyDataSetChanged();
        }
    }
}
