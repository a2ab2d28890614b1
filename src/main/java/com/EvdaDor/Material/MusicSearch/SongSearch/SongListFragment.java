/*
 * Shows every device audio item flagged as music in a list and hands the selected songs to the tag
 * editor. Each resume rebuilds the list: refreshSongList first reads the earliest selected
 * position from the old adapter, then getAllSongs queries the media store into songs, and a new
 * SongArrayAdapter is bound, with the empty-list views toggled. The edit action checks only the
 * first selected file on disk before sending all selected paths to TagEditorView. The shared
 * musicCursor field is written by the query helpers and closed by getAllSongs.
 */
package com.EvdaDor.Material.MusicSearch.SongSearch;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.EvdaDor.Material.MainFragmentActivity;
import com.EvdaDor.Material.MusicFileEditor.TagEditorView;
import com.EvdaDor.Material.MusicSearch.FragmentList;
import com.EvdaDor.Material.Song;
import com.EvdaDor.R;

import java.io.File;
import java.util.ArrayList;

public class SongListFragment extends FragmentList {

    public ListView songListView;
    private SongArrayAdapter songList;
    /**
     * Written both by the query helpers and by getAllSongs, and closed once its rows are read.
     */
    private Cursor musicCursor;
    /**
     * Replaced with a fresh list on each successful query; kept as it was when the query returns
     * null.
     */
    private ArrayList<Song> songs = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_song_list, container, false);
    }

    @Override
    public void filter(String filterBy) {
        // The filter key must be set before filtering so that matching uses song names.
        songList.setupGetFilter("songName");
        songList.getFilter().filter(filterBy);
    }

    @Override
    public boolean isListEmpty() {
        // True when no song is selected, even if the list has rows.
        return songList.selected.isEmpty();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Frees the adapter's bitmaps when the fragment leaves the screen; onResume builds a new
        // adapter.
        songList.recycleBitmaps();
    }

    @Override
    public void onResume() {
        super.onResume();
        MainFragmentActivity mainFragmentActivity = (MainFragmentActivity) getActivity();
        // Collapses the search field only when the activity has created it, so a stale query does
        // not stay open over the refreshed list.
        if (mainFragmentActivity.searchView != null){
            mainFragmentActivity.menuItem.collapseActionView();
        }
        refreshSongList();
    }

    /**
     * Rebuilds the adapter from a fresh media query and scrolls to the earliest song that was
     * selected before.
     */
    private void refreshSongList() {
        // Stays -1 when there is no adapter yet or nothing is selected.
        int firstItem = -1;
        if (songList != null) {
            songList.recycleBitmaps();
            // Takes the smallest position in the unfiltered list among the selected songs, e.g.
            // selections at 5 and 2 give 2. This must run before the adapter is replaced, because
            // the new adapter starts with no selection.
            for (Song s : songList.selected) {
                int sIndex = songList.originalItems.indexOf(s);
                if (firstItem == -1) {
                    firstItem = sIndex;
                } else if (sIndex < firstItem) {
                    firstItem = sIndex;
                }
            }
        }
        getAllSongs();
        songListView = (ListView) getActivity().findViewById(R.id.songListView);
        songList = new SongArrayAdapter(getActivity(), R.layout.song_item, songs, this);
        RelativeLayout emptyListLayout = (RelativeLayout) getActivity().findViewById(R.id.list_empty_layout);
        TextView noSongsWarning = (TextView) getActivity().findViewById(R.id.list_empty);
        // The warning text and its layout are shown together for an empty result and hidden
        // together otherwise.
        if (songList.isEmpty()) {
            noSongsWarning.setVisibility(View.VISIBLE);
            emptyListLayout.setVisibility(View.VISIBLE);
        } else {
            noSongsWarning.setVisibility(View.GONE);
            emptyListLayout.setVisibility(View.GONE);
        }
        songListView.setAdapter(songList);
        songListView.setSelection(firstItem);
    }

    void manyItems() {
        Intent intent = new Intent(getActivity(), TagEditorView.class);
        ArrayList<String> locList = new ArrayList<>();
        // Collects the file path of each selected song for the editor.
        for (Song s : songList.selected)
            locList.add(s.location);
        intent.putStringArrayListExtra("songLocList", locList);
        getActivity().startActivity(intent);
    }

    @SuppressWarnings("deprecation")
    private void getAllSongs() {
        Uri allSongsUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        String[] proj = {
                MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.DATA,
                MediaStore.Audio.Media.ALBUM,
                MediaStore.Audio.Media.ALBUM_ID,
        };
        // Keeps only rows the media store marks as music, which leaves out ringtones and other
        // sounds.
        String selection = MediaStore.Audio.Media.IS_MUSIC + " != 0";
        // Sorts by title using the localized collation, ascending.
        String sortOrder = MediaStore.Audio.Media.TITLE + " COLLATE LOCALIZED ASC";

        musicCursor = getAllSongsForVersion(allSongsUri, proj, selection, sortOrder);

        if (musicCursor != null) {
            // The loop reads exactly getCount rows, advancing after each one, so a cursor with no
            // rows gives an empty list.
            musicCursor.moveToFirst();
            int songCursor;
            int count = musicCursor.getCount();
            songs = new ArrayList<>();
            for (songCursor = 0; songCursor < count; songCursor++) {
                // Column indexes are looked up by name and throw if a projected column is absent.
                String songName = musicCursor.getString(musicCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE));
                String artistName = musicCursor.getString(musicCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST));
                String fullPath = musicCursor.getString(musicCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
                String albumName = musicCursor.getString(musicCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM));
                int albumID = musicCursor.getInt(musicCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID));

                songs.add(new Song(songName, fullPath, artistName, albumName, albumID));
                musicCursor.moveToNext();
            }
            musicCursor.close();
        }
    }

    /**
     * Uses ContentResolver.query on Honeycomb and later and Activity.managedQuery before it. The
     * result is stored in musicCursor as well as returned.
     */
    private Cursor getAllSongsForVersion(Uri allSongsUri, String[] projection, String selection, String order) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            musicCursor = getActivity().getContentResolver().query(allSongsUri, projection, selection, null, order);
        } else {
            // noinspection deprecation
            musicCursor = getActivity().managedQuery(allSongsUri, projection, selection, null, order);
        }
        return musicCursor;
    }

    private Cursor getAllSongsArtistSortForVersion(Uri allSongsUri, String[] projection, String selection, String order) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            musicCursor = getActivity().getContentResolver().query(allSongsUri, projection, selection, null, order);
        } else {
            // noinspection deprecation
            musicCursor = getActivity().managedQuery(allSongsUri, projection, selection, null, order);
        }
        return musicCursor;
    }

    @Override
    protected void onClickEdit() {
        if (songList.selected.size() >= 1) {
            // run is called directly, so backgroundEdit executes at once on the current thread.
            new Runnable() {
                @Override
                public void run() {
                    backgroundEdit();
                }
            }.run();
        } else {
            Toast t = Toast.makeText(getActivity(), "Select a Song", Toast.LENGTH_SHORT);
            t.show();
        }
    }

    private void backgroundEdit() {
        // Only the first selected song's file is checked for existence.
        File file = new File(songList.selected.get(0).location);
        if (file.exists()) {
            manyItems();
        } else {
            View textEntryView = LayoutInflater.from(getActivity()).inflate(R.layout.read_error_dialog, null);
            if (textEntryView != null) {
                // KitKat gets its own message text; every other version gets the mounted-storage
                // message.
                if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
                    ((TextView) textEntryView.findViewById(R.id.lblAlertText)).setText(getActivity().getString(R.string.kitKatSD));
                } else {
                    ((TextView) textEntryView.findViewById(R.id.lblAlertText)).setText(getActivity().getString(R.string.sdMounted));
                }
            }
            new AlertDialog.Builder(getActivity())
                    .setTitle("Error")
                    .setIcon(android.R.drawable.ic_delete)
                    .setView(textEntryView)
                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Confirming the error closes the whole host activity, not just the
                            // dialog.
                            getActivity().finish();
                        }
                    }).create().show();
        }
    }

}
