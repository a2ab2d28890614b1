/*
 * Lets the user choose album art and hands it back to the calling activity as a JPEG in the cache
 * directory. onCreate builds a MusicBrainz release query URL from the album artist, song artist
 * and album name extras and gives it to the grid adapter. The search dialog can replace those
 * fields, which rebuilds the URL and swaps in a new adapter after recycling the old bitmaps. An
 * image comes either from the system picker through onActivityResult or from downloadImage, and
 * both paths end in SaveAlbumImage, which writes the file, sets the result and finishes. Non-pro
 * users also get a banner ad and an upgrade button.
 */
package com.EvdaDor.Material.ArtSearch;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.UiThread;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;

import com.EvdaDor.Material.BannerAdListener;
import com.EvdaDor.Material.MP3ditApplication;
import com.EvdaDor.R;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLEncoder;

public class AlbumArtSearch extends AppCompatActivity {

	/**
	 * Request code for the image picker; onActivityResult acts only on results that carry it.
	 */
	private static final int REQUEST_CODE_OPEN_IMAGE = 5;
	private GridView gridView;
	private AdView mAdView;
	/**
	 * Query URL built by parseSearchParameters and passed to each new grid adapter; it stays null
	 * if the activity starts without extras.
	 */
	private String searchURL;
	private static final String MUSICBRAINZ_URL = "http://musicbrainz.org/ws/2/release/?query=";
	private static final String MUSICBRAINZ_ALBUM = "release:";
	private static final String MUSICBRAINZ_ARTIST = "artist:";
	/**
	 * Unescaped search fields as last entered; the search dialog is prefilled with these and
	 * overwrites them on save.
	 */
	private String albumArtist, songArtist, albumName;
	/**
	 * Arrow icons decoded in onCreate and recycled in onDestroy; package-visible, so other classes
	 * in this package can read them.
	 */
	Bitmap lastEnabledBitmap, nextEnabledBitmap, lastDisabledBitmap, nextDisabledBitmap;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.art_search);
        Toolbar toolbar = (Toolbar) findViewById(R.id.actionToolbar);
		setSupportActionBar(toolbar);
		// The three extras feed both the first query and the search dialog's initial text.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			albumArtist = extras.getString("albumArtist");
			songArtist = extras.getString("songArtist");
			albumName = extras.getString("albumName");
			parseSearchParameters(albumArtist, songArtist, albumName);
		}

		// The adapter gets the built URL and this activity, so it can call back into it.
		gridView = (GridView) findViewById(R.id.albumArtGridView);
		gridView.setAdapter(new AlbumArtSearchAdapter(getApplicationContext(),
				R.layout.album_art_item, searchURL, this,albumArtist,songArtist,albumName));

		findViewById(R.id.actionCustomMusicBrainzSearch).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSearchClicked();
            }
        });

		findViewById(R.id.action_image_gallery).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openGalleryForSearch();
            }
        });

		nextEnabledBitmap = BitmapFactory.decodeResource(
				this.getResources(), R.drawable.ic_action_arrow_forward);
		lastEnabledBitmap = BitmapFactory.decodeResource(
				this.getResources(), R.drawable.ic_action_arrow_back);
		nextDisabledBitmap = BitmapFactory.decodeResource(
				this.getResources(), R.drawable.ic_action_arrow_forward_disabled);
		lastDisabledBitmap= BitmapFactory.decodeResource(
				this.getResources(), R.drawable.ic_action_arrow_back_disabled);

		// Pro users see neither the ad area nor the upgrade prompt, and mAdView stays null, which
		// the check in onDestroy depends on.
		if(MP3ditApplication.isPro){
            findViewById(R.id.adImageLayout).setVisibility(View.GONE);
            findViewById(R.id.hqAlbumArtLayout).setVisibility(View.GONE);
        }
		else{
			mAdView = (AdView) findViewById(R.id.adView);
			mAdView.setVisibility(View.VISIBLE);
            findViewById(R.id.hqAlbumArtLayout).setVisibility(View.VISIBLE);
            // Opens the store page of the paid app.
            findViewById(R.id.hqAlbumArtButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("market://details?id=com.EvdaDor.Pro"));
                    startActivity(intent);
                }
            });

            // BannerAdListener animates the mask over the ad area inside rootView once an ad has
            // loaded.
            mAdView.setAdListener(new BannerAdListener(findViewById(R.id.rootView)));
			// Devices listed here receive test ads instead of live ones.
			AdRequest adRequest = new AdRequest.Builder()
					.addTestDevice("E78D4ED6DA97BC237917F2B67A8D5C4B")
					.addTestDevice(getString(R.string.test_device_amanda))
					.addTestDevice(getString(R.string.test_device_mutasem))
					.addTestDevice(getString(R.string.test_device))
					.addTestDevice(getString(R.string.test_device_S2))
					.addTestDevice("A3CFBA05E980DE5C7C1649C4DF461731")
					.addTestDevice(getString(R.string.test_device_G3)).build();
			mAdView.loadAd(adRequest);
		}
	}

	/**
	 * Builds searchURL as MUSICBRAINZ_URL, then an encoded query, then &fmt=json. Each field is
	 * escaped, URL-encoded, and quoted if it held a space, and empty fields are left out. For
	 * example, album artist Queen, no song artist and album Jazz give
	 * ?query=artist%3AQueen+AND+release%3AJazz&fmt=json.
	 */
	private void parseSearchParameters(String albumArtist, String songArtist, String albumName) {
		albumArtist = escapeString(albumArtist);
		songArtist = escapeString(songArtist);
		albumName = escapeString(albumName);

		// Spaces must be checked before encoding, because URLEncoder turns each space into '+'.
		boolean albumArtistSpaces= albumArtist.contains(" ");
		boolean songArtistSpaces = songArtist.contains(" ");
		boolean albumNameSpaces = albumName.contains(" ");

		String albumArtistQuery = URLEncoder.encode(albumArtist);
		String songArtistQuery = URLEncoder.encode(songArtist);
		String albumNameQuery = URLEncoder.encode(albumName);

		// Quoting keeps a multi-word value together as one phrase: Back in Black becomes
		// "Back+in+Black".
		if(albumArtistSpaces)
			albumArtistQuery=addQuotes(albumArtistQuery);
		if(songArtistSpaces)
			songArtistQuery=addQuotes(songArtistQuery);
		if(albumNameSpaces)
			albumNameQuery=addQuotes(albumNameQuery);

		searchURL = MUSICBRAINZ_URL;

		// With no artist the query is only release:<album>; when all three fields are empty the
		// URL ends in ?query=&fmt=json.
		if(albumArtistQuery.equals("") && songArtistQuery.equals("")){
			// both artists empty
			if(!albumNameQuery.equals("")){
				searchURL= searchURL + URLEncoder.encode(MUSICBRAINZ_ALBUM)
						+ albumNameQuery;
			}
		}
		else{
			// Two artists are joined with OR: Queen and Bowie give artist%3A(+Queen+OR++Bowie).
			if(!albumArtistQuery.equals("") && !songArtistQuery.equals("")){
				// both album artist and song artist are given
				searchURL = searchURL + URLEncoder.encode(MUSICBRAINZ_ARTIST) +
						"(+" + albumArtistQuery + URLEncoder.encode(" OR ") + "+" + songArtistQuery + ")";
			}
			// only one of the artists is given
			else if(!albumArtistQuery.equals("")){
				searchURL = searchURL + URLEncoder.encode(MUSICBRAINZ_ARTIST) +
						albumArtistQuery;
			}
			else if(!songArtistQuery.equals("")){
				searchURL = searchURL + URLEncoder.encode(MUSICBRAINZ_ARTIST) +
						songArtistQuery;
			}

			// An album name is joined with AND to whichever artist clause was added.
			if(!albumNameQuery.equals("")){
				searchURL = searchURL +
						URLEncoder.encode(" AND ") +
						URLEncoder.encode(MUSICBRAINZ_ALBUM) +
						albumNameQuery;
			}
		}

		searchURL = searchURL + "&fmt=json";
	}

	private String escapeString(String string) {
		// Puts a backslash before each query operator character, the backslash itself first so that
		// the added ones are not escaped again: "a++b" becomes "a\+\+b".
		return string.replaceAll("([\\\\])", "\\\\$1")
				.replaceAll("([\\+])", "\\\\$1")
				.replaceAll("([\\-])", "\\\\$1")
				.replaceAll("([&])", "\\\\$1")
				.replaceAll("([\\|])", "\\\\$1")
				.replaceAll("([!])", "\\\\$1")
				.replaceAll("([\\(])", "\\\\$1")
				.replaceAll("([\\)])", "\\\\$1")
				.replaceAll("([\\{])", "\\\\$1")
				.replaceAll("([\\}])", "\\\\$1")
				.replaceAll("([\"])", "\\\\$1")
				.replaceAll("([~])", "\\\\$1")
				.replaceAll("([\\*])", "\\\\$1")
				.replaceAll("([\\?])", "\\\\$1")
				.replaceAll("([:])", "\\\\$1")
				.replaceAll("([/])", "\\\\$1");
	}

	private String addQuotes(String string){
		return "\"" + string + "\"";
	}

	/**
	 * Frees the grid's artwork bitmaps and the four arrow icons; none of them may be drawn after
	 * this.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		recycleBitmaps();
		nextEnabledBitmap.recycle();
		lastEnabledBitmap.recycle();
		nextDisabledBitmap.recycle();
		lastDisabledBitmap.recycle();
		// mAdView is only assigned for non-pro users, so the same check guards it here.
		if(!MP3ditApplication.isPro)
			mAdView.setAdListener(null);
	}

	/**
	 * Recycles each non-null artwork bitmap of the current adapter and empties its list. It runs
	 * before an adapter is replaced and when the activity is destroyed.
	 */
	private void recycleBitmaps() {
		for (AlbumArtwork artwork : ((AlbumArtSearchAdapter) gridView.getAdapter()).albumArtworkList) {
			if (artwork.albumArt != null) {
				artwork.albumArt.recycle();
			}
		}
		((AlbumArtSearchAdapter) gridView.getAdapter()).albumArtworkList.clear();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_album_art_search, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		int id = item.getItemId();

		// The settings item is consumed without any action.
		if (id == R.id.action_settings) {
			return true;
		}

		// Music Brainz Search
		if (id == R.id.actionCustomMusicBrainzSearch) {
            onSearchClicked();
		}

		if (id == R.id.action_image_gallery) {
			openGalleryForSearch();
		}

		// The search and gallery items still fall through to the superclass after they are
		// handled.
		return super.onOptionsItemSelected(item);
	}

	private void openGalleryForSearch() {
		// ACTION_OPEN_DOCUMENT is available from API 19; older versions use a GET_CONTENT chooser.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			openGalleryKitKatPlus();
		} else {
			openGalleryPreKitKat(); 
		}
	}

    /**
     * Shows a dialog prefilled with the current fields; cancel keeps the current search, and save
     * runs a new one.
     */
    private void onSearchClicked() {
        final Dialog dialog;
        dialog = new Dialog(AlbumArtSearch.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.album_art_dialog_options);
        final EditText songArtistEditText = (EditText) dialog
                .findViewById(R.id.txtSongArtist);
        final EditText albumArtistEditText = (EditText) dialog
                .findViewById(R.id.txtAlbumArtist);
        final EditText albumNameEditText = (EditText) dialog
                .findViewById(R.id.txtAlbumName);
        songArtistEditText.setText(songArtist);
        albumArtistEditText.setText(albumArtist);
        albumNameEditText.setText(albumName);

        Button cancelButton = (Button) dialog
                .findViewById(R.id.cancelSearchButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        Button saveButton = (Button) dialog
                .findViewById(R.id.saveSearchButton);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The raw text is stored, so the next dialog shows it unescaped.
                songArtist = songArtistEditText.getEditableText().toString();
                albumArtist = albumArtistEditText.getEditableText().toString();
                albumName = albumNameEditText.getEditableText().toString();
                parseSearchParameters(albumArtist, songArtist, albumName);
                dialog.dismiss();

                // Old bitmaps are recycled before the new adapter replaces the grid's list.
                recycleBitmaps();
	            // Unlike in onCreate, this adapter gets the activity itself as its context.
	            gridView.setAdapter(new AlbumArtSearchAdapter(AlbumArtSearch.this,
			            R.layout.album_art_item, searchURL, AlbumArtSearch.this,albumArtist,songArtist,albumName));
            }
        });

        dialog.show();
    }

    private void openGalleryPreKitKat() {
		Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		startActivityForResult(Intent.createChooser(intent,"Select Picture"),
				REQUEST_CODE_OPEN_IMAGE);

	}

	@TargetApi(19)
	private void openGalleryKitKatPlus() {
		Intent intent = new Intent(
				Intent.ACTION_OPEN_DOCUMENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType("image/*");
		startActivityForResult(intent, REQUEST_CODE_OPEN_IMAGE);

	}

	/**
	 * Starts the same store intent as the upgrade button's listener in onCreate.
	 */
	protected void onProButtonClick(View v) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri
				.parse("market://details?id=com.EvdaDor.Pro"));
		startActivity(intent);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
		// If an IOException occurs, the activity stays open with no result set.
		if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_CODE_OPEN_IMAGE) {
			Uri imageUri;
			if (resultData != null) {
				imageUri = resultData.getData();
				Bitmap selectedBitmap = null;
				try {
					// Decodes the chosen image at full size on the main thread before it is handed
					// to the save task.
					selectedBitmap = MediaStore.Images.Media.getBitmap(
							getContentResolver(), imageUri);
					saveImage(selectedBitmap);
				} catch (IOException e) {
				}

			}
		}
	}

	/**
	 * Shared end of both image paths: the bitmap goes to SaveAlbumImage, which finishes the
	 * activity.
	 */
	public void saveImage(Bitmap selectedBitmap) {
		SaveAlbumImage saveAlbumArt = new SaveAlbumImage(selectedBitmap);
		saveAlbumArt.execute();
	}

	/**
	 * Starts a background download of the image at albumArtUrl; the result goes through saveImage.
	 */
	public void downloadImage(String albumArtUrl) {
		DownloadAlbumArt downloadAlbumArt = new DownloadAlbumArt(albumArtUrl);
		downloadAlbumArt.execute();
	}

	/**
	 * Shows a progress dialog, loads the image synchronously with the shared ImageLoader on the
	 * background thread, then passes the bitmap to saveImage. The URL comes from the constructor,
	 * not from the arguments to execute.
	 */
	public class DownloadAlbumArt extends AsyncTask<String, Integer, Bitmap> {

		private String albumArtUrl;
		MaterialDialog progressDialog;

		public DownloadAlbumArt(String albumArtUrl) {
			this.albumArtUrl = albumArtUrl;
		}

		@UiThread @Override
		protected void onPreExecute() {
			// Rotation would recreate the activity while the dialog and the task still refer to
			// it, so the current orientation is fixed first.
			lockOrientation();

			progressDialog = new MaterialDialog.Builder(AlbumArtSearch.this)
					.title("Downloading High Quality Image")
					.content("Please Wait")
					.progress(true, 0)
					.show();
		}

		@Override
		protected Bitmap doInBackground(String... params) {

			// IN_SAMPLE_POWER_OF_2 lets the loader decode at a reduced power-of-two sample size.
			DisplayImageOptions options = new DisplayImageOptions.Builder()
					.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
					.resetViewBeforeLoading(true).build();

			// loadImageSync may return null. SaveAlbumImage then writes nothing and finishes with
			// RESULT_CANCELED.
			return ImageLoader.getInstance().loadImageSync(albumArtUrl, options);
		}

		@Override
		protected void onCancelled() {
			progressDialog.dismiss();
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			super.onPostExecute(result);
			// This dialog is closed before saveImage opens the compression dialog.
			progressDialog.dismiss();
			saveImage(result);
		}

	}

	/**
	 * Second stage of both image paths: compresses the bitmap to the cache file off the main
	 * thread, then reports the outcome as the activity result and finishes.
	 */
	public class SaveAlbumImage extends AsyncTask<String, Integer, Integer> {

		private Bitmap bitmapToSave;
		MaterialDialog progressDialog;

		public SaveAlbumImage(Bitmap selectedBitmap) {
			this.bitmapToSave = selectedBitmap;
		}

		@UiThread @Override
		protected void onPreExecute() {
			lockOrientation();

			progressDialog = new MaterialDialog.Builder(AlbumArtSearch.this)
					.title("Compressing Image")
					.content("Please Wait")
					.progress(true, 0)
					.show();
		}

		@Override
		protected Integer doInBackground(String... params) {
			// The result code that onPostExecute sets.
			return saveImage() ? Activity.RESULT_OK : Activity.RESULT_CANCELED;
		}

		@Override
		protected void onCancelled() {
			progressDialog.dismiss();
		}

		@UiThread
		@Override
		protected void onPostExecute(Integer result) {
			// The result Intent carries no data; the image exists only as cacheDir/image.
			Intent res = new Intent();
			setResult(result, res);
			progressDialog.dismiss();
			// The activity finishes after every save attempt, whether it succeeded or not.
			finish();
		}

		/**
		 * Runs on the background thread. It overwrites cacheDir/image with JPEG data at quality
		 * 100 and tells whether it did; a null bitmapToSave (a failed download) is not saved.
		 */
		private boolean saveImage() {
			if (bitmapToSave == null)
				return false;
			try {
				// The fixed file name means each save replaces the previous one.
				String cacheDir = getCacheDir().getAbsolutePath();
				File file = new File(cacheDir, "image");
				FileOutputStream fos = new FileOutputStream(file);
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				// The whole JPEG is built in memory at the highest quality and then written in a
				// single call.
				bitmapToSave.compress(Bitmap.CompressFormat.JPEG, 100, bos);
				fos.write(bos.toByteArray());
				bos.close();
				fos.close();
				return true;
			} catch (IOException ioException) {
				return false;
			} catch (NullPointerException nullPointerException) {
				return false;
			} catch (OutOfMemoryError outOfMemoryError) {
				return false;
			}
		}

	}

	/**
	 * Fixes the requested orientation to the current one; it is not undone here, since both tasks
	 * end by finishing the activity.
	 */
	@UiThread
	private void lockOrientation(){
		// Lock the current orientation
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}

    /**
     * Finishes without setResult, so the caller gets the default RESULT_CANCELED.
     */
    @Override
    public void onBackPressed() {
        finish();
    }
}
