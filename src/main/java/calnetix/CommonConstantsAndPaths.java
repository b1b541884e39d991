/*
 * Holds the app-wide constants that other classes read as static fields: preference key strings,
 * folder paths on external storage, server URLs, tab indices and ad settings. The paths and URLs
 * are derived by string concatenation, so each one is fixed from the first base value it builds
 * on.
 */
package calnetix;

import android.os.Environment;

public class CommonConstantsAndPaths
{
   public static final String build = "2984";
   public static final String version = "2.0";

	// Preferences
	public static final String PREFS_NAME = "PREFS_NAME";
	/**
	 * Like the key above, each preference key holds a string equal to its own constant name, so
	 * two keys collide only if their names do.
	 */
	public static final String PREFS_SURNAME = "PREFS_SURNAME";
	public static final String PREFS_EMAIL = "PREFS_EMAIL";
	public static final String PREFS_MOBILE = "PREFS_MOBILE";
	public static final String PREFS_LOCATION = "PREFS_LOCATION";
	public static final String PREFS_USERID = "PREFS_USERID";
	public static final String PREFS_UNBLOCKING_CODE = "PREFS_UNBLOCKING_CODE";
	public static final String PREFS_MY_LAT = "PREFS_MY_LAT";
	public static final String PREFS_MY_LON = "PREFS_MY_LON";
	public static final String PREFS_CAMERA_WIDTH = "PREFS_CAMERA_WIDTH";
	public static final String PREFS_CAMERA_HEIGHT = "PREFS_CAMERA_HEIGHT";
	
	/**
	 * Evaluated once, when the class is first initialized, from the external storage root, and
	 * every path below extends it; with a root of /sdcard, myRecordedVideoInfoPath comes out as
	 * /sdcard/EvleTec/myvideos/videoinfos.
	 */
	public static final String appPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/EvleTec";
	public static final String thumbsPath = appPath+"/thumbs";
	public static final String imagesPath = appPath+"/images";
	public static final String myVideoDirPath = appPath + "/myvideos";
	/**
	 * The three recorded-video folders sit under myVideoDirPath; CommonMethods reads video infos
	 * from myRecordedVideoInfoPath but reads its interview file directly from myVideoDirPath.
	 */
	public static final String myRecordedVideoPath = myVideoDirPath +"/videos";
	public static final String myRecordedVideoThumbPath = myVideoDirPath +"/videothumbs";
	public static final String myRecordedVideoInfoPath = myVideoDirPath +"/videoinfos";
	public static final String myVideoQuestionCategoriesThumbs = myVideoDirPath +"/questionCategoriesThumbs";
	
	public static final String baseHost = "http://www.portal.example/";
	
	/**
	 * baseHost ends with a slash, so relative paths are appended without one; mainUrl and
	 * searchBaseUrl differ only in the feed id query value.
	 */
	public static final String mainUrl = baseHost + "index.php?option=com_obrss&task=feed&id=5";
	public static final String searchBaseUrl = baseHost + "index.php?option=com_obrss&task=feed&id=6";
	public static final String subscriptionInfoUrl = baseHost + "api/terms.php";
	public static final String videosUrl = baseHost+"api/video.php";
	public static final String myVideoQuestionsUrl = baseHost+"api/yv_test.php?action=questions"; 
	public static final String termsAndConditionsUrl = baseHost+"myvideo_terms.php";

	public static final String advocateFriendUrl = baseHost+"aa_form_app.php";
	
	/**
	 * Not derived from baseHost: a separate host with its own port.
	 */
	public static final String remoteServerBaseUrl = "http://pay.portal.example:8080/ContoTV/";

	/**
	 * These tab ids and the ad fields below are static but not final, so any code can reassign
	 * them at runtime.
	 */
	public static int INFO_TAB_ID = 4;
	public static int MYVIDEO_TAB_ID = 5;
	public static int ADVOCATEFRIEND_TAB_ID = 3;
	
	public static String adMobPublisherId = "YOUR_ADMOB_PUBLISHER_ID";
	public static boolean adsTestingMode = false;
	public static String adsTestingDevice = "";
	
}
