package com.tornero.idogpotty.domain;

/**
 * One account a device is shared to, as the share list call returns it in param.share_customer.
 */
public class ShareModel {
    private String share_telephone;
    private String share_fullname;

    public String getShare_telephone() {
        return share_telephone;
    }

    public void setShare_telephone(String share_telephone) {
        this.share_telephone = share_telephone;
    }

    public String getShare_fullname() {
        return share_fullname;
    }

    public void setShare_fullname(String share_fullname) {
        this.share_fullname = share_fullname;
    }
}
