/*
 * Robolectric tests of MainFragmentActivity on a tall 360x1000 dp screen, so every row of the
 * sample library fits on screen. They cover the song, album and folder lists built from files on
 * external storage, row selection, and the floating edit button that hands the selected paths to
 * TagEditorView. They also cover search filtering, the storage permission flow and the drawer.
 * launch calls StartApp.host(true) before building the activity. texts reads one text view from
 * each visible row after idling, and click finds a row by that text and clicks it. showList picks
 * a drawer entry by position (1 albums, 2 folders), and edit presses the button and returns the
 * songLocList extra of the intent it started.
 */
package com.EvdaDor.Material;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.EvdaDor.Material.MusicFileEditor.TagEditorView;
import com.EvdaDor.R;
import com.EvdaDor.StartApp;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1000dp")
public class MainFragmentActivityTest {

    @After
    public void tearDown() {
        ImageLoader.getInstance().destroy();
    }

    private static MainFragmentActivity launch() throws Exception {
        // launch passes true. The permission test passes false and then sees the activity request
        // storage access before showing any songs.
        StartApp.host(true);
        MainFragmentActivity activity = Robolectric.buildActivity(MainFragmentActivity.class)
                .setup().visible().get();
        StartApp.idle(100);
        return activity;
    }

    private static String music(String path) {
        // Builds the absolute path the way the activity reports it: storage root, a slash, then
        // the relative path. Expected lists can then compare plain strings.
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + path;
    }

    private static List<String> texts(ListView list, int textId) throws Exception {
        // Idles first so pending adapter updates are laid out. Only existing child views are read,
        // which is why the class asks for a screen tall enough that no row is off screen.
        StartApp.idle(100);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            texts.add(((TextView) list.getChildAt(i).findViewById(textId)).getText().toString());
        return texts;
    }

    private static void click(ListView list, int textId, String text) throws Exception {
        // indexOf gives -1 when the text is absent; the assertion turns that into a named failure
        // instead of a null child below.
        int index = texts(list, textId).indexOf(text);
        assertTrue(text + " not shown", index >= 0);
        list.getChildAt(index).performClick();
        StartApp.idle(300);
    }

    private static void showList(MainFragmentActivity activity, int position) throws Exception {
        ListView drawerList = (ListView) activity.findViewById(R.id.drawerList);
        // The position doubles as the item id for the drawer click.
        drawerList.performItemClick(drawerList.getChildAt(position), position, position);
        StartApp.idle(300);
    }

    private static List<String> edit(MainFragmentActivity activity) {
        // The button must be showing before the click, so edit fails when nothing is selected.
        assertFalse(activity.floatingActionButton.isHidden());
        activity.floatingActionButton.performClick();
        // The intent is only recorded; TagEditorView is not actually launched.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(TagEditorView.class.getName(), intent.getComponent().getClassName());
        return intent.getStringArrayListExtra("songLocList");
    }

    /** Idles and draws the window a few times: the drawer moves only when it is drawn. */
    private static void frames(Activity activity) throws Exception {
        View decor = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's size, which is only non-zero because launch made the
        // activity visible and laid it out. createBitmap rejects a zero width.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        // Twenty rounds of a 50 ms idle followed by a draw give the drawer about a second of
        // animation.
        for (int i = 0; i < 20; i++) {
            StartApp.idle(50);
            decor.draw(new Canvas(bitmap));
        }
    }

    private static List<String> waitForTexts(ListView list, int textId, List<String> expected) throws Exception {
        List<String> texts = texts(list, textId);
        // Retries up to 40 times, and each texts call idles 100 ms, so the filter gets about four
        // seconds. It returns the last reading so a failed assertEquals shows the rows actually
        // present.
        for (int i = 0; i < 40 && !texts.equals(expected); i++)
            texts = texts(list, textId);
        return texts;
    }

    @Test
    public void songListShowsSongsByTitleAndEditsTheSelectedOnes() throws Exception {
        MainFragmentActivity activity = launch();
        ListView list = (ListView) activity.findViewById(R.id.songListView);
        assertEquals(Arrays.asList("A Quiet Song", "Evening Rain", "Lullaby", "Morning Light", "untitled"),
                texts(list, R.id.txtlstSongTitle));
        // Every row gets its album's art or the blank art, also the second song of an album.
        int withArt = 0;
        // Up to 60 rounds of a 50 ms sleep and a 50 ms idle. The count is rebuilt from scratch
        // each round until all five rows have a drawable.
        for (int tries = 0; tries < 60 && withArt < 5; tries++) {
            Thread.sleep(50);
            StartApp.idle(50);
            withArt = 0;
            for (int i = 0; i < list.getChildCount(); i++)
                if (((ImageView) list.getChildAt(i).findViewById(R.id.albumImage)).getDrawable() != null)
                    withArt++;
        }
        assertEquals(5, withArt);
        // With no row selected, the edit button stays hidden.
        assertTrue(activity.floatingActionButton.isHidden());

        click(list, R.id.txtlstSongTitle, "Lullaby");
        click(list, R.id.txtlstSongTitle, "Evening Rain");

        // Paths come back in click order, not list order: Lullaby was clicked first although
        // Evening Rain is listed above it.
        assertEquals(Arrays.asList(music("Quiet Songs/02 Lullaby.mp3"), music("Blue Hours/02 Evening Rain.flac")),
                edit(activity));
    }

