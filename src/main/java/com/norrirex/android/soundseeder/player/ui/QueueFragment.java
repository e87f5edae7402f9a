/*
 * Shows the player's playback queue in a RecyclerView and lets the user reorder, clear or save it
 * from the options menu. onResume binds to the player service and onPause unbinds it and leaves
 * the EventBus. onServiceConnected builds the SongQueueAdapter, registers for sticky events and
 * may show a one-time tap hint. Event handlers then keep the adapter's songs, highlighted position
 * and playback state current, while menu actions change the songs list and ask PlayerServiceProxy
 * to resync its index. Saving goes through the storage permission request, a name dialog and, when
 * the name already has a file, a confirmation.
 */
package com.norrirex.android.soundseeder.player.ui;

import ads.AdBanner;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.appodeal.ads.Appodeal;
import com.norrirex.android.soundseeder.player.PlayerServiceProxy;
import com.norrirex.android.soundseeder.player.PlayerService;
import com.norrirex.android.soundseeder.player.R;
import com.norrirex.android.soundseeder.player.adapter.SongQueueAdapter;
import com.norrirex.android.soundseeder.player.model.Song;

import listener.AdapterHost;

import app.media.PlaybackQueue;

import app.playback.TransportCommand;

import player.state.BooleanBox;
import player.state.ItemList;
import player.state.PanelState;
import player.state.SongPosition;

import app.streaming.DeviceUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetView;

import de.greenrobot.event.EventBus;

/**
 * The fragment is also the service connection and the adapter's click host, so binding callbacks
 * and row taps both land here.
 */
public class QueueFragment extends Fragment implements ServiceConnection, AdapterHost
{
    /**
     * Null until onServiceConnected; EventBus registration happens only after it is built, so the
     * event handlers below use it without a null check.
     */
    public SongQueueAdapter queueAdapter;
    /**
     * Replaced as a whole by each ItemList event and changed in place by the clear, sort, shuffle
     * and reverse menu actions.
     */
    public List<Song> songs = new ArrayList<>( 0 );
    /**
     * Index of the playing song, kept so that a new song list from ItemList can highlight the same
     * row again.
     */
    public int currentPosition;
    /**
     * Handle returned by bindService in onResume, passed back to unbind in onPause and then
     * cleared.
     */
    public PlayerServiceProxy.ServiceBinding playerBinding;
    public PlayerService playerService;
    public Context context;
    /**
     * Starts true; onServiceConnected replaces it with the stored "ttq" value, and once that is
     * false this fragment stops reading the preference.
     */
    public boolean showHint = true;

    @BindView ( R.id.recyclerView )
    RecyclerView recyclerView;
    @BindView ( R.id.bottomList )
    CoordinatorLayout coordinatorLayout;

    @Override
    public void onAttach( Context context )
    {
        super.onAttach( context );
        this.context = context;
    }

    @Override
    public void onCreateOptionsMenu( Menu menu, MenuInflater inflater )
    {
        // Queue items are added only when the activity allows an options menu; otherwise the
        // method returns before calling super and inflates nothing.
        ASoundSeederActivity activity = (ASoundSeederActivity) getActivity();
        if ( activity == null || !activity.shouldShowOptionsMenu() )
        {
            return;
        }

        super.onCreateOptionsMenu( menu, inflater );
        inflater.inflate( R.menu.queue_menu, menu );
    }

    /**
     * Yes button of confirmRemove: calls exportPlaylist with the chosen name; the dialog and
     * button index are not used.
     */
    public static void deleteItem( String playlistName, DialogInterface dialog, int which )
    {
        PlayerServiceProxy.exportPlaylist( playlistName );
    }

    /**
     * No button of confirmRemove: opens the name dialog again, prefilled with the same name, so
     * another one can be entered.
     */
    private void reopenEditDialog( String playlistName, DialogInterface dialog, int which )
    {
        showEditDialog( playlistName );
    }

    /**
     * Cancel button of the name dialog; it does nothing, and the dialog closes on its own.
     */
    public static void onCancel( DialogInterface dialog, int which )
    {

    }

    /**
     * OK button of showEditDialog; the text is read at click time, not when the dialog was built.
     */
    private void saveEditedName( EditText editText, DialogInterface dialog, int which )
    {
        // The name is trimmed, and a blank name does nothing. If getPlaylistPath gives a file name,
        // its replacement is first confirmed; otherwise the export runs directly.
        String playlistName = editText.getText().toString().trim();
        if ( playlistName.length() > 0 )
        {
            // The name is stored before the path lookup, so it is kept even if the user then
            // declines the confirmation.
            PlayerServiceProxy.setPlaylistName( playlistName );
            String fileName = PlayerServiceProxy.getPlaylistPath( playlistName );
            if ( fileName != null )
            {
                confirmRemove( fileName, playlistName );
            }
            else
            {
                PlayerServiceProxy.exportPlaylist( playlistName );
            }

        }
    }

