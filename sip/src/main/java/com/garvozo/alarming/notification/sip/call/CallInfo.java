package com.garvozo.alarming.notification.sip.call;

import com.garvozo.ignition.common.user.User;

/**
 * One call of a notification job: who is called, at which number, and how far the call has got.
 */
public class CallInfo {
    public enum State { Queued, Calling, InProgress, Finished }

    private final NotificationJob job;
    private final User user;
    private final String number;
    private final long queuedAt = System.currentTimeMillis();
    private volatile Long startTime;
    private volatile State state = State.Queued;

    CallInfo(NotificationJob job, User user, String number) {
        this.job = job;
        this.user = user;
        this.number = number;
    }

    public NotificationJob getJob() { return job; }

    public User getUser() { return user; }

    public String getNumber() { return number; }

    public String getJobDescription() { return job.getDescription(); }

    /**
     * Epoch milliseconds when the call was placed, or null while it waits in the queue.
     */
    public Long getStartTime() { return startTime; }

    public long getWaitTimeMS() { return System.currentTimeMillis() - queuedAt; }

    public State getState() { return state; }

    void setState(State state) {
        if (state == State.Calling) startTime = System.currentTimeMillis();
        this.state = state;
    }
}
