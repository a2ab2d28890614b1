/*
 * Shows a browsable list of folders and media files from device storage, with a breadcrumb of the
 * current path, and passes the selected files to the tag editor. On each resume it either builds
 * the list from the storage root, creating the FileArrayAdapter and binding it to the list view,
 * or asks the existing adapter to reload its current folder. From then on the adapter holds the
 * current and last directory and the selection set. The edit action checks that the first selected
 * entry still exists, then starts the editor with the paths of the selected files, skipping
 * folders; otherwise it shows an error dialog that closes the activity. Bitmaps held by the
 * adapter are released in onStop and onDestroy.
 */
package com.EvdaDor.Material.MusicSearch.FileSystemSearch;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.EvdaDor.Material.MainFragmentActivity;
import com.EvdaDor.Material.MusicFileEditor.TagEditorView;
import com.EvdaDor.Material.MusicSearch.FragmentList;
import com.EvdaDor.R;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;

public class FileListFragment extends FragmentList {
    public FileArrayAdapter fileArrayAdapter;
    public TextView breadcrumb;
    private ArrayList<FileInBrowser> files = new ArrayList<>();
    private String lastDirectory = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_song_list, container, false);
    }

    @Override
    public void filter(String filterBy) {
        fileArrayAdapter.setupGetFilter("songName");
        fileArrayAdapter.getFilter().filter(filterBy);
    }

    @Override
    public boolean isListEmpty() {
        // Empty means nothing is selected, not that the folder has no entries.
        return fileArrayAdapter.selected.isEmpty();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (fileArrayAdapter != null) {
            // Guarded because the adapter is only created by the first onResume.
            fileArrayAdapter.recycleBitmaps();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(fileArrayAdapter != null) {
            fileArrayAdapter.recycleOnDestroy();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        MainFragmentActivity mainFragmentActivity = ((MainFragmentActivity)getActivity());
 
        // The search action view is collapsed whenever a search view exists, so the list opens
        // without an expanded search field.
        if(mainFragmentActivity.searchView != null){
            mainFragmentActivity.menuItem.collapseActionView();
        }
        // The breadcrumb is part of the activity layout, not this fragment's view, so it is looked
        // up again on each resume.
        breadcrumb = (TextView)getActivity().findViewById(R.id.breadcrumb);
        breadcrumb.setVisibility(View.VISIBLE);
        refreshFileList();
    }
    private void loadRoot() {
        File sd;
        // First load: start at the external storage directory and store its parent in the
        // activity's parentFolder; setting lastDirectory to "/" marks that the root has been
        // loaded.
        if(lastDirectory.equals("")){
            sd = new File(Environment.getExternalStorageDirectory().getAbsolutePath());
            ((MainFragmentActivity)getActivity()).parentFolder = sd.getParentFile();
            lastDirectory = "/";
        } else {
            // Otherwise resume from the directory the adapter last recorded.
            lastDirectory = fileArrayAdapter.lastDirectory;
            sd = new File(lastDirectory);
        }
        breadcrumb.setText(sd.getAbsolutePath());

        FileFilter filterDirectoriesOnly = new  FileFilter() {
            @Override
            public boolean accept(File file) {
                // The extension is the text after the last dot, lowercased: "Track.FLAC" gives
                // "flac" and is accepted, while a name without a dot, such as "notes", yields the
                // whole name and is rejected unless it is a folder.
                String[] filenameArray = file.getName().split("\\.");
                String extension = filenameArray[filenameArray.length-1];
                extension = extension.toLowerCase();

                return file.isDirectory() || extension.equals("mp3") || extension.equals("asf") || extension.equals("wmv") ||
                        extension.equals("wma") || extension.equals("flac") || extension.equals("mp4") ||
                        extension.equals("m4a") || extension.equals("m4p") || extension.equals("m4r") || extension.equals("m4v") ||
                        extension.equals("aac") || extension.equals("ogg") || extension.equals("ogv") || extension.equals("oga") ||
                        extension.equals("ogx") || extension.equals("spx") || extension.equals("opus");
            }
        };

        // No sorting is done here, so entries appear in the order listFiles returns, which is
        // unspecified.
        File[] sdDirectories = sd.listFiles(filterDirectoriesOnly);
        // Null when the folder can't be read (storage unmounted, no permission): nothing is listed.
        if (sdDirectories == null)
            sdDirectories = new File[0];
        ArrayList<FileInBrowser> files = new ArrayList<>();
        for (File f : sdDirectories) {
            // Type 0 marks a folder and 1 a file; manyItems relies on this to skip folders.
            files.add(new FileInBrowser(f.getName(), f.isDirectory()?0:1, f));
        }
        // The first call creates the adapter and attaches it to songListView; later calls keep the
        // same adapter and replace its contents.
        if (fileArrayAdapter == null) {
            fileArrayAdapter = new FileArrayAdapter(getActivity(), R.layout.song_item, files, this);
            ListView listView = (ListView) getActivity().findViewById(R.id.songListView);
            listView.setAdapter(fileArrayAdapter);
        } else {
            fileArrayAdapter.clear();
            for(FileInBrowser f : files){
                fileArrayAdapter.add(f);
            }
        }
    }
    private void refreshFileList() {
        // Only the first resume loads the root; later resumes clear the selection and reload the
        // adapter's current folder, so returning from the editor starts with nothing selected.
        if(fileArrayAdapter == null) {
            loadRoot();
        } else {
            fileArrayAdapter.selected.clear();
            fileArrayAdapter.loadFolder(new File(fileArrayAdapter.currentDirectory));
        }
    }
    /**
     * Collects absolute paths of selected entries of type 1 only; if just folders were selected
     * the list is empty, and the editor is still started with it.
     */
    void manyItems() {
        Intent intent = new Intent(getActivity(), TagEditorView.class);
        ArrayList<String> locList = new ArrayList<>();
        for (FileInBrowser file : fileArrayAdapter.selected) {
            if(file.type==1){
                locList.add(file.f.getAbsolutePath());
            }
        }
        intent.putStringArrayListExtra("songLocList", locList);
        getActivity().startActivity(intent);
    }

    @Override
    protected void onClickEdit() {
        if (fileArrayAdapter.selected.size() >= 1) {
            // The Runnable is invoked directly with run(), so backgroundEdit executes
            // synchronously on the calling thread.
            new Runnable() {
                @Override
                public void run() {
                    backgroundEdit();
                }
            }.run();
        } else {
            Toast t = Toast.makeText(getActivity(), "Select a Song", Toast.LENGTH_SHORT);
            t.show();
        }
    }

    private void backgroundEdit() {
        // Only the first selected entry is checked; if it no longer exists, the whole edit is
        // refused with the dialog below.
        File file = new File(fileArrayAdapter.selected.get(0).f.getAbsolutePath());
        boolean exists = file.exists();
        if (exists) {
            manyItems();
        } else {
            View textEntryView = LayoutInflater.from(getActivity()).inflate(R.layout.read_error_dialog, null);
            if(textEntryView!=null){
                // KitKat gets its own message text; every other version shows the storage-mounted
                // message.
                if(Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT){
                    ((TextView) textEntryView.findViewById(R.id.lblAlertText)).setText(getActivity().getString(R.string.kitKatSD));
                }else{
                    ((TextView) textEntryView.findViewById(R.id.lblAlertText)).setText(getActivity().getString(R.string.sdMounted));
                }
            }
            new AlertDialog.Builder(getActivity())
                    .setTitle("Error")
                    .setIcon(android.R.drawable.ic_delete)
                    .setView(textEntryView)
                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Confirming the error closes the whole host activity, not just the
                            // dialog.
                            getActivity().finish();
                        }
                    })
                    .create()
                    .show();
        }
    }
}
