/*
 * Backs the file browser list: each row is either a directory or an audio file, and a tap on a
 * directory reloads the list from that directory. A tap on an audio file goes to handleMultiSelect
 * instead. loadFolder lists one directory through an extension filter, clears and refills
 * fileList, and updates the breadcrumb, currentDirectory and the activity's back-navigation
 * fields. getView styles each row from the selection, matched by absolute path, and then passes
 * the row to setTextFieldColor. That method switches the row between its selected and unselected
 * look, using elevation on Lollipop and a divider color animation below it. Three icon bitmaps are
 * decoded once in the constructor and shared by every row until recycleOnDestroy frees them.
 */
package com.EvdaDor.Material.MusicSearch.FileSystemSearch;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Environment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.EvdaDor.Material.MainFragmentActivity;
import com.EvdaDor.Material.MusicSearch.SearchArrayAdapter;
import com.EvdaDor.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Vector;

/**
 * Our custom Array adapter. It handles all the data logic, selection, filtering,
 * setting stuff in the array list (i.e. "view").
 */
public class FileArrayAdapter extends SearchArrayAdapter<FileInBrowser> {
	/**
	 * Supplies resources, the breadcrumb view and the hosting activity used by loadFolder and
	 * setTextFieldColor.
	 */
	private final FileListFragment fileFragment;
	/**
	 * Both paths start at the external storage root; loadFolder updates only currentDirectory.
	 */
	public String lastDirectory = Environment.getExternalStorageDirectory().getAbsolutePath();
	public String currentDirectory = Environment.getExternalStorageDirectory().getAbsolutePath();
	/**
	 * Created lazily by setupGetFilter; after the first call, later filterBy arguments are
	 * ignored.
	 */
	private Filter filter; // for filtering
	private boolean isMultiSelectMode = false; // defaults to false.
	/**
	 * Together with isMultiSelectMode, this gates the fileFragment.manyItems call in
	 * setTextFieldColor, which runs only when both are false.
	 */
	private boolean multiSelectDefault = true; // this is the default
	private ArrayList<FileInBrowser> fileList = new ArrayList<FileInBrowser>();
	private Bitmap fileBitmap;
	private Bitmap folderBitmap;
	private Bitmap musicBitmap;
	
	
	
	// referencing stuff for animations
	private float scale;
	/**
	 * Duration in milliseconds for the selection animations.
	 */
	private static final long ANIMATION_TIME = 200;
	public FileArrayAdapter(Context context, int textViewResourceId,
			ArrayList<FileInBrowser> fileList, FileListFragment fileFragment) {
		super(context, textViewResourceId, fileList);
		this.fileFragment = fileFragment;
		// Decoded once and reused by every row; the rows only reference these bitmaps, so
		// recycling them affects all rows.
		fileBitmap = BitmapFactory.decodeResource(fileFragment.getResources(), R.drawable.ic_description_grey600_24dp);
		folderBitmap = BitmapFactory.decodeResource(fileFragment.getResources(), R.drawable.ic_action_folder);
		musicBitmap = BitmapFactory.decodeResource(fileFragment.getResources(), R.drawable.ic_action_audiotrack_large);
		// getView and openFolder read row types and files from this field, while getView's
		// currentFile comes from getItem(position).
		this.fileList = fileList;
		// Screen density factor used by convertToPixels; for example, 2.0 on a density of 320 dpi.
		scale = context.getResources().getDisplayMetrics().density;
	}

	public void setupGetFilter(String filterBy) {
		if (filter == null) {
			filter = new FileFilter(filterBy);
		}
	}

