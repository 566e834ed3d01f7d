/*
 * Holds one after-sales request (exchange or return) with its status, time added, total, shipping
 * details, the products it covers and its status history. Its compareTo sorts requests newest
 * first by comparing the time text, so a list can be ordered with Collections.sort. It is
 * Serializable, so one request can be passed whole between screens.
 */
package com.tornero.idogpotty.domain;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 售后单 (returnList.php / returnData.php); returned "0" = exchange, "1" = return.
 */
public class ReturnGoodsBean implements Serializable, Comparable<ReturnGoodsBean> {
    private String return_id;
    /**
     * Status id and status name are both text; the name is what the screen shows and the id is
     * what the code can match on.
     */
    private String return_status_id;
    private String return_status_name;
    /**
     * Kept as text, so a check must compare strings such as "0".equals(returned), not numbers.
     */
    private String returned;
    private String date_added;
    private String order_total;
    private String express_num;
    private String express_company_name;
    private ArrayList<OrderProduct> product_info;
    /**
     * History steps are ReturnInfo entries, which sort newest first by themselves.
     */
    private ArrayList<ReturnInfo> return_history;

    public String getReturn_id() {
        return return_id;
    }

    public void setReturn_id(String return_id) {
        this.return_id = return_id;
    }

    public String getReturn_status_id() {
        return return_status_id;
    }

    public void setReturn_status_id(String return_status_id) {
        this.return_status_id = return_status_id;
    }

    public String getReturn_status_name() {
        return return_status_name;
    }

    public void setReturn_status_name(String return_status_name) {
        this.return_status_name = return_status_name;
    }

    public String getReturned() {
        return returned;
    }

    public void setReturned(String returned) {
        this.returned = returned;
    }

    public String getDate_added() {
        return date_added;
    }

    public void setDate_added(String date_added) {
        this.date_added = date_added;
    }

    public String getOrder_total() {
        return order_total;
    }

    public void setOrder_total(String order_total) {
        this.order_total = order_total;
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

    public ArrayList<OrderProduct> getProduct_info() {
        return product_info;
    }

    public void setProduct_info(ArrayList<OrderProduct> product_info) {
        this.product_info = product_info;
    }

    public ArrayList<ReturnInfo> getReturn_history() {
        return return_history;
    }

    public void setReturn_history(ArrayList<ReturnInfo> return_history) {
        this.return_history = return_history;
    }

    /**
     * Newest first (date_added is "yyyy-MM-dd HH:mm:ss", so text order is time order).
     */
    @Override
    public int compareTo(ReturnGoodsBean o) {
        // The other request's time comes first, so the order is reversed. With this at "...
        // 12:00:00" and o at "... 09:00:00", "09".compareTo("12") is negative, so this one sorts
        // first. String.valueOf turns a null time into the text "null", which avoids a
        // NullPointerException; since "n" sorts after any digit, undated requests go to the front.
        return String.valueOf(o.date_added).compareTo(String.valueOf(date_added));
    }
}
