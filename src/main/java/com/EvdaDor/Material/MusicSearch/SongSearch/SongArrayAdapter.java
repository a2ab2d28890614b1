/*
 * Binds Song objects to list rows showing title, artist, album, a hidden file path, a selection
 * checkbox and album art, and styles each row by whether it is selected. Album art for a row comes
 * from an albumID cache, then from the song's own bitmap, and otherwise from an asynchronous
 * Universal Image Loader request whose result fills both. Tapping the art or the row goes through
 * the inherited multi-select handling. setTextFieldColor then applies or animates the selected or
 * unselected colors, elevation and pre-Lollipop dividers, and may open the editor through
 * SongListFragment. Filtering matches a prefix of the title or artist against originalItems, a
 * copy taken at construction, and replaces the displayed items with the matches.
 */
package com.EvdaDor.Material.MusicSearch.SongSearch;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.EvdaDor.Material.MainFragmentActivity;
import com.EvdaDor.Material.MusicSearch.SearchArrayAdapter;
import com.EvdaDor.Material.Song;
import com.EvdaDor.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.HashMap;

public class SongArrayAdapter extends SearchArrayAdapter<Song> {
    /**
     * Every song passed to the constructor, in order; filtering always reads from here, so matches
     * come from the full list even after publishResults has replaced the displayed items. It is
     * its own list holding the same Song objects.
     */
    public ArrayList<Song> originalItems = new ArrayList<>();
    /**
     * When both flags are false, checking a row opens the editor at once via songList.manyItems();
     * with multiSelectDefault true, as initialized, checking only styles the row.
     */
    private boolean isMultiSelectMode = false;
    private boolean multiSelectDefault = true;
    private Filter filter;
    private SongListFragment songList;
    /**
     * Every bitmap delivered by the image loader, kept so recycleBitmaps can release them.
     */
    private ArrayList<Bitmap> bitmapList = new ArrayList<>();
    /**
     * Maps albumID to the first bitmap loaded for that album, so later rows of the same album skip
     * the loader.
     */
    private HashMap<Integer, Bitmap> albumArtHash = new HashMap<>();
    private final static long ANIMATION_TIME = 200;
    /**
     * Display density, used by convertToPixels to turn dp into pixels.
     */
    private float scale;

    public SongArrayAdapter(Context context, int textViewResourceId, ArrayList<Song> objects, SongListFragment songList) {
        super(context, textViewResourceId, objects);
        this.songList = songList;
        scale = context.getResources().getDisplayMetrics().density;
        cloneSongs(objects);
        noAlbumArt = BitmapFactory.decodeResource(songList.getResources(),
                R.drawable.no_album_art_drawable);
    }

    void cloneSongs(ArrayList<Song> origSongs) {
        for (Song s : origSongs) {
            originalItems.add(s);
        }
    }

    public void setupGetFilter(String filterBy) {
        // Only the first call has effect: once a filter exists, a different key such as "artist"
        // is ignored until setFilter replaces it.
        if (filter == null) {
            filter = new SongFilter(filterBy);
        }
    }
    @Override
    public Filter getFilter() {
        // Created lazily with the title as the default match field.
        if (filter == null) {
            filter = new SongFilter("songName");
        }
        return filter;
    }

    void setFilter(Filter filter) {
        this.filter = filter;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        View v = convertView;

        if (context != null) {
            if (v == null) {
                LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.song_item, null);
            }

            // The holder is cached in the view's tag, so its child lookups happen once per
            // inflated view.
            SongViewHolder songViewHolder = (SongViewHolder) v.getTag();
            if (songViewHolder == null) {
                songViewHolder = new SongViewHolder(v);
                v.setTag(songViewHolder);
            }

            TextView txtSongTitle = null, txtArtist = null, txtAlbum = null;
            final View vFinal = v;

            ImageView albumImageView = songViewHolder.albumImageView;
            final Song songFinal = getItem(position);

            // 64 dp in pixels, truncated: at density 2.0 this is 128, at 1.5 it is 96.
            int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 64, context.getResources().getDisplayMetrics());
            String albumArtUriString = getAlbumArtUriString(songFinal.albumID);
            if(albumArtUriString==null){
                albumArtUriString = "drawable://" + R.drawable.no_album_art_drawable;
            }

