/*
 * Accepts a file name only when it begins with "DicData"; the directory is ignored.
 */
package com.raldatra;

import java.io.File;
import java.io.FilenameFilter;

public class DicFileFilter implements FilenameFilter {
	@Override
    public boolean accept(File dir, String name) {
		if(name.startsWith("DicData")){
			return true;
		}
		return false;
    }
}
