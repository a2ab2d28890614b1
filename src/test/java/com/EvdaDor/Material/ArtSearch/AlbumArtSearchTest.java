/*
 * Robolectric tests that start the AlbumArtSearch activity with artist and album extras. They
 * check which cover URLs reach its grid, which layouts show, and what ends up in the cache file
 * "image" when a cover or a gallery pick is chosen. The helpers handle the waiting. waitFor polls
 * a condition while idling the main looper. covers waits until both the grid adapter and its child
 * views hold n covers with loaded bitmaps. savedImageWidth waits for the activity to finish with
 * RESULT_OK and then decodes the saved file. The static isPro flag and the ImageLoader singleton
 * outlive each test, so tearDown resets both. The last test runs TagEditorView and then
 * AlbumArtSearch to follow one chosen cover into an MP3's tag.
 */
package com.EvdaDor.Material.ArtSearch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;

import com.EvdaDor.Material.MP3ditApplication;
import com.EvdaDor.Material.MusicFileEditor.TagEditorView;
import com.EvdaDor.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.jaudiotagger.audio.AudioFileIO;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.Callable;

import stubs.artserver.ArtServer;

/** AlbumArtSearch against the album-art stand-in server (stubs/art-catalogue.tsv). */
@RunWith(RobolectricTestRunner.class)
public class AlbumArtSearchTest {

    /**
     * Expected URL prefixes for the two sources. Adapter items are compared as prefix plus image
     * name, so the same name under CAA or under BING tells which source produced a cover.
     */
    private static final String CAA = "http://coverartarchive.org/img/";
    private static final String BING = "https://api.datamarket.azure.com/img/";

    /**
     * Runs once for the whole class, before any test starts an activity that searches.
     */
    @BeforeClass
    public static void startServer() throws Exception {
        ArtServer.ensureRunning();
    }

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * MP3ditApplication.isPro is static and ImageLoader is a singleton, so both would carry over
     * into the next test. Resetting them keeps a pro test from making later tests pro and gives
     * each test a fresh loader.
     */
    @After
    public void tearDown() {
        MP3ditApplication.isPro = false;
        ImageLoader.getInstance().destroy();
    }

    /**
     * Puts the same name in both albumArtist and songArtist. setup() takes the activity through
     * create, start, resume and visible before it is returned.
     */
    static AlbumArtSearch start(String artist, String album) {
        Intent intent = new Intent(Intent.ACTION_MAIN).setClassName("com.EvdaDor", AlbumArtSearch.class.getName())
                .putExtra("albumArtist", artist).putExtra("songArtist", artist).putExtra("albumName", album);
        return Robolectric.buildActivity(AlbumArtSearch.class, intent).setup().get();
    }

