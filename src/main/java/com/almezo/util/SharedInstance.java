/*
 * Keeps the app's shared state in static fields: the current job, the checker user and each
 * checker's job, the mode flags, reseller colours, weather and a network-issue flag. Setters store
 * values as given and getters return them. The connection bar reads this state, and its tests set
 * it before each check. getDb opens the SQLite database on first use through currentContext, so a
 * context must be in place first. postWearableUpdate combines the clocked-in flag with the current
 * job and sends the result to the paired watch.
 */
package com.almezo.util;

import android.app.Activity;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.almezo.app.objects.Job;
import com.almezo.objects.UserContext;
import com.almezo.util.TableObjects.ResellerAppConfigTableObject;
import com.almezo.wear.PairedWatch;
import com.google.android.gms.awareness.state.Weather;

import org.apache.commons.text.StringEscapeUtils;

import java.util.HashMap;
import java.util.Map;

// The app's shared state. The rest of the app hands its state in through the setters.
public class SharedInstance {

    /**
     * Tests assign the application context here directly. getDb uses whatever context this holds
     * when it first opens the database.
     */
    public static Context currentContext;

    /**
     * Opened on the first getDb call and reused afterwards, even if currentContext changes later.
     */
    private static SQLiteDatabase db;
    private static Job currentJob;
    private static UserContext checkerUser;
    // Each known checker user's device id, with that user's current job (null for none).
    private static final Map<String, Job> checkerJobs = new HashMap<>();
    private static boolean checkerModeEnabled;
    private static boolean clockedIn;
    private static boolean formsOnly;
    private static boolean enabled;
    /**
     * The host sets this flag. The bar clears it once isNetworkAvailable reports a connection, and
     * until then it shows the bad connection indicator.
     */
    private static boolean networkConnectionIssues;
    private static ResellerAppConfigTableObject resellerAppConfig;
    private static Weather currentWeather;
    /**
     * With -1 the weather banner stays hidden. 1 gives degrees Fahrenheit, and any other unit
     * gives degrees Celsius.
     */
    private static int temperatureUnit = -1;
    private static String weatherLocationText;

    public static void setCurrentActivity(Activity activity) {
        currentContext = activity;
    }

    public static SQLiteDatabase getDb() {
        if (db == null) {
            // Version 1 with an empty onUpgrade, so the schema in onCreate is only written when
            // the database file is first created.
            db = new SQLiteOpenHelper(currentContext, "almezo.db", null, 1) {
                @Override
                public void onCreate(SQLiteDatabase database) {
                    // New rows have SendStatus 0, and the bar's message count counts only those
                    // rows. Two rows at 0 and one at 1 show as "2".
                    database.execSQL("CREATE TABLE MessageQueue (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                            + "Message TEXT, SendStatus INTEGER NOT NULL DEFAULT 0)");
                }

                @Override
                public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
                }
            }.getWritableDatabase();
        }
        return db;
    }

    // Never null: with no current job, an inactive, empty one.
    public static Job getCurrentJob() {
        return currentJob != null ? currentJob : new Job(false, false, "", "", null);
    }

    public static void setCurrentJob(Job job) {
        currentJob = job;
    }

    /**
     * Returns null both for an unknown device id and for a known id stored with a null job;
     * isKnownCheckerUser tells these two cases apart.
     */
    public static Job getCurrentCheckerJob(String deviceId) {
        return checkerJobs.get(deviceId);
    }

    public static boolean isKnownCheckerUser(String deviceId) {
        return checkerJobs.containsKey(deviceId);
    }

    public static void setCheckerJob(String deviceId, Job job) {
        checkerJobs.put(deviceId, job);
    }

    public static UserContext getCheckerUser() {
        return checkerUser;
    }

    public static void setCheckerUser(UserContext user) {
        checkerUser = user;
    }

    public static boolean isCheckerModeEnabled() {
        return checkerModeEnabled;
    }

    public static void setCheckerModeEnabled(boolean value) {
        checkerModeEnabled = value;
    }

    public static boolean isClockedIn() {
        return clockedIn;
    }

    public static void setClockedIn(boolean value) {
        clockedIn = value;
    }

    public static boolean isFormsOnly() {
        return formsOnly;
    }

    public static void setFormsOnly(boolean value) {
        formsOnly = value;
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static void setEnabled(boolean value) {
        enabled = value;
    }

    public static ResellerAppConfigTableObject getResellerAppConfig() {
        return resellerAppConfig;
    }

    public static void setResellerAppConfig(ResellerAppConfigTableObject config) {
        resellerAppConfig = config;
    }

    public static Weather getCurrentWeather() {
        return currentWeather;
    }

    public static void setCurrentWeather(Weather weather) {
        currentWeather = weather;
    }

    public static int getTemperatureUnit() {
        return temperatureUnit;
    }

    public static void setTemperatureUnit(int unit) {
        temperatureUnit = unit;
    }

    public static String getWeatherLocationText() {
        return weatherLocationText;
    }

    public static void setWeatherLocationText(String text) {
        weatherLocationText = text;
    }

    public static boolean isNetworkConnectionIssues() {
        return networkConnectionIssues;
    }

    public static void setNetworkConnectionIssues(boolean value) {
        networkConnectionIssues = value;
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network this is null, which counts as unavailable.
        NetworkInfo network = manager.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }

    // Stored notes carry HTML character entities: "Tom&#39;s &amp; Co" shows as "Tom's & Co".
    public static String decodeString(String text) {
        return StringEscapeUtils.unescapeHtml4(text);
    }

    // Sends the status the bar shows to the paired watch.
    public static void postWearableUpdate() {
        Job job = getCurrentJob();
        // The job time is null for a job with no start time or a future one. A job started 65
        // minutes ago with notes "Fit &amp; test" sends "Fit & test" and "1:05".
        PairedWatch.sendStatus(isClockedIn(), decodeString(job.getJobNotesDisplay()), Tools.getJobStatusDisplayTime(job));
    }
}
