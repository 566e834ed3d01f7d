/*
 * Holds the full detail of one order as the server sends it: its id, total, time placed, delivery
 * address and receiver, shipping number and carrier, status, and the bought products. Every value
 * except the status id is kept as text, so any arithmetic or formatting is left to the reader of
 * these fields. The product list is built from OrderProduct entries, and each of those carries its
 * chosen options.
 */
package com.tornero.idogpotty.domain;

import java.util.ArrayList;

/**
 * 订单详情 (orderData.php).
 */
public class OrderFullInfo {
    private String order_id;
    /**
     * Total as the server's text, not a number; parse it before any sum or comparison.
     */
    private String order_total;
    private String date_added;
    /**
     * The address comes in four parts (province, city, district, street line), so joining them for
     * display is left to the caller.
     */
    private String province;
    private String city;
    private String district;
    private String address;
    private String receiver;
    private String phone;
    /**
     * Shipping number and carrier name stay null until set, which can be checked to tell whether
     * shipping details were given.
     */
    private String express_num;
    private String express_company_name;
    /**
     * The status is the only int field here; it can be matched against OrderCount's
     * order_status_id.
     */
    private int order_status_id;
    /**
     * Stays null until the setter runs; the list passed in is stored as is, so later changes to it
     * show here.
     */
    private ArrayList<OrderProduct> product_info;

    public String getOrder_id() {
        return order_id;
    }

    public void setOrder_id(String order_id) {
        this.order_id = order_id;
    }

    public String getOrder_total() {
        return order_total;
    }

    public void setOrder_total(String order_total) {
        this.order_total = order_total;
    }

    public String getDate_added() {
        return date_added;
    }

    public void setDate_added(String date_added) {
        this.date_added = date_added;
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

    public String getExpress_num() {
        return express_num;
    }

    public void setExpress_num(String express_num) {
        this.express_num = express_num;
    }

    public String getExpress_company_name() {
        return express_company_name;
    }

    public void setExpress_company_name(String express_company_name) {
        this.express_company_name = express_company_name;
    }

    public int getOrder_status_id() {
        return order_status_id;
    }

    public void setOrder_status_id(int order_status_id) {
        this.order_status_id = order_status_id;
    }

    public ArrayList<OrderProduct> getProduct_info() {
        return product_info;
    }

    public void setProduct_info(ArrayList<OrderProduct> product_info) {
        this.product_info = product_info;
    }
}
