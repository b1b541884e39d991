/*
 * Host part (stand-in, not app code): runs the framework's own TabHost and TabSpec in place of
 * Robolectric's recording shadows, which keep tabs in a list and leave the TabWidget empty.
 * Listed in src/test/resources/robolectric.properties under shadows=.
 */
package stubs.host;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}
}
