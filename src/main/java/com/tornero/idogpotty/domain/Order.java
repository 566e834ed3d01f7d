/*
 * One order in the order list: its id, creation time, products, shipping number, courier, total
 * and status. The status comes both as text and as a numeric id. Sorting puts the newest order
 * first by comparing creation times as text.
 */
package com.tornero.idogpotty.domain;

import java.util.ArrayList;

/**
 * 订单列表项 (orderList.php).
 */
public class Order implements Comparable<Order> {
    private String order_id;
    private String date_added;
    private ArrayList<OrderProduct> product_info;
    private String express_num;
    private String express_company_name;
    /**
     * Held as a float, so amounts such as 0.1 are not exact; format it for display rather than
     * comparing it for equality.
     */
    private float order_total;
    private String order_status;
    /**
     * Numeric counterpart of order_status, for comparisons in code.
     */
    private int order_status_id;

    public String getOrder_id() {
        return order_id;
    }

    public void setOrder_id(String order_id) {
        this.order_id = order_id;
    }

    public String getDate_added() {
        return date_added;
    }

    public void setDate_added(String date_added) {
        this.date_added = date_added;
    }

    public ArrayList<OrderProduct> getProduct_info() {
        return product_info;
    }

    public void setProduct_info(ArrayList<OrderProduct> product_info) {
        this.product_info = product_info;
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

    public float getOrder_total() {
        return order_total;
    }

    public void setOrder_total(float order_total) {
        this.order_total = order_total;
    }

    public String getOrder_status() {
        return order_status;
    }

    public void setOrder_status(String order_status) {
        this.order_status = order_status;
    }

    public int getOrder_status_id() {
        return order_status_id;
    }

    public void setOrder_status_id(int order_status_id) {
        this.order_status_id = order_status_id;
    }

    /**
     * Newest first (date_added is "yyyy-MM-dd HH:mm:ss", so text order is time order).
     */
    @Override
    public int compareTo(Order o) {
        // The arguments are reversed so that a later time sorts first. String.valueOf turns a null
        // date into the text "null", which ranks above any digit, so orders without a date come
        // first instead of throwing.
        return String.valueOf(o.date_added).compareTo(String.valueOf(date_added));
    }
}
