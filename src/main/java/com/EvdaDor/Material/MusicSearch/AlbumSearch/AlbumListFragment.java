/*
 * Lists the albums found in MediaStore's external audio table, with one row per album id sorted by
 * album title, and lets the user send the files of the selected albums to TagEditorView. onResume
 * collapses the search view and calls refreshAlbumList. That method records the earliest selected
 * album and rebuilds the adapter through getAllAlbumsSorted. It then scrolls to that album.
 * getAllSongs runs one MediaStore query per album, both to count its songs and to collect file
 * paths for editing. filter, onClickEdit, isListEmpty and onStop use albumList, which is first
 * assigned inside getAllAlbumsSorted.
 */
package com.EvdaDor.Material.MusicSearch.AlbumSearch;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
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
import java.io.FileNotFoundException;
import java.util.ArrayList;

/**
 * This fragment is the main view for searching songs by albums
 */
public class AlbumListFragment extends FragmentList {

	private AlbumArrayAdapter albumList; // The custom list
	public ListView albumListView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		return inflater.inflate(R.layout.fragment_album_list, container, false);
	}

	@Override
	public void filter(String filterBy) {
		// The filter key is set on the adapter before the text is passed on; Android's
		// Filter.filter runs asynchronously, so the list updates later.
		albumList.setupGetFilter("albumName");
		albumList.getFilter().filter(filterBy);
	}

	// ==============================================
	// Editing (prepare to albums to be edited)
	// ==============================================
	@Override
	protected void onClickEdit() {
		// At least one selected album is required; with none, only a toast is shown.
		if (albumList.selected.size() >= 1) {
			Runnable r = new Runnable() {
				@Override
				public void run() {
					prepareToAlbumsForEdit();
				}
			};

			// run() is called directly, so preparation happens synchronously on the calling thread
			// rather than on a new thread.
			r.run();
		} else {
			Toast t = Toast.makeText(getActivity(), "Select a Album", Toast.LENGTH_SHORT);
			t.show();
		}
	}

	@Override
	public boolean isListEmpty() {
		// Reports whether the selection is empty, not whether the adapter has any rows.
		return albumList.selected.isEmpty();
	}

	@Override
	public void onStop() {
		super.onStop();
		albumList.recycleBitmaps();
	}
	@Override
	public void onResume() {
		super.onResume();
		MainFragmentActivity activity = (MainFragmentActivity) getActivity();
		if (activity.searchView != null) {
			activity.menuItem.collapseActionView();
		}
		refreshAlbumList();
	}
	
	private void refreshAlbumList() {
		// Stays -1 when the adapter has not been built yet or nothing is selected.
		int indexToScrollTo=-1;
		if (albumList != null) {
			// find the lowest index of the selected albums in the full album list
			albumList.recycleBitmaps();
			// Keeps the smallest original-list index among the selected albums; for example,
			// selections at indices 7 and 3 give 3.
			for(Album a : albumList.selected) {
				int originalListIndex = albumList.originalAlbumList.indexOf(a);
				if (indexToScrollTo == -1) {
					indexToScrollTo = originalListIndex;
				} else {
					if (originalListIndex < indexToScrollTo) {
						indexToScrollTo = originalListIndex;
					}
				}
			}
		}
		// This must follow the loop, because it replaces albumList with a new adapter; the old
		// adapter's selection and list are read first.
		getAllAlbumsSorted(MediaStore.Audio.Media.ALBUM);
		TextView t = (TextView) getActivity().findViewById(R.id.list_empty);
		RelativeLayout r = (RelativeLayout) getActivity().findViewById(R.id.list_empty_layout);
		// The empty message and its layout are shown or hidden together, based only on the rebuilt
		// adapter.
		if (albumList.isEmpty()) {
			t.setVisibility(View.VISIBLE);
			r.setVisibility(View.VISIBLE);
		} else {
			t.setVisibility(View.GONE);
			r.setVisibility(View.GONE);
		}
		
		// scroll to the position "indexToScrollTo"
		albumListView = (ListView)getActivity().findViewById(R.id.albumListView);
		albumListView.setSelection(indexToScrollTo);
	}
	
	private void prepareToAlbumsForEdit() {
		try {
			// Paths are collected in album order, then track order. A single missing file, or one
			// that cannot be made writable, aborts the whole batch with the same toast.
			ArrayList<String> songLocationList = new ArrayList<String>();
			for(Album album : albumList.selected) {
				ArrayList<Song> songs = getAllSongs(album);
				for(Song s : songs) {
					File f = new File(s.location);
					if (!f.exists()) {
						throw new FileNotFoundException();
					}
					if (!f.canWrite()) {
						// setWritable exists only from API 9 (Gingerbread); below that canWrite
						// stays false, so any read-only file aborts the batch.
						Boolean canWrite = false;
						// try to make the file writable
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
							canWrite = f.setWritable(true);
						}
						if (!canWrite) {
							Log.i("AlbumList", "canWrite: " + canWrite.toString());
							throw new FileNotFoundException();
						}
					}
					songLocationList.add(s.location);
				}
			}
			// Empty when none of the selected albums has any music rows in MediaStore.
			if (songLocationList.size() == 0) {
				Toast t = Toast.makeText(getActivity(), "Songs could not be loaded", Toast.LENGTH_LONG);
				t.show();
			} else {
				Intent intent = new Intent(getActivity(), TagEditorView.class);
				// The paths travel under the key "songLocList"; the receiving activity has to read
				// the same key.
				intent.putStringArrayListExtra("songLocList", songLocationList);
				startActivity(intent);
			}
		} catch (FileNotFoundException e) {
			Toast t = Toast.makeText(getActivity(), "Songs could not be loaded", Toast.LENGTH_LONG);
			t.show();
		}
	}

	private void getAllAlbumsSorted(String sortBy) {
		Uri allAlbumsUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		String selection = MediaStore.Audio.Media.IS_MUSIC + "!= 0";
		// The provider wraps the selection in parentheses, so this closing parenthesis produces
		// "(is_music != 0) GROUP BY (album_id)", giving one row per album id.
		selection += ") GROUP BY (" + MediaStore.Audio.Media.ALBUM_ID;  // this gets rid of duplicates
		// Sorts by the given column using locale-aware ordering; refreshAlbumList passes the album
		// title column.
		String sortOrder = sortBy + " COLLATE LOCALIZED ASC";
		String[] projection = { 
				MediaStore.Audio.Media.ALBUM_ID,
				MediaStore.Audio.Media.ALBUM,
				MediaStore.Audio.Media.ARTIST
		};

		// managedQuery ties the cursor to the activity's lifecycle, so the cursor is not closed
		// here.
		Cursor musicCursor = getActivity().managedQuery(allAlbumsUri, projection, selection,
				null, sortOrder);

		// When the query returns null, albumList keeps its previous value, which is still null on
		// the first resume.
		if (musicCursor != null) {
			// let's walk through the metadata!
			musicCursor.moveToFirst();
			int count = musicCursor.getCount();
			ArrayList<Album> albums = new ArrayList<Album>();
			for (int i = 0; i < count; i++) {
				// extract all metadata
				String albumTitle = musicCursor.getString(musicCursor
						.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM)); // title
				int albumId = musicCursor.getInt(musicCursor
						.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID));
				String artist = musicCursor.getString(musicCursor
						.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST)); // artist name
				// add to array list
				Album s = new Album(albumTitle, albumId, artist, 0);
				// Each album runs its own song query just to count its songs, so N albums cost N+1
				// queries.
				s.songsInAlbum = getAllSongs(s).size();
				albums.add(s);
				// move to next song/album
				musicCursor.moveToNext();
			}

			// set up array adapter with all our metadata, then set it to the
			// list
			ListView listView = (ListView) getActivity().findViewById(
					R.id.albumListView);
			// A new adapter object is built on every refresh, replacing the previous one.
			albumList = new AlbumArrayAdapter(getActivity(),
					R.layout.album_item, albums, this);
			listView.setAdapter(albumList);
		}
	}

	// gets all songs from an album id
	private ArrayList<Song> getAllSongs(Album album) {
		Uri allSongsUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		// Selects the music rows of one album by its integer id, ordered by track number.
		String selection = MediaStore.Audio.Media.IS_MUSIC + " != 0 AND "
				+ MediaStore.Audio.Media.ALBUM_ID + " == " + album.albumID;
		String sortOrder = MediaStore.Audio.Media.TRACK + " COLLATE LOCALIZED ASC";
		String[] projection = { 
				MediaStore.Audio.Media._ID, 
				MediaStore.Audio.Media.TITLE,
				MediaStore.Audio.Media.ARTIST, 
				MediaStore.Audio.Media.DATA, 
				MediaStore.Audio.Media.ALBUM,
				MediaStore.Audio.Media.ALBUM_ID
		};

		Cursor musicCursor = getActivity().managedQuery(allSongsUri, projection, selection,
				null, sortOrder);
		musicCursor.moveToFirst();
		int count = musicCursor.getCount();
		ArrayList<Song> songs = new ArrayList<Song>();
		// With zero rows the loop is skipped and an empty list is returned, which counts as an
		// album with zero songs.
		for (int i = 0; i < count; i++) {
			// extract all metadata
			String songName = musicCursor.getString(musicCursor // title
					.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE));
			String artistName = musicCursor.getString(musicCursor
					.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST)); // artist name
			String fullPath = musicCursor.getString(musicCursor
					.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA)); // full path
			String albumName = musicCursor.getString(musicCursor
					.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM)); // album name
			int albumID = musicCursor.getInt(musicCursor
					.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID));

			Song s = new Song(songName, fullPath, artistName, albumName,
					albumID);
			songs.add(s);
			musicCursor.moveToNext();
		}
		return songs;
	}
}