    @Test
    public void albumListGivesOneRowPerAlbumAndEditsItsSongsInTrackOrder() throws Exception {
        MainFragmentActivity activity = launch();
        showList(activity, 1);
        ListView list = (ListView) activity.findViewById(R.id.albumListView);
        assertEquals(Arrays.asList("Blue Hours", "Misc", "Quiet Songs"), texts(list, R.id.txtlstAlbumTitle));
        // The count label is always "N Songs", including "1 Songs".
        assertEquals(Arrays.asList("2 Songs", "1 Songs", "2 Songs"), texts(list, R.id.txtlstSongCount));
        // Blue Hours' embedded art shows, fully opaque once faded in.
        ImageView art = (ImageView) list.getChildAt(0).findViewById(R.id.albumImage);
        // Waits for the drawable to appear, then idles another 300 ms so the fade-in has ended
        // before the alpha checks.
        for (int tries = 0; tries < 60 && art.getDrawable() == null; tries++) {
            Thread.sleep(50);
            StartApp.idle(50);
        }
        StartApp.idle(300);
        assertTrue(art.getDrawable() != null && art.getImageAlpha() == 255 && art.getAlpha() == 1f);

        // The song list's edit button is gone: one on screen.
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        int buttons = 0;
        // Only direct children of the content root are counted.
        for (int i = 0; i < content.getChildCount(); i++)
            if (content.getChildAt(i) instanceof FloatingActionButton)
                buttons++;
        assertEquals(1, buttons);

        click(list, R.id.txtlstAlbumTitle, "Blue Hours");
        // One album row expands to its songs in track order, 01 before 02.
        assertEquals(Arrays.asList(music("Blue Hours/01 Morning Light.mp3"), music("Blue Hours/02 Evening Rain.flac")),
                edit(activity));
    }

    @Test
    @Config(qualifiers = "+xhdpi")
    public void selectedSongAndAlbumRowsAreRaisedByOneDp() throws Exception {
        MainFragmentActivity activity = launch();
        ListView songs = (ListView) activity.findViewById(R.id.songListView);
        click(songs, R.id.txtlstSongTitle, "Lullaby");
        // At xhdpi one dp is two pixels, so a 1 dp raise reads as 2. Lullaby is the third row,
        // index 2.
        assertEquals(2f, songs.getChildAt(2).findViewById(R.id.songRoot).getTranslationZ(), 0f);

        showList(activity, 1);
        ListView albums = (ListView) activity.findViewById(R.id.albumListView);
        click(albums, R.id.txtlstAlbumTitle, "Blue Hours");
        // Blue Hours is the first album row.
        assertEquals(2f, albums.getChildAt(0).findViewById(R.id.albumRoot).getTranslationZ(), 0f);
    }

