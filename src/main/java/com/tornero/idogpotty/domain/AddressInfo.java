/*
 * Holds one delivery address: the receiver, a phone number, and the location split into province,
 * city, district and street address. Every field except isDefault is private behind a plain getter
 * and setter, while isDefault is a public field that is read and written directly.
 */
package com.tornero.idogpotty.domain;

import java.io.Serializable;

/**
 * 收货地址 (addressList / defaultAddress / returndetail); passed in intents and broadcasts.
 */
public class AddressInfo implements Serializable {
    /**
     * Id kept as text and never parsed here.
     */
    private String address_id;
    private String receiver;
    private String phone;
    private String province;
    private String city;
    private String district;
    private String address;
    /**
     * Marked as the default address.
     */
    public boolean isDefault;

    public String getAddress_id() {
        return address_id;
    }

    public void setAddress_id(String address_id) {
        this.address_id = address_id;
    }

    public String getReceiver() {
        return receiver;
    }

    public void setReceiver(String receiver) {
        this.receiver = receiver;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getProvince() {
        return province;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getDistrict() {
        return district;
    }

    public void setDistrict(String district) {
        this.district = district;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }
}
