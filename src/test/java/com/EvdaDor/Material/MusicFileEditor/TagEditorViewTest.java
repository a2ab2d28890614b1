/*
 * Robolectric tests of TagEditorView, each launched with a songLocList of paths copied into a
 * temporary folder from the stubs/music samples. They check that fields are filled from tags read
 * with jaudiotagger and that spinners appear for fields where the files differ. They also check
 * year validation, the dropping of unreadable files, track numbers set through SongOrderActivity,
 * and album art taken from the cache file. saveAndWait clicks the save menu item and keeps idling
 * until the activity finishes. Only after that do tests reread the tags from disk with tag().
 */
package com.EvdaDor.Material.MusicFileEditor;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.EvdaDor.Material.ArtSearch.AlbumArtSearch;
import com.EvdaDor.Material.SongReorder.SongOrderActivity;
import com.EvdaDor.R;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TagEditorViewTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Keeps the sample's relative path, folder included, under the temporary root and creates
     * missing folders. Files.copy fails if the target already exists, so each sample is copied
     * once per test.
     */
    private String copy(String sample) throws Exception {
        File to = new File(tmp.getRoot(), sample);
        to.getParentFile().mkdirs();
        Files.copy(new File("stubs/music", sample).toPath(), to.toPath());
        return to.getAbsolutePath();
    }

    private static TagEditorView start(String... paths) {
        // setup() runs onCreate, which reads every listed file before the test sees the fields.
        Intent intent = new Intent().putStringArrayListExtra("songLocList", new ArrayList<>(Arrays.asList(paths)));
        return Robolectric.buildActivity(TagEditorView.class, intent).setup().get();
    }

    /**
     * Reads the tag fresh from disk on every call, so it sees what the save actually wrote.
     */
    private static Tag tag(String path) throws Exception {
        return AudioFileIO.read(new File(path)).getTag();
    }

    private static void saveAndWait(Activity activity) throws Exception {
        shadowOf(activity).clickMenuItem(R.id.action_save_tags);
        // Up to 200 rounds of an idle and a 50 ms sleep, about ten seconds. The assertion then
        // makes a save that never finishes fail the test.
        for (int i = 0; i < 200 && !activity.isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(activity.isFinishing());
    }

    @Test
    public void oneFileShowsItsTagsAndSavesChanges() throws Exception {
        String mp3 = copy("Blue Hours/01 Morning Light.mp3");
        TagEditorView editor = start(mp3);
        TagEditViewFinder v = editor.viewFinder;
        assertEquals("Morning Light", v.txtSongName.getText().toString());
        assertEquals("The Testers", v.txtSongArtist.getText().toString());
        assertEquals("2001", v.txtYear.getText().toString());
        assertEquals("1", v.txtSongOrder.getText().toString());
        // With a single file there are no spinners and no song order button.
        assertEquals(View.GONE, v.songArtistSpinner.getVisibility());
        assertEquals(View.GONE, v.btnSongOrder.getVisibility());

        v.txtSongArtist.setText("New Artist");
        v.txtYear.setText("1999");
        v.txtGenre.setText("");
        saveAndWait(editor);

        Tag tag = tag(mp3);
        assertEquals("New Artist", tag.getFirst(FieldKey.ARTIST));
        assertEquals("1999", tag.getFirst(FieldKey.YEAR));
        // A cleared field is written as an empty genre, while the untouched album keeps its value.
        assertEquals("", tag.getFirst(FieldKey.GENRE));
        assertEquals("Blue Hours", tag.getFirst(FieldKey.ALBUM));
        assertEquals("Tags saved", ShadowToast.getTextOfLatestToast());
        // The saved path is handed to the media scanner.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(mp3));
    }

    @Test
    public void twoFilesShowCommonTextAndSpinnerForDifferingValues() throws Exception {
        String mp3 = copy("Blue Hours/01 Morning Light.mp3");
        String flac = copy("Blue Hours/02 Evening Rain.flac");
        AudioFile af = AudioFileIO.read(new File(flac));
        // Changes the FLAC's artist and year on disk before launch, so the two files differ in
        // just those fields.
        af.getTag().setField(FieldKey.ARTIST, "Other Artist");
        af.getTag().setField(FieldKey.YEAR, "2010");
        af.commit();

        TagEditorView editor = start(mp3, flac);
        TagEditViewFinder v = editor.viewFinder;
        assertEquals("Blue Hours", v.txtAlbumTitle.getText().toString());
        // A value shared by both files shows as plain text with no spinner.
        assertEquals(View.GONE, v.albumTitleSpinner.getVisibility());
        assertEquals("", v.txtSongArtist.getText().toString());
        assertEquals(View.VISIBLE, v.songArtistSpinner.getVisibility());
        // Three entries: the keep entry plus the two distinct artists. Index 2 is the FLAC's
        // artist, the second file.
        assertEquals(3, v.songArtistSpinner.getCount());
        // The song name field is hidden for several files, while the order button appears.
        assertEquals(View.GONE, v.songNameView.getVisibility());
        assertEquals(View.VISIBLE, v.btnSongOrder.getVisibility());

        // Picking a value fills the text field; the keep entry empties it again.
        v.songArtistSpinner.setSelection(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Other Artist", v.txtSongArtist.getText().toString());
        v.songArtistSpinner.setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", v.txtSongArtist.getText().toString());

        v.txtAlbumTitle.setText("New Album");
        // Text typed while the spinner stays on the keep entry goes to every file, checked as a number.
        assertEquals(0, v.yearSpinner.getSelectedItemPosition());
        v.txtYear.setText("19x9");
        shadowOf(editor).clickMenuItem(R.id.action_save_tags);
        // The year error blocks the save; the text is then corrected and saved.
        assertNotNull(v.txtYear.getError());
        v.txtYear.setText("1999");
        saveAndWait(editor);

        assertEquals("New Album", tag(mp3).getFirst(FieldKey.ALBUM));
        assertEquals("New Album", tag(flac).getFirst(FieldKey.ALBUM));
        // Artist and title stay per file, because the artist spinner was left on keep with an
        // empty text.
        assertEquals("The Testers", tag(mp3).getFirst(FieldKey.ARTIST));
        assertEquals("Other Artist", tag(flac).getFirst(FieldKey.ARTIST));
        assertEquals("1999", tag(mp3).getFirst(FieldKey.YEAR));
        assertEquals("1999", tag(flac).getFirst(FieldKey.YEAR));
        assertEquals("Morning Light", tag(mp3).getFirst(FieldKey.TITLE));
        assertEquals("2", tag(flac).getFirst(FieldKey.TRACK));
    }

    @Test
    public void nonNumericYearSavesNothing() throws Exception {
        String mp3 = copy("Blue Hours/01 Morning Light.mp3");
        TagEditorView editor = start(mp3);
        editor.viewFinder.txtSongArtist.setText("New Artist");
        editor.viewFinder.txtYear.setText("20x1");
        shadowOf(editor).clickMenuItem(R.id.action_save_tags);
        // Sleeps and idles so a save that did start would have had time to write; the unchanged
        // artist then shows nothing was saved.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();

        assertNotNull(editor.viewFinder.txtYear.getError());
        assertFalse(editor.isFinishing());
        assertEquals("The Testers", tag(mp3).getFirst(FieldKey.ARTIST));
    }

    @Test
    public void unreadablePathIsLeftOut() throws Exception {
        String ogg = copy("Quiet Songs/01 A Quiet Song.ogg");
        File notAudio = tmp.newFile("notes.mp3");
        Files.write(notAudio.toPath(), "not audio".getBytes());

        TagEditorView editor = start(notAudio.getAbsolutePath(), ogg);
        // The toast names the rejected path, and the OGG becomes the only file edited.
        assertTrue(ShadowToast.getTextOfLatestToast().contains(notAudio.getAbsolutePath()));
        assertEquals(1, editor.musicFiles.size());
        assertEquals("Anna Example", editor.viewFinder.txtSongArtist.getText().toString());
        assertFalse(editor.isFinishing());

        // When every path is unreadable, the editor finishes right away.
        assertTrue(start(notAudio.getAbsolutePath()).isFinishing());
    }

    @Test
    public void confirmedSongOrderWritesTrackNumbers() throws Exception {
        String mp3 = copy("Blue Hours/01 Morning Light.mp3");
        String flac = copy("Blue Hours/02 Evening Rain.flac");
        TagEditorView editor = start(mp3, flac);
        editor.viewFinder.btnSongOrder.performClick();

        ShadowActivity.IntentForResult started = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(SongOrderActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(Arrays.asList(mp3, flac), started.intent.getStringArrayListExtra("songFileDir"));
        assertEquals(Arrays.asList("Morning Light", "Evening Rain"), started.intent.getStringArrayListExtra("songNamesList"));
        // Paths, titles and track numbers go to SongOrderActivity as parallel lists in the same
        // order.
        assertEquals(Arrays.asList("1", "2"), started.intent.getStringArrayListExtra("songNumbersList"));

        Intent result = new Intent().putStringArrayListExtra("songListOrdered", new ArrayList<>(Arrays.asList(flac, mp3)));
        // Returns the files in reverse order. After saving, the track numbers follow that order:
        // FLAC 1, MP3 2.
        shadowOf(editor).receiveResult(started.intent, Activity.RESULT_OK, result);
        saveAndWait(editor);

        assertEquals("2", tag(mp3).getFirst(FieldKey.TRACK));
        assertEquals("1", tag(flac).getFirst(FieldKey.TRACK));
    }

    @Test
    public void chosenAlbumArtIsEmbeddedOnSave() throws Exception {
        String untagged = copy("Misc/untitled.mp3");
        // The expected bytes come from the FLAC's embedded artwork, so they are real image data.
        byte[] png = tag(copy("Blue Hours/02 Evening Rain.flac")).getFirstArtwork().getBinaryData();
        TagEditorView editor = start(untagged);
        editor.viewFinder.txtAlbumTitle.setText("Some Album");
        editor.viewFinder.imgAlbumArt.performClick();

        ShadowActivity.IntentForResult started = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(AlbumArtSearch.class.getName(), started.intent.getComponent().getClassName());
        assertEquals("Some Album", started.intent.getStringExtra("albumName"));
        assertEquals("", started.intent.getStringExtra("songArtist"));
        // An untagged file sends empty artist extras rather than leaving them out.
        assertEquals("", started.intent.getStringExtra("albumArtist"));

        // Writes the picture where AlbumArtSearch would have saved it, then returns RESULT_OK with
        // an empty intent, which sets saveAlbumArt.
        Files.write(new File(editor.getCacheDir(), "image").toPath(), png);
        shadowOf(editor).receiveResult(started.intent, Activity.RESULT_OK, new Intent());
        assertTrue(editor.saveAlbumArt);
        saveAndWait(editor);

        Tag tag = tag(untagged);
        assertEquals("Some Album", tag.getFirst(FieldKey.ALBUM));
        // The embedded artwork equals the bytes written to the cache file.
        assertArrayEquals(png, tag.getFirstArtwork().getBinaryData());
    }
}
