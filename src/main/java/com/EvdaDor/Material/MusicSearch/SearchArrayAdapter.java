/*
 * Base ArrayAdapter that tracks multiple selection in the shared `selected` list and animates rows
 * between selected and unselected colours. On a tap, handleMultiSelect forwards to
 * selectMultiSelect, which flips the row's checkbox, adds or removes the item from `selected`, and
 * calls the subclass's setTextFieldColor. handleCheckboxState syncs a checkbox with `selected`,
 * and toggleFAB shows or hides the activity's floating action button depending on whether anything
 * is selected. Every colour change goes through setAnimationOptions, which runs a 200 ms,
 * ARGB-interpolated, decelerating animation.
 */
package com.EvdaDor.Material.MusicSearch;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.support.annotation.Nullable;
import android.util.Property;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.EvdaDor.Material.MainFragmentActivity;
import com.EvdaDor.R;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public abstract class SearchArrayAdapter<T> extends ArrayAdapter<T>
	{

	/**
	 * All items that are checkmarked (when a new selection is active, entries will be added).
	 */
	public ArrayList<T>		selected		= new ArrayList<T>();

	/**
	 * Duration in milliseconds of every animation started through setAnimationOptions.
	 */
	protected static final long ANIMATION_TIME = 200;
	/**
	 * Lets ObjectAnimator read and write a TextView's text colour as an int; animateTextColor
	 * passes it so the start value comes from the current colour.
	 */
	protected final Property<TextView, Integer>	property	= new Property<TextView, Integer>(
																								int.class, "textColor")
																														{

		@Override
		public Integer get(TextView object) {
			return object.getCurrentTextColor();
		}

		@Override
		public void set(TextView object, Integer value) {
			object.setTextColor(value);

		}
																														};
	public Bitmap	noAlbumArt;

	/**
	 * Needed to show the AlbumArt.
	 */
	@Nullable
	protected Context		context;

	/**
	 * The context is kept for the resource lookups and the content resolver used below.
	 */
	public SearchArrayAdapter(Context context, final int resourceId,
			final List<T> objects) {
		super(context, resourceId, objects);

		this.context = context;
	}

	protected String getAlbumArtUriString(final int album_id) {

		final Uri sArtworkUri = Uri
				.parse("content://media/external/audio/albumart");
		// Needs a non-null context at this point.
		final ContentResolver res = context.getContentResolver();
		if (album_id != -1) {
			final Uri uri = ContentUris.withAppendedId(sArtworkUri, album_id);
			if (uri != null) {
				ParcelFileDescriptor fd = null;
				try {
					// Opening the descriptor serves only as an existence check: missing art throws
					// FileNotFoundException and falls through to null.
					fd = res.openFileDescriptor(uri, "r");
					if (fd != null) {
						return uri.toString();
					}
				} catch (final FileNotFoundException e) {
					// no album art for this album
				} finally {
					// Runs on every path, including the early return, so the probe descriptor is
					// always closed.
					if (fd != null) {
						try {
							fd.close();
						} catch (final IOException e) {
							// ignored on close
						}
					}
				}
			}
		}
		return null;
	}

	protected void handleCheckboxState(final int position, CheckBox chkCheckbox)
		{
		// Membership relies on T's equals; a null checkbox is skipped rather than updated.
		if (selected.contains(getItem(position))) {
			if (chkCheckbox != null)
				chkCheckbox.setChecked(true);
		} else
			if (chkCheckbox != null)
				chkCheckbox.setChecked(false);
	}

	/**
	 * Selects the item for multiple selection
	 */
	protected void selectMultiSelect(final int position, final View vFinal,
																									 TextView txtAlbumTitle,
																									 TextView txtArtist,
																									 TextView txtSongCount, final T albumFinal) {
		// check if is checked
		final CheckBox cb = (CheckBox) vFinal
				.findViewById(R.id.chkIsSelected);
		LinearLayout songListHolder;
		// The checkbox state, not the `selected` list, decides the direction: checked means
		// deselect. vFinal must be a LinearLayout containing chkIsSelected.
		if (cb.isChecked()) {
			// animate here
			selected.remove(getItem(position));
			songListHolder = (LinearLayout) vFinal;
			cb.setChecked(false);
			setTextFieldColor(txtAlbumTitle, txtArtist, txtSongCount,
												cb, songListHolder, true, position);
		} else if (!cb.isChecked()) {
			// No duplicate check is made here; the add depends on the checkbox having been
			// unchecked.
			selected.add(getItem(position));
			songListHolder = (LinearLayout) vFinal;
			cb.setChecked(true);
			setTextFieldColor(txtAlbumTitle, txtArtist, txtSongCount,
												cb, songListHolder, true, position);
		}
	}

	/**
	 * Both branches make the same call; selectMultiSelect decides whether to add or remove from
	 * the checkbox it finds in vFinal.
	 */
	protected void handleMultiSelect( CheckBox chkCheckbox, int position,  View vFinal,  TextView txtSongTitle,  TextView txtArtist,  TextView txtAlbum,  T data)
		{
		if (chkCheckbox.isChecked()) {
			// if it's selected remove
			selectMultiSelect(position, vFinal,
												txtSongTitle, txtArtist, txtAlbum,
												data);
		} else {
			// if it's unselected add
			selectMultiSelect(position, vFinal,
												txtSongTitle, txtArtist, txtAlbum,
												data);
		}
	}

	/**
	 * Hides or shows the FAB if needed.
	 */
	protected void toggleFAB( MainFragmentActivity mainFragmentActivity)
		{
		// The button changes only while the drawer is closed and only when its visibility differs
		// from the target, so repeated calls do nothing extra.
		if (selected.isEmpty()) {
			if (!mainFragmentActivity.floatingActionButton.isHidden() && !mainFragmentActivity.isDrawerOpen)
				mainFragmentActivity.floatingActionButton.hideFloatingActionButton();
		} else if (mainFragmentActivity.floatingActionButton.isHidden() && !mainFragmentActivity.isDrawerOpen) {
			mainFragmentActivity.floatingActionButton.showFloatingActionButton();
		}
	}

	/**
	 * Subclasses recolour a row for its selection state; both calls in selectMultiSelect pass
	 * animate as true.
	 */
	protected abstract void setTextFieldColor( TextView txtAlbum,  TextView txtArtist,  TextView txtSongCount,  CheckBox chkCheckbox,  LinearLayout songListHolder, boolean animate, int pos);

	/**
	 * Animates the SmartShadow depending on the selections before Lollipop.
	 */
	protected void animateShadowInPreLollipop( LinearLayout songView, int pos)
		{
		// Because && binds tighter than ||, this reads as "next row exists and is unselected, or
		// this is the last row". In that case the divider fades to the divider colour; otherwise
		// it fades to the selected colour so adjacent selected rows merge. For example, with 5
		// items and pos 4, pos+1 equals 5, so the divider colour is used.
		if ((pos + 1) < getCount()
				&& !selected.contains(getItem(pos + 1))
				|| (pos + 1) == getCount()) {
			animateBackgroundColor(songView.findViewById(R.id.divider),
					context.getResources().getColor(
							R.color.listItemNotSelected),
					context.getResources().getColor(R.color.divider));
		} else {
			animateBackgroundColor(songView.findViewById(R.id.divider),
					context.getResources().getColor(
							R.color.listItemNotSelected),
					context.getResources().getColor(R.color.listItemSelected));
		}
	}

	/**
	 * Animates the SmartShadow depending on the selections before Lollipop.
	 */
	protected void animateShadowOutPreLollipop( LinearLayout songView, int pos)
		{
		// There is no last-row clause here, so for the final row the else branch runs and fades
		// from the selected colour.
		if ((pos + 1) < getCount()
				&& !selected.contains(getItem(pos + 1))) {
			animateBackgroundColor(songView.findViewById(R.id.divider),
					context.getResources().getColor(R.color.divider),
					context.getResources().getColor(
							R.color.listItemNotSelected));
		} else {
			animateBackgroundColor(songView.findViewById(R.id.divider),
					context.getResources().getColor(R.color.listItemSelected),
					context.getResources().getColor(
							R.color.listItemNotSelected));
		}
	}

	/**
	 * Animates the view's "BackgroundColor" property, which ObjectAnimator resolves to
	 * setBackgroundColor.
	 */
	protected void animateBackgroundColor(View viewById, int colorFrom,
			int colorTo) {
		final ObjectAnimator animatorBackground;
		animatorBackground = ObjectAnimator.ofInt(viewById,
				"BackgroundColor", colorFrom, colorTo);
		setAnimationOptions(animatorBackground);
	}

	protected void animateTextColor( TextView txtSongTitle, Property<TextView, Integer> property, int color)
		{
		// With a single target value, the start colour is read through property.get.
		ObjectAnimator animator = ObjectAnimator.ofInt(txtSongTitle,
				property, color);
		setAnimationOptions(animator);
	}

	/**
	 * Starts the animator immediately, so callers need no further step.
	 */
	private void setAnimationOptions(
			final ObjectAnimator animatorBackground) {
		animatorBackground.setDuration(ANIMATION_TIME);
		animatorBackground.setEvaluator(new ArgbEvaluator());
		animatorBackground.setInterpolator(new DecelerateInterpolator());
		animatorBackground.start();
	}

	protected void animateBackground( TextView txtSongTitle,
																									 TextView txtArtist,
																									 TextView txtAlbum,
																									 final LinearLayout rootLayout) {
		// The background and all three text colours animate in parallel over ANIMATION_TIME.
		animateBackgroundColor(rootLayout,
				context.getResources().getColor(
						R.color.listItemNotSelected),
				context.getResources()
						.getColor(R.color.listItemSelected));
		animateTextColor(txtSongTitle, property, context
				.getResources().getColor(R.color.titleSelected));
		animateTextColor(txtArtist, property, context
				.getResources().getColor(R.color.subtitleSelected));
		animateTextColor(txtAlbum, property, context
				.getResources().getColor(R.color.dataSelected));
	}

	/**
	 * Resets a row to unselected colours at once, without animation, and does nothing when context
	 * is null.
	 */
	protected void setViewColor( TextView txtSongTitle,
																			TextView txtArtist,  TextView txtAlbum,
																			 LinearLayout songView, LinearLayout rootLayout) {
		if (context != null) {
			txtSongTitle.setTextColor(context.getResources().getColor(
					R.color.titleNotSelected));
			txtArtist.setTextColor(context.getResources().getColor(
					R.color.subtitleNotSelected));
			txtAlbum.setTextColor(context.getResources().getColor(
					R.color.dataNotSelected));
			rootLayout
					.setBackgroundColor(context.getResources().getColor(
							R.color.listItemNotSelected));
			// Only before Lollipop does the divider act as the shadow that the
			// animateShadow*PreLollipop methods animate.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
				songView.findViewById(R.id.divider)
						.setBackgroundColor(
								context.getResources()
										.getColor(
												R.color.listItemNotSelected));
			}
		}
	}
		}
