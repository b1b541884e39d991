package calnetix;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.List;

import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.mcsoxford.rss.R;

public class Utils 
{	
	private static boolean LOG = false;
    // Gestore delle chiamate HTTP
    private static DefaultHttpClient mHttpClient = null;

    
    /**
	 * Returns the singleton {@link DefaultHttpClient} that manages the http 
	 * connections. The getHttpClientInstance will also set the default connection
	 * timeout in milliseconds (there are also parser and transformer timeout that 
	 * are not setted by this solution).
	 * @return the {@link DefaultHttpClient} managing the http connections.
	 */
	public static synchronized DefaultHttpClient getHttpClientInstance()
	{
		if(mHttpClient == null)
		{
			mHttpClient = getThreadSafeClient();
			// This replaces the params copied from the default client in getThreadSafeClient, so
			// only the two timeouts set here apply afterwards.
			HttpParams httpParams = new BasicHttpParams();
			
			//Set the timeout in milliseconds until a connection is established.
			HttpConnectionParams.setConnectionTimeout(httpParams, 20000);
			
			//Set the default socket timeout in milliseconds
			HttpConnectionParams.setSoTimeout(httpParams, 20000);
			
			mHttpClient.setParams(httpParams);
		}
		return mHttpClient;
	}
	
	/**
	 * Creates a thread safe client that reuses the scheme registry and the
	 * params of a default client.
	 * @return a {@link DefaultHttpClient} for the HTTP transactions.
	 */
	private static DefaultHttpClient getThreadSafeClient()
	{ 
	    // The throwaway client only supplies its scheme registry and params; the returned client
	    // uses a ThreadSafeClientConnManager so one instance can serve several threads.
	    DefaultHttpClient client = new DefaultHttpClient();
	    ClientConnectionManager mgr = client.getConnectionManager(); 
	    HttpParams params = client.getParams();
	    client = new DefaultHttpClient(new ThreadSafeClientConnManager(params, 
	            mgr.getSchemeRegistry()), params); 
	    return client;
	}
	
	/**
	 * Delete a directory with his files.
	 * @param path the path of the directory.
	 */
	public static void deleteDir(String path)
	{
		File dir = new File(path);
		if(dir.exists() && dir.isDirectory())
		{
			// listFiles returns null if the directory cannot be read; subdirectories are emptied
			// the same way before they are deleted.
			File[] list = dir.listFiles();
			for(File tmp : (list == null ? new File[0] : list))
			{
				deleteDir(tmp.getPath());
			}
		}
		dir.delete();
	}
	
