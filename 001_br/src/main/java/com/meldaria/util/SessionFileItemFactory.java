package com.meldaria.util;

import java.io.IOException;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;

/**
 * Returns FileItem that will hold the file in memory if it's size is less than 10K 
 * or will hold to a temporary file in the viewer temporary directory. 
 * 
 *
 */

public class SessionFileItemFactory extends DiskFileItemFactory {

	public FileItem createItem(String fieldName, String contentType, boolean isFormField, String fileName) {
		if (isFormField) {
			return super.createItem(fieldName, contentType, isFormField, fileName);
		}
		try {
			return SessionFile.createSessionFile(fileName, contentType, null);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}
}
