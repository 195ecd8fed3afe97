/*
 * Runs MainActivity under Robolectric and checks how its ConnectionBarFragment renders the state
 * held in SharedInstance. The checks cover the status text and icon, job time, unsent message
 * count, connection indicator, reseller colours, weather banner and the main view's margin. Each
 * test sets static state before or after start, then either sends a local broadcast and drains the
 * main looper, or calls the fragment's methods directly. The static fields outlive each test, so
 * the @Before method resets the flags and empties the message table. The @After method tears down
 * the activity and restores the default time zone, which clockAt changes.
 */
package com.almezo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.almezo.app.objects.Job;
import com.almezo.objects.UserContext;
import com.almezo.util.SharedInstance;
import com.almezo.util.TableObjects.ResellerAppConfigTableObject;
import com.almezo.wear.PairedWatch;
import com.google.android.gms.awareness.state.PlainWeather;
import com.google.android.gms.awareness.state.Weather;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Date;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class ConnectionBarFragmentTest {

    private static final long MINUTE = 60000;
    /**
     * Captured when the test instance is built, before any clockAt call, so close can put the
     * JVM's default zone back for later tests.
     */
    private final TimeZone zone = TimeZone.getDefault();
    /**
     * Set by start. Every test calls start, because close drives this controller.
     */
    private ActivityController<MainActivity> app;

    @Before
    public void handInNoState() {
        SharedInstance.setCurrentJob(null);
        SharedInstance.setCheckerUser(null);
        SharedInstance.setCheckerModeEnabled(false);
        SharedInstance.setClockedIn(false);
        SharedInstance.setFormsOnly(false);
        SharedInstance.setEnabled(false);
        SharedInstance.setResellerAppConfig(null);
        SharedInstance.setCurrentWeather(null);
        SharedInstance.setTemperatureUnit(-1);
        SharedInstance.setNetworkConnectionIssues(false);
        // getDb needs a context, and the application context is there before any activity exists.
        SharedInstance.currentContext = RuntimeEnvironment.getApplication();
        // Empties the queue so each message count starts from zero rows.
        SharedInstance.getDb().delete("MessageQueue", null, null);
    }

    @After
    public void close() {
        // Takes the activity through pause, stop and destroy, the reverse of what setup ran.
        app.pause().stop().destroy();
        TimeZone.setDefault(zone);
    }

    private ConnectionBarFragment start() {
        // setup runs create, start, postCreate, resume and visible, so the fragment added in
        // MainActivity.onCreate is attached and laid out when this returns.
        app = Robolectric.buildActivity(MainActivity.class).setup();
        return bar();
    }

    private ConnectionBarFragment bar() {
        // The bar is found through its container's id. After recreate this returns the restored
        // fragment, not the first one.
        return (ConnectionBarFragment) app.get().getSupportFragmentManager().findFragmentById(R.id.activityBackground);
    }

    private View view(int id) {
        return app.get().findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private static int resId(Drawable drawable) {
        // Robolectric records which resource a drawable was created from; the tests compare that
        // id with R.drawable constants.
        return shadowOf(drawable).getCreatedFromResId();
    }

    private int icon(int id) {
        return resId(((ImageView) view(id)).getDrawable());
    }

    private AnimationDrawable indicator() {
        // The connection indicator is the background of connectionStatusIcon, not its image.
        return (AnimationDrawable) view(R.id.connectionStatusIcon).getBackground();
    }

    private void broadcast(String action, String extra, int value) {
        LocalBroadcastManager.getInstance(app.get()).sendBroadcast(new Intent(action).putExtra(extra, value));
        // Local broadcasts reach their receivers through the main looper, so draining it runs the
        // receiver before the caller asserts.
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Job job(boolean active, boolean onBreak, String notes, String breakNotes, long startedMinutesAgo) {
        // A negative number of minutes gives a start time in the future, for which the job-time
        // display has nothing to show.
        return new Job(active, onBreak, notes, breakNotes, new Date(new Date().getTime() - startedMinutesAgo * MINUTE));
    }

    // Sets the default zone so that the local time of day now is hh:mm.
    private static void clockAt(int hh, int mm) {
        long day = 24 * 60 * MINUTE;
        // Shifts the current UTC time of day to the wanted one within a day. At 10:00 UTC, asking
        // for 12:00 gives (12h − 10h + 24h) % 24h = 2 hours.
        long offset = ((hh * 60 + mm) * MINUTE - new Date().getTime() % day + day) % day;
        // Offsets above twelve hours are used as negative ones. Asking for 23:00 at 01:00 UTC
        // gives 22 hours, applied as −2 hours.
        TimeZone.setDefault(new SimpleTimeZone((int) (offset > day / 2 ? offset - day : offset), "test"));
    }

    private void queueMessage(int sendStatus) {
        // SendStatus 0 marks a message as not yet sent.
        SharedInstance.getDb().execSQL("INSERT INTO MessageQueue (Message, SendStatus) VALUES (?, ?)",
                new Object[] {"hello", sendStatus});
    }

    @Test
    public void jobStatusShowsTheActiveJobsDecodedNotes() {
        SharedInstance.setClockedIn(true);
        // The notes hold HTML character entities, and the bar shows them decoded.
        SharedInstance.setCurrentJob(job(true, false, "Tom&#39;s &amp; Co", "", 5));
        start();
        assertEquals("Tom's & Co", text(R.id.activityStatus));
        assertEquals(R.drawable.icon_clockin, icon(R.id.activityStatusIcon));
    }

    @Test
    public void jobTimeShowsOnTheUpdateJobTimeBroadcast() {
        // Start comes first, so the enabled flag and job below only reach the bar through the
        // broadcast's updateJobTime extra.
        start();
        SharedInstance.setEnabled(true);
        SharedInstance.setCurrentJob(job(true, false, "Fit", "", 125));
        broadcast("updateConnectionState2", "updateJobTime", 1);
        // 125 minutes is 2 hours and 5 minutes, shown as hours and two-digit minutes.
        assertEquals("2:05", text(R.id.jobTimestatus));
        assertEquals(View.VISIBLE, view(R.id.jobTimestatus).getVisibility());
    }

    @Test
    public void msgCountCountsOnlyUnsentMessages() {
        ConnectionBarFragment bar = start();
        queueMessage(0);
        queueMessage(0);
        queueMessage(1);
        // Only the two rows with SendStatus 0 are counted.
        bar.updateMsgCount();
        assertEquals("2", text(R.id.connectionMsgCount));
    }

    @Test
    public void weatherBannerShowsOnTheWeatherUpdateBroadcast() {
        // Noon local time selects the daytime icon for clear weather.
        clockAt(12, 0);
        start();
        // No weather is set yet, so the banner starts hidden.
        assertEquals(View.GONE, view(R.id.weatherBanner).getVisibility());
        SharedInstance.setCurrentWeather(new PlainWeather(21.6f, Weather.CONDITION_CLEAR, Weather.CONDITION_RAINY));
        // Unit 2 reports Celsius; 21.6 is shown rounded as 22.
        SharedInstance.setTemperatureUnit(2);
        SharedInstance.setWeatherLocationText("Leeds");
        broadcast("weatherUpdate", "weatherUpdate", 1);
        assertEquals(View.VISIBLE, view(R.id.weatherBanner).getVisibility());
        assertEquals("Leeds", text(R.id.location));
        // Every condition is named, and the names are joined with a comma and a space.
        assertEquals("Clear, Rainy", text(R.id.condition));
        assertEquals("22℃", text(R.id.temperature));
        assertEquals(R.drawable.clear, icon(R.id.weathericon));
    }

    @Test
    public void connectionStatePlaysATwoSecondPulseThatStateZeroDoesNotCutShort() throws InterruptedException {
        start();
        assertFalse(indicator().isRunning());
        broadcast("updateConnectionState2", "connectionState", 1);
        assertTrue(indicator().isRunning());
        broadcast("updateConnectionState2", "connectionState", 0);
        assertTrue(indicator().isRunning());
        // Sleeps in real time past the two seconds, because draining the looper alone does not
        // make them pass here.
        Thread.sleep(2100);
        broadcast("updateConnectionState2", "connectionState", 0);
        assertFalse(indicator().isRunning());
    }

    @Test
    public void badIndicatorShowsWhileIssuesAreFlaggedUntilANetworkIsAvailable() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the active network can be put back later in the test.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network, isNetworkAvailable is false and the flagged issue stays.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        SharedInstance.setNetworkConnectionIssues(true);
        start();
        // A state-0 broadcast makes the bar pick its indicator drawable from the issue flag and
        // the network.
        broadcast("updateConnectionState2", "connectionState", 0);
        assertEquals(R.drawable.connection_indicatorbad, resId(indicator()));
        shadowOf(connectivity).setActiveNetworkInfo(network);
        broadcast("updateConnectionState2", "connectionState", 0);
        // Once a network is available the bar clears the flag itself and goes back to the normal
        // indicator.
        assertFalse(SharedInstance.isNetworkConnectionIssues());
        assertEquals(R.drawable.connection_indicator, resId(indicator()));
    }

    @Test
    public void resellerColoursTintTheBarAndBackground() {
        SharedInstance.setResellerAppConfig(new ResellerAppConfigTableObject(0xFF112233, 0xFF7D7D7D));
        start();
        assertEquals(0xFF112233, ((ColorDrawable) view(R.id.activityBackground).getBackground()).getColor());
        // colour4 is drawn at alpha 125 on both the top bar and the connection tint, while colour3
        // fills the background.
        assertEquals(Color.argb(125, 0x7D, 0x7D, 0x7D), ((ColorDrawable) view(R.id.topTrombone).getBackground()).getColor());
        assertEquals(Color.argb(125, 0x7D, 0x7D, 0x7D), ((ColorDrawable) view(R.id.connectionTint).getBackground()).getColor());
        // 0x7D is 125 for each channel, so the brightness is (125·299 + 125·587 + 125·114) / 1000
        // = 125, and the text is white.
        assertEquals(Color.WHITE, ((TextView) view(R.id.activityStatus)).getCurrentTextColor());
        assertEquals(Color.WHITE, ((TextView) view(R.id.connectionMsgCount)).getCurrentTextColor());

        SharedInstance.setResellerAppConfig(new ResellerAppConfigTableObject(0, 0xFFB9B9B9));
        // Pause and resume make the bar read the config again. 0xB9 gives a brightness of 185, and
        // the text turns black.
        app.pause().resume();
        assertEquals(Color.BLACK, ((TextView) view(R.id.activityStatus)).getCurrentTextColor());
        assertEquals(Color.BLACK, ((TextView) view(R.id.jobTimestatus)).getCurrentTextColor());
    }

    @Test
    public void mainViewMarginIsTheBarsHeightOnlyWithViewid() {
        ConnectionBarFragment bar = start();
        ViewGroup.MarginLayoutParams main = (ViewGroup.MarginLayoutParams) view(R.id.mainView).getLayoutParams();
        // A positive height keeps the margin check from passing as 0 against 0.
        assertTrue(view(R.id.connectionBar).getHeight() > 0);
        assertEquals(view(R.id.connectionBar).getHeight(), main.bottomMargin);

        main.bottomMargin = 0;
        // Without "viewid" in its arguments, calculateAndSetMargins leaves the main view's margin
        // as it is.
        bar.getArguments().remove("viewid");
        bar.calculateAndSetMargins();
        assertEquals(0, main.bottomMargin);
    }

    @Test
    public void statusTextsSurviveRecreation() {
        // A known checker user's inactive job and a job time still to come leave both texts as the host set them.
        SharedInstance.setCheckerUser(new UserContext("recreated"));
        SharedInstance.setCheckerJob("recreated", job(false, false, "", "", 0));
        SharedInstance.setCurrentJob(job(true, false, "Fit", "", -10));
        SharedInstance.setEnabled(true);
        // The texts are set by direct calls after start; recreation must keep them rather than
        // recompute them from the state.
        start().setActivityStatus("Syncing");
        bar().setJobTimeStatus("0:42");
        // The fragment is restored from saved state, so MainActivity does not add a second bar.
        app.recreate();
        // Drains the work posted during recreation before the texts are read.
        idle();
        assertEquals("Syncing", text(R.id.activityStatus));
        assertEquals("0:42", text(R.id.jobTimestatus));
    }

    @Test
    public void timerRefreshesJobTimeMessagesWeatherAndWatch() throws InterruptedException {
        SharedInstance.setClockedIn(true);
        SharedInstance.setEnabled(true);
        start();
        // Everything below is set after start, so only the bar's periodic refresh can pick it up.
        SharedInstance.setCurrentJob(job(true, false, "Fit &amp; test", "", 65));
        SharedInstance.setCurrentWeather(new PlainWeather(10, Weather.CONDITION_WINDY));
        SharedInstance.setTemperatureUnit(2);
        queueMessage(0);
        // Clocked in, with the decoded notes and 65 minutes shown as 1:05.
        String watched = "clocked in|Fit & test|1:05";
        // Polls up to 90 times at 100 ms, about nine seconds, draining posted work each time. It
        // stops once both the watch status and the message count show that the refresh has run.
        for (int i = 0; i < 90 && !(watched.equals(PairedWatch.getLastStatus()) && "1".equals(text(R.id.connectionMsgCount))); i++) {
            Thread.sleep(100);
            idle();
        }
        idle();
        assertEquals(watched, PairedWatch.getLastStatus());
        assertEquals("1:05", text(R.id.jobTimestatus));
        assertEquals("1", text(R.id.connectionMsgCount));
        assertEquals(View.VISIBLE, view(R.id.weatherBanner).getVisibility());
    }

    @Test
    public void pauseStopsUpdatesUntilResume() {
        start();
        broadcast("updateConnectionState2", "connectionState", 1);
        app.pause();
        // Pausing stops the pulse started by the state-1 broadcast.
        assertFalse(indicator().isRunning());
        SharedInstance.setCurrentWeather(new PlainWeather(10, Weather.CONDITION_WINDY));
        SharedInstance.setTemperatureUnit(2);
        broadcast("weatherUpdate", "weatherUpdate", 1);
        broadcast("updateConnectionState2", "connectionState", 1);
        // Broadcasts sent while paused leave the banner hidden and the indicator stopped.
        assertEquals(View.GONE, view(R.id.weatherBanner).getVisibility());
        assertFalse(indicator().isRunning());
        app.resume();
        // Resume shows the weather that was set while the bar was paused.
        assertEquals(View.VISIBLE, view(R.id.weatherBanner).getVisibility());
    }

    @Test
    public void hostCallsSetTheBarsViews() {
        ConnectionBarFragment bar = start();
        bar.setActivityStatus("Busy");
        bar.setJobTimeStatus("0:10");
        bar.setMsgCount(3);
        // -1 hides the icon instead of setting an image.
        bar.setActivityStatusIcon(-1);
        bar.setConnectionStatusIcon(R.drawable.icon_travel_18);
        bar.setJobTimeVisibile(false);
        assertEquals("Busy", text(R.id.activityStatus));
        assertEquals("0:10", text(R.id.jobTimestatus));
        assertEquals("3", text(R.id.connectionMsgCount));
        assertEquals(View.INVISIBLE, view(R.id.activityStatusIcon).getVisibility());
        assertEquals(R.drawable.icon_travel_18, icon(R.id.connectionStatusIcon));
        // Hiding the job time gives GONE, not INVISIBLE.
        assertEquals(View.GONE, view(R.id.jobTimestatus).getVisibility());
        bar.setConnectionStatusIcon(-1);
        assertEquals(View.INVISIBLE, view(R.id.connectionStatusIcon).getVisibility());
    }

    private void assertStatus(String text, int icon) {
        // Makes the bar recompute its status from SharedInstance before each check.
        bar().updateConnectionBar();
        assertEquals(text, text(R.id.activityStatus));
        assertEquals(icon, icon(R.id.activityStatusIcon));
    }

    @Test
    public void statusBranches() {
        start();
        // With nothing clocked in and no checker user, the status is Clocked out.
        assertStatus("Clocked out", R.drawable.icon_clockout);

        SharedInstance.setClockedIn(true);
        SharedInstance.setCurrentJob(job(true, true, "Job", "Lunch", 5));
        // On a break the text is the job notes, a colon and a space, then the break notes.
        assertStatus("Job: Lunch", R.drawable.icon_startbreak);

        SharedInstance.setCurrentJob(job(true, false, "Travel", "", 5));
        // Notes reading Travel select the travel icon instead of the clock-in one.
        assertStatus("Travel", R.drawable.icon_travel_18);

        SharedInstance.setFormsOnly(true);
        // Forms-only mode shows plain Clocked in, even with a Travel job.
        assertStatus("Clocked in", R.drawable.icon_clockin);

        SharedInstance.setCheckerUser(new UserContext("checker"));
        SharedInstance.setCheckerJob("checker", null);
        // A known checker user with a null job shows Clocked out, even with forms-only on and the
        // device clocked in.
        assertStatus("Clocked out", R.drawable.icon_clockout);

        SharedInstance.setFormsOnly(false);
        SharedInstance.setClockedIn(false);
        SharedInstance.setCheckerJob("checker", job(true, false, "Checked", "", 5));
        // The checker's active job shows its notes, although the device itself is clocked out.
        assertStatus("Checked", R.drawable.icon_clockin);

        SharedInstance.setCheckerUser(null);
        SharedInstance.setCheckerModeEnabled(true);
        bar().updateConnectionBar();
        // Checker mode with no checker user leaves the text empty and the icon hidden.
        assertEquals("", text(R.id.activityStatus));
        assertEquals(View.INVISIBLE, view(R.id.activityStatusIcon).getVisibility());
    }

    private void assertJobTimeHidden(String textLeft) {
        // Seeds the text and visibility, so each case shows both whether updateJobTime hides the
        // view and whether it also clears the text.
        bar().setJobTimeStatus("9:99");
        bar().setJobTimeVisibile(true);
        bar().updateJobTime();
        assertEquals(View.GONE, view(R.id.jobTimestatus).getVisibility());
        assertEquals(textLeft, text(R.id.jobTimestatus));
    }

    @Test
    public void jobTimeHidingCases() {
        start();
        SharedInstance.setEnabled(true);
        // Enabled but with no job: hidden and cleared.
        assertJobTimeHidden("");

        SharedInstance.setCurrentJob(new Job(true, false, "Fit", "", null));
        // An active job with no start time is also hidden and cleared.
        assertJobTimeHidden("");

        SharedInstance.setCurrentJob(job(false, true, "Fit", "Tea", -10));
        // An inactive job with a future start hides the view but keeps the seeded text.
        assertJobTimeHidden("9:99");

        SharedInstance.setEnabled(false);
        // Disabled: hidden and cleared, whatever the job.
        assertJobTimeHidden("");

        SharedInstance.setEnabled(true);
        SharedInstance.setCheckerModeEnabled(true);
        // Checker mode hides and clears even when enabled.
        assertJobTimeHidden("");
    }

    private void assertWeather(int hh, int mm, int condition, int icon) {
        // Moves the local clock before the weather update, so the icon is chosen for that time of
        // day.
        clockAt(hh, mm);
        SharedInstance.setCurrentWeather(new PlainWeather(0, condition));
        broadcast("weatherUpdate", "weatherUpdate", 1);
        assertEquals(icon, icon(R.id.weathericon));
    }

    @Test
    public void weatherRules() {
        start();
        SharedInstance.setTemperatureUnit(1);
        // 19:30 and 05:00 give night icons and 12:00 gives the day one, while windy gives the same
        // wind icon at 23:00.
        assertWeather(19, 30, Weather.CONDITION_CLOUDY, R.drawable.cloud_night);
        assertWeather(5, 0, Weather.CONDITION_HAZY, R.drawable.fog_night);
        assertWeather(12, 0, Weather.CONDITION_FOGGY, R.drawable.fog);
        assertWeather(23, 0, Weather.CONDITION_WINDY, R.drawable.wind);

        SharedInstance.setCurrentWeather(new PlainWeather(21.6f, Weather.CONDITION_SNOWY));
        broadcast("weatherUpdate", "weatherUpdate", 1);
        // Unit 1 converts 21.6 °C to 70.88 °F, shown rounded as 71℉.
        assertEquals("71℉", text(R.id.temperature));

        SharedInstance.setCurrentWeather(new PlainWeather(0, Weather.CONDITION_UNKNOWN, Weather.CONDITION_RAINY));
        broadcast("weatherUpdate", "weatherUpdate", 1);
        assertEquals("Unknown, Rainy", text(R.id.condition));
        // An unknown first condition leaves the icon empty, although its name still shows.
        assertEquals(null, ((ImageView) view(R.id.weathericon)).getDrawable());

        SharedInstance.setTemperatureUnit(-1);
        broadcast("weatherUpdate", "weatherUpdate", 1);
        // Unit -1 hides the banner even though weather is present.
        assertEquals(View.GONE, view(R.id.weatherBanner).getVisibility());

        SharedInstance.setTemperatureUnit(1);
        SharedInstance.setCurrentWeather(null);
        broadcast("weatherUpdate", "weatherUpdate", 1);
        // With no weather the banner is hidden as well.
        assertEquals(View.GONE, view(R.id.weatherBanner).getVisibility());
    }
}
