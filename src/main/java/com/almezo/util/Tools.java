package com.almezo.util;

import android.graphics.Color;

import com.almezo.app.objects.Job;

import java.util.Date;
import java.util.Locale;

public class Tools {

    // Perceived brightness from 0 (black) to 255 (white): green weighs most, blue least.
    public static int colorBrightness(int colour) {
        return (Color.red(colour) * 299 + Color.green(colour) * 587 + Color.blue(colour) * 114) / 1000;
    }

    public static boolean isCheckerUser(String deviceId) {
        return SharedInstance.isKnownCheckerUser(deviceId);
    }

    // The time since the job started as hours and minutes, "2:05"; null when there is none to show.
    public static String getJobStatusDisplayTime(Job job) {
        if (job.getJobStartTime() == null) return null;
        long elapsed = new Date().getTime() - job.getJobStartTime().getTime();
        if (elapsed < 0) return null;
        long minutes = elapsed / 60000;
        return String.format(Locale.US, "%d:%02d", minutes / 60, minutes % 60);
    }
}
