/*
 * Shows albums as list rows with cover art, title, artist, song count and a checkbox, and lets the
 * user select rows by tapping them. getView binds each row. A tap on the row or on its art goes
 * through handleTapAnimation or selectMultiSelect, which add the album to or remove it from the
 * inherited selected collection. setTextFieldColor then recolours and raises or lowers the row,
 * and calls toggleFAB on the hosting MainFragmentActivity. Cover bitmaps come from Universal Image
 * Loader, are cached on each Album and are collected in bitmapList for recycleBitmaps. AlbumFilter
 * narrows the adapter by prefix against originalAlbumList, a copy of the list taken when the
 * adapter is built.
 */
package com.EvdaDor.Material.MusicSearch.AlbumSearch;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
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
import com.EvdaDor.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;

public class AlbumArrayAdapter extends SearchArrayAdapter<Album>{

	/**
	 * Holds the same Album objects as the constructor's list, in a separate list. Filtering always
	 * starts from here, so albums survive publishResults clearing the adapter's own items.
	 */
	public ArrayList<Album> originalAlbumList = new ArrayList<Album>();
	private Filter filter;
	private AlbumListFragment albumList;
	/**
	 * While multiSelectDefault is true, every tap goes through handleTapAnimation. The else
	 * branches in the click listeners run only when both flags are false.
	 */
	private boolean isMultiSelectMode = false, multiSelectDefault=true;
	/**
	 * Screen density factor, read once in the constructor and used by convertToPixels.
	 */
	private float scale;
	/**
	 * Every bitmap the image loader delivers is appended here, so recycleBitmaps can release them
	 * together.
	 */
	private ArrayList<Bitmap> bitmapList = new ArrayList<Bitmap>();

	public AlbumArrayAdapter(Context context, int textViewResourceId, ArrayList<Album>objects, AlbumListFragment albumList) {
		super(context, textViewResourceId, objects);
		this.albumList = albumList;
		scale = context.getResources().getDisplayMetrics().density;
		// Copying here fills originalAlbumList before any filter runs. A filter with an empty
		// constraint then returns the full set.
		cloneAlbums(objects);
	}

	void cloneAlbums(ArrayList<Album> origAlbums){
		for(Album album : origAlbums){
			originalAlbumList.add(album);
		}
	}
	/**
	 * Takes effect only if no filter exists yet. Once getFilter has been called, filterBy is
	 * ignored, so call this first to filter by "artist".
	 */
	public void setupGetFilter(String filterBy){
		if(filter == null){
			filter = new AlbumFilter(filterBy);
		}
	}
	@Override
	public Filter getFilter() {
		// Created lazily on first request, matching on album name by default.
		if(filter == null){
			filter = new AlbumFilter("albumName");
		}
		return filter;	
	}

	void setFilter(Filter filter){
		this.filter = filter;
	}

