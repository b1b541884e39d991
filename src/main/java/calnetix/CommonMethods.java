/*
 * Static helpers for two jobs: downloading thumbnails over HTTP into a BitmapsCache and reading
 * them back by name, and saving or loading Java-serialized objects in the folders defined in
 * CommonConstantsAndPaths. getBitmap only returns what loadBitmap has already put in the cache
 * under the same name, and hasBitmap checks for it. serializeObject writes one object per file,
 * and the two unserialize methods read such files back, returning null rather than throwing when
 * the folder or file is missing or cannot be read. Every error path here is printed and swallowed,
 * so callers learn about failure only through null results or a cache that stays unchanged.
 */
package calnetix;

import android.graphics.Bitmap;
import android.net.Uri;

import it.evletec.android.BitmapsCache;
import it.evletec.android.myvideo.MyVideoInfo;
import it.evletec.android.rssfeeds.QuestionsFeedObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.Vector;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class CommonMethods
{

	/**
	 * Never downloads anything: returns the cached bitmap for the name, or null when loadBitmap
	 * has not stored one.
	 */
	public static Bitmap getBitmap(BitmapsCache aCache, String aThumbName)
	{
		if (aCache.contains(aThumbName)) 
		{
			return aCache.get(aThumbName);
		}
		return null;
	}
	
	/**
	 * Downloads synchronously on the calling thread using the client from
	 * Utils.getHttpClientInstance, so it blocks until the body is read and belongs off the UI
	 * thread. Spaces in the URL become %20 (a b.jpg becomes a%20b.jpg); no other characters are
	 * escaped. On any handled failure the cache is left unchanged, which callers can detect with
	 * hasBitmap.
	 */
	public static void loadBitmap(BitmapsCache aCache, String aThumbName, String aThumbUrl,int thumbWidth,int thumbHeight)
	{
		DefaultHttpClient mHttpClient = Utils.getHttpClientInstance();
		// Change url if contains spaces
		aThumbUrl = aThumbUrl.replace(" ","%20");
		
		Uri mUri = Uri.parse(aThumbUrl);

		try 
		{
			HttpGet lHttpRequest = new HttpGet();
			lHttpRequest.setURI(URI.create(mUri.toString()));
			HttpResponse mResponse = mHttpClient.execute(lHttpRequest);
			// Only a 200 response is stored; any other status aborts the request instead of
			// reading its body.
			if (mResponse.getStatusLine().getStatusCode() == HttpURLConnection.HTTP_OK) 
			{
				InputStream temp = mResponse.getEntity().getContent();
				if (temp != null) 
				{
					// Associate input stream to thumbName
					aCache.put(aThumbName, temp,thumbWidth,thumbHeight);
				}
				
				temp.close();			   
			}
			else
				lHttpRequest.abort();
		} 
		catch (ClientProtocolException e) 
		{
			e.printStackTrace();
		} catch (IOException e) 
		{
		  e.printStackTrace();
		}
		catch (IllegalStateException e)
		{
		  e.printStackTrace();
		}
	}
	
	public static boolean hasBitmap(BitmapsCache aCache, String aBmpName)
	{
		return aCache.contains(aBmpName);
	}
		
	/**
	 * Reads one object with ObjectInputStream from myRecordedVideoInfoPath plus the given name and
	 * casts it to MyVideoInfo. It returns null when the folder is missing, the file is missing,
	 * the stream is corrupt, an I/O error occurs or the class cannot be found; a file holding some
	 * other type throws ClassCastException out of the method.
	 */
	public static MyVideoInfo unserializeMyVideoInfo(String myVideoInfoName)
	{
		MyVideoInfo myVideoInfo;
		
		File mInterviewFolder = new File(CommonConstantsAndPaths.myRecordedVideoInfoPath);
		if(mInterviewFolder.exists())
		{
			File serFileFullPath = new File(mInterviewFolder,myVideoInfoName);
			
			try
			{
				FileInputStream fis = new FileInputStream(serFileFullPath);
				// The inner finally closes the file stream even when readObject throws; the outer
				// catches then turn the failure into a null result.
				try
				{
					ObjectInputStream in = new ObjectInputStream(fis);		
					myVideoInfo = (MyVideoInfo) in.readObject();
					in.close();
				}
				finally
				{
					fis.close();
				}
			}
				catch(FileNotFoundException fnfe)
				{
					myVideoInfo =null;
					fnfe.printStackTrace();
				}
				catch(StreamCorruptedException sce)
				{  
					myVideoInfo =null;
				sce.printStackTrace();
				}
				catch(IOException ioe)
				{
					myVideoInfo =null;
				ioe.printStackTrace();
				}
				catch(ClassNotFoundException cnfe)
				{
					myVideoInfo =null;
				cnfe.printStackTrace();
				}
		}
		else
		{
			myVideoInfo = null;
		}
		return myVideoInfo;
	}
	
	/**
	 * Reads the fixed file interview.ser from myVideoDirPath itself, not from the videoinfos
	 * subfolder. The cast to Vector is unchecked, so elements of the wrong type are not detected
	 * here and fail only later, where they are used.
	 */
	public static Vector<QuestionsFeedObject> unserializeOldInterview()
	{
		Vector<QuestionsFeedObject> interviewDetails;
		
		File mInterviewFolder = new File(CommonConstantsAndPaths.myVideoDirPath);
		if(mInterviewFolder.exists())
		{
			File serFileFullPath = new File(mInterviewFolder,"interview.ser");
			
				try
				{
					FileInputStream fis = new FileInputStream(serFileFullPath);
					try
					{
						ObjectInputStream in = new ObjectInputStream(fis);		
						interviewDetails = (Vector<QuestionsFeedObject>) in.readObject();
						in.close();
					}
					finally
					{
						fis.close();
					}
				}
				catch(FileNotFoundException fnfe)
				{
					interviewDetails =null;
					fnfe.printStackTrace();
				}
				catch(StreamCorruptedException sce)
				{  
					interviewDetails =null;
				sce.printStackTrace();
				}
				catch(IOException ioe)
				{
					interviewDetails =null;
				ioe.printStackTrace();
				}
				catch(ClassNotFoundException cnfe)
				{
					interviewDetails =null;
				cnfe.printStackTrace();
				}
		}
		else
		{
			interviewDetails = null;
		}
		return interviewDetails;
	}
	
	public static void serializeObject(Object objToSerialize, String filePath, String fileName)
	{
		// Creates the folder if it does not exist yet
		File serFolder = new File(filePath);
		// Creates all missing parent folders; if the folder already exists, nothing changes.
		serFolder.mkdirs();
		File serFileName = new File(serFolder, fileName);
		// The object is written beside it first, so a failed write keeps the previous file
		File newFile = new File(serFolder, fileName + ".tmp");
		
		try 
		{
			FileOutputStream outputStream = new FileOutputStream(newFile);
			try
			{
				ObjectOutputStream out = new ObjectOutputStream(outputStream);
				out.writeObject(objToSerialize);
				out.close();
			}
			finally
			{
				outputStream.close();
			}
			// Overwrite any previously serialized object
			if (serFileName.exists()) 
			{
				serFileName.delete();
			}
			// Example: for fileName interview.ser in myVideoDirPath, the data lands in
			// interview.ser.tmp and is then renamed to interview.ser, which is the file
			// unserializeOldInterview reads.
			newFile.renameTo(serFileName);
		} 
		catch (IOException ioe) 
		{
			// Removes the partial temporary file so a failed write leaves no .tmp file behind; the
			// caller receives no signal of the failure.
			newFile.delete();
			ioe.printStackTrace();
		}
	}
	 
}
