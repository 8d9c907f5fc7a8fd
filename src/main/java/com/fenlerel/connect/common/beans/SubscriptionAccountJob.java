/*
 * Plain bean for one job, identified by a boxed id, with start and finish times that are stored as
 * given and never checked against each other.
 */
package com.fenlerel.connect.common.beans;

import java.util.Date;

public class SubscriptionAccountJob {

    /**
     * Boxed Long, so it stays null until setId or the full constructor sets it.
     */
    private Long id;

    private Date started;

    private Date finished;

    public SubscriptionAccountJob() {
    }

    public Date getFinished() {
        return finished;
    }

    public Long getId() {
        return id;
    }

    public Date getStarted() {
        return started;
    }

    public void setFinished(Date finished) {
        this.finished = finished;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setStarted(Date started) {
        this.started = started;
    }

    @Override
    public String toString() {
        return "SubscriptionAccountJob{" +
                "id=" + id +
                ", started=" + started +
                ", finished=" + finished +
                '}';
    }

    /**
     * No check that finished follows started, or that either is non-null.
     */
    public SubscriptionAccountJob(Long id, Date started, Date finished) {
        this.id = id;
        this.started = started;
        this.finished = finished;
    }
}