	/**
	 * Calls recycle on each non-null collected bitmap, then asks the runtime for a garbage
	 * collection.
	 */
	public void recycleBitmaps(){
		for(Bitmap bitmap : bitmapList){
			if(bitmap != null){
				bitmap.recycle();
			}
		}
		System.gc();
	}
	@SuppressWarnings("deprecation")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		//Reuse the recycled view if there is one, otherwise inflate a new item view
		View v = convertView;
		// With no context the recycled view is returned untouched, and it may be null.
		if(context != null){
			if (v == null) {
				//Inflate the views
				LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.album_item, null);
			}
			final View view = v;
			final ImageView albumView;
			//If it couldn't find the ImageView, set it to null, otherwise find the right view
			albumView= (ImageView) (context != null ? view.findViewById(R.id.albumImage) : null);
			//Dimen is in DP
			float dimen = 64;
			// Converts 64 dp to pixels for the current screen. For example, at density 2.0 the art
			// is sized 128 by 128 pixels.
			int pixelDimen = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dimen, getContext().getResources().getDisplayMetrics());
			final Album albumFinal = getItem(position);
			// When this yields null, the image view is cleared rather than loaded.
			final String albumUriString = getAlbumArtUriString(albumFinal.albumID);
			if(albumView != null){
				// Cancels any load still pending for this recycled view, so a bitmap requested for
				// an earlier position cannot land on this row.
				ImageLoader.getInstance().cancelDisplayTask(albumView);
				albumView.getLayoutParams().height = pixelDimen;
				albumView.getLayoutParams().width = pixelDimen;
				if(albumUriString != null){
					// Art already loaded for this album is reused directly, without going through
					// the loader again.
					if(albumFinal.albumArt!= null){
						albumView.setImageBitmap(albumFinal.albumArt);
					}else{
						//Use the Universal Image Loader Library, try to load album art using albumUriString, if the image fails to load, use the generic blank album cover
						DisplayImageOptions opts = new DisplayImageOptions.Builder().
								imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2).
								resetViewBeforeLoading(true).
								showImageForEmptyUri(getContext().getResources().getDrawable(R.drawable.blank_art)).
								showImageOnFail(getContext().getResources().getDrawable(R.drawable.blank_art)).
								build();
						ImageLoader.getInstance().displayImage(albumUriString, albumView, opts, new SimpleImageLoadingListener(){
							@Override
							public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
								// A null result leaves the fail or empty placeholder set by the
								// options. A real bitmap is cached on the album for later binds
								// and fades in over 100 ms from fully transparent.
								if(loadedImage != null){
									bitmapList.add(loadedImage);
									albumFinal.albumArt = loadedImage;
									albumView.setAlpha(0f);
									albumView.setImageBitmap(loadedImage);
									albumView.animate().setDuration(100).alpha(1).start();
								}
							};
						});
					}
				}else{
					albumView.setImageBitmap(null);
				}
			}
			/**
			 * Handles the labels for the associated album data
			 */
			String albumTitle = albumFinal.albumName;
			// Title and artist text are set only when the album has a value. A recycled row keeps
			// its earlier text otherwise.
			TextView txtAlbumTitleTemp = null;
			if(albumTitle != null){
				if(view != null)
					txtAlbumTitleTemp = (TextView)view.findViewById(R.id.txtlstAlbumTitle);
				if(txtAlbumTitleTemp != null)
					txtAlbumTitleTemp.setText(albumTitle);
			}
			// Final copies so the click listeners below can capture the views they must recolour.
			final TextView txtAlbumTitle = txtAlbumTitleTemp;
			String artist = albumFinal.artist;
			TextView txtArtistTemp = null;

			if(artist != null){
				if(view != null)
					txtArtistTemp = (TextView)view.findViewById(R.id.txtlstAlbumArtist);

				if(txtArtistTemp != null)
					txtArtistTemp.setText(artist);
			}
			final TextView txtArtist = txtArtistTemp;
			int songCount = albumFinal.songsInAlbum;
			TextView txtSongCountTemp= null;
			//Try to find the ID's
			if(view != null)
				txtSongCountTemp = (TextView)view.findViewById(R.id.txtlstSongCount);
			//If they were found, set the associated text
			if(txtSongCountTemp != null)
				txtSongCountTemp.setText(songCount + " Songs");
			final TextView txtSongCount = txtSongCountTemp;
			CheckBox chkTemp= null;
			//Try to find the ID's
			if(view != null)
				chkTemp = (CheckBox)view.findViewById(R.id.chkIsSelected);
			final CheckBox chkCheckbox = chkTemp;
			// Called before the listeners and the final colour pass, which reads this checkbox's
			// checked state to choose the colours.
			handleCheckboxState(position, chkCheckbox);

			/**
			 * Set a click listener for the album art. When clicked, it toggles the selection of the item and may turn on multi selection mode.
			 */
			if(albumView != null){
				// With both selection flags false, tapping the art switches multi-select mode on
				// and selects this album. Tapping the row itself selects without switching the
				// mode on.
				albumView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if(multiSelectDefault || isMultiSelectMode){
							/**
							 * Handle the check box click animation and which album to select
							 */
							handleTapAnimation(chkCheckbox, position, view, txtAlbumTitle, txtArtist, txtSongCount, albumFinal);
						}else{
							isMultiSelectMode = true;
							selectMultiSelect(position, view, txtAlbumTitle, txtArtist, txtSongCount, albumFinal);
						}
					}
				});
			}

			/**
			 * Set a click listener for the album entry. When clicked, it toggles the selection of the item.
			 */
			if (view != null) {
				view.setClickable(true);
				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if(multiSelectDefault || isMultiSelectMode){
							/**
							 * Handle the check box click animation and which album to select
							 */
							handleTapAnimation(chkCheckbox, position, view, txtAlbumTitle, txtArtist, txtSongCount, albumFinal);
						}else{
							selectMultiSelect(position, view, txtAlbumTitle, txtArtist, txtSongCount, albumFinal);
						}
					}
				});
			}
			//Handles the checkbox items
			if(chkCheckbox != null){
				// Applies colours without animation (shouldAnimate false), so a bound or recycled
				// row shows its current state at once. The cast requires the album_item root to be
				// a LinearLayout.
				if (chkCheckbox.getParent() != null) {
					setTextFieldColor(txtAlbumTitle, txtArtist, txtSongCount, chkCheckbox, (LinearLayout)view, false, position);
				}
			}
		}
		return v;
	}

	/**
	 * Both branches call selectMultiSelect. Only when the checkbox was checked, meaning this tap
	 * deselects, does an empty selection end multi-select mode. For example, tapping the only
	 * selected album removes it and turns the mode off.
	 */
	private void handleTapAnimation(CheckBox chkCheckbox, int position, View view, TextView txtAlbumTitle, TextView txtArtist, TextView txtSongCount, Album albumFinal){
		if(chkCheckbox != null && chkCheckbox.isChecked()){
			selectMultiSelect(position, view, txtAlbumTitle, txtArtist, txtSongCount, albumFinal);
			//if no items are selected anymore, turn off multi selection mode
			if(selected.isEmpty())
				isMultiSelectMode=false;
		}else{
			selectMultiSelect(position, view, txtAlbumTitle, txtArtist, txtSongCount, albumFinal);
		}

	}

	@Override
	protected void selectMultiSelect(final int position, final View vFinal, TextView txtAlbumTitle, TextView txtArtist, TextView txtSongCount, Album albumFinal) {
		// The checkbox decides the direction. Checked removes the album from selected and unchecks
		// the box, unchecked adds it and checks the box. The box must change before
		// setTextFieldColor, which reads it to pick colours.
		final CheckBox cb = (CheckBox) vFinal.findViewById(R.id.chkIsSelected);
		if(cb.isChecked()){
			selected.remove(albumFinal);

			LinearLayout albumListHolder = (LinearLayout) vFinal;
			cb.setChecked(false);
			setTextFieldColor(txtAlbumTitle, txtArtist, txtSongCount, cb, albumListHolder, true, position);
		}else{
			selected.add(albumFinal);

			LinearLayout albumListHolder = (LinearLayout) vFinal;
			cb.setChecked(true);
			setTextFieldColor(txtAlbumTitle, txtArtist, txtSongCount, cb, albumListHolder, true, position);
		}
	}

	@SuppressLint("NewApi")
	@Override
	protected void setTextFieldColor(final TextView txtSongTitle, final TextView txtArtist, final TextView txtAlbum, final CheckBox chkTemp, final LinearLayout songView, boolean shouldAnimate, final int pos) {
		// Callers pass the album title, artist and song-count views as txtSongTitle, txtArtist and
		// txtAlbum respectively.
		if(context != null){
			//Get the play FAB in the activity
			final MainFragmentActivity mainFragmentActivity = (MainFragmentActivity) albumList.getActivity();
			//If at least one item is selected, make the play FAB visible, else make it invisible
			toggleFAB(mainFragmentActivity);
			//Root of the album list item
			final LinearLayout rootLayout = (LinearLayout)songView.findViewById(R.id.albumRoot);
			/**
			 * Animate the elevation and colors of the item depending on its selection state
			 */				
			if(txtSongTitle != null && txtArtist != null && txtAlbum != null){
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH){
					if(chkTemp.isChecked()){
						//Animate the album item
						if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
							// On Lollipop and later, a selected row is lifted 1 dp with
							// translationZ and its art set to z of 1 dp. Earlier versions use
							// animateShadowInPreLollipop and recolour the previous row's divider.
							rootLayout.animate().setDuration(50).setInterpolator(new DecelerateInterpolator()).translationZ(convertToPixels(1));
							rootLayout.findViewById(R.id.albumImage).animate().setInterpolator(new DecelerateInterpolator()).setDuration(ANIMATION_TIME).z(convertToPixels(1));
						}else{
							animateShadowInPreLollipop(songView, pos);
							// The previous row is touched only if it is selected and this position
							// is not above the first visible one. getViewByPosition may return a
							// freshly built, unattached view when that row is off screen.
							if(pos != 0 && albumList.albumListView.getFirstVisiblePosition() <= pos && selected.contains(getItem(pos - 1))){
								//Animate the divider of the previous item
								ObjectAnimator animatorBackground = ObjectAnimator.ofInt(getViewByPosition(pos - 1, albumList.albumListView).findViewById(R.id.divider), "BackgroundColor", context.getResources().getColor(R.color.listItemNotSelected), context.getResources().getColor(R.color.listItemSelected));
								animatorBackground.setDuration(50);
								animatorBackground.setEvaluator(new ArgbEvaluator());
								animatorBackground.setInterpolator(new DecelerateInterpolator());
								animatorBackground.start();
							}
						}
						// Taps pass true and get animated colour changes. Binding in getView
						// passes false and gets the colours set immediately.
						if(shouldAnimate){
							ObjectAnimator animatorBackground =ObjectAnimator.ofInt(rootLayout, "BackgroundColor", context.getResources().getColor(R.color.listItemNotSelected), context.getResources().getColor(R.color.listItemSelected));
							animatorBackground.setDuration(ANIMATION_TIME);
							animatorBackground.setEvaluator(new ArgbEvaluator());
							animatorBackground.setInterpolator(new DecelerateInterpolator());
							animatorBackground.start();
							ObjectAnimator animator1 = ObjectAnimator.ofInt(txtSongTitle, property, context.getResources().getColor(R.color.titleSelected));
							animator1.setDuration(ANIMATION_TIME);
							animator1.setEvaluator(new ArgbEvaluator());
							animator1.setInterpolator(new DecelerateInterpolator());
							animator1.start();
							ObjectAnimator animator2 =ObjectAnimator.ofInt(txtArtist, property, context.getResources().getColor(R.color.subtitleSelected));
							animator2.setDuration(ANIMATION_TIME);
							animator2.setEvaluator(new ArgbEvaluator());
							animator2.setInterpolator(new DecelerateInterpolator());
							animator2.start();
							ObjectAnimator animator3 =ObjectAnimator.ofInt(txtAlbum, property, context.getResources().getColor(R.color.dataSelected));
							animator3.setDuration(ANIMATION_TIME);
							animator3.setEvaluator(new ArgbEvaluator());
							animator3.setInterpolator(new DecelerateInterpolator());
							if(!multiSelectDefault && !isMultiSelectMode){
								animator3.addListener(new AnimatorListenerAdapter() {
									@Override
									public void onAnimationEnd(Animator animation) {
										super.onAnimationEnd(animation);
									}
								});
							}
							animator3.start();
						}else{
							txtSongTitle.setTextColor(context.getResources().getColor(R.color.titleSelected));
							txtArtist.setTextColor(context.getResources().getColor(R.color.subtitleSelected));
							txtAlbum.setTextColor(context.getResources().getColor(R.color.dataSelected));
							rootLayout.setBackgroundColor(context.getResources().getColor(R.color.listItemSelected));
							// Before Lollipop, and when a next row exists, this row's divider is
							// set to the plain divider colour if the next album is not selected.
							if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP && pos+1 < getCount()){
								if(!selected.contains(getItem(pos+1))){
									songView.findViewById(R.id.divider).setBackgroundColor(context.getResources().getColor(R.color.divider));
								}
							}
						}
					}else{
						//Animate the album item
						if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
							// Deselecting drops the row's translationZ back to 0 and sets the
							// art's z to 2 dp. For example, at density 1.5, convertToPixels(2)
							// gives 3 pixels.
							rootLayout.animate().setDuration(ANIMATION_TIME).setInterpolator(new DecelerateInterpolator()).translationZ(0);
							rootLayout.findViewById(R.id.albumImage).animate().setInterpolator(new DecelerateInterpolator()).setDuration(ANIMATION_TIME).z(convertToPixels(2));
						}
						if(shouldAnimate){
							if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
								animateShadowOutPreLollipop(songView, pos);
								// A selected previous row gets its divider faded from the selected
								// colour to the plain divider colour.
								if(pos != 0 && albumList.albumListView.getFirstVisiblePosition() <= pos && selected.contains(getItem(pos - 1))){
									//Animate the divider of the previous item
									ObjectAnimator animatorBackground = ObjectAnimator.ofInt(getViewByPosition(pos - 1, albumList.albumListView).findViewById(R.id.divider), "BackgroundColor", context.getResources().getColor(R.color.listItemSelected), context.getResources().getColor(R.color.divider));
									animatorBackground.setDuration(ANIMATION_TIME);
									animatorBackground.setEvaluator(new ArgbEvaluator());
									animatorBackground.setInterpolator(new DecelerateInterpolator());
									animatorBackground.start();
								}
							}
							ObjectAnimator animatorBackground =ObjectAnimator.ofInt(rootLayout, "BackgroundColor", context.getResources().getColor(R.color.listItemSelected), context.getResources().getColor(R.color.listItemNotSelected));
							animatorBackground.setDuration(ANIMATION_TIME);
							animatorBackground.setEvaluator(new ArgbEvaluator());
							animatorBackground.setInterpolator(new DecelerateInterpolator());
							animatorBackground.start();
							ObjectAnimator animator1 = ObjectAnimator.ofInt(txtSongTitle, property, context.getResources().getColor(R.color.titleNotSelected));
							animator1.setDuration(ANIMATION_TIME);
							animator1.setEvaluator(new ArgbEvaluator());
							animator1.setInterpolator(new DecelerateInterpolator());
							animator1.start();
							ObjectAnimator animator2 =ObjectAnimator.ofInt(txtArtist, property, context.getResources().getColor(R.color.subtitleNotSelected));
							animator2.setDuration(ANIMATION_TIME);
							animator2.setEvaluator(new ArgbEvaluator());
							animator2.setInterpolator(new DecelerateInterpolator());
							animator2.start();
							ObjectAnimator animator3 =ObjectAnimator.ofInt(txtAlbum, property, context.getResources().getColor(R.color.dataNotSelected));
							animator3.setDuration(ANIMATION_TIME);
							animator3.setEvaluator(new ArgbEvaluator());
							animator3.setInterpolator(new DecelerateInterpolator());
							animator3.start();
						}else{
							// Non-animated path for unselected rows, handled by setViewColor.
							setViewColor(txtSongTitle, txtArtist, txtAlbum, songView, rootLayout);
						}
					}
				}
			}
		}
	}

	/**
	 * Gets the view by the given position, use this if the view is out of the visible ListView items
	 * @param pos position of the item
	 * @param listView list holding the item
	 * @return the item view
	 */
	public View getViewByPosition(int pos, ListView listView) {  
		final int firstListItemPosition = listView.getFirstVisiblePosition();
		// The visible range runs from the first visible position over getChildCount rows. For
		// example, first 10 with 6 children covers 10 to 15: position 12 maps to child 2, while 20
		// is built fresh from the adapter.
		final int lastListItemPosition = firstListItemPosition + listView.getChildCount() - 1;
		if (pos < firstListItemPosition || pos > lastListItemPosition ) {
			return listView.getAdapter().getView(pos, null, listView);
		} else {
			final int childIndex = pos - firstListItemPosition;
			return listView.getChildAt(childIndex);
		}
	}

	private int convertToPixels(int dp){
		// Adds 0.5 before truncating to round to the nearest pixel. For example, 1 dp at density
		// 2.625 gives 3.125, then 3.
		return (int)(dp*scale + 0.5f);
	}
	/**
	 * Handles filtering the values of the album list
	 */
	private class AlbumFilter extends Filter{
		/**
		 * Only "albumName" and "artist" are recognised. Any other value leaves the compared string
		 * empty, so a non-empty constraint matches nothing.
		 */
		String filterBy = "albumName";
		public AlbumFilter(String filterBy){
			this.filterBy = filterBy;
		}
		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			FilterResults results = new FilterResults();
			//Don't do anything if we have no search input
			if(constraint == null || constraint.length() == 0){
				// No copy is made here. The filter hands back originalAlbumList itself.
				results.values = originalAlbumList;
				results.count = originalAlbumList.size();
			}else{
				// Matching is a case-insensitive prefix test using the default locale. For
				// example, "be" matches "Beggars" but not "Abbey Road".
				String prefixString = constraint.toString().toLowerCase();
				ArrayList<Album> filteredAlbums = new ArrayList<Album>();
				ArrayList<Album> localAlbums = new ArrayList<Album>();
				//Initialize the master Array with all possible values
				localAlbums.addAll(originalAlbumList);
				String albumName="";
				//Cycle through the list of values, and add every value that starts with the prefix
				for(Album album:localAlbums){
					if(filterBy.equals("albumName"))
						albumName = album.albumName == null ? "" : album.albumName.toLowerCase();
					else if(filterBy.equals("artist"))
						albumName = album.artist == null ? "" : album.artist.toLowerCase();
					// Albums whose compared field is null or empty never match a non-empty
					// constraint.
					if(!albumName.isEmpty() && albumName.startsWith(prefixString)){
						filteredAlbums.add(album);
					}
				}

				//Fill in the values into the view
				results.values = filteredAlbums;
				results.count = filteredAlbums.size();
			}
			return results;
		}
		@SuppressWarnings("unchecked")
		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
			//Get the new filtered values
			ArrayList<Album>localAlbums =  (ArrayList<Album>) results.values;
			//Reset the smart lists content
			notifyDataSetChanged();
			//Clear the current listview items
			clear();
			//Exit if there are no results
			if(localAlbums == null){
				// Null results leave the list empty after the clear above.
				return;
			}
			//Add the new items
			for(Album album : localAlbums) {
				add(album);
			}
		}

	}

}
