/*
 * Holds one job's state as read-only values set once in the constructor: whether it is active,
 * whether it is on a break, its notes and break notes, and its start time.
 */
package com.almezo.app.objects;

import java.util.Date;

public class Job {

    private final boolean active;
    private final boolean onBreak;
    private final String jobNotes;
    private final String breakNotes;
    private final Date jobStartTime;

    /**
     * Nothing is checked here. SharedInstance.getCurrentJob builds an empty job with blank notes
     * and a null start time when no job is set.
     */
    public Job(boolean active, boolean onBreak, String jobNotes, String breakNotes, Date jobStartTime) {
        this.active = active;
        this.onBreak = onBreak;
        this.jobNotes = jobNotes;
        this.breakNotes = breakNotes;
        this.jobStartTime = jobStartTime;
    }

    public boolean isActive() {
        return active;
    }

    public boolean isOnBreak() {
        return onBreak;
    }

    // The notes as stored, with their HTML character entities; SharedInstance.decodeString shows them.
    public String getJobNotesDisplay() {
        return jobNotes;
    }

    public String getBreakNotes() {
        return breakNotes;
    }

    // Null before the job starts.
    public Date getJobStartTime() {
        return jobStartTime;
    }
}
