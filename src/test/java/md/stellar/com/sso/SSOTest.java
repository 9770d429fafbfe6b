/*
 * Tests Facebook and Google sign-in through the activity results the app receives. Each sign-in
 * starts a sign-in screen for a result, the test answers it with a fake result Intent, and the
 * outcome is read from the calls recorded for the native side. setUp signs both providers out and
 * clears the recorded calls, so counts start at zero in each test.
 */
package md.stellar.com.sso;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.lanridex.nativeside.NativeSide;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import md.stellar.Apps;
import md.stellar.src.AppActivity;

@RunWith(RobolectricTestRunner.class)
public class SSOTest {
    /**
     * Facebook user JSON as the fake screen returns it, with the picture URL nested under
     * picture.data.url and one friend listed.
     */
    private static final String USER = "{\"id\":\"42\",\"first_name\":\"Ann\",\"email\":\"ann@example.com\","
            + "\"locale\":\"en_US\",\"picture\":{\"data\":{\"url\":\"https://example.com/ann.png\"}},"
            + "\"friends\":[{\"id\":\"7\",\"first_name\":\"Bo\",\"locale\":\"sv_SE\"}]}";

    private AppActivity app;
    private ShadowActivity activity;

    @Before
    public void setUp() {
        app = Apps.launch().get();
        activity = shadowOf(app);
        SSOFacebook.signOut();
        SSOGoogle.signOut();
        shadowOf(Looper.getMainLooper()).idle();
        NativeSide.calls.clear();
    }

    /** The sign-in screen that the app started answers with this result. */
    private void answer(int resultCode, Intent data) {
        // getNextStartedActivityForResult takes the request off the queue, so each answer pairs
        // with one started sign-in.
        activity.receiveResult(activity.getNextStartedActivityForResult().intent, resultCode, data);
    }

    /**
     * Checks that sign-in asks for public_profile and user_friends, then answers with the
     * permissions actually granted; peek leaves the request in place for answer to take.
     */
    private void facebookSignIn(String... permissions) {
        SSOFacebook.signIn();
        assertEquals(Arrays.asList("public_profile", "user_friends"),
                activity.peekNextStartedActivityForResult().intent.getStringArrayListExtra("permissions"));
        answer(Activity.RESULT_OK, new Intent().putExtra("access_token", "fb-token").putExtra("user", USER)
                .putStringArrayListExtra("permissions", new ArrayList<>(Arrays.asList(permissions))));
    }

    @Test
    public void facebookSignsInLoadsFriendsAndSignsOut() throws Exception {
        // A canceled result gives onSignIn(null, null); RESULT_FIRST_USER also calls onSignIn and
        // records an exception whose top frame reads SSOFacebook:authorize.
        SSOFacebook.signIn();
        answer(Activity.RESULT_CANCELED, null);
        assertArrayEquals(new Object[]{null, null}, Apps.last("SSOFacebook.onSignIn"));
        SSOFacebook.signIn();
        answer(Activity.RESULT_FIRST_USER, null);
        assertEquals(2, Apps.count("SSOFacebook.onSignIn"));
        List<Throwable> errors = FirebaseCrashlytics.getInstance().exceptions;
        assertEquals("SSOFacebook:authorize", errors.get(errors.size() - 1).getStackTrace()[0].getMethodName());

        // With only public_profile granted, sign-in succeeds but loadFriends sends null.
        facebookSignIn("public_profile");
        Object[] signIn = Apps.last("SSOFacebook.onSignIn");
        assertEquals("fb-token", signIn[0]);
        SSOModels.Profile profile = SSOModels.Profile.parseFrom((byte[]) signIn[1]);
        assertEquals("42", profile.getUserId());
        assertEquals("Ann", profile.getName());
        assertEquals("ann@example.com", profile.getEmail());
        assertEquals("https://example.com/ann.png", profile.getPicture());
        assertEquals("", profile.getGender());
        SSOFacebook.loadFriends();
        assertNull(Apps.last("SSOFacebook.onLoadFriends")[0]);

        // After a new sign-in that includes user_friends, another signIn starts no screen yet
        // still calls onSignIn, making five calls: cancel, error, first sign-in, second sign-in
        // and this one.
        SSOFacebook.signOut();
        facebookSignIn("public_profile", "user_friends");
        SSOFacebook.signIn();
        assertNull(activity.getNextStartedActivityForResult());
        assertEquals(5, Apps.count("SSOFacebook.onSignIn"));
        SSOFacebook.loadFriends();
        SSOModels.Profiles friends = SSOModels.Profiles.parseFrom((byte[]) Apps.last("SSOFacebook.onLoadFriends")[0]);
        assertEquals("Bo", friends.getItems(0).getName());
        assertEquals("", friends.getItems(0).getGender());
        // refreshToken sends the token as bytes and sends null after sign-out; the sign-out count
        // is two because setUp cleared its own calls.
        SSOFacebook.refreshToken();
        assertEquals("fb-token", new String((byte[]) Apps.last("SSOFacebook.onRefreshToken")[0]));

        SSOFacebook.signOut();
        assertEquals(2, Apps.count("SSOFacebook.onSignOut"));
        SSOFacebook.refreshToken();
        assertNull(Apps.last("SSOFacebook.onRefreshToken")[0]);
    }

    @Test
    public void googleSignsInAndOut() throws Exception {
        // A canceled Google result gives onSignIn(null, null) and leaves isSignIn false; an OK
        // result with idToken and profile extras signs in.
        SSOGoogle.signIn();
        answer(Activity.RESULT_CANCELED, null);
        assertArrayEquals(new Object[]{null, null}, Apps.last("SSOGoogle.onSignIn"));
        assertFalse(SSOGoogle.isSignIn());

        SSOGoogle.signIn();
        answer(Activity.RESULT_OK, new Intent().putExtra("id", "g-1").putExtra("displayName", "Ann")
                .putExtra("email", "ann@example.com").putExtra("photoUrl", "https://example.com/a.png")
                .putExtra("idToken", "g-token"));
        Object[] signIn = Apps.last("SSOGoogle.onSignIn");
        assertEquals("g-token", signIn[0]);
        SSOModels.Profile profile = SSOModels.Profile.parseFrom((byte[]) signIn[1]);
        assertEquals("g-1", profile.getUserId());
        assertEquals("Ann", profile.getName());
        assertEquals("ann@example.com", profile.getEmail());
        assertEquals("https://example.com/a.png", profile.getPicture());
        assertTrue(SSOGoogle.isSignIn());
        SSOGoogle.refreshToken();
        assertEquals("g-token", new String((byte[]) Apps.last("SSOGoogle.onRefreshToken")[0]));

        // The main looper is idled before counting sign-out calls; afterwards refreshToken sends
        // null.
        SSOGoogle.signOut();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, Apps.count("SSOGoogle.onSignOut"));
        assertFalse(SSOGoogle.isSignIn());
        SSOGoogle.refreshToken();
        assertNull(Apps.last("SSOGoogle.onRefreshToken")[0]);
    }

    @Test
    public void otherResultsReachNeitherSignIn() {
        // A result for request code 77 reaches neither sign-in handler, even with extras both
        // would read, so no native calls are recorded.
        app.startActivityForResult(new Intent(Intent.ACTION_PICK), 77);
        answer(Activity.RESULT_OK, new Intent().putExtra("id", "g-1").putExtra("access_token", "t"));
        assertTrue(NativeSide.calls.isEmpty());
    }
}
