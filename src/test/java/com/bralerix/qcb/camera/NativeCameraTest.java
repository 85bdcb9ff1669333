/*
 * Drives NativeCamera's permission flow through the bridge and the activity's permission callback.
 * checkPermission and requestPermission answer with a granted flag. A first request shows an
 * explanation dialog before any system request, a denial that Android will no longer explain leads
 * to a dialog that opens settings, and coming back from settings asks again. The helpers poll the
 * main looper and the activity shadow because dialogs and requests appear some time after a call
 * is sent. deliver passes results through MainActivity, as a device does.
 */
package com.bralerix.qcb.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import com.bralerix.qcb.AppTest;
import com.bralerix.qcb.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

public class NativeCameraTest extends AppTest {

    /**
     * Tries 2000 times with 10 ms between tries, about 20 s, looking for the latest shown dialog
     * whose title view reads the given text.
     */
    private Dialog awaitDialog(String title) throws Exception {
        for (int i = 0; i < 2000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            TextView shown = dialog == null || !dialog.isShowing() ? null : dialog.findViewById(R.id.tv_title);
            // The dialog may be filled in on the plugin thread: its buttons get their listeners last.
            if (shown != null && title.equals(shown.getText().toString())
                    && dialog.findViewById(R.id.btn_ok).hasOnClickListeners()) return dialog;
            Thread.sleep(10);
        }
        throw new AssertionError("no dialog " + title);
    }

    /**
     * Checks the button's label before clicking it, then idles the main looper so that the click's
     * work is done before the test goes on.
     */
    private void click(Dialog dialog, int button, String label) {
        TextView view = dialog.findViewById(button);
        assertEquals(label, view.getText().toString());
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for a camera request newer than the one given. */
    private ShadowActivity.PermissionsRequest awaitRequest(ShadowActivity.PermissionsRequest previous) throws Exception {
        ShadowActivity shadow = shadowOf(activity);
        // The shadow keeps only the last request, so comparing by identity with the previous one
        // is how a second request is told apart from the first; null accepts any request.
        for (int i = 0; i < 2000 && shadow.getLastRequestedPermission() == previous; i++) Thread.sleep(10);
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        assertEquals(1002, request.requestCode);
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);
        return request;
    }

    /** Leaves the app and comes back, as when the user switches apps, and lets the resume's work run. */
    private void leaveAndReturn() {
        // Pausing and then resuming acts like the app being covered and uncovered; 300 ms of
        // looper time lets work the resume posted come due.
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    /**
     * Counts only shown dialogs that are still open, so a second copy of a dialog left open would
     * raise the count above one.
     */
    private long dialogsShowing() {
        return ShadowDialog.getShownDialogs().stream().filter(Dialog::isShowing).count();
    }

    private void deliver(int result) {
        activity.onRequestPermissionsResult(1002, new String[]{Manifest.permission.CAMERA}, new int[]{result});
    }

    @Test
    public void checkPermissionAnswersTheGrant() throws Exception {
        // Until the application is granted the camera permission, Robolectric reports it as not
        // held, so the first check answers false.
        assertFalse(data(call("NativeCamera", "checkPermission", "{}")).getBoolean("granted"));
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        assertTrue(data(call("NativeCamera", "checkPermission", "{}")).getBoolean("granted"));
    }

    @Test
    public void requestPermissionWhenGrantedAnswersAtOnce() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        assertTrue(data(call("NativeCamera", "requestPermission", "{}")).getBoolean("granted"));
    }

    @Test
    public void firstRequestExplainsAndCancelAnswersNotGranted() throws Exception {
        String id = send("NativeCamera", "requestPermission", "{}");
        Dialog explanation = awaitDialog("权限说明");
        // Leaving and returning while the explanation is up must leave exactly one dialog open.
        leaveAndReturn();
        assertEquals(1, dialogsShowing());
        click(explanation, R.id.btn_cancel, "取消");
        assertFalse(data(answer(id)).getBoolean("granted"));
        // Cancel answers the call without any system request being made.
        assertEquals(null, shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void acknowledgedRequestAnswersTheSystemResult() throws Exception {
        String id = send("NativeCamera", "requestPermission", "{}");
        click(awaitDialog("权限说明"), R.id.btn_ok, "我已知晓");
        // The first request is kept so that the second wait returns only on a newer request.
        ShadowActivity.PermissionsRequest first = awaitRequest(null);
        deliver(PackageManager.PERMISSION_GRANTED);
        assertTrue(data(answer(id)).getBoolean("granted"));

        // Denied while Android would still explain: answered as not granted.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        id = send("NativeCamera", "requestPermission", "{}");
        awaitRequest(first);
        deliver(PackageManager.PERMISSION_DENIED);
        assertFalse(data(answer(id)).getBoolean("granted"));
    }

    @Test
    public void deniedForGoodLeadsToSettingsAndAsksAgainOnReturn() throws Exception {
        String id = send("NativeCamera", "requestPermission", "{}");
        click(awaitDialog("权限说明"), R.id.btn_ok, "我已知晓");
        ShadowActivity.PermissionsRequest first = awaitRequest(null);
        // The system prompt covers the app; its result comes just before the app resumes.
        controller.pause();
        deliver(PackageManager.PERMISSION_DENIED);
        controller.resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // After the resume, exactly one dialog is open: the one that leads to settings.
        assertEquals(1, dialogsShowing());

        click(awaitDialog("权限提示"), R.id.btn_ok, "去设置");
        // The settings button opens this app's details page, addressed by a package URI.
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.bralerix.qcb", settings.getDataString());

        // Coming back from settings starts a fresh system request, while the waiting call gets no
        // answer until a result arrives.
        leaveAndReturn();
        awaitRequest(first);
        assertTrue(events(id).isEmpty());

        // A call still waiting when the activity goes is answered as not granted.
        controller.pause().stop().destroy();
        assertFalse(data(answer(id)).getBoolean("granted"));
    }
}