    /**
     * Builds a new dialog on each call; a null name leaves the field empty, otherwise the text is
     * filled in with the cursor at its end. Reached from the save menu item, after a storage
     * grant, or from the No button of confirmRemove.
     */
    public final void showEditDialog( String playlistName )
    {
        AlertDialog.Builder alert = new AlertDialog.Builder( getActivity() );
        alert.setTitle( getString( R.string.name_this_playlist_title ) );
        alert.setMessage( R.string.playlist_name_prompt );

        // Text input field, placed in a layout that gives it side margins
        final EditText editText = new EditText( getActivity() );
        editText.setSingleLine();
        if ( playlistName != null )
        {
            editText.setText( playlistName );
            editText.setSelection( playlistName.length() );
        }
        FrameLayout container = new FrameLayout( getActivity() );
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT );
        // 20 dp is converted to pixels for the screen density, so the margin keeps the same
        // physical size across densities.
        params.leftMargin = params.rightMargin = DeviceUtils.dpToPx( 20.0f, getResources() );
        editText.setLayoutParams( params );
        container.addView( editText );
        alert.setView( container );

        // Set up dialog buttons, and listeners for the buttons
        alert.setPositiveButton( android.R.string.ok, ( dialog, which ) -> saveEditedName( editText, dialog, which ) );
        alert.setNegativeButton( android.R.string.cancel, ( dialog, which ) -> onCancel( dialog, which ) );
        alert.show();
    }

    /**
     * Delivered on the posting thread: a false value shows the ad banner and a true one hides it,
     * and nothing happens once the fragment has no activity.
     */
    @SuppressWarnings ( "unused" )
    public void onEvent( BooleanBox value )
    {
        FragmentActivity fa = getActivity();

        if ( fa != null )
        {
            if ( !value.getValue() )
            {
                AdBanner.show();
            }
            else
            {
                Appodeal.hide( fa, 64 );
            }
        }
    }

    /**
     * Passes each player status straight to the adapter; the panel state is not checked, so a
     * status arriving while collapsed replaces the Stop set by the PanelState handler.
     */
    @SuppressWarnings ( "unused" )
    public void onEventMainThread( TransportCommand playerStatus )
    {
        queueAdapter.setPlaybackState( playerStatus );
    }

    @SuppressWarnings ( "unused" )
    public void onEventMainThread( PanelState newState )
    {
        // While collapsed, the adapter always shows Stop whatever the player is doing. Expanding
        // restores the real status from PlayerServiceProxy.
        switch ( newState )
        {
            case Expanded:
                queueAdapter.setPlaybackState( PlayerServiceProxy.getPlayerStatus() );
                break;
            case Collapsed:
                queueAdapter.setPlaybackState( TransportCommand.Stop );
                break;
        }
    }

    /**
     * The stored currentPosition is applied again to the new list, so the playing row stays
     * highlighted.
     */
    @SuppressWarnings ( "unused" )
    public void onEventMainThread( ItemList itemList )
    {
        songs = itemList.getItems();
        queueAdapter.setSongs( songs );
        queueAdapter.setPlayingPosition( currentPosition );
    }

    /**
     * The highlight is set before scrolling, so an IllegalStateException from scrollToPosition
     * loses only the scroll.
     */
    @SuppressWarnings ( "unused" )
    public void onEventMainThread( SongPosition position )
    {
        currentPosition = position.getPosition();
        queueAdapter.setPlayingPosition( currentPosition );
        try
        {
            recyclerView.scrollToPosition( currentPosition );
        }
        catch ( IllegalStateException ignored )
        {
        }
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item )
    {
        // Handle item selection
        switch ( item.getItemId() )
        {

            case R.id.menu_save_queue:
                // The runtime WRITE_EXTERNAL_STORAGE check runs only when isMarshmallowOrNewer
                // holds and isAndroid11OrNewer does not; on other versions the dialog opens at
                // once.
                if ( DeviceUtils.isMarshmallowOrNewer() && !DeviceUtils.isAndroid11OrNewer() )
                {
                    if ( getActivity().checkSelfPermission( Manifest.permission.WRITE_EXTERNAL_STORAGE ) != PackageManager.PERMISSION_GRANTED )
                    {
                        // Request code 200 is the one onRequestPermissionsResult looks for; the
                        // dialog opens from there only if the grant succeeds.
                        requestPermissions( new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, 200 );
                        return true;
                    }
                }
                showEditDialog( PlayerServiceProxy.getPlaylistName() );
                return true;
            case R.id.menu_clear_queue:
                // The stored playlist name and upcoming index are reset together with the list,
                // while currentPosition keeps its old value.
                songs.clear();
                PlayerServiceProxy.setPlaylistName( null );
                PlayerServiceProxy.setUpcomingIndex( -1 );
                queueAdapter.notifyDataSetChanged();
                return true;
            case R.id.menu_sort_by_album:
                // Every reorder follows the same order: change the list in place, call syncCurrentIndex,
                // reread the queue index, then redraw. The index is read after syncCurrentIndex, because
                // the playing song may have moved.
                Song.AlbumComparator albumComparator = new Song.AlbumComparator();
                Collections.sort( songs, albumComparator );
                PlayerServiceProxy.syncCurrentIndex();
                currentPosition = PlayerServiceProxy.getQueueIndex();
                queueAdapter.notifyDataSetChanged();
                return true;
            case R.id.menu_sort_by_artist:
                Song.ArtistComparator trackComparator = new Song.ArtistComparator();
                Collections.sort( songs, trackComparator );
                PlayerServiceProxy.syncCurrentIndex();
                currentPosition = PlayerServiceProxy.getQueueIndex();
                queueAdapter.notifyDataSetChanged();
                return true;
            case R.id.menu_sort_by_file_name:
                Song.FileNameComparator fileNameComparator = new Song.FileNameComparator();
                Collections.sort( songs, fileNameComparator );
                PlayerServiceProxy.syncCurrentIndex();
                currentPosition = PlayerServiceProxy.getQueueIndex();
                queueAdapter.notifyDataSetChanged();
                return true;
            case R.id.menu_sort_by_url:
                Song.UriComparator uriComparator = new Song.UriComparator();
                Collections.sort( songs, uriComparator );
                PlayerServiceProxy.syncCurrentIndex();
                currentPosition = PlayerServiceProxy.getQueueIndex();
                queueAdapter.notifyDataSetChanged();
                return true;
            case R.id.menu_shuffle:
                Collections.shuffle( songs );
                PlayerServiceProxy.syncCurrentIndex();
                currentPosition = PlayerServiceProxy.getQueueIndex();
                queueAdapter.notifyDataSetChanged();
                return true;
            case R.id.menu_sort_by_title:
                Song.TitleComparator titleComparator = new Song.TitleComparator();
                Collections.sort( songs, titleComparator );
                PlayerServiceProxy.syncCurrentIndex();
                currentPosition = PlayerServiceProxy.getQueueIndex();
                queueAdapter.notifyDataSetChanged();
                return true;
            case R.id.menu_reverse:
                Collections.reverse( songs );
                PlayerServiceProxy.syncCurrentIndex();
                currentPosition = PlayerServiceProxy.getQueueIndex();
                queueAdapter.notifyDataSetChanged();
                return true;
            default:
                return super.onOptionsItemSelected( item );
        }
    }

    @SuppressWarnings ( "EmptyMethod" )
    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
    }


    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
    {
        // Asks for the options menu each time the view is created; onCreateOptionsMenu may still
        // decline to add items.
        setHasOptionsMenu( true );
        return inflater.inflate( R.layout.fragment_queue_list, container, false );
    }

    @Override
    public void onViewCreated( View view, Bundle savedInstanceState )
    {
        // Fills recyclerView and coordinatorLayout through QueueFragment_ViewBinding; both stay
        // null until this runs.
        ButterKnife.bind( this, view );

        recyclerView.setLayoutManager( new LinearLayoutManager( getContext() ) );
        recyclerView.setItemAnimator( new DefaultItemAnimator() );
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Undoes the binding from onResume and the EventBus registration from onServiceConnected,
        // so no events reach the fragment while it is paused.
        PlayerServiceProxy.unbind( playerBinding );
        EventBus.getDefault().unregister( this );
        playerBinding = null;
    }

    @Override
    public void onRequestPermissionsResult( int requestCode, String permissions[], int[] grantResults )
    {
        // Only code 200, from the save menu item, is handled here: a grant opens the name dialog,
        // while a refusal or an empty result shows a toast.
        if ( requestCode != 200 )
        {
            super.onRequestPermissionsResult( requestCode, permissions, grantResults );
        }
        else if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
        {
            showEditDialog( PlayerServiceProxy.getPlaylistName() );
        }
        else
        {
            Toast.makeText( context, "WRITE_EXTERNAL_STORAGE denied", Toast.LENGTH_SHORT ).show();
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // The adapter and event registration wait for onServiceConnected, which runs once this
        // binding connects.
        playerBinding = PlayerServiceProxy.bindService( getActivity(), this );
    }


    //region Player control
    // Called when the connection is made.
    @Override
    public void onServiceConnected( ComponentName name, IBinder service )
    {
        // The binder is cast to PlayerService.LocalBinder, which gives direct access to the
        // service object.
        playerService = ( (PlayerService.LocalBinder) service ).getService();
        // Create and bind the adapter to the view
        queueAdapter = new SongQueueAdapter( coordinatorLayout, recyclerView, PlaybackQueue.getInstance( playerService ).getSongs(), this );
        // Each connection builds a new adapter over the PlaybackQueue songs and replaces the
        // previous one in the view.
        recyclerView.setAdapter( queueAdapter );
        // Registration comes after the adapter exists, so sticky events delivered straight away
        // find it set; priority 10 orders this subscriber among others for the same events.
        EventBus.getDefault().registerSticky( this, 10 );
        // The banner is shown only when no selected item is TRUE and the proxy reports that it is
        // ready.
        if ( !PlayerServiceProxy.getSelectedItems().contains( Boolean.TRUE ) && PlayerServiceProxy.isReady() )
        {
            Appodeal.setBannerViewId( R.id.appodeal_banner_view );
            getActivity();
            AdBanner.show();
        }

        if ( showHint )
        {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences( getContext() );
            // If "ttq" is true but the list holds fewer than two songs, showHint stays true and
            // the check runs again on the next connection.
            showHint = preferences.getBoolean( "ttq", true );
            if ( showHint && songs != null && songs.size() > 1 )
            {
                showQueueHint();
                showHint = false;
                // Stored in preferences, so once shown the hint does not appear again after a
                // restart.
                preferences.edit().putBoolean( "ttq", false ).apply();
            }

        }
    }

    @Override
    public void onServiceDisconnected( ComponentName name )
    {

    }

    public final void showQueueHint()
    {
        if ( recyclerView != null )
        {
            // Runs 500 ms later on the view's thread, when the fragment or its rows may have
            // changed; the check inside allows for that.
            recyclerView.postDelayed( new Runnable()
            {
                @Override
                public void run()
                {
                    // Child 1 is the second attached row, which need not be item 1 of the list. A
                    // queue screen left in the meantime shows no hint.
                    if ( isAdded() && recyclerView.getChildCount() > 1 )
                    {
                        TapTarget tapTarget = TapTarget.forView(
                                recyclerView.getChildAt( 1 ),
                                getString( R.string.tutorial_menu_title ),
                                getString( R.string.tutorial_menu_body ) )
                                .dimColor( android.R.color.black )
                                .outerCircleAlpha( 0.9f )
                                .drawShadow( true )
                                .outerCircleColor( R.color.colorAccentDark )
                                .titleTextColor( R.color.md_blue_grey_500 )

                                .icon( ResourcesCompat.getDrawable( getResources(), R.drawable.ic_tap_and_play, null ) )
                                .descriptionTextColor( R.color.md_blue_grey_500 );
                        TapTargetView.showFor( getActivity(), tapTarget.id( 9 ) );
                    }
                }
            }, 500 );
        }
    }

    // Called when users clicky clicky
    @Override
    public void onItemClick( int position, View view )
    {
        // A position equal to SongQueueAdapter.EMPTY_TAG is ignored, and any other tap makes the
        // player skip to that queue index.
        if ( !SongQueueAdapter.EMPTY_TAG.equals( position ) )
        {
            PlayerServiceProxy.skipToIndex( position );
        }
    }

    @Override
    public void onItemLongClick( int position, View view )
    {

    }

    /**
     * Shows the file already found for the chosen name; Yes goes on through deleteItem, and No
     * returns to the name dialog.
     */
    public final void confirmRemove( String file, String playlistName )
    {
        AlertDialog.Builder alert = new AlertDialog.Builder( getActivity() );

        alert.setTitle( getString( R.string.remove ) );
        alert.setMessage( file );

        alert.setPositiveButton( android.R.string.yes, ( dialog, which ) -> deleteItem( playlistName, dialog, which ) );
        alert.setNegativeButton( android.R.string.no, ( dialog, which ) -> reopenEditDialog( playlistName, dialog, which ) );

        alert.show();
    }
    //endregion

}
