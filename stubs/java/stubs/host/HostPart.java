/*
 * Host part (stand-in, not app code): what Android and a 2012 phone give the app, which
 * Robolectric does not. Tests and the start command call install() once per test, before the app
 * starts: external storage mounted, the manifest's permissions granted (targetSdk 8 grants them at
 * install), a phone id and a camera, the media provider stand-in, the Market's billing binder and
 * the KeepPlay service's binder handed in as Android would, and the portal stand-in running.
 */
package stubs.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Environment;
import android.telephony.TelephonyManager;

import it.evletec.android.news.KeepPlay;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;

import stubs.market.MarketBillingStandIn;
import stubs.portal.Portal;

public final class HostPart {

	private HostPart() {
	}

	public static void install() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(),
				PackageManager.GET_PERMISSIONS);
		shadowOf(app).grantPermissions(info.requestedPermissions);
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
				.setDeviceId("356938035643809");
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		ShadowCamera.addCameraInfo(0, back);
		Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
		MarketBillingStandIn.install(app);
		Intent keepPlay = new Intent(app, KeepPlay.class);
		KeepPlay service = Robolectric.setupService(KeepPlay.class);
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, KeepPlay.class), service.onBind(keepPlay));
		Portal.start();
	}
}