            if (albumImageView != null) {
                // A recycled view may still have a load pending for its previous row; cancelling
                // it keeps that art from landing on this row.
                ImageLoader.getInstance().cancelDisplayTask(albumImageView);
                albumImageView.getLayoutParams().height = size;
                albumImageView.getLayoutParams().width = size;
                // Cached album art is preferred over the song's own bitmap; only when neither
                // exists is the loader asked.
                if(albumArtHash.containsKey(songFinal.albumID)){
                    albumImageView.setImageBitmap(albumArtHash.get(songFinal.albumID));
                } else if(songFinal.albumArt != null){
                    albumImageView.setImageBitmap(songFinal.albumArt);
                } else{
                    // Decoding subsamples by powers of two, the view is cleared before loading,
                    // and blank_art is shown for an empty URI or a failed load.
                    DisplayImageOptions options = new DisplayImageOptions.Builder()
                            .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                            .resetViewBeforeLoading(true)
                            .showImageForEmptyUri(getContext().getResources().getDrawable(R.drawable.blank_art))
                            .showImageOnFail(getContext().getResources().getDrawable(R.drawable.blank_art))
                            .build();

                    // When the load finishes, the bitmap goes into bitmapList, the album cache and the
                    // song. The image view captured at bind time then fades in from alpha 0 over
                    // ANIMATION_TIME (200 ms).
                    // Bound to the view: a view-less load shares one task per URI, so only the
                    // first row of an album got its art.
                    ImageLoader.getInstance().displayImage(albumArtUriString, albumImageView, options, new SimpleImageLoadingListener(){
                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage){
                            if (loadedImage != null) {
                                bitmapList.add(loadedImage);
                                // The first bitmap loaded for an album stays in the cache; later
                                // ones for the same album are still tracked in bitmapList.
                                if(!albumArtHash.containsKey(songFinal.albumID)){
                                    albumArtHash.put(songFinal.albumID, loadedImage);
                                }
                                songFinal.albumArt = loadedImage;
                                albumImageView.setAlpha(0.0f);
                                albumImageView.setImageBitmap(loadedImage);
                                albumImageView.animate().setDuration(ANIMATION_TIME).alpha(1.0f).start();
                            }
                        }
                    });
                }
            }

            String songTitle = songFinal.songName;
            if (songTitle != null) {
                txtSongTitle = songViewHolder.songName;
                if (txtSongTitle != null) {
                    txtSongTitle.setText(songTitle);
                }
            }

            String artist = songFinal.artist;
            if (artist != null) {
                txtArtist = songViewHolder.artistName;
                if (txtArtist != null) {
                    txtArtist.setText(artist);
                }
            }

            String album = songFinal.albumName;
            if (album != null) {
                txtAlbum = songViewHolder.albumName;
                if (txtAlbum != null) {
                    txtAlbum.setText(album);
                }
            }

            // The file path goes into the hiddenPath text view, found directly on the row rather
            // than through the holder.
            String hidden = songFinal.location;
            if (hidden != null) {
                TextView tt = null;
                if (v != null) {
                    tt = (TextView) v.findViewById(R.id.hiddenPath);
                }
                if (tt != null) {
                    tt.setText(hidden);
                }
            }

            CheckBox chkTemp = null;
            if (v != null) {
                chkTemp = (CheckBox) v.findViewById(R.id.chkIsSelected);
            }
            final CheckBox chkCheckbox = chkTemp;
            // Called before setTextFieldColor, which reads the checkbox's checked state to choose
            // the colors.
            handleCheckboxState(position, chkCheckbox);

            if (albumImageView != null) {
                final TextView txtSongTitleFinal = txtSongTitle;
                final TextView txtArtistFinal = txtArtist;
                final TextView txtAlbumFinal = txtAlbum;
                // The art and the whole row call handleMultiSelect with the same arguments, so
                // tapping either has the same effect.
                albumImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        handleMultiSelect(chkCheckbox, position,
                                vFinal, txtSongTitleFinal, txtArtistFinal, txtAlbumFinal, songFinal);
                    }
                });
            }
            final TextView txtSongTitleFinal = txtSongTitle;
            final TextView txtArtistFinal = txtArtist;
            final TextView txtAlbumFinal = txtAlbum;
            v.setClickable(true);
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handleMultiSelect(chkCheckbox, position,
                            vFinal, txtSongTitleFinal, txtArtistFinal, txtAlbumFinal, songFinal);
                }
            });
            // On bind the colors are applied without animation, and only when the checkbox is
            // attached to a parent.
            if (chkCheckbox.getParent() != null) {
                setTextFieldColor(txtSongTitle, txtArtist, txtAlbum, chkCheckbox, (LinearLayout) v, false, position);
            }
        }
        return v;
    }

    @Override
    protected void setTextFieldColor(TextView txtSongTitle, TextView txtArtist, TextView txtAlbum, CheckBox chkTemp,
                                   LinearLayout songView, boolean shouldAnimate, int pos) {
        if (context != null) {
            MainFragmentActivity mainFragmentActivity = (MainFragmentActivity)songList.getActivity();
            // toggleFAB runs on every call, before the text-view and API checks below.
            toggleFAB(mainFragmentActivity);

            LinearLayout rootLayout = (LinearLayout)songView.findViewById(R.id.songRoot);

            // All three text views must exist and the API level must be ICE_CREAM_SANDWICH or
            // higher; otherwise nothing is styled.
            if (txtSongTitle != null && txtArtist != null &&
                    txtAlbum != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                if (chkTemp.isChecked()) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        // Selected on Lollipop and later: the row rises to 1 dp over 50 ms and the
                        // art moves to 1 dp; the unselected branch uses 0 and 2 dp.
                        rootLayout.animate().setDuration(50).setInterpolator(new DecelerateInterpolator()).translationZ(convertToPixels(1));
                        rootLayout.findViewById(R.id.albumImage).animate().setInterpolator(new DecelerateInterpolator()).setDuration(ANIMATION_TIME).z(convertToPixels(1));
                    } else {
                        animateShadowInPreLollipop(songView, pos);
                        // Before Lollipop, when the row above is also selected, its divider fades
                        // from the not-selected to the selected color over 50 ms. If pos-1 is not
                        // on screen, getViewByPosition returns a fresh view that is not attached
                        // to the list.
                        if(pos!=0 && songList.songListView.getFirstVisiblePosition()<=pos && selected.contains(getItem(pos-1))){
                            ObjectAnimator animatorBackground = ObjectAnimator.ofInt(getViewByPosition(pos-1, songList.songListView).findViewById(R.id.divider), "BackgroundColor", context.getResources().getColor(R.color.listItemNotSelected), context.getResources().getColor(R.color.listItemSelected));
                            animatorBackground.setDuration(50);
                            animatorBackground.setEvaluator(new ArgbEvaluator());
                            animatorBackground.setInterpolator(new DecelerateInterpolator());
                            animatorBackground.start();
                        }
                    }
                    if (shouldAnimate) {
                            animateBackground(txtSongTitle, txtArtist, txtAlbum, rootLayout);
                    } else {
                        txtSongTitle.setTextColor(context.getResources().getColor(R.color.titleSelected));
                        txtArtist.setTextColor(context.getResources().getColor(R.color.subtitleSelected));
                        txtAlbum.setTextColor(context.getResources().getColor(R.color.dataSelected));
                        rootLayout.setBackgroundColor(context.getResources().getColor(R.color.listItemSelected));
                        // Before Lollipop, this row's divider is reset to the plain divider color
                        // when the next row is not selected; the pos + 1 < getCount() check keeps
                        // getItem in range.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP && pos + 1 < getCount() && !selected.contains(getItem(pos + 1))) {
                            songView.findViewById(R.id.divider).setBackgroundColor(context.getResources().getColor(R.color.divider));
                        }
                        // With neither multi-select flag set, a checked row is handed straight to
                        // songList.manyItems(), and only in this non-animated branch.
                        if (!multiSelectDefault && !isMultiSelectMode) {
                            songList.manyItems();
                        }
                    }
                }
                else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        // Unselected on Lollipop and later: row elevation returns to 0 and the art
                        // goes to 2 dp, over ANIMATION_TIME.
                        rootLayout.animate().setDuration(ANIMATION_TIME).setInterpolator(new DecelerateInterpolator()).translationZ(0);
                        rootLayout.findViewById(R.id.albumImage).animate().setInterpolator(new DecelerateInterpolator()).setDuration(ANIMATION_TIME).z(convertToPixels(2));
                    }

                    if (shouldAnimate) {
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                            animateShadowOutPreLollipop(songView, pos);
                            // Mirrors the selected case: the divider of a selected row above fades
                            // back to the divider color, here over 200 ms.
                            if(pos!=0 && songList.songListView.getFirstVisiblePosition()<=pos && selected.contains(getItem(pos-1))){
                                ObjectAnimator animatorBackground = ObjectAnimator.ofInt(getViewByPosition(pos-1, songList.songListView).findViewById(R.id.divider), "BackgroundColor", context.getResources().getColor(R.color.listItemSelected),  context.getResources().getColor(R.color.divider));
                                animatorBackground.setDuration(ANIMATION_TIME);
                                animatorBackground.setEvaluator(new ArgbEvaluator());
                                animatorBackground.setInterpolator(new DecelerateInterpolator());
                                animatorBackground.start();
                            }
                        }

                        // ArgbEvaluator makes ofInt interpolate each color channel; without it the
                        // packed ints would be interpolated as plain numbers and pass through
                        // unrelated colors.
                        ObjectAnimator animatorBackground = ObjectAnimator.ofInt(rootLayout, "BackgroundColor", context.getResources().getColor(R.color.listItemSelected),  context.getResources().getColor(R.color.listItemNotSelected));
                        animatorBackground.setDuration(ANIMATION_TIME);
                        animatorBackground.setEvaluator(new ArgbEvaluator());
                        animatorBackground.setInterpolator(new DecelerateInterpolator());
                        animatorBackground.start();

                        // Only end colors are given, so each text animator starts from the view's
                        // current value of property.
                        ObjectAnimator animator1 = ObjectAnimator.ofInt(txtSongTitle, property, context.getResources().getColor(R.color.titleNotSelected));
                        animator1.setDuration(ANIMATION_TIME);
                        animator1.setEvaluator(new ArgbEvaluator());
                        animator1.setInterpolator(new DecelerateInterpolator());
                        animator1.start();

                        ObjectAnimator animator2 = ObjectAnimator.ofInt(txtArtist, property, context.getResources().getColor(R.color.subtitleNotSelected));
                        animator2.setDuration(ANIMATION_TIME);
                        animator2.setEvaluator(new ArgbEvaluator());
                        animator2.setInterpolator(new DecelerateInterpolator());
                        animator2.start();

                        ObjectAnimator animator3 = ObjectAnimator.ofInt(txtAlbum, property, context.getResources().getColor(R.color.dataNotSelected));
                        animator3.setDuration(ANIMATION_TIME);
                        animator3.setEvaluator(new ArgbEvaluator());
                        animator3.setInterpolator(new DecelerateInterpolator());
                        animator3.start();
                    } else {
                        // Without animation the unselected colors are set at once by setViewColor.
                        setViewColor(txtSongTitle, txtArtist, txtAlbum, songView, rootLayout);
                    }
                }
            }
        }
    }

    /**
     * Example: first visible position 10 with 5 children puts positions 10 to 14 on screen; pos 12
     * returns child 2, while pos 15 gets a new view from the adapter that is not attached to the
     * list.
     */
    public View getViewByPosition(int pos, ListView listView) {
        final int firstListItemPosition = listView.getFirstVisiblePosition();
        final int lastListItemPosition = firstListItemPosition + listView.getChildCount() - 1;

        if (pos < firstListItemPosition || pos > lastListItemPosition) {
            return listView.getAdapter().getView(pos, null, listView);
        } else {
            final int childIndex = pos - firstListItemPosition;
            return listView.getChildAt(childIndex);
        }
    }
    /**
     * Recycles every bitmap recorded in bitmapList, then requests a garbage collection.
     */
    public void recycleBitmaps(){
        // The same bitmaps are also held by albumArtHash and by Song.albumArt, since
        // onLoadingComplete stores one object in all three.
        for(Bitmap bitmap : bitmapList){
            if(bitmap!=null){
                bitmap.recycle();
            }
        }
        System.gc();
    }
    private int convertToPixels(int dp){
        // Rounds to the nearest pixel: 1 dp at density 2.75 gives 3.25, cast to 3; 1 dp at 1.5
        // gives 2.0, cast to 2.
        return (int)(dp*scale + 0.5f);
    }
    /**
     * As with any android.widget.Filter, performFiltering runs on a worker thread and
     * publishResults on the UI thread; filterBy selects the field that is matched.
     */
    private class SongFilter extends Filter {
        String filterBy = "songName";

        public SongFilter(String filterBy) {
            this.filterBy = filterBy;
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            if (constraint != null && constraint.length() != 0) {
                // Lowercased once so the match ignores case on both sides: "Bea" becomes "bea",
                // which matches "Beat It" but not "The Beatles", since only prefixes count.
                constraint = constraint.toString().toLowerCase();
                ArrayList<Song> filteredSongs = new ArrayList<>();

                // Iterates a snapshot of originalItems rather than the field itself while on the
                // worker thread.
                ArrayList<Song> localSongs = new ArrayList<>();
                localSongs.addAll(originalItems);
                String songName = "";
                for (Song song : localSongs) {
                    // A key other than "songName" or "artist" never assigns songName, which stays
                    // empty, so no song matches.
                    if (filterBy.equals("songName")) {
                        songName = song.songName == null ? "" : song.songName.toLowerCase();
                    } else if (filterBy.equals("artist")) {
                        songName = song.artist == null ? "" : song.artist.toLowerCase();
                    }
                    // Songs whose chosen field is null or empty are never matched.
                    if (!songName.isEmpty()) {
                        if (songName.startsWith(constraint.toString())) {
                            filteredSongs.add(song);
                        }
                    }
                }
                results.values = filteredSongs;
                results.count = filteredSongs.size();
            } else {
                // A null or empty constraint restores the whole original list; results.values is
                // originalItems itself, not a copy.
                results.values = originalItems;
                results.count = originalItems.size();
            }
            return results;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            ArrayList<Song> localSongs = (ArrayList<Song>) results.values;
            notifyDataSetChanged();
            // The displayed items are then replaced one by one with the results; originalItems is
            // a separate list, so clearing the adapter leaves the filter source intact.
            clear();
            if (localSongs != null) {
                for (Song s : localSongs) {
                    add(s);
                }
            }
        }
    }
}
