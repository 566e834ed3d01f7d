package com.tornero.idogpotty.domain;

/**
 * The newest MCU firmware (checkEquipmentVersion.php urlList[0]): its version, where to download
 * it, and the MD5 and byte size the download must match.
 */
public class VersionBean {
    private String version;
    private String url;
    private String md5;
    private String fileSize;

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public String getFileSize() {
        return fileSize;
    }

    public void setFileSize(String fileSize) {
        this.fileSize = fileSize;
    }
}
