package com.tornero.idogpotty.domain;

/**
 * One alarm of a device (myalarminfo.php alarmList[]). equipment_alarm_status 1 is read; image_url
 * is the thumbnail on the image host, HDimage_url and video_url are paths on the device.
 */
public class AlarmInfo implements Comparable<AlarmInfo> {
    private String equipment_alarm_id;
    private int equipment_alarm_status;
    private String image_url;
    private String video_url;
    private String date_added;
    public String HDimage_url;

    /**
     * Newest first: date_added is "yyyy-MM-dd HH:mm:ss" text, so it sorts as a string.
     */
    @Override
    public int compareTo(AlarmInfo o) {
        return String.valueOf(o.date_added).compareTo(String.valueOf(date_added));
    }

    public String getEquipment_alarm_id() {
        return equipment_alarm_id;
    }

    public void setEquipment_alarm_id(String equipment_alarm_id) {
        this.equipment_alarm_id = equipment_alarm_id;
    }

    public int getEquipment_alarm_status() {
        return equipment_alarm_status;
    }

    public void setEquipment_alarm_status(int equipment_alarm_status) {
        this.equipment_alarm_status = equipment_alarm_status;
    }

    public String getImage_url() {
        return image_url;
    }

    public void setImage_url(String image_url) {
        this.image_url = image_url;
    }

    public String getVideo_url() {
        return video_url;
    }

    public void setVideo_url(String video_url) {
        this.video_url = video_url;
    }

    public String getDate_added() {
        return date_added;
    }

    public void setDate_added(String date_added) {
        this.date_added = date_added;
    }
}
