/*
 * Keeps decoded images as JPEG files in one directory and tracks their file names in an in-memory
 * list. The constructor creates the directory and lists the files already in it, so contains and
 * get check that list before touching the disk. put decodes or scales the stream, writes the file,
 * then lists the name. remove only drops the name and leaves the file in place. After destroy the
 * list is null, and contains, get and remove act as if the cache were empty.
 */
package it.evletec.android;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import calnetix.Utils;

public class BitmapsCache {
	private String mPath;
	private Vector<String> mList = null;

	public BitmapsCache(String _path) {
		super();
		mPath = _path;
		mList = new Vector<String>();
		File dir = new File(mPath);
		dir.mkdirs();
		loadNames();
	}
	
	/**
	 * Leaves the list empty when the path is missing or is not a directory.
	 */
	private void loadNames () {
		File f = new File(mPath);
		if(!f.exists() || !f.isDirectory()) {
			return;
		}
		String[] list = f.list();
		for(String tmp : list) {
			if (mList != null){
				mList.add(tmp);
			}
		}
	}
	
	public void destroy () {
		if (mList != null){
			mList.removeAllElements();
		}
		mList = null;
	}
	
	public boolean contains(String name) {
		if (mList != null && name != null) {
			return mList.contains(name);
		}
		else {
			return false;
		}
	}
	
	/**
	 * Returns null when the name is unlisted or its file has gone. Each call decodes a fresh
	 * full-size bitmap.
	 */
	public Bitmap get(String name) {
		Bitmap bitmap = null;
		if (mList != null && mList.contains(name)) {
			File f = new File(mPath, name);
			if (f != null && f.exists()) {
				bitmap = BitmapFactory.decodeFile(f.getAbsolutePath());
			}
		}
		return bitmap;
	}

	public void put(String name, InputStream is, int thumbWidth, int thumbHeight) {
		Bitmap bitmap = null;
		// Width and height both -1 mean keep the original size; any other pair asks for a scaled
		// thumbnail.
		if(thumbHeight == -1 && thumbWidth == -1) {
			byte[] resultBytes = Utils.convertInputStreamToByteArray(is);
			bitmap = BitmapFactory.decodeByteArray(resultBytes, 0, resultBytes.length);
			resultBytes = null;
		}
		else {
			bitmap = Utils.scaleBitmapToThumb(is, null, thumbWidth, thumbHeight);
		}
		if (bitmap != null) {			
			boolean written = writeBitmapToSD(name, bitmap);
			bitmap.recycle();
			// Listed once, and only when its file could be written.
			if (written && !mList.contains(name))
				mList.add(name);
		}
	}
	
	public void remove(String name) {
		if (mList != null && name != null) {			
			mList.remove(name);
		}
	}
	
	
	
	private boolean writeBitmapToSD(String filename, Bitmap bitmap) {
		if (bitmap == null || filename == null){
			return false;
		}
		File f = new File ( mPath, filename);
		if (f.exists()){				
			f.delete();
		}
		if (f == null || f.exists()){
			return false;
		}
		FileOutputStream out;
		try {
			out = new FileOutputStream(f);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return false;
		}
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
		bitmap.recycle();
		try {
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return true;
	}
}
