/*
 * Checks the activity's state right after setup, with no server running: the tip asks for
 * permissions, and the last permission request carries the app's init code and list.
 */
package org.egret.java.LobbyAndroid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class StartUpTest {

    @Test
    public void startShowsLoadingViewAndAsksForInitPermissions() {
        LobbyAndroid activity = Robolectric.buildActivity(LobbyAndroid.class).setup().get();

        TextView tip = activity.findViewById(R.id.tip);
        assertEquals(activity.getString(R.string.WebLoadingView_CheckPermission), tip.getText().toString());
        // The shadow records the latest requestPermissions call, and assertArrayEquals also checks
        // the order of the permissions.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(LobbyAndroid.PERMISSIONS_INIT, request.requestCode);
        assertArrayEquals(LobbyAndroid.PERMISSIONS_INIT_LIST, request.requestedPermissions);
    }
}
