/*
 * Holds how many orders have one status, as the server sends it: the count as text and the status
 * id as an int.
 */
package com.tornero.idogpotty.domain;

/**
 * 订单数量 of one order status (orderCount.php order_count).
 */
public class OrderCount {
    private String count;
    private int order_status_id;

    public String getCount() {
        return count;
    }

    public void setCount(String count) {
        this.count = count;
    }

    public int getOrder_status_id() {
        return order_status_id;
    }

    public void setOrder_status_id(int order_status_id) {
        this.order_status_id = order_status_id;
    }
}
