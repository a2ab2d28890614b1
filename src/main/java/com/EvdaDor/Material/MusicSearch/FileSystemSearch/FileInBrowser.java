package com.EvdaDor.Material.MusicSearch.FileSystemSearch;

import java.io.File;

public class FileInBrowser {  // marks all the diff types of files that the user will see
	public String fileFolderName;				// can either be the filename or the directory name
	/**
	 * Always compared against int literals, which unboxes it; a null type would throw.
	 */
	public Integer type;		// 0 for a directory, 1 for an audio file
	public File f;				// keep the original reference
	
	public FileInBrowser(String name, Integer type, File f) {
		this.fileFolderName = name;
		this.type = type;
		this.f = f;
	}
}
