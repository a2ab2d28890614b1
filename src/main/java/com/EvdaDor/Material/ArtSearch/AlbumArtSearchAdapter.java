/*
 * Fills a grid of candidate album covers and lets the user pick one. The constructor starts one of
 * two background searches depending on MP3ditApplication.isPro: a web image search, or a lookup
 * that reads release listings from albumSearchString and asks the cover art archive for each
 * release group's front cover, falling back to the image search when that finds nothing. Both
 * tasks append AlbumArtwork entries to albumArtworkList, which backs getCount and getItem, then
 * refresh the adapter and switch the host screen between the grid and its empty layout. getView
 * loads each thumbnail through the shared ImageLoader, caches the bitmap on its entry and drops
 * entries whose image fails, with totalLoading and totalFails batching those removals into one
 * refresh. A click selects at most one cover and hands it to albumArtSearch to download or save.
 */
package com.EvdaDor.Material.ArtSearch;

import android.animation.Animator;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.EvdaDor.Material.MP3ditApplication;
import com.EvdaDor.R;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.pnikosis.materialishprogress.ProgressWheel;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.commons.codec.binary.Base64;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlbumArtSearchAdapter extends ArrayAdapter<AlbumArtwork> {

    private static final long ANIMATION_TIME = 600;
    /**
     * Backing list for the grid; getCount and getItem read it directly, both search tasks append
     * to it, and failed thumbnail loads remove from it.
     */
    public ArrayList<AlbumArtwork> albumArtworkList = new ArrayList<>();
    public int startImage = 0;
    @Nullable
    private Context context;
    private String albumSearchString;
    private AlbumArtSearch albumArtSearch;
    /**
     * Thumbnail loads that ended in failure; together with totalLoading it decides when the grid
     * is rebuilt after removals.
     */
    private int totalFails = 0;
    /**
     * Thumbnails still pending; raised once for each cover the release lookup adds and lowered by
     * every load callback, so it reaches zero once each of those loads has answered.
     */
    private int totalLoading = 0;
    /**
     * Position of the selected cover, or -1 when none is selected, so at most one cover is
     * selected at a time.
     */
    private int selectedArt = -1;
    private final String albumArtist;
    private final String songArtist;
    private final String albumName;

    /**
     * The search starts here, so the adapter begins empty and fills as the chosen task reports
     * back; albumArtSearch must already hold the progress bar, grid and empty layouts, since the
     * tasks look them up by id.
     */
    public AlbumArtSearchAdapter(Context context, int resource, String albumSearchString,
                                 AlbumArtSearch albumArtSearch, String albumArtist,
                                 String songArtist, String albumName) {
        super(context, resource);
        this.context = context;
        this.albumSearchString = albumSearchString;
        this.albumArtSearch = albumArtSearch;
        this.albumArtist = albumArtist;
        this.songArtist = songArtist;
        this.albumName = albumName;

        if (MP3ditApplication.isPro) {
            // The three names and the words Album Art are joined with spaces and URL-encoded so
            // the query can go straight into the request address; the count 0 leaves the number of
            // results to the service.
            String searchString = URLEncoder.encode(albumArtist + " " + songArtist + " " + albumName + " Album Art");
            new SearchAsyncTask(searchString, 0).execute();
        } else {
            //Start downloading
            new performMusicBrainzAlbumSearch().execute(albumSearchString);
        }

    }

    @Override
    public AlbumArtwork getItem(int position) {
        return albumArtworkList.get(position);
    }

    @Override
    public int getCount() {
        return albumArtworkList.size();
    }

    @Override
    public View getView(final int position, final View convertView, ViewGroup parent) {
        View v = convertView;

        // Inflates album_art_item only when no recycled view is offered; otherwise the recycled
        // view is rebound with this position's data.
        if (null == v) {
            LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = li.inflate(R.layout.album_art_item, null);
        }

        final View vFinal = v;

        final ImageView imageView = (ImageView) v.findViewById(R.id.albumArtGridImage);
        final ProgressWheel wheelFinal = (ProgressWheel) v.findViewById(R.id.progress_wheel);
        // Decoding at a power-of-two sample size keeps thumbnails small in memory, and
        // resetViewBeforeLoading clears any image a recycled view still shows.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                .resetViewBeforeLoading(true)
                .build();

        final AlbumArtwork albumArtwork = albumArtworkList.get(position);
        // An entry that already holds its bitmap is shown at once without the loader, so scrolling
        // back to it does not reload it.
        if (albumArtwork.albumArt != null) {
            imageView.setImageBitmap(albumArtwork.albumArt);
            wheelFinal.setVisibility(View.GONE);
            setImageOnClickListener(vFinal, position, imageView);
        } else {
            String albumArtUrl;
            // Prefers the small thumbnail; the release lookup stores an empty string when the
            // small one is missing, and the large one is used then.
            if (!albumArtwork.smallThumbnailUrl.equals("")) {
                albumArtUrl = albumArtwork.smallThumbnailUrl;
            } else {
                albumArtUrl = albumArtwork.largeThumbnailUrl;
            }

            ImageLoader.getInstance().displayImage(albumArtUrl, imageView, options, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                    super.onLoadingStarted(imageUri, view);
                    wheelFinal.setVisibility(View.VISIBLE);
                    // The image starts fully transparent so onLoadingComplete can fade it in.
                    imageView.setAlpha(0f);
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    super.onLoadingFailed(imageUri, view, failReason);
                    // Removes every entry whose small or large thumbnail is the failed address;
                    // i-- re-checks the index the next entry shifts into, so with three entries
                    // and the middle one failing, i goes back from 1 to 0 and the former third
                    // entry is then checked at index 1.
                    for (int i = 0; i < albumArtworkList.size(); i++) {
                        if (imageUri.equals(albumArtworkList.get(i).smallThumbnailUrl) || imageUri.equals(albumArtworkList.get(i).largeThumbnailUrl)) {
                            albumArtworkList.remove(i--);
                        }
                    }
                    totalLoading--;
                    totalFails++;
                    // Rebuilds the grid only after the last pending load answers, so several
                    // failures cause one refresh: with three loads pending and one failing, the
                    // counters become two and one and nothing happens; after the other two
                    // complete, totalLoading is zero and the grid is redrawn without the failed
                    // entry.
                    if (totalFails > 0 && totalLoading == 0) {
                        notifyDataSetChanged();
                    }
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    super.onLoadingComplete(imageUri, view, loadedImage);
                    // Skips the work when the list has shrunk below this position, for example
                    // after failed loads removed entries.
                    if (loadedImage != null && position < getCount()) {

                        // Storing the bitmap on the entry lets later getView calls show it without
                        // reloading.
                        albumArtwork.albumArt = loadedImage;

                        // Elevation and translationZ exist only from Lollipop on, so older
                        // versions get only the fade.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            vFinal.animate()
                                    .setDuration(300)
                                    .setInterpolator(new DecelerateInterpolator())
                                    .translationZ(7)
                                    .start();

                            // ArgbEvaluator blends each color channel separately; without it ofInt
                            // would step through the raw integers and show unrelated colors in
                            // between.
                            ObjectAnimator animatorBackground = ObjectAnimator.ofInt(vFinal, "BackgroundColor",
                                    context.getResources().getColor(R.color.listItemNotSelected),
                                    context.getResources().getColor(R.color.listItemSelected));
                            animatorBackground.setDuration(300);
                            animatorBackground.setEvaluator(new ArgbEvaluator());
                            animatorBackground.setInterpolator(new DecelerateInterpolator());
                            animatorBackground.start();
                        }

                        //Animate image
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            // The 450 ms delay starts the fade after the 300 ms card animation has
                            // finished.
                            imageView.animate()
                                    .setDuration(300)
                                    .setInterpolator(new DecelerateInterpolator())
                                    .setStartDelay(450)
                                    .translationZ(7)
                                    .alpha(1f)
                                    .start();
                        } else {
                            imageView.animate()
                                    .setDuration(300)
                                    .setInterpolator(new DecelerateInterpolator())
                                    .setStartDelay(450)
                                    .alpha(1f)
                                    .start();
                        }
                        //Animate wheel
                        wheelFinal.animate()
                                .setDuration(300)
                                .alpha(0f)
                                .setListener(new Animator.AnimatorListener() {
                                    @Override
                                    public void onAnimationStart(Animator animation) {

                                    }

                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        // The wheel is hidden only when its fade ends, so it
                                        // disappears smoothly, and GONE also frees its space in
                                        // the item layout.
                                        wheelFinal.setVisibility(View.GONE);
                                    }

                                    @Override
                                    public void onAnimationCancel(Animator animation) {

                                    }

                                    @Override
                                    public void onAnimationRepeat(Animator animation) {

                                    }
                                });

                        // The click listener is attached only after a thumbnail is shown, here or
                        // in the cached branch above.
                        setImageOnClickListener(vFinal, position, imageView);
                    } else {
                        // When no bitmap came back and the list has emptied, the host shows its
                        // empty layout instead of the grid.
                        if (getCount() == 0) {
                            albumArtSearch.findViewById(R.id.albumArtGridView).setVisibility(View.GONE);
                            albumArtSearch.findViewById(R.id.noAlbumArtLayout).setVisibility(View.VISIBLE);
                        }
                    }
                    // Runs for both outcomes of this callback, so every completed load lowers the
                    // pending count here.
                    totalLoading--;

                    if (totalFails > 0 && totalLoading == 0) {
                        notifyDataSetChanged();
                    }
                }
            });
        }

        return v;
    }

    /**
     * Toggles selection: clicking the selected cover lowers it back to elevation 7 and clears
     * selectedArt, clicking any cover while none is selected raises it to 21 and passes it to
     * albumArtSearch, and clicking another cover while one is selected does nothing.
     */
    private void setImageOnClickListener(final View vFinal, final int position, final ImageView imageView) {
        vFinal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectedArt == position) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        vFinal.animate()
                                .setDuration(300)
                                .setInterpolator(new DecelerateInterpolator())
                                .translationZ(7)
                                .start();
                    }

                    selectedArt = -1;
                } else if (selectedArt == -1) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        vFinal.animate()
                                .setDuration(300)
                                .setInterpolator(new DecelerateInterpolator())
                                .translationZ(21)
                                .start();
                    }
                    selectedArt = position;

                    // The paid path downloads the full-size albumArtUrl; the other path saves the
                    // bitmap already on screen.
                    if (MP3ditApplication.isPro) {
                        albumArtSearch.downloadImage(albumArtworkList.get(position).albumArtUrl);
                    } else {
                        albumArtSearch.saveImage(((BitmapDrawable) imageView.getDrawable()).getBitmap());
                    }
                }
            }
        });
    }

    /**
     * Runs one image search off the main thread, adding one entry per result to albumArtworkList,
     * then on the main thread refreshes the grid, hides the progress bar and shows either the grid
     * or the empty layout.
     */
    public class SearchAsyncTask extends AsyncTask <Void,Void,Void> {
        private final String TAG = getClass().getName();
        private final View progressBar;
        private Error mError;
        private String mSearchStr;
        private BingSearchResults mBingSearchResults;
        private int mNumOfResults = 0;

        public SearchAsyncTask (String searchStr, int numOfResults) {
            this.mSearchStr = searchStr;
            mNumOfResults = numOfResults;
            // Looked up here so onPostExecute can hide it; this task does not show it, so it stays
            // as the caller left it.
            progressBar = albumArtSearch.findViewById(R.id.progressBarIndeterminate);
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // A count of zero or less leaves out $top so the service's default number of
                // results comes back, while 10 would append &$top=10.
                String numOfResultsStr = mNumOfResults <= 0 ? "" :  "&$top=" + mNumOfResults;

                // %27 is an encoded single quote and %3A an encoded colon, so the query and the
                // Aspect:Square filter go out as quoted strings; mSearchStr must already be
                // URL-encoded, as both callers do.
                String bingUrl = "https://api.datamarket.azure.com/Bing/Search/v1/Image?Query=%27" + mSearchStr + "%27" + numOfResultsStr + "&ImageFilters=%27Aspect%3ASquare%27&$format=json";

                //Provide your account key here.
                String accountKey = "YOUR_BING_ACCOUNT_KEY";

                // Basic authentication carries Base64 of user:password, and the same key fills
                // both halves here.
                byte[] accountKeyBytes = Base64.encodeBase64((accountKey + ":" + accountKey).getBytes());
                String accountKeyEnc = new String(accountKeyBytes);
                URL url = new URL(bingUrl);
                URLConnection urlConnection = url.openConnection();
                urlConnection.setRequestProperty("Authorization", "Basic " + accountKeyEnc);
                InputStream response = urlConnection.getInputStream();

                String res = readStream(response);
                Gson gson = new GsonBuilder().create();
                // Gson maps the JSON onto BingSearchResults by field name; each result's thumbnail
                // becomes smallThumbnailUrl and its full image albumArtUrl, leaving
                // largeThumbnailUrl unset.
                mBingSearchResults = gson.fromJson(res, BingSearchResults.class);
                // If the response has no results, getResults returns null and the loop throws,
                // which the catch below handles like any other failure.
                for (BingSearchResults.Result result : mBingSearchResults.getResults()) {
                    AlbumArtwork albumArtwork = new AlbumArtwork();
                    albumArtwork.smallThumbnailUrl = result.Thumbnail.MediaUrl;
                    albumArtwork.albumArtUrl = result.MediaUrl;

                    albumArtworkList.add(albumArtwork);
                }

                Log.d(TAG, res);
            } catch (Exception e) {
                e.printStackTrace();
                mError = new Error(e.getMessage(), e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            notifyDataSetChanged();
            progressBar.setVisibility(View.GONE);
            // The list size decides which of the two host layouts is visible, so an empty search
            // ends on the empty layout.
            if (albumArtworkList.size() == 0) {
                albumArtSearch.findViewById(R.id.albumArtGridView).setVisibility(View.GONE);
                albumArtSearch.findViewById(R.id.noAlbumArtLayout).setVisibility(View.VISIBLE);
            } else {
                albumArtSearch.findViewById(R.id.albumArtGridView).setVisibility(View.VISIBLE);
                albumArtSearch.findViewById(R.id.noAlbumArtLayout).setVisibility(View.GONE);
            }
        }

        /**
         * Reads the whole response as text, ending each line with a newline; an IOException
         * mid-read returns what was read so far, and the reader is closed in every case.
         */
        private String readStream(InputStream in) {
            BufferedReader reader = null;
            StringBuilder sb = new StringBuilder();
            try {
                reader = new BufferedReader(new InputStreamReader(in));
                String line;
                while ((line = reader.readLine()) != null) {
                    sb.append(line + "\n");
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            return sb.toString();
        }
    }


    //Class used for searching and populating arraylists with thumbnails and art
    class performMusicBrainzAlbumSearch extends AsyncTask<String, Void, StringBuilder> {
        /**
         * Each release group id is appended to this base to form its cover lookup address.
         */
        private static final String COVER_ARCHIVE_HOST = "http://coverartarchive.org/release-group/";
        private Exception exception;
        private boolean loadNew;
        private View progressBar;

        public performMusicBrainzAlbumSearch() {
            this(false);
        }

        /**
         * Shows the progress bar as soon as the task is created, before any network work starts.
         */
        public performMusicBrainzAlbumSearch(boolean loadNew) {
            this.loadNew = loadNew;
            progressBar = albumArtSearch.findViewById(R.id.progressBarIndeterminate);
            progressBar.setVisibility(View.VISIBLE);
        }

        protected StringBuilder doInBackground(String... urls) {

            // urls[0] is the release listing address passed from the adapter's constructor; any
            // further arguments are ignored.
            return googleImageSearch(urls[0]);
        }

        protected void onPostExecute(StringBuilder sb) {
            // An empty list falls back to the image search with the same names, leaving the
            // progress bar up for that task to hide; otherwise the grid is refreshed and shown.
            if (albumArtworkList.size() == 0) {
                String searchString = URLEncoder.encode(albumArtist + " " + songArtist + " " + albumName + " Album Art");
                new SearchAsyncTask(searchString, 0).execute();
            } else {
                notifyDataSetChanged();
                progressBar.setVisibility(View.GONE);
                albumArtSearch.findViewById(R.id.albumArtGridView).setVisibility(View.VISIBLE);
                albumArtSearch.findViewById(R.id.noAlbumArtLayout).setVisibility(View.GONE);
            }
        }

        /**
         * Fetches the release listing, then for each release fetches its cover archive entry and
         * keeps the first image tagged Front, raising totalLoading for each kept cover because
         * getView will load its thumbnail. Returns the raw listing text, or null when the listing
         * address cannot be built or opened.
         */
        private StringBuilder googleImageSearch(String musicBrainzAlbumsUrl) {
            StringBuilder sb = null;
            try {

                URL url = new URL(musicBrainzAlbumsUrl);
                URLConnection conn = url.openConnection();

                sb = new StringBuilder();

                // Lines are joined without separators, which is enough for JSON parsing.
                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));

                String line = null;
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
                reader.close();
                // The per-release catch handles only IOException, so a JSONException in any
                // release, such as a missing release-group or images key, ends the whole loop
                // while keeping the covers already added.
                try {
                    JSONObject json = new JSONObject(sb.toString());
                    JSONArray releasesArray = json.getJSONArray("releases");
                    for (int i = 0; i < releasesArray.length(); i++) {
                        try { // a release group without a front cover answers 404: skip only that release

                        JSONObject jsonRelease = releasesArray.getJSONObject(i);

                        JSONObject releaseGroup = jsonRelease.getJSONObject("release-group");

                        String releaseGroupId = releaseGroup.getString("id");

                        if (releaseGroupId == null) {
                            releaseGroupId = "";
                        }

                        AlbumArtwork albumArtwork = new AlbumArtwork();

                        albumArtwork.albumArtLookupUrl = COVER_ARCHIVE_HOST + releaseGroupId;

                        StringBuilder stringBuilder = getStringBuilderFromUrl(albumArtwork);

                        // The archive may answer with a redirect of the form "See: <url>"
                        if (stringBuilder.substring(0, 4).equals("See:")) {
                            // Starting at index 5 skips the four characters of See: and the space
                            // after them.
                            String searchRedirect = stringBuilder.substring(5, stringBuilder.length());
                            albumArtwork.albumArtLookupUrl = searchRedirect;
                            stringBuilder = getStringBuilderFromUrl(albumArtwork);
                        }

                        JSONObject coverArchiveRoot = new JSONObject(stringBuilder.toString());

                        JSONArray imagesArray = coverArchiveRoot.getJSONArray("images");

                        boolean foundFront = false;
                        // The !foundFront tests stop both loops at the first image whose types
                        // include Front, so each release adds one cover at most.
                        for (int j = 0; !foundFront && j < imagesArray.length(); j++) {
                            JSONObject currentArt = imagesArray.getJSONObject(j);

                            JSONArray imageTypesArray = currentArt.getJSONArray("types");

                            for (int k = 0; !foundFront && k < imageTypesArray.length(); k++) {
                                if (imageTypesArray.getString(k).equals("Front")) {
                                    foundFront = true;
                                    albumArtwork.albumArtUrl = getImageUrl(currentArt);
                                    albumArtwork.smallThumbnailUrl = getSmallThumbnailUrl(currentArt);
                                    albumArtwork.largeThumbnailUrl = getLargeThumbnailUrl(currentArt);
                                }
                            }
                        }

                        // Releases without a Front image add nothing and leave totalLoading
                        // unchanged.
                        if (foundFront) {
                            albumArtworkList.add(albumArtwork);
                            totalLoading++;
                        }

                        } catch (IOException e) { e.printStackTrace(); }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            } catch (IOException e) {
                e.printStackTrace();
            }
            return sb;
        }

        /**
         * Reads the body at albumArtLookupUrl into one string without line breaks; an IOException,
         * such as from a missing cover, goes to the caller.
         */
        private StringBuilder getStringBuilderFromUrl (AlbumArtwork albumArtwork) throws IOException {
            URL albumSearchUrl = new URL(albumArtwork.albumArtLookupUrl);
            URLConnection albumSearchUrlConnection = albumSearchUrl.openConnection();

            StringBuilder stringBuilder = new StringBuilder();

            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(albumSearchUrlConnection.getInputStream()));
            String albumSearchLine = null;
            while ((albumSearchLine = bufferedReader.readLine()) != null) {
                stringBuilder.append(albumSearchLine);
            }
            bufferedReader.close();
            return stringBuilder;
        }

        /**
         * Each of these getters returns an empty string when its key is missing, and getView takes
         * an empty small thumbnail as the cue to use the large one.
         */
        private String getLargeThumbnailUrl(JSONObject currentArt) {
            String imageURL = "";
            try {
                JSONObject thumbNails = currentArt.getJSONObject("thumbnails");
                imageURL = thumbNails.getString("large");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return imageURL;
        }

        private String getSmallThumbnailUrl(JSONObject currentArt) {
            String imageURL = "";
            try {
                JSONObject thumbNails = currentArt.getJSONObject("thumbnails");
                imageURL = thumbNails.getString("small");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return imageURL;
        }

        private String getImageUrl(JSONObject currentArt) {
            String imageURL = "";
            try {

                imageURL = currentArt.getString("image");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return imageURL;
        }

    }
}