    @Test
    public void editingFilesThatAreGoneShowsTheErrorInsteadOfTheEditor() throws Exception {
        MainFragmentActivity activity = launch();
        click((ListView) activity.findViewById(R.id.songListView), R.id.txtlstSongTitle, "Lullaby");
        // The file is deleted after it was selected but before the button is pressed. One missing
        // song selected from the song list gives the sdMounted dialog and starts no editor.
        assertTrue(new File(music("Quiet Songs/02 Lullaby.mp3")).delete());
        activity.floatingActionButton.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.sdMounted),
                ((TextView) dialog.findViewById(R.id.lblAlertText)).getText().toString());
        assertNull(shadowOf(activity).getNextStartedActivity());

        showList(activity, 1);
        click((ListView) activity.findViewById(R.id.albumListView), R.id.txtlstAlbumTitle, "Blue Hours");
        // When every song of the selected album is gone, the response is a toast instead of the
        // dialog, and again no editor starts.
        assertTrue(new File(music("Blue Hours/01 Morning Light.mp3")).delete());
        assertTrue(new File(music("Blue Hours/02 Evening Rain.flac")).delete());
        activity.floatingActionButton.performClick();
        assertEquals("Songs could not be loaded", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void folderListOpensFoldersGoesUpOnBackAndEditsSelectedFiles() throws Exception {
        MainFragmentActivity activity = launch();
        showList(activity, 2);
        // The search menu item is hidden while the folder list shows.
        assertFalse(activity.menuItem.isVisible());
        TextView breadcrumb = (TextView) activity.findViewById(R.id.breadcrumb);
        ListView list = (ListView) activity.findViewById(R.id.songListView);
        String root = Environment.getExternalStorageDirectory().getAbsolutePath();
        // The breadcrumb starts at the storage root.
        assertEquals(root, breadcrumb.getText().toString());

        click(list, R.id.txtlstSongTitle, "Blue Hours");
        assertEquals(music("Blue Hours"), breadcrumb.getText().toString());
        click(list, R.id.txtlstSongTitle, "02 Evening Rain.flac");
        // Back inside a subfolder goes up one level instead of finishing the activity.
        activity.onBackPressed();
        StartApp.idle(100);
        assertEquals(root, breadcrumb.getText().toString());
        assertFalse(activity.isFinishing());

        click(list, R.id.txtlstSongTitle, "Quiet Songs");
        click(list, R.id.txtlstSongTitle, "02 Lullaby.mp3");
        // The selection survives moving between folders: the file picked in Blue Hours is still
        // returned, ahead of the one picked later in Quiet Songs.
        assertEquals(Arrays.asList(music("Blue Hours/02 Evening Rain.flac"), music("Quiet Songs/02 Lullaby.mp3")),
                edit(activity));
    }

    @Test
    public void folderListOfStorageThatCannotBeReadIsEmpty() throws Exception {
        MainFragmentActivity activity = launch();
        File storage = Environment.getExternalStorageDirectory();
        // Renaming the storage directory leaves its path missing. The folder list then has zero
        // rows instead of failing.
        assertTrue(storage.renameTo(new File(storage.getPath() + "-unmounted")));
        showList(activity, 2);
        assertEquals(0, ((ListView) activity.findViewById(R.id.songListView)).getAdapter().getCount());
    }

    @Test
    public void searchFiltersSongsAndAlbumsByPrefix() throws Exception {
        MainFragmentActivity activity = launch();
        activity.menuItem.expandActionView();
        // Passing false for submit means filtering runs on the text change alone. Only a title
        // that begins with l matches, so Morning Light is dropped even though one of its words
        // starts with L.
        activity.searchView.setQuery("l", false);
        ListView songs = (ListView) activity.findViewById(R.id.songListView);
        assertEquals(Arrays.asList("Lullaby"),
                waitForTexts(songs, R.id.txtlstSongTitle, Arrays.asList("Lullaby")));

        showList(activity, 1);
        assertTrue(activity.menuItem.isVisible());
        activity.menuItem.expandActionView();
        // The lower-case "q" still matches "Quiet Songs".
        activity.searchView.setQuery("q", false);
        ListView albums = (ListView) activity.findViewById(R.id.albumListView);
        assertEquals(Arrays.asList("Quiet Songs"),
                waitForTexts(albums, R.id.txtlstAlbumTitle, Arrays.asList("Quiet Songs")));
    }

    @Test
    public void deniedForGoodShowsSettingsDialogAndGrantedInSettingsShowsSongs() throws Exception {
        StartApp.host(false);
        MainFragmentActivity activity = Robolectric.buildActivity(MainFragmentActivity.class)
                .setup().visible().get();
        String[] perms = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertEquals(Arrays.asList(Manifest.permission.READ_EXTERNAL_STORAGE), Arrays.asList(perms));

        // Calls the callback directly with a denial. The activity answers with a dialog whose
        // primary button opens this package's application details settings for a result.
        activity.onRequestPermissionsResult(PermissionsHelper.PERMISSIONS_REQUEST_CODE, perms,
                new int[]{PackageManager.PERMISSION_DENIED});
        StartApp.idle(100);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.dialog_button_primary).performClick();
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.EvdaDor", settings.getDataString());

        // The grant is made first. The settings screen then returns RESULT_CANCELED with no data,
        // yet the dialog closes and all five songs load, so the result code does not decide this.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_CANCELED, null);
        StartApp.idle(300);
        assertFalse(dialog.isShowing());
        ListView list = (ListView) activity.findViewById(R.id.songListView);
        assertEquals(5, texts(list, R.id.txtlstSongTitle).size());
    }

    @Test
    public void drawerHidesTheEditButtonAndBackClosesItBeforeLeaving() throws Exception {
        MainFragmentActivity activity = launch();
        click((ListView) activity.findViewById(R.id.songListView), R.id.txtlstSongTitle, "Lullaby");
        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawerLayout);
        drawer.openDrawer(GravityCompat.START);
        frames(activity);
        // The drawer being open hides the edit button, even though a song is selected.
        assertTrue(activity.isDrawerOpen);
        assertTrue(activity.floatingActionButton.isHidden());

        // The first back press only closes the drawer and brings the button back; the second one
        // finishes the activity.
        activity.onBackPressed();
        frames(activity);
        assertFalse(activity.isDrawerOpen);
        assertFalse(activity.floatingActionButton.isHidden());
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
