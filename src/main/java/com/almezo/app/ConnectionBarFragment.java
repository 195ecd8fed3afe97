/*
 * Shows a status bar inside the host activity: clock and job status text with an icon, the elapsed
 * job time, the count of unsent queued messages, a weather banner and an animated connection
 * indicator. onResume applies colour overrides from the reseller config and refreshes the bar. It
 * also starts a 6-second repeating timer for job time, message count and weather, registers a
 * local broadcast receiver, and sets the main view's bottom margin after the first layout. onPause
 * stops the timers and the animation and unregisters the receiver. Views are looked up in
 * onActivityCreated, so the setters rely on that having run, and work started on timer threads is
 * posted to the UI thread.
 */
package com.almezo.app;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.almezo.app.objects.Job;
import com.almezo.helpers.Cursor;
import com.almezo.objects.UserContext;
import com.almezo.util.AlmezoDateTime;
import com.almezo.util.Log;
import com.almezo.util.SharedInstance;
import com.almezo.util.TableObjects.ResellerAppConfigTableObject;
import com.almezo.util.Tools;
import com.google.android.gms.awareness.state.Weather;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class ConnectionBarFragment extends Fragment {

    /**
     * Text views are looked up in the activity's view hierarchy in onActivityCreated, not in this
     * fragment's own view.
     */
    private TextView activityStatus;
    private TextView jobTimestatus;
    private TextView msgCountView;

    private ImageView activityStatusIcon;
    private ImageView connectionStatusIcon;
    private View mContainer;

    /**
     * Repeating refresh timer, created in each onResume and cancelled and cleared in onPause.
     */
    Timer jobTimeTimer;

    /**
     * Id of a view in the container whose bottom margin is set to the bar height; -1 means no
     * margin is applied.
     */
    private int mainViewId = -1;
    private boolean calculateMargin = true;

    private Boolean connectionTimerActive = false;

    private Timer connectionTimer;
    /**
     * One-shot timer that stops the connection animation 2000 ms after a pulse starts.
     */
    private Timer animationTimer;
    /**
     * Wall-clock milliseconds when the current pulse started; animateConnectionBar compares
     * against it to keep each pulse running for at least 2 s.
     */
    private long animationTimerLastSet = 0;
    /**
     * True while a pulse is running; while it stays true the indicator drawable is not swapped and
     * new pulses are not started.
     */
    private boolean animationTimerActive = false;
    /**
     * Frame animation taken from connectionStatusIcon's background; it must be re-read after every
     * setBackgroundResource call because that call replaces the drawable.
     */
    AnimationDrawable connectionAnimation;

    /**
     * Reads the fragment arguments; calculateAndSetMargins calls checkArgs again, so the margin
     * code uses whatever arguments are attached at that point.
     */
    public ConnectionBarFragment(){
        checkArgs();
    }

    /**
     * A missing "calculateMargin" key leaves margins enabled, and a missing "viewid" sets the id
     * back to -1, so a repeated call can clear an id read earlier.
     */
    private void checkArgs(){

        Bundle args = getArguments();
        if (args != null){
            calculateMargin = args.getBoolean("calculateMargin", true);
        }

        if (args != null && args.containsKey("viewid")) {
            mainViewId = args.getInt("viewid");
        } else {
            mainViewId = -1;
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Keeps the parent container; initWeather and calculateAndSetMargins search it, which lets
        // them reach views outside this fragment's own layout.
        mContainer = container;
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.connection_bar_fragment, container, false);

        return view;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);

        activityStatus = getActivity().findViewById(R.id.activityStatus);
        jobTimestatus = getActivity().findViewById(R.id.jobTimestatus);
        msgCountView = getActivity().findViewById(R.id.connectionMsgCount);
        activityStatusIcon = getActivity().findViewById(R.id.activityStatusIcon);
        connectionStatusIcon = getActivity().findViewById(R.id.connectionStatusIcon);

        // The cast below requires the indicator drawable to be an AnimationDrawable.
        connectionStatusIcon.setBackgroundResource(R.drawable.connection_indicator);
        connectionAnimation = (AnimationDrawable) connectionStatusIcon.getBackground();

        //Restore saved instance values
        if (savedInstanceState != null) {

            // Restores the two texts written in onSaveInstanceState; the message count and weather
            // are not saved because the refresh timer recomputes them.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setActivityStatus(savedInstanceState.getCharSequence("activityStatus"));
                    setJobTimeStatus(savedInstanceState.getCharSequence("jobTimestatus"));
                }
            });


        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Needs onActivityCreated to have set these views, since the text is read without a null
        // check.
        outState.putCharSequence("activityStatus", activityStatus.getText());
        outState.putCharSequence("jobTimestatus", jobTimestatus.getText());
    }

    @Override
    public void onPause(){
        super.onPause();

        // Stops the indicator and cancels both timers; the fields are cleared because a cancelled
        // Timer cannot be scheduled again, so onResume creates new ones.
        connectionTimerActive = false;
        if (connectionAnimation != null) connectionAnimation.stop();

        if (connectionTimer != null) connectionTimer.cancel();
        connectionTimer = null;

        if (jobTimeTimer != null) jobTimeTimer.cancel();
        jobTimeTimer = null;

        // One unregister call removes both registrations made in onResume, because
        // LocalBroadcastManager drops every filter held for the receiver.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);
    }

    /**
     * Called from onResume, from each timer tick through the UI thread, and from the receiver. A
     * temperature unit of -1 or a missing weather value hides the banner.
     */
    private void initWeather(){

        if (mContainer == null) return;

        LinearLayout weatherBanner = mContainer.findViewById(R.id.weatherBanner);

        Weather currentWeather = SharedInstance.getCurrentWeather();
        int temperatureUnit = SharedInstance.getTemperatureUnit();

        if (temperatureUnit != -1 && currentWeather != null) {

            weatherBanner.setVisibility(View.VISIBLE);

            final int[] conditions = currentWeather.getConditions();
            int selectedIcon = -1;
            String fullText = "";

            // Parsing "18" and "06" with pattern "HH" gives those hours to compare against now.
            // For example, 21:00 is not before 18 and 05:00 is before 06, so both count as night,
            // while 12:00 counts as day.
            SimpleDateFormat sdf = new SimpleDateFormat("HH");
            Date now = new Date();

            boolean isNight = false;

            try {

                // Night is from 18:00 until 06:00
                if (!AlmezoDateTime.timeIsBefore(now, sdf.parse("18")) ||
                        AlmezoDateTime.timeIsBefore(now, sdf.parse("06"))) {
                    isNight = true;
                }

            } catch (Exception e){
                //Ignore
            }

            // The text lists every condition, joined by ", ". Only the first condition picks the
            // icon, and an unknown first condition shows none. Wind, rain, snow, storm and icy have
            // no night variant.
            for (int i = 0; i < conditions.length; i++) {
                // A separator goes before every entry except the first, so conditions [clear,
                // windy] give "Clear, Windy" (through the string resources) and the clear icon.
                if (i > 0) fullText += ", ";

                switch (conditions[i]) {
                    case Weather.CONDITION_UNKNOWN:
                        // Unknown uses literal text instead of a string resource and sets no icon.
                        fullText += "Unknown";
                        break;
                    case Weather.CONDITION_CLEAR:
                        fullText += getActivity().getString(R.string.weather_clear);
                        if (i == 0){
                            selectedIcon = R.drawable.clear;
                            if (isNight) selectedIcon = R.drawable.clear_night;
                        }
                        break;
                    case Weather.CONDITION_FOGGY:
                        fullText += getActivity().getString(R.string.weather_foggy);
                        if (i == 0){
                            selectedIcon = R.drawable.fog;
                            if (isNight) selectedIcon = R.drawable.fog_night;
                        }
                        break;
                    case Weather.CONDITION_HAZY:
                        fullText += getActivity().getString(R.string.weather_hazy);
                        if (i == 0){
                            selectedIcon = R.drawable.fog;
                            if (isNight) selectedIcon = R.drawable.fog_night;
                        }
                        break;
                    case Weather.CONDITION_CLOUDY:
                        fullText += getActivity().getString(R.string.weather_cloudy);
                        if (i == 0){
                            selectedIcon = R.drawable.cloud;
                            if (isNight) selectedIcon = R.drawable.cloud_night;
                        }
                        break;
                    case Weather.CONDITION_WINDY:
                        fullText += getActivity().getString(R.string.weather_windy);
                        if (i == 0)
                            selectedIcon = R.drawable.wind;
                        break;
                    case Weather.CONDITION_RAINY:
                        fullText += getActivity().getString(R.string.weather_rainy);
                        if (i == 0)
                            selectedIcon = R.drawable.rain;
                        break;
                    case Weather.CONDITION_SNOWY:
                        fullText += getActivity().getString(R.string.weather_snowy);
                        if (i == 0)
                            selectedIcon = R.drawable.snow;
                        break;
                    case Weather.CONDITION_STORMY:
                        fullText += getActivity().getString(R.string.weather_stormy);
                        if (i == 0)
                            selectedIcon = R.drawable.storm;
                        break;
                    case Weather.CONDITION_ICY:
                        fullText += getActivity().getString(R.string.weather_icy);
                        if (i == 0)
                            selectedIcon = R.drawable.icy;
                        break;
                    default:
                        break;
                }
            }

            final TextView location = mContainer.findViewById(R.id.location);
            final TextView condition = mContainer.findViewById(R.id.condition);
            final TextView temperature = mContainer.findViewById(R.id.temperature);

            location.setText(SharedInstance.getWeatherLocationText());
            condition.setText(fullText);
            // A unit of 1 shows ℉ and any other value shows ℃. The temperature is rounded to a
            // whole number, so 21.6 shows as "22℃".
            String tempUnit = "℃";
            if (temperatureUnit == 1) tempUnit = "℉";
            temperature.setText(Math.round(currentWeather.getTemperature(SharedInstance.getTemperatureUnit())) + tempUnit);

            ImageView ic = mContainer.findViewById(R.id.weathericon);
            // -1 means the first condition had no icon, so the image is cleared.
            ic.setImageDrawable(selectedIcon == -1 ? null : getActivity().getResources().getDrawable(selectedIcon));

        } else {
            weatherBanner.setVisibility(View.GONE);
        }
    }

    /**
     * Sets the shared current activity, applies reseller colours, refreshes the status, starts the
     * refresh timer, registers for broadcasts and queues the margin calculation.
     */
    @Override
    public void onResume(){
        super.onResume();

        SharedInstance.setCurrentActivity(getActivity());

        // Defaults come from colour resources; a reseller value of 0 counts as "not set" and keeps
        // the default.
        int mainColour = getResources().getColor(R.color.connectionTopHue);
        int topColour = getResources().getColor(R.color.connectionBotHue);
        int activityBackgroundColour = 0;

        ResellerAppConfigTableObject resellerAppConfig = SharedInstance.getResellerAppConfig();

        //Colour override
        if (resellerAppConfig != null){

            //Activity background colour
            if (resellerAppConfig.getColour3() != 0) {
                activityBackgroundColour = resellerAppConfig.getColour3();
            }

            //Special case for just border/background
            if (resellerAppConfig.getColour4() != 0){
                // colour4 replaces both bar colours with its RGB at alpha 125, about half opaque.
                // For example, 0xFF3366CC becomes 0x7D3366CC.
                int colour = resellerAppConfig.getColour4();
                mainColour = Color.argb(125, Color.red(colour), Color.green(colour), Color.blue(colour));
                topColour = Color.argb(125, Color.red(colour), Color.green(colour), Color.blue(colour));
            }
        }

        if (activityBackgroundColour != 0){
            View activityBackground = getActivity().findViewById(R.id.activityBackground);
            if (activityBackground != null){
                activityBackground.setBackgroundColor(activityBackgroundColour);
            }
        }



        if (mainColour != 0 || topColour != 0){

            View tromboneOverlay = getActivity().findViewById(R.id.tromboneOverlay);
            View connectionTint = getActivity().findViewById(R.id.connectionTint);
            View topTrombone = getActivity().findViewById(R.id.topTrombone);

            if (mainColour != 0){
                topTrombone.setBackgroundColor(mainColour);
            }

            if (topColour != 0) {
                tromboneOverlay.setBackgroundColor(topColour);
                connectionTint.setBackgroundColor(topColour);
            }

            TextView connectionText = getActivity().findViewById(R.id.connectionStatusText);

            if (mainColour != 0) {
                // Text contrast: a brightness of 125 or less gives white text and 185 or more
                // gives black, while values from 126 to 184 keep the layout's text colour.
                if (Tools.colorBrightness(mainColour) <= 125) {
                    activityStatus.setTextColor(Color.WHITE);
                } else if (Tools.colorBrightness(mainColour) >= 185) {
                    activityStatus.setTextColor(Color.BLACK);
                }
            }

            if (topColour != 0) {
                if (Tools.colorBrightness(topColour) <= 125) {
                    msgCountView.setTextColor(Color.WHITE);
                    jobTimestatus.setTextColor(Color.WHITE);
                    connectionText.setTextColor(Color.WHITE);
                } else if (Tools.colorBrightness(topColour) >= 185) {
                    msgCountView.setTextColor(Color.BLACK);
                    jobTimestatus.setTextColor(Color.BLACK);
                    connectionText.setTextColor(Color.BLACK);
                }
            }
        }

        updateConnectionBar();

        Log.v("ConnectionBar", "Resume");

        // Delay 0 and period 6000 ms, so the first tick runs at once. The task runs on the timer
        // thread, so weather is posted to the UI thread, and updateJobTime and updateMsgCount post
        // their own UI work.
        jobTimeTimer = new Timer();

        jobTimeTimer.scheduleAtFixedRate(
                new TimerTask() {
                    public void run() {
                        updateJobTime();
                        updateMsgCount();
                        // getActivity can return null between ticks if the fragment is detached,
                        // so the post is skipped then.
                        Activity act = getActivity();
                        if (act != null) act.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                initWeather();
                            }
                        });
                        SharedInstance.postWearableUpdate();
                    }
                }, 0, 6000

        );

        // Fills the banner at once rather than waiting for the timer's posted update.
        initWeather();

        // The same receiver is registered for two actions; onReceive acts on the intent's extras,
        // not its action.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
                mMessageReceiver, new IntentFilter("updateConnectionState2"));

        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
                mMessageReceiver, new IntentFilter("weatherUpdate"));

        if (mContainer == null) return;

        // One-shot layout listener. It removes itself before recalculating, so the requestLayout
        // in calculateAndSetMargins does not run it again. Before API 16 (JELLY_BEAN) only the
        // older removal method exists.
        mContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN){
                    mContainer.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                } else {
                    mContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
                calculateAndSetMargins();
            }
        });


    }

    @Override
    public void onDestroy(){

        super.onDestroy();

    }

    /**
     * Works out the status text and icon on the UI thread. If checker mode is on but no checker
     * user is set, the status is blanked with the icon hidden. Otherwise a checker device id uses
     * that checker's job and counts as clocked in when the job exists. For any other user, the
     * current job and the shared clock-in flag are used.
     */
    public void updateConnectionBar() {

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                Log.v("ConnectionBar", "UpdateConnBar");

                UserContext checkerUser = SharedInstance.getCheckerUser();

                boolean mCheckerModeEnabled = false;
                if (checkerUser != null) {
                    mCheckerModeEnabled = true;
                }
                boolean userFound = false;
                if (mCheckerModeEnabled) {
                    userFound = Tools.isCheckerUser(checkerUser.getDeviceId());
                }
                if (SharedInstance.isCheckerModeEnabled() && !mCheckerModeEnabled){
                    setJobStatus(-1, "");
                } else {

                    Job j = SharedInstance.getCurrentJob();
                    if (userFound) j = SharedInstance.getCurrentCheckerJob(checkerUser.getDeviceId());

                    boolean mClockedIn = SharedInstance.isClockedIn();
                    if (userFound) mClockedIn = (j != null);

                    if (!mClockedIn) {
                        // When clocked out, every later branch below needs mClockedIn and is
                        // skipped, so this status stays.
                        setJobStatus(R.drawable.icon_clockout, getActivity().getResources().getString(R.string.CLOCKEDOUT));
                    }

                    if (mClockedIn && SharedInstance.isFormsOnly()) {
                        // Forms-only mode stops at the plain clocked-in status and skips job and
                        // break notes.
                        setJobStatus(R.drawable.icon_clockin, getActivity().getResources().getString(R.string.CLOCKEDIN));
                        return;
                    }

                    boolean mOnBreak = (j != null && j.isOnBreak());
                    boolean mActiveJob = (j != null && j.isActive());
                    String jNotes = (j == null ? "" : j.getJobNotesDisplay());
                    String bNotes = (j == null ? "" : j.getBreakNotes());
                    // Break notes are appended to the job notes; for example "Site A" with break
                    // notes "Lunch" becomes "Site A: Lunch".
                    if (mOnBreak && bNotes != null && !bNotes.equals("")) {
                        jNotes += ": " + bNotes;
                    }

                    // setJobStatus calls run one after another on the UI thread, so the break
                    // status set below replaces the active-job status when both apply.
                    if (mClockedIn && mActiveJob) {
                        // A job whose notes equal the travel-task string gets the travel icon.
                        if (jNotes != null && jNotes.equals(getResources().getString(R.string.TRAVELTASK))) {
                            setJobStatus(R.drawable.icon_travel_18, jNotes);
                        } else {
                            setJobStatus(R.drawable.icon_clockin, jNotes);
                        }
                    }
                    if (mClockedIn && mOnBreak) {
                        setJobStatus(R.drawable.icon_startbreak, jNotes);
                    }

                }

            }
        });

        // Runs outside the posted block and resets the indicator with state 0 only when no network
        // problem is flagged.
        if (!SharedInstance.isNetworkConnectionIssues()) {
            checkConnectionBar(0);
        }

    }

    public void setActivityStatus(CharSequence status){

        activityStatus.setText(status);

    }

    public void setJobTimeStatus(CharSequence status){

        if (jobTimestatus != null) jobTimestatus.setText(status);

    }

    public void setMsgCount(int count){

        if (msgCountView != null) msgCountView.setText(Integer.toString(count));

    }

    /**
     * -1 hides the icon with INVISIBLE, which keeps its space in the layout;
     * setConnectionStatusIcon follows the same rule.
     */
    public void setActivityStatusIcon(int resourceId){

        if (resourceId != -1){
            activityStatusIcon.setImageResource(resourceId);
            activityStatusIcon.setVisibility(View.VISIBLE);
        } else {
            activityStatusIcon.setVisibility(View.INVISIBLE);
        }

    }

    public void setConnectionStatusIcon(int resourceId){

        if (resourceId != -1){
            connectionStatusIcon.setImageResource(resourceId);
            connectionStatusIcon.setVisibility(View.VISIBLE);
        } else {
            connectionStatusIcon.setVisibility(View.INVISIBLE);
        }

    }

    /**
     * The Boolean is unboxed, so it must not be null; GONE frees the text's space, unlike
     * INVISIBLE.
     */
    public void setJobTimeVisibile(Boolean visibility){

        int viz = View.GONE;
        if (visibility) viz = View.VISIBLE;

        if (jobTimestatus != null) jobTimestatus.setVisibility(viz);

    }

    /**
     * The notes go through SharedInstance.decodeString before they are shown. Called from the UI
     * thread, runOnUiThread runs the block at once, which keeps the ordering updateConnectionBar
     * relies on.
     */
    public void setJobStatus(final int resourceId, final String notes){

        getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {

                setActivityStatus(SharedInstance.decodeString(notes));
                setActivityStatusIcon(resourceId);

            }

        });

    }

    /**
     * Each extra is handled on its own, so one intent can update the connection state, weather and
     * job time together.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {

        protected boolean connectionSuccess = false;

        @Override
        public void onReceive(Context context, Intent intent) {

            Log.v("ConnectionBar", "BCast received intent");

            if (intent.hasExtra("connectionSuccess")){
                connectionSuccess = intent.getBooleanExtra("connectionSuccess", false);
            }

            if (intent.hasExtra("connectionState")){
                // A missing value defaults to 0, the state that lets a running pulse finish; any
                // other value starts a pulse.
                int connectionState = intent.getIntExtra("connectionState", 0);
                checkConnectionBar(connectionState);
            }

            if (intent.hasExtra("weatherUpdate")) {
                initWeather();
            }

            if (intent.hasExtra("updateJobTime")){
                updateJobTime();
            }

        }
    };

    /**
     * Counts MessageQueue rows with SendStatus 0 on the UI thread and shows the number; no rows
     * gives 0.
     */
    public void updateMsgCount(){

        Activity act = getActivity();
        if (act == null) return;

        act.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                int msgCount = 0;

                Cursor jobCursor = new Cursor(SharedInstance.getDb().rawQuery("SELECT count(*) as count FROM MessageQueue WHERE SendStatus = 0", null));
                jobCursor.moveToFirst();

                if (!jobCursor.isAfterLast()) {
                    msgCount = jobCursor.getInt(jobCursor.getColumnIndex("count"));
                }

                setMsgCount(msgCount);

                jobCursor.close();
            }
        });

    }

    public void updateJobTime(){

        Activity act = getActivity();
        // Nothing is posted while the activity is finishing or being recreated for a configuration
        // change.
        if (act == null || act.isChangingConfigurations() || act.isFinishing()) return;

        act.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                Job currentJob = SharedInstance.getCurrentJob();

                // Checker mode, a job neither active nor on break, a missing start time, or the
                // disabled state each hide the time and blank its text.
                if (SharedInstance.isCheckerModeEnabled()) {
                    setJobTimeVisibile(false);
                    setJobTimeStatus("");
                    return;
                }

                if (!currentJob.isActive() && !currentJob.isOnBreak()) {
                    setJobTimeVisibile(false);
                    setJobTimeStatus("");
                    return;
                }

                if (currentJob.getJobStartTime() == null) {
                    setJobTimeVisibile(false);
                    setJobTimeStatus("");
                    return;
                }

                if (!SharedInstance.isEnabled()) {
                    setJobTimeVisibile(false);
                    setJobTimeStatus("");
                    return;
                }

                String jobStatusText = Tools.getJobStatusDisplayTime(currentJob);

                // A null display string hides the view but leaves its previous text in place.
                if (jobStatusText == null) setJobTimeVisibile(false);
                else {
                    setJobTimeVisibile(true);
                    setJobTimeStatus(jobStatusText);
                }
            }
        });

    }

    /**
     * Clears the network-issue flag when the network is available; this method never sets the
     * flag, so a flag that is already clear stays clear.
     */
    public void checkConnectionBar(int connectionState){

        if (SharedInstance.isNetworkAvailable(SharedInstance.currentContext)){

            SharedInstance.setNetworkConnectionIssues(false);

        }

        animateConnectionBar(connectionState);

    }

    /**
     * State 0 stops the animation only if more than 2000 ms have passed since the last pulse
     * started. A nonzero state starts a 2-second pulse unless one is already running. For example,
     * state 3 at t=0 starts a pulse, state 0 at t=1500 is ignored, and the timer stops the pulse
     * at t=2000.
     */
    private void animateConnectionBar(final int connectionState){

        Activity act = getActivity();
        if (act == null) return;

        act.runOnUiThread(new Runnable() {

            public void run() {

                Log.v("AnimationWatcher", "Animate START");

                // The good or bad indicator drawable is picked only between pulses, so a running
                // animation is not replaced mid-pulse.
                if (!animationTimerActive) {
                    if (SharedInstance.isNetworkConnectionIssues()) {
                        connectionStatusIcon.setBackgroundResource(R.drawable.connection_indicatorbad);
                        connectionAnimation = (AnimationDrawable) connectionStatusIcon.getBackground();
                    } else {
                        connectionStatusIcon.setBackgroundResource(R.drawable.connection_indicator);
                        connectionAnimation = (AnimationDrawable) connectionStatusIcon.getBackground();
                    }
                }

                if (connectionState == 0) {
                    Log.v("AnimationWatcher", "state 0");
                    // Math.abs also treats a clock that jumped backwards as elapsed time.
                    if (Math.abs(animationTimerLastSet - new Date().getTime()) > 2000) {

                        try {
                            Log.v("AnimationWatcher", "state 0 - stop override");
                            connectionAnimation.stop();
                            animationTimerActive = false;
                        } catch (Exception e) {
                        }
                    }
                } else {
                    // While a pulse is active, later nonzero states neither restart it nor extend
                    // its 2 s.
                    if (animationTimer == null || !animationTimerActive) {
                        try {
                            Log.v("AnimationWatcher", "Trying");
                            animationTimerActive = true;
                            connectionAnimation.stop();
                            connectionAnimation.start();
                            // Any older timer is cancelled before a new one is made, so only one
                            // stop task is pending at a time.
                            if (animationTimer != null) animationTimer.cancel();
                            animationTimer = new Timer();
                            animationTimerLastSet = new Date().getTime();
                            animationTimer.schedule(new TimerTask() {
                                @Override
                                public void run() {

                                    // Clearing the flag lets the next nonzero state start a new
                                    // pulse and pick the indicator drawable again.
                                    connectionAnimation.stop();
                                    animationTimerActive = false;

                                }
                            }, 2000);
                        } catch (Exception e) {
                            Log.v("AnimationWatcher", "Error: " + e.getMessage());
                        }
                    }
                }
            }
        });
    }

    /**
     * Sets the main view's bottom margin to the bar's measured height; for example, a 48 px bar
     * gives a 48 px margin. It needs layout to have finished, since getHeight returns 0 before
     * that, which is why it runs from the layout listener.
     */
    public void calculateAndSetMargins(){

        checkArgs();

        if (mContainer == null || mainViewId == -1 || !calculateMargin) return;

        View cBar = mContainer.findViewById(R.id.connectionBar);
        int barHeight = cBar.getHeight();

        View mainView = mContainer.findViewById(mainViewId);
        // The cast requires the main view's parent to use MarginLayoutParams.
        ViewGroup.MarginLayoutParams lParams = (ViewGroup.MarginLayoutParams) mainView.getLayoutParams();
        lParams.bottomMargin = barHeight;

        mainView.invalidate();
        // requestLayout makes the parent apply the new margin; changing the params alone does not
        // trigger a layout pass.
        mainView.requestLayout();

    }

}
