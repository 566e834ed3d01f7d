/*
 * Holds one step in an after-sales request's history: when it happened, the status it reached and
 * a remark. Its compareTo sorts steps newest first.
 */
package com.tornero.idogpotty.domain;

import java.io.Serializable;

/**
 * 售后历程的一步 (return_history[]).
 */
public class ReturnInfo implements Serializable, Comparable<ReturnInfo> {
    private String date_added;
    private String return_status_name;
    private String comment;

    public String getDate_added() {
        return date_added;
    }

    public void setDate_added(String date_added) {
        this.date_added = date_added;
    }

    public String getReturn_status_name() {
        return return_status_name;
    }

    public void setReturn_status_name(String return_status_name) {
        this.return_status_name = return_status_name;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    /**
     * Newest first (date_added is "yyyy-MM-dd HH:mm:ss", so text order is time order).
     */
    @Override
    public int compareTo(ReturnInfo o) {
        // The arguments are swapped for a newest-first order: a step at "... 12:00:00" sorts
        // before one at "... 09:00:00". A null time is read as the text "null", and undated steps
        // sort first.
        return String.valueOf(o.date_added).compareTo(String.valueOf(date_added));
    }
}
