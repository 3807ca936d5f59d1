/*
 * Checks which screen a launch ends on for each stored sign-in state. Each test starts the test
 * server on the default port before it runs and stops it afterwards, so the next test can bind
 * that port again. Where a user is needed, the profile is registered on the server and stored with
 * PririlinProviderDao before AppRunner.launch runs.
 */
package com.pririlin;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.pririlin.activities.intro.PendingTutorActivity;
import com.pririlin.activities.intro.StartupActivity;
import com.pririlin.content_provider.PririlinProviderDao;
import com.pririlin.data.model.MyProfile;
import com.pririlin.server.StandInServer;



import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: the stand-in server runs, SplashActivity is launched and the screens it opens come up.
 * Run alone, `mvn -q test -Dtest=StartTest#newUserStartsOnTheStartupScreen` prints the screen
 * and saves it as target/screens/StartupActivity.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {
    private StandInServer server;

    @Before
    public void startServer() throws Exception {
        server = StandInServer.start(StandInServer.DEFAULT_PORT);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void newUserStartsOnTheStartupScreen() throws Exception {
        Activity showing = AppRunner.launch();
        AppRunner.show(showing);
        // With nothing stored, the chain must end on StartupActivity. show runs before the check,
        // so the screen is printed and saved even when the check fails.
        assertEquals(StartupActivity.class, showing.getClass());
    }

    @Test
    public void storedStudentStartsOnTheMainScreen() throws Exception {
        // With a stored profile of user type 2, the launch must end on TabActivity.
        storeRegistered("student@example.com", 2);
        assertEquals(TabActivity.class, AppRunner.launch().getClass());
    }

    @Test
    public void storedPendingTutorStartsOnThePendingScreen() throws Exception {
        // User type -1 is the value pendingTutorWaitsForApproval sees change to 1 on approval; a
        // stored profile with it must land on PendingTutorActivity.
        storeRegistered("tutor@example.com", -1);
        assertEquals(PendingTutorActivity.class, AppRunner.launch().getClass());
    }

    /** Registers the user on the server and stores the reply's profile, as sign-up does. */
    public static MyProfile storeRegistered(String email, int userType) {
        MyProfile profile = AppRunner.register(email, userType);
        // Only the device side stores it; the returned profile keeps the server's id and key for
        // tests that need them.
        PririlinProviderDao.saveProfile(RuntimeEnvironment.getApplication(), profile);
        return profile;
    }
}