	public static void showOneButtonDialog(int title, int message, 
											final Activity activity, 
											final boolean finishOnClick)
	{
		if(activity != null)
		{
			AlertDialog.Builder ad = new AlertDialog.Builder(activity);
			// Passing -1 as title leaves the dialog without a title.
			if(title != -1)
			{
				ad.setTitle(title);
			}
			ad.setMessage(message);
			ad.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() 
			{
			    public void onClick(DialogInterface dialog, int which) 
			    {
			        dialog.dismiss();
			        if(finishOnClick)
			        {
			            activity.finish();
			        }
			    }
			});
			// Showing a dialog on a finishing activity throws a window-leak error, so the dialog
			// is skipped in that case.
			if(!activity.isFinishing())
			{
				ad.show();
			}
		}
	}
	
	/**
	 * Display a log only if the global variable LOG is enabled.
	 * This method should be used only onDebug.
	 */
	public static void displayLog(String tag, String message)
	{
		if(LOG)
		{
			Log.i(tag, message);
		}
	}

    /**
     * Pick an activity inputStream or a ByteArrayOutputStream and with it
     * create a bitmap scaled with the needed dimensions for the tablet or the phone.
     * @param toSave the inputStream to scale.
     * @param bitmapBytes the ByteArrayOutputStream to scale.
     * @param maxWidth the max possible value for the width, in this maxWidth is the maximum
     * Value that can be on the device screen.
     * @param maxHeight the max possible value for the height, in this maxHeight is the maximum
     * Value that can be on the device screen.
     * @return the scaled bitmap or null.
     */
	public static Bitmap scaleBitmapToThumb(InputStream toSave, ByteArrayOutputStream bitmapBytes, 
	        								int maxWidth, int maxHeight)
	{
		Bitmap result = null;	
		
		//Get the InputStream as ByteArray
		byte[] btArray;
		// When both sources are given, bitmapBytes takes precedence and toSave is not read or
		// closed.
		if(bitmapBytes == null)
		{
			btArray = convertInputStreamToByteArray(toSave);
			if(btArray == null)
				return null;
		}
		else
		{
			btArray = bitmapBytes.toByteArray();
		}

		
		//Get the image dimensions.
		Options opt = new Options();
		opt.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(btArray, 0, btArray.length, opt);
		
		Options sampledOpt = null;
		float imgWidth = opt.outWidth;
		float imgHeight = opt.outHeight;
		Utils.displayLog("Original bitmap", "x = " + imgWidth + ", y = " + imgHeight);
		// outWidth and outHeight stay at -1 when the bytes cannot be decoded, so a negative size
		// means the data is not an image.
		if(imgWidth < 0 || imgHeight < 0)
			return null;
		float newWidth = imgWidth;
		float newHeight = imgHeight;
		//Set the maximum image width and height tiking into account the screen dimensions
		if(imgWidth > maxWidth || imgHeight > maxHeight)
		{
			float delta;
			// The side that exceeds its limit the most is pinned to that limit and the other side
			// follows the same ratio. For example, a 1000x2000 image with limits 600x800 gives
			// newHeight 800, delta 0.4 and newWidth 400.
			if(imgWidth / maxWidth > imgHeight / maxHeight)
			{
				newWidth = maxWidth;
				delta = newWidth / imgWidth;
				newHeight = delta * imgHeight;
			}
			else
			{
				newHeight = maxHeight;
				delta = newHeight / imgHeight;
				newWidth = delta * imgWidth;
			}
			// Inverse of the scale factor: how many source pixels map onto one output pixel, so a
			// delta of 0.25 means a sample size of 4.
			float sampleSize = 1 / delta;

			//Round an odd sample size down, so the decoded bitmap is a little
			//larger than needed before the final scaling.
			sampledOpt = new BitmapFactory.Options();
			int sampleRound = (int) sampleSize;
			// BitmapFactory treats inSampleSize as a power-of-two hint, so only even values are
			// kept; e.g. sampleSize 3.4 truncates to 3 and becomes 2, and 6.6 truncates to 6 and
			// stays 6, leaving the decoded bitmap no smaller than newWidth x newHeight before the
			// final scale (1.6 gives 0, which BitmapFactory reads as 1).
			sampledOpt.inSampleSize = (sampleRound % 2 != 0) 
									    ? (sampleRound - 1) 
										 : sampleRound;				
		}
		// A null sampledOpt decodes at full size, which is the case when the image already fits
		// the limits.
		Bitmap toScale = BitmapFactory.decodeByteArray(btArray, 0, btArray.length, sampledOpt);
		// The casts truncate toward zero, so a computed 1199.9 yields a 1199-pixel side.
		result = Bitmap.createScaledBitmap(toScale, (int)newWidth, (int)newHeight, false);
		Utils.displayLog("Scaled bitmap", "x = " + result.getWidth() + ", y = " + result.getHeight());
		//createScaledBitmap may return the source bitmap itself
		if(toScale != result)
			toScale.recycle();
		return result;
	}
	
	/**
	 *  Convert an InputStream to a byte array.
     *  @param is The {@link InputStream} to convert in a byte arrau
     *  @return the InputStream as byte array or null if something goes wrong.
	 */
	public static byte[] convertInputStreamToByteArray(InputStream is)
	{
		byte[] bytes;
		
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024*32];
		int bufferSize = 1024*32;
		int readCount;
		try 
		{
			// read returns -1 only at end of stream, so the loop ends then; a read of 0 bytes just
			// loops again.
			while((readCount = is.read(buffer, 0, bufferSize)) >= 0)
			{
			    out.write(buffer, 0, readCount);
			}
			// The input stream is closed only on success; on an IOException it stays open for the
			// caller.
			is.close();
			bytes = out.toByteArray();
			out.close();
		} 
		catch(IOException e) 
		{
			e.printStackTrace();
			return null;
		}
		
		return bytes;
	}
	
	public static boolean writeByteArrayToFile(byte[] btArray, String destinationDir, String destinationFile)
	{
		File f = new File(destinationDir, destinationFile);
    	// An existing file is removed first so a shorter array never leaves stale trailing bytes.
    	if(f.exists())
    	{
    		f.delete();
    	}
		try 
    	{
			FileOutputStream fos = new FileOutputStream(f);
			try
			{
				fos.write(btArray);
				fos.flush();
			}
			finally
			{
				fos.close();
			}
			return true;
		} 
    	catch(FileNotFoundException e) 
    	{
			e.printStackTrace();
		}
    	catch(IOException e) 
    	{
			e.printStackTrace();
		}
    	return false;
	}
	
	public static boolean isTabletDevice(Configuration con)
	{
		int versionSdk = android.os.Build.VERSION.SDK_INT;
		boolean result = false;
	    // isLayoutSizeAtLeast exists only from Honeycomb on, so it is called reflectively and
	    // older devices always count as phones.
	    if (versionSdk >= android.os.Build.VERSION_CODES.HONEYCOMB) 
	    {
	        try {
	        	Method method = con.getClass().getMethod("isLayoutSizeAtLeast", int.class);
	        	// Only the XLARGE screen layout size counts; large but not xlarge screens return
	        	// false.
	        	Boolean layoutSizeAtLeast = (Boolean) method.invoke(con, Configuration.SCREENLAYOUT_SIZE_XLARGE);
				result = layoutSizeAtLeast;
			} 
	        catch (Exception e) 
			{
				e.printStackTrace();
			}
	    }

	    return result;
	}
	
	public static String setDeviceId(Context context)
	{
		TelephonyManager telman = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

		String deviceId;
		if(telman == null)
		{
			deviceId = Settings.Secure.getString(context.getContentResolver(), 
												Settings.Secure.ANDROID_ID);
		}
		else
		{
			deviceId = telman.getDeviceId();
		}
		if(deviceId == null)
		{
			deviceId = Settings.Secure.getString(context.getContentResolver(), 
												Settings.Secure.ANDROID_ID);
			if(deviceId == null)
			{
				return null;
			}
		}
		// The id is left-padded to 20 characters and the padding spaces become zeros; longer ids
		// pass through unchanged, and any spaces inside the id are also turned into zeros.
		String appendedString = String.format("%20s", deviceId);
		appendedString = appendedString.replace(' ', '0');
		return appendedString;
	}
	
	public static String getModel()
	{
		String result = Build.MODEL;
		if(result == null)
			result = "";
		return result;
	}
	
	public static int getApiLevel()
	{
		return Build.VERSION.SDK_INT;
	}
	
	public static String getBrand()
	{
		String result = Build.BRAND;
		if(result == null)
			result = "";
		return result;
	}
	
	public static Location getMyLocationFromPrefs(Context c)
	{
		SharedPreferences prefs = c.getSharedPreferences("PREFS", Context.MODE_PRIVATE);
		// Coordinates are stored as microdegrees in ints: 45.123456 is stored as 45123456. A
		// stored -1 in either value is read as "no location", so a real coordinate of exactly
		// -0.000001 is treated as absent.
		int myLat = prefs.getInt(CommonConstantsAndPaths.PREFS_MY_LAT, -1);
		int myLon = prefs.getInt(CommonConstantsAndPaths.PREFS_MY_LON, -1);
		if(myLat != -1 && myLon != -1)
		{
			Location loc = new Location("");
			loc.setLatitude((double)myLat/1E6);
			loc.setLongitude((double)myLon/1E6);
			return loc;			
		}
		return null;
	}
	
	public static void putMyLocationInPrefs(Context c, Location location)
	{
		SharedPreferences prefs = c.getSharedPreferences("PREFS", Context.MODE_PRIVATE);
		Editor edit = prefs.edit();
		// Multiplying by 1E6 and truncating keeps six decimals; the int range easily holds plus or
		// minus 180 degrees times 1E6.
		edit.putInt(CommonConstantsAndPaths.PREFS_MY_LAT, (int)(location.getLatitude() * 1E6));
		edit.putInt(CommonConstantsAndPaths.PREFS_MY_LON, (int)(location.getLongitude() * 1E6));
		// commit writes synchronously, so the value is on disk before getMyLocationFromPrefs reads
		// it.
		edit.commit();
	}
	
	public static Pair<String, String> getAddress(Context c)
	{
		Location location = getMyLocationFromPrefs(c);
		if(location == null)
			return new Pair<String, String>("", "");
		String city = "";
		String street = "";
		Geocoder geocoder = new Geocoder(c);
		List<Address> address = null;
		try 
		{
			// Geocoder needs a network backend; on failure, or with no results, the pair stays as
			// two empty strings.
			address = geocoder.getFromLocation(location.getLatitude(), 
											   location.getLongitude(), 
											   1);
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		}
		if(address != null)
		{
			if(address.size() >= 1)
			{
				Address myAddress = address.get(0);
				city = myAddress.getLocality();
				if(city == null)
					city = "";
				street = myAddress.getThoroughfare();
				if(street == null)
					street = "";
			}
		}
		
		return new Pair<String, String>(city, street);
	}
	
	public static String getNetworkType(Context c)
	{
		ConnectivityManager man = (ConnectivityManager)c.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo net = null;
		if(man != null)
			net = man.getActiveNetworkInfo();
		String type = "";
		if(net != null)
		{
			type = net.getTypeName();
		}
		return type;
	}
	
	public static Pair<String, String> getScreenDimensions(Activity activity)
	{
		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		if(metrics == null)
			return new Pair<String, String>("","");
		String screenWidth = metrics.widthPixels + "";
		String screenHeight = metrics.heightPixels + "";
		return new Pair<String, String>(screenWidth, screenHeight);
	}
	
	public static String getUrlParams(Activity activity, String baseUrl)
	{
		String city = "";
		String street = "";
		double lat = -1;
		double lon = -1;
		Location location = Utils.getMyLocationFromPrefs(activity);
		if(location != null)
		{
			lat = location.getLatitude();
			lon = location.getLongitude();
			Pair<String, String> myAddress = Utils.getAddress(activity);
			city = myAddress.first;
			street = myAddress.second;
		}
		String type = Utils.getNetworkType(activity);
		String model = Utils.getModel();
		if(model == null)
			model = "";
		int apiLevel = Utils.getApiLevel();
		Pair<String, String> apiNameAndNumber = Utils.getApiName(apiLevel);
		String brand = Utils.getBrand();
		if(brand == null)
			brand = "";
		String latString = Double.toString(lat);
		String lonString = Double.toString(lon);
		Pair<String, String> screen = Utils.getScreenDimensions(activity);
		String screenWidth = screen.first;
		String screenHeight = screen.second;
		String params;
		// The separator depends on whether baseUrl already carries a query string.
		if(baseUrl.contains("?"))
			params = "&";
		else
			params = "?";
		params += "model="
				  + Uri.encode(model)
				  + "&os="
				  + apiNameAndNumber.first
				  + "_"
				  + apiNameAndNumber.second
				  + "&brand="
				  + Uri.encode(brand)
				  + "&location="
				  + Uri.encode(city)
				  + "&address="
				  + Uri.encode(street)
				  + "&lat="
				  + latString
				  + "&lon="
				  + lonString
				  + "&networktype="
				  + type
				  + "&screen_width_px="
				  + screenWidth
				  + "&screen_height_px="
				  + screenHeight;
		// The city, street, model and brand are already encoded, a space in them as %20.
		params = params.replace(" ","%20");
		return params;
	}
	
	/**
	 * Unknown levels, including anything above 13, have no name; the device's own level keeps its
	 * release, giving for example "os=_4.0.3" in the URL parameters.
	 */
	public static Pair<String, String> getApiName(int api)
	{
		switch (api) 
		{
			case 11:
				return new Pair<String, String>("honeycomb","3.0");
		
			case 12:
				return new Pair<String, String>("honeycomb_mr1", "3.1");
				
			case 13:
				return new Pair<String, String>("honeycomb_mr2", "3.2");
				
			case 5:
				return new Pair<String, String>("eclair", "2.0");
				
			case 6:
				return new Pair<String, String>("eclair_0_1", "2.0.1");
				
			case 7:
				return new Pair<String, String>("eclair_mr1", "2.1");
				
			case 8:
				return new Pair<String, String>("froyo", "2.2");
				
			case 9:
				return new Pair<String, String>("gingerbread", "2.3");
				
			case 10:
				return new Pair<String, String>("gingerbread_mr1", "2.3.3");
				
			default:
				return new Pair<String, String>("", api == Build.VERSION.SDK_INT ? Build.VERSION.RELEASE : "");
		}
	}
	
	/**
	 * Get the userId from Preferences.<br/>
	 * A null value means that the userId is not present in the application
	 * Preferences.
	 * @param c the application context.
	 * @return the userId if present, null otherwise.
	 */
	public static String getUserIdFromPreferences(Context c)
	{
		SharedPreferences prefs = c.getSharedPreferences("PREFS", 0);
		String userid = prefs.getString("PREFS_USERID", "");
		// An empty stored string is reported the same as a missing key, so an empty user id can
		// never be read back.
		if(userid.equals(""))
			userid = null;
		return userid;
	}
	
	/**
	 * Get the unblockingCode from Preferences.<br/>
	 * A null value means that the code is not present in the application
	 * Preferences.
	 * @param c the application context.
	 * @return the unblockingCode if present, null otherwise.
	 */
	public static String getUnblockingCodeFromPreferences(Context c)
	{
		SharedPreferences prefs = c.getSharedPreferences("PREFS", 0);
		String code = prefs.getString("PREFS_UNBLOCKING_CODE", "");
		if(code.equals(""))
			code = null;
		return code;
	}
	
	/**
	 * Put userId in Preferences.
	 * @param c the application context.
	 * @param userid the userid to put in the preferences.
	 */
	public static void putUserIdToPreferences(Context c, String userid)
	{
		SharedPreferences prefs = c.getSharedPreferences("PREFS", 0);
		Editor edit = prefs.edit();
		edit.putString("PREFS_USERID", userid);
		edit.commit();
	}
	
	/**
	 * Put the unblockingCode in Preferences.
	 * @param c the application context.
	 * @param code the unblockingCode to put in the preferences.
	 */
	public static void putUnblockingCodeToPreferences(Context c, String code)
	{
		SharedPreferences prefs = c.getSharedPreferences("PREFS", 0);
		Editor edit = prefs.edit();
		edit.putString("PREFS_UNBLOCKING_CODE", code);
		edit.commit();
	}
	
	/**
	 * Remove the userId from Preferences.
	 * @param c the application context.
	 */
	public static void removeUserIdFromPreferences(Context c)
	{
		SharedPreferences prefs = c.getSharedPreferences("PREFS", 0);
		Editor edit = prefs.edit();
		edit.remove("PREFS_USERID");
		edit.commit();
	}

	/**
	 * Remove the unblocking code from Preferences.
	 * @param c the application context.
	 */
	public static void removeUnblockingCodeFromPreferences(Context c)
	{
		SharedPreferences prefs = c.getSharedPreferences("PREFS", 0);
		Editor edit = prefs.edit();
		edit.remove("PREFS_UNBLOCKING_CODE");
		edit.commit();
	}
	
	/**
	 * The whole response is decoded as UTF-8 once read, so a multi-byte character split across
	 * two 1024-byte reads stays whole.
	 */
	public static String getStringFromInputStream(InputStream is) throws IOException
	{
		byte[] reqBuffer = new byte[1024];
	    int reqLen = 1024;
	    ByteArrayOutputStream jsonString = new ByteArrayOutputStream();
	    int read;
	    while((read = is.read(reqBuffer, 0, reqLen)) >= 0)
	    {
	    	jsonString.write(reqBuffer, 0, read);
	    }
	    is.close();
	    reqBuffer = null;
	    return jsonString.toString("UTF-8");
	}
	
	public static int getDayOfWeekName(int day)
	{
		// -1 is returned for values outside Calendar.SUNDAY to Calendar.SATURDAY and is not a
		// valid resource id.
		int dayOfWeek = -1;
		switch(day)
		{
			case Calendar.SUNDAY:
				dayOfWeek = R.string.domenica;
				break;
			case Calendar.MONDAY:
				dayOfWeek = R.string.lunedi;
				break;
			case Calendar.TUESDAY:
				dayOfWeek = R.string.martedi;
				break;
			case Calendar.WEDNESDAY:
				dayOfWeek = R.string.mercoledi;
				break;
			case Calendar.THURSDAY:
				dayOfWeek = R.string.giovedi;
				break;
			case Calendar.FRIDAY:
				dayOfWeek = R.string.venerdi;
				break;
			case Calendar.SATURDAY:
				dayOfWeek = R.string.sabato;
				break;
		}
		return dayOfWeek;
	}
	
	public static int getMonhtName(int month)
	{
		// Calendar months are zero-based (JANUARY is 0); any other value returns -1.
		int monthResource = -1;
		switch(month)
		{
			case Calendar.JANUARY:
				monthResource = R.string.january;
				break;
			case Calendar.FEBRUARY:
				monthResource = R.string.february;
				break;
			case Calendar.MARCH:
				monthResource = R.string.march;
				break;
			case Calendar.APRIL:
				monthResource = R.string.april;
				break;
			case Calendar.MAY:
				monthResource = R.string.may;
				break;
			case Calendar.JUNE:
				monthResource = R.string.june;
				break;
			case Calendar.JULY:
				monthResource = R.string.july;
				break;
			case Calendar.AUGUST:
				monthResource = R.string.august;
				break;
			case Calendar.SEPTEMBER:
				monthResource = R.string.september;
				break;
			case Calendar.OCTOBER:
				monthResource = R.string.october;
				break;
			case Calendar.NOVEMBER:
				monthResource = R.string.november;
				break;
			case Calendar.DECEMBER:
				monthResource = R.string.december;
				break;
		}
		return monthResource;
	}
}
