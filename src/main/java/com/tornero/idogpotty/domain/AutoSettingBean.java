package com.tornero.idogpotty.domain;

/**
 * One auto-clean preset of a device (settingList.php autoSettingList[]): its label (type), the
 * alarm count after which the device cleans, and whether it is the chosen one (isDefault 1).
 */
public class AutoSettingBean {
    private String auto_setting_id;
    private String type;
    private String count;
    private int isDefault;

    public String getAuto_setting_id() {
        return auto_setting_id;
    }

    public void setAuto_setting_id(String auto_setting_id) {
        this.auto_setting_id = auto_setting_id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getCount() {
        return count;
    }

    public void setCount(String count) {
        this.count = count;
    }

    public int getIsDefault() {
        return isDefault;
    }

    public void setIsDefault(int isDefault) {
        this.isDefault = isDefault;
    }
}