    /**
     * Polls every 50 ms for up to 20 seconds. Each failed check first fails the test if the
     * deadline has passed, then idles the main looper so callbacks posted by background loads run
     * before the next check.
     */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        for (long end = System.currentTimeMillis() + 20000; !condition.call(); Thread.sleep(50)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Waits until the grid shows n loaded covers and returns the adapter. */
    static AlbumArtSearchAdapter covers(final AlbumArtSearch activity, final int n) throws Exception {
        final GridView grid = (GridView) activity.findViewById(R.id.albumArtGridView);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                AlbumArtSearchAdapter adapter = (AlbumArtSearchAdapter) grid.getAdapter();
                // Both counts must equal n. The adapter count alone can be right before the grid
                // has created the child views that the tests later click through getChildAt.
                if (adapter.getCount() != n || grid.getChildCount() != n) return false;
                // A cover counts only once its bitmap is set, so an entry whose thumbnail is still
                // loading keeps the wait going.
                for (AlbumArtwork artwork : adapter.albumArtworkList)
                    if (artwork.albumArt == null) return false;
                return true;
            }
        });
        // Checked after the wait: the grid is visible and the no-art layout is gone, so the
        // activity switched to its result view.
        assertEquals(View.VISIBLE, grid.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.noAlbumArtLayout).getVisibility());
        return (AlbumArtSearchAdapter) grid.getAdapter();
    }

    static void waitUntilFinished(final Activity activity) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Both the saved and the cancelled outcomes end with finish(), so this wait serves
                // both.
                return activity.isFinishing();
            }
        });
    }

    /** Waits until the activity finished with RESULT_OK and returns the width of the saved image. */
    static int savedImageWidth(Activity activity) throws Exception {
        waitUntilFinished(activity);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The file is looked up by the fixed name "image" in the activity's cache directory, the
        // same place the tag editor reads it from. Its width tells which picture was saved: 64 for
        // a thumbnail, 128 for a full download, 100 for a gallery pick.
        return BitmapFactory.decodeFile(new File(activity.getCacheDir(), "image").getPath()).getWidth();
    }

    @Test
    public void gridShowsCoversOfTheArtistAndAlbumAndTappingOneSavesIt() throws Exception {
        AlbumArtSearch activity = start("The Testers", "Blue Hours");
        // Blue Hours (Remastered), whose thumbnail fails to load, is dropped from the grid.
        AlbumArtSearchAdapter adapter = covers(activity, 2);
        // Items keep this order: the plain album comes before the live one.
        assertEquals(CAA + "blue-hours.png", adapter.getItem(0).albumArtUrl);
        assertEquals(CAA + "blue-hours-live.png", adapter.getItem(1).albumArtUrl);

        ((GridView) activity.findViewById(R.id.albumArtGridView)).getChildAt(0).performClick();
        // In free mode the tapped tile's 64-pixel thumbnail itself is saved, with no further
        // download.
        assertEquals(64, savedImageWidth(activity)); // the thumbnail shown
    }

    @Test
    public void releaseGroupWithoutFrontCoverIsSkippedAndLaterCoverShown() throws Exception {
        // MusicBrainz lists a release group the archive answers 404 for before one with a cover.
        AlbumArtSearchAdapter adapter = covers(start("Anna Example", "Quiet Songs"), 1);
        // Exactly one cover, so the release group without a front cover adds no entry at all.
        assertEquals(CAA + "quiet-songs.png", adapter.getItem(0).albumArtUrl);
    }

    @Test
    public void queryOperatorInANameIsSearchedAsText() throws Exception {
        // The name contains a colon. A single match on "remix.png" shows it was not taken as a
        // query operator.
        AlbumArtSearchAdapter adapter = covers(start("The Testers", "Re:Mix"), 1);
        assertEquals(CAA + "remix.png", adapter.getItem(0).albumArtUrl);
    }

    @Test
    public void withoutMusicBrainzCoverBingResultsShow() throws Exception {
        AlbumArtSearchAdapter adapter = covers(start("Lost Signal", "Night Drive"), 1);
        // With nothing from the first source, the grid fills from the BING-prefixed result.
        assertEquals(BING + "night-drive.png", adapter.getItem(0).albumArtUrl);
    }

    @Test
    public void noArtAnywhereShowsNoAlbumArtThenCustomSearchFindsCovers() throws Exception {
        final AlbumArtSearch activity = start("Nobody", "Nothing");
        // Waits for the no-art layout instead of covers, because the grid never fills for this
        // pair.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return activity.findViewById(R.id.noAlbumArtLayout).getVisibility() == View.VISIBLE;
            }
        });
        assertEquals(View.GONE, activity.findViewById(R.id.albumArtGridView).getVisibility());

        activity.findViewById(R.id.actionCustomMusicBrainzSearch).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog comes prefilled from the launch extras. The edits then clear the song artist
        // and type the album artist in lower case, and the search is still expected to find the
        // live cover.
        assertEquals("Nobody", ((EditText) dialog.findViewById(R.id.txtSongArtist)).getText().toString());
        ((EditText) dialog.findViewById(R.id.txtSongArtist)).setText("");
        ((EditText) dialog.findViewById(R.id.txtAlbumArtist)).setText("the testers");
        ((EditText) dialog.findViewById(R.id.txtAlbumName)).setText("Blue Hours (Live)");
        // Submitting starts a new search; covers below waits for its single result.
        dialog.findViewById(R.id.saveSearchButton).performClick();

        assertEquals(CAA + "blue-hours-live.png", covers(activity, 1).getItem(0).albumArtUrl);
    }

    @Test
    public void proSearchesBingFirstAndTappingDownloadsTheFullImage() throws Exception {
        // Set before start so the activity sees pro mode from creation; tearDown turns it off
        // again.
        MP3ditApplication.isPro = true;
        AlbumArtSearch activity = start("The Testers", "Blue Hours");
        // In pro mode the one cover shown comes from the BING prefix, not the archive.
        assertEquals(BING + "blue-hours.png", covers(activity, 1).getItem(0).albumArtUrl);
        // The high-quality upgrade layout is hidden for pro users.
        assertEquals(View.GONE, activity.findViewById(R.id.hqAlbumArtLayout).getVisibility());

        ((GridView) activity.findViewById(R.id.albumArtGridView)).getChildAt(0).performClick();
        // 128 is wider than the 64-pixel thumbnail, so the tap downloaded and saved the full
        // image.
        assertEquals(128, savedImageWidth(activity));
    }

    @Test
    public void proDownloadThatFailsIsNotReportedAsSaved() throws Exception {
        MP3ditApplication.isPro = true;
        AlbumArtSearch activity = start("Lost Signal", "Night Drive (Demo)");
        // The second tile is the one whose full download fails.
        assertEquals(BING + "night-drive-demo.png", covers(activity, 2).getItem(1).albumArtUrl);
        ((GridView) activity.findViewById(R.id.albumArtGridView)).getChildAt(1).performClick();
        waitUntilFinished(activity);
        // A failed download ends with RESULT_CANCELED, and no cache file is left behind for the
        // editor to pick up.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertFalse(new File(activity.getCacheDir(), "image").exists());
    }

    @Test
    public void withoutProUpgradeButtonOpensMarketPage() {
        AlbumArtSearch activity = start("Nobody", "Nothing");
        activity.findViewById(R.id.hqAlbumArtButton).performClick();
        // getNextStartedActivity reads the recorded intent without launching anything; free mode
        // sends ACTION_VIEW to the pro app's store page.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse("market://details?id=com.EvdaDor.Pro"), intent.getData());
    }

    @Test
    public void galleryPickIsSaved() throws Exception {
        AlbumArtSearch activity = start("Nobody", "Nothing");
        activity.findViewById(R.id.action_image_gallery).performClick();
        // The gallery button starts a document picker for a result. The test answers it with a
        // file Uri of a sample PNG.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());

        Uri png = Uri.fromFile(new File("stubs/art/quiet-songs.png").getAbsoluteFile());
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(png));
        // Robolectric's MediaStore shadow decodes any Uri as a 100x100 stand-in bitmap.
        assertEquals(100, savedImageWidth(activity));
    }

    @Test
    public void chosenCoverReachesTheFileAfterTheEditorsSave() throws Exception {
        // Works on a copy in the temporary folder so saving tags never changes the sample file.
        File mp3 = new File(tmp.getRoot(), "song.mp3");
        Files.copy(new File("stubs/music/Blue Hours/01 Morning Light.mp3").toPath(), mp3.toPath());
        TagEditorView editor = Robolectric.buildActivity(TagEditorView.class, new Intent().putStringArrayListExtra(
                "songLocList", new ArrayList<>(Collections.singletonList(mp3.getPath())))).setup().get();
        editor.viewFinder.imgAlbumArt.performClick();
        ShadowActivity.IntentForResult started = shadowOf(editor).getNextStartedActivityForResult();
        // Tapping the editor's art starts the search with the artist and album read from the
        // file's tags.
        assertEquals("The Testers", started.intent.getStringExtra("songArtist"));
        assertEquals("Blue Hours", started.intent.getStringExtra("albumName"));

        // Robolectric only records the started intent, so the test launches the search from that
        // intent itself.
        AlbumArtSearch search = Robolectric.buildActivity(AlbumArtSearch.class, started.intent).setup().get();
        covers(search, 2);
        ((GridView) search.findViewById(R.id.albumArtGridView)).getChildAt(1).performClick();
        assertEquals(64, savedImageWidth(search));
        // Reads the bytes before handing control back, so the later check compares the embedded
        // art with exactly what the search wrote.
        byte[] image = Files.readAllBytes(new File(search.getCacheDir(), "image").toPath());

        // The result carries no extras. The editor takes the picture from the shared cache file,
        // not from the returned intent.
        shadowOf(editor).receiveResult(started.intent, Activity.RESULT_OK, new Intent());
        shadowOf(editor).clickMenuItem(R.id.action_save_tags);
        waitUntilFinished(editor);
        // After the save, the first artwork in the MP3's tag matches the cache file byte for byte.
        assertArrayEquals(image, AudioFileIO.read(mp3).getTag().getFirstArtwork().getBinaryData());
    }
}