	/**
	 * Only requests a garbage collection; no bitmap is recycled here.
	 */
	public void recycleBitmaps() {
		System.gc();
	}
	/**
	 * Frees the three shared icons; rows must not draw them after this call.
	 */
	public void recycleOnDestroy() {
		fileBitmap.recycle();
		folderBitmap.recycle();
		musicBitmap.recycle();
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Reuses the recycled row when one is given and inflates song_item only when convertView
		// is null.
		View v = convertView;
		if (context != null) {
			if (v == null) {
				LayoutInflater vi;
				vi = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.song_item, null);
			}
			final View vFinal = v;

			ImageView albumView = null;
			if (context != null) {
			albumView = (ImageView) v.findViewById(R.id.albumImage);
			}
			int dimensionsDp = 64; // sets the file icon to 64 dp x 64 dp
			// now convert the dp pixels to pixels. Gotta account for device
			// density densities
			final int size = (int) TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP, dimensionsDp, context
							.getResources().getDisplayMetrics());
			final FileInBrowser currentFile = getItem(position);
			if (albumView != null) {
				albumView.getLayoutParams().height = size;
				albumView.getLayoutParams().width = size;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					albumView.setBackground(null);
				}
				// Type 1 gets the music icon and type 0 the folder icon; any other value leaves
				// the image of a recycled row unchanged.
				int fileType = fileList.get(position).type;
				if (fileType == 1) {
					albumView.setImageBitmap(musicBitmap);
				} else if (fileType == 0) {
					albumView.setImageBitmap(folderBitmap);
				}
			}

			Object o = currentFile.fileFolderName;
			TextView txtSongTitle = null;
			if (o != null) {
				if (v != null) {
					txtSongTitle = (TextView) v
							.findViewById(R.id.txtlstSongTitle);
				}
				if (txtSongTitle != null)
					txtSongTitle.setText(o.toString());
			}

			// The artist and album fields are blanked on every call, so a recycled row does not
			// keep text from an earlier position.
			o = "";
			TextView txtArtist = null;
			if (o != null) {
				if (v != null) {
					txtArtist = (TextView) v.findViewById(R.id.txtlstSongArtist);
				}
				if (txtArtist != null)
					txtArtist.setText(o.toString());
			}

			o = "";
			TextView txtAlbum = null;
			if (o != null) {
				if (v != null) {
					txtAlbum = (TextView) v.findViewById(R.id.lstAlbumName);
				}
				if (txtAlbum != null)
					txtAlbum.setText(o.toString());
			}
			CheckBox chkCheckboxTemp = null;
			if (v != null)
				chkCheckboxTemp = (CheckBox) v.findViewById(R.id.chkIsSelected);
			final CheckBox chkCheckbox = chkCheckboxTemp;
			// Reset first, because a recycled row may still be checked from the position it showed
			// before.
			chkCheckboxTemp.setChecked(false);

			// Matches by absolute path rather than object identity, so a file stays checked even
			// after loadFolder creates new FileInBrowser objects for it.
			for (FileInBrowser s : selected) {
				if (chkCheckbox != null) {
					if (s.f.getAbsolutePath().equals(
							currentFile.f.getAbsolutePath())) {
						chkCheckbox.setChecked(true);
					}
				}
			}

			final TextView txtSongTitleFinal = txtSongTitle;
			final TextView txtArtistFinal = txtArtist;
			final TextView txtAlbumFinal = txtAlbum;
			// The icon and the whole row share the same routing: type 1 toggles selection, type 0
			// opens the folder.
			if (albumView != null){ albumView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// select music files, open folders
					int fileType = fileList.get(position).type;
					if (fileType == 1) {
						handleMultiSelect(chkCheckbox, position, vFinal,
								txtSongTitleFinal, txtArtistFinal, txtAlbumFinal,
								currentFile);
					} else if (fileType == 0) {
						openFolder(position);
					}
				}
			}); }

			v.setClickable(true);
			v.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// handle multi-selects
					int fileType = fileList.get(position).type;
					if (fileType == 1) {
						handleMultiSelect(chkCheckbox, position, vFinal,
								txtSongTitleFinal, txtArtistFinal, txtAlbumFinal,
								currentFile);
					} else if (fileType == 0) {
						openFolder(position);
					}
				}
			});
			// With shouldAnimate false, the row jumps straight to the style for its checkbox
			// state. The cast requires the root of song_item to be a LinearLayout.
			if (chkCheckbox.getParent() != null) {
				setTextFieldColor(txtSongTitle, txtArtist, txtAlbum,
						chkCheckbox, (LinearLayout) v, false, position);
			}
		}
		return v;
	}

	/**
	 * Handles clicking on a folder/changing current directory
	 * <p>
	 * Also, does a lot of error checking due to the complexities of
	 * android directors
	 * 
	 * @param position position in the list that was clicked
	 */
	protected void openFolder(int position) {
		// Only the first matching prefix is rewritten to the external storage root; for example,
		// "/mnt/sdcard/Music" becomes that root followed by "/Music". Any other path is passed to
		// loadFolder unchanged.
		File f = fileList.get(position).f;
		/*
		 * Sometimes FYI, Android will try to reference /sdcard and /mnt/sdcard
		 * as defaults. However, they may not actually exist. So it's probably a
		 * good idea to ignore references to those folders, as it will cause
		 * permissions issues
		 */
		File fileErr1 = new File("/sdcard");
		File fileErr2 = new File("/mnt/sdcard");
		File fileErr3 = new File("/storage/sdcard0");
		if (f.getAbsolutePath().startsWith(fileErr1.getAbsolutePath())) {
			String fileNameTemp = f.getAbsolutePath().replace("/sdcard",
					Environment.getExternalStorageDirectory().getAbsolutePath());
			f = new File(fileNameTemp);
		} else if (f.getAbsolutePath().startsWith(fileErr2.getAbsolutePath())) {
			String fileNameTemp = f.getAbsolutePath().replace("/mnt/sdcard",
					Environment.getExternalStorageDirectory().getAbsolutePath());
			f = new File(fileNameTemp);
		} else if (f.getAbsolutePath().startsWith(fileErr3.getAbsolutePath())) {
			String fileNameTemp = f.getAbsolutePath()
					.replace("/storage/sdcard0",
							Environment.getExternalStorageDirectory()
									.getAbsolutePath());
			f = new File(fileNameTemp);
		}

		loadFolder(f);
	}

	/**
	 * Loads a folder (usually changing directories) and scans it for audio files
	 * 
	 * @param f the file that was clicked
	 */
	public void loadFolder(File f) {
		// Used only to decide whether back navigation can still go up one level.
		File root = new File("/");

		// The breadcrumb and currentDirectory are updated before listing, even when the listing
		// returns null.
		fileFragment.breadcrumb.setText(f.getAbsolutePath());
		currentDirectory = f.getAbsolutePath();
		java.io.FileFilter filterDirectoriesMusicOnly = new java.io.FileFilter() {
			@Override
			public boolean accept(File file) {
				// The extension is the text after the last dot, lowercased, so "Song.Live.MP3"
				// gives "mp3". A name with no dot is compared as a whole. Directories pass
				// whatever their name is.
				String[] filenameArray = file.getName().split("\\.");
				String extension = filenameArray[filenameArray.length-1];
				extension = extension.toLowerCase();
				return file.isDirectory() ||
						extension.equals("mp3") ||
						extension.equals("asf") ||
						extension.equals("wmv") ||
						extension.equals("wma") ||
						extension.equals("flac") ||
						extension.equals("mp4") ||
						extension.equals("m4a") ||
						extension.equals("m4p") ||
						extension.equals("m4r") ||
						extension.equals("m4v") ||
						extension.equals("aac") ||
						extension.equals("ogg") ||
						extension.equals("ogv") ||
						extension.equals("oga") ||
						extension.equals("ogx") ||
						extension.equals("spx") ||
						extension.equals("opus");
			}
		};
		// listFiles returns null when f is not a readable directory; in that case the list below
		// ends up empty.
		File[] sdDirectories = f.listFiles(filterDirectoriesMusicOnly);

		// Cleared only after listing, just before the rows for the new directory are added.
		fileList.clear(); // clears all stuff in the current directory list
		MainFragmentActivity mainFragmentActivity = (MainFragmentActivity)fileFragment.getActivity();
		// below the root, "back" goes up to the parent directory
		if (!root.getAbsolutePath().equals(f.getAbsolutePath())) {
			mainFragmentActivity.upOneLevelOnBack = true;
			mainFragmentActivity.parentFolder = f.getParentFile();

		} else {
			mainFragmentActivity.upOneLevelOnBack = false;
		}

		if (sdDirectories != null) {
			// Each intermediate row holds isDirectory, the name and the File at indices 0, 1 and
			// 2; only indices 1 and 2 are read when the FileInBrowser objects are built.
			Vector<Vector> rowsVector = new Vector<Vector>();
			// directories
			for (File f2 : sdDirectories) {
				Vector rowDataVector = new Vector();
				rowDataVector.add(Boolean.valueOf(f2.isDirectory()));
				rowDataVector.add(f2.getName());
				rowDataVector.add(f2);
				rowsVector.add(rowDataVector);
			}

			for (Vector vec : rowsVector) {
				File file = (File) vec.get(2);
				// Directories get type 0 and files type 1, kept in the order listFiles returned
				// them, without sorting.
				FileInBrowser f3 = new FileInBrowser((String) vec.get(1),
						file.isDirectory() ? 0
								: 1, file);
				fileList.add(f3);
			}
		}
		// Tells the list view to redraw from the refilled fileList.
		notifyDataSetChanged();
	}

	// =========================================================================
	// Filters
	// =========================================================================
	private class FileFilter extends Filter {
		String filterBy = "fileName";

		public FileFilter(String filterBy) {
			this.filterBy = filterBy;
		}

		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			return null; // files are not filtered
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void publishResults(CharSequence constraint,
				FilterResults results) {
			// results.values is expected to hold an ArrayList of FileInBrowser; the cast is
			// unchecked.
			ArrayList<FileInBrowser> localFiles = (ArrayList<FileInBrowser>) results.values;

			notifyDataSetChanged();
			clear();
			if (localFiles != null) {
				for (FileInBrowser file : localFiles) {
					add(file);
				}
			}
		}
	}

	// =========================================================================
	// Set the color of item
	// =========================================================================
	/**
	 * Sets the color of the list based on if its selected or not
	 */
	@SuppressLint("NewApi")
	@Override
	protected void setTextFieldColor(TextView txtSongTitle,
			TextView txtArtist, TextView txtAlbum, CheckBox chkTemp,
			LinearLayout songView, boolean shouldAnimate, int pos) {
		MainFragmentActivity mainFragmentActivity = (MainFragmentActivity)fileFragment.getActivity();
		// Called on every row render, before any styling, so the floating action button tracks the
		// current selection.
		toggleFAB(mainFragmentActivity);
		LinearLayout rootLayout = (LinearLayout) songView.findViewById(R.id.songRoot);
		// Styling runs only on API 14 or later and only when all three text views exist; otherwise
		// the row keeps its current look.
		if (txtSongTitle != null && txtArtist != null && txtAlbum != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			if (chkTemp.isChecked()) {
				
				// make a shadow under the items to simulate a raised effect
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					// On Lollipop, selection is shown by raising the row 1 dp over 50 ms and
					// setting the icon's z to 1 dp.
					rootLayout
							.animate()
							.setDuration(50)
							.setInterpolator(new DecelerateInterpolator())
							.translationZ(
									convertToPixels(1));
					rootLayout
							.findViewById(R.id.albumImage)
							.animate()
							.setInterpolator(
									new DecelerateInterpolator())
							.setDuration(ANIMATION_TIME)
							.z(convertToPixels(1));
				} else {
					// Below Lollipop there is no elevation, so the divider's color is animated
					// from the unselected item color to the divider color instead.
					ObjectAnimator animatorBackground = ObjectAnimator
							.ofInt(songView
									.findViewById(R.id.divider),
									"BackgroundColor",
									context.getResources().getColor(
											R.color.listItemNotSelected),
									context.getResources().getColor(
											R.color.divider));
					animatorBackground.setDuration(ANIMATION_TIME);
					animatorBackground
							.setEvaluator(new ArgbEvaluator());
					animatorBackground
							.setInterpolator(new DecelerateInterpolator());
					animatorBackground.start();
				}

				// go from not selected -> selected
				if (shouldAnimate) {
					// An animated change comes from a user tap; the direct branch below is used
					// when getView restores the state of a row.
					animateBackground(txtSongTitle, txtArtist, txtAlbum, rootLayout);
				} else { // directly go to selected state
					txtSongTitle.setTextColor(context.getResources().getColor(
							R.color.titleSelected));
					txtArtist.setTextColor(context.getResources().getColor(
							R.color.subtitleSelected));
					txtAlbum.setTextColor(context.getResources().getColor(
							R.color.dataSelected));
					rootLayout.setBackgroundColor(context.getResources()
							.getColor(R.color.listItemSelected));
					// The divider is set directly only below Lollipop, matching the animated
					// branch above.
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
						songView.findViewById(R.id.divider)
								.setBackgroundColor(
										context.getResources().getColor(
												R.color.divider));
					}
					if (!multiSelectDefault && !isMultiSelectMode) {
						fileFragment.manyItems();
					}
				}
			} else {
				
				// Unselecting lowers the row back to 0 translationZ and sets the icon's z to 2 dp.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					rootLayout.animate().setDuration(ANIMATION_TIME)
							.setInterpolator(new DecelerateInterpolator())
							.translationZ(0);
					rootLayout
							.findViewById(R.id.albumImage)
							.animate()
							.setInterpolator(
									new DecelerateInterpolator())
							.setDuration(ANIMATION_TIME)
							.z(convertToPixels(2));
				} else {
					// Reverses the pre-Lollipop divider animation, going from the divider color
					// back to the unselected item color.
					ObjectAnimator animatorBackground = ObjectAnimator
							.ofInt(songView
									.findViewById(R.id.divider),
									"BackgroundColor",
									context.getResources().getColor(
											R.color.divider),
									context.getResources().getColor(
											R.color.listItemNotSelected));
					animatorBackground.setDuration(ANIMATION_TIME);
					animatorBackground
							.setEvaluator(new ArgbEvaluator());
					animatorBackground
							.setInterpolator(new DecelerateInterpolator());
					animatorBackground.start();
				}
				// go from selected -> not selected
				if (shouldAnimate) {
					// Fades the row background from the selected color to the unselected color.
					// The text colors below start from their current values, because only end
					// colors are given.
					ObjectAnimator animatorBackground = ObjectAnimator
							.ofInt(rootLayout,
									"BackgroundColor",
									context.getResources().getColor(
											R.color.listItemSelected),
									context.getResources().getColor(
											R.color.listItemNotSelected));
					animatorBackground.setDuration(ANIMATION_TIME);
					animatorBackground
							.setEvaluator(new ArgbEvaluator());
					animatorBackground
							.setInterpolator(new DecelerateInterpolator());
					animatorBackground.start();

					// The animated property name comes from the inherited field property.
					ObjectAnimator animator1 = ObjectAnimator.ofInt(
							txtSongTitle, property, context.getResources()
									.getColor(R.color.titleNotSelected));
					animator1.setDuration(ANIMATION_TIME);
					animator1.setEvaluator(new ArgbEvaluator());
					animator1.setInterpolator(new DecelerateInterpolator());
					animator1.start();
					ObjectAnimator animator2 = ObjectAnimator
							.ofInt(txtArtist, property,
									context.getResources().getColor(
											R.color.subtitleNotSelected));
					animator2.setDuration(ANIMATION_TIME);
					animator2.setEvaluator(new ArgbEvaluator());
					animator2.setInterpolator(new DecelerateInterpolator());
					animator2.start();
					ObjectAnimator animator3 = ObjectAnimator.ofInt(txtAlbum,
							property, context.getResources().getColor(
									R.color.dataNotSelected));
					animator3.setDuration(ANIMATION_TIME);
					animator3.setEvaluator(new ArgbEvaluator());
					animator3.setInterpolator(new DecelerateInterpolator());
					animator3.start();
				} else {
					// Without animation, the unselected colors are applied through the inherited
					// setViewColor.
					setViewColor(txtSongTitle, txtArtist, txtAlbum, songView,
							rootLayout);
				}
			}
		}
	}

	private int convertToPixels(int dp) {
		// Adding 0.5 before truncating rounds to the nearest pixel; at density 1.5, 1 dp gives 2
		// px and 2 dp gives 3 px.
		return (int) (dp * scale + 0.5f);
	}
}
