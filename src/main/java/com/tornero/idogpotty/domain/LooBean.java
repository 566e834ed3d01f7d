package com.tornero.idogpotty.domain;

/**
 * Pad counts of a device (diapercount.php aps_info[0]): the pads left and the pads put in.
 */
public class LooBean {
    private String surplus_aps_count;
    private String aps_count;

    public String getSurplus_aps_count() {
        return surplus_aps_count;
    }

    public void setSurplus_aps_count(String surplus_aps_count) {
        this.surplus_aps_count = surplus_aps_count;
    }

    public String getAps_count() {
        return aps_count;
    }

    public void setAps_count(String aps_count) {
        this.aps_count = aps_count;
    }
}
