/*
 * Holds one product line in an order or return: id, name, image, unit price, quantity and the
 * option groups picked. It is Serializable, so the whole line can travel in an Intent or Bundle.
 */
package com.tornero.idogpotty.domain;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 订单中的商品.
 */
public class OrderProduct implements Serializable {
    private String product_id;
    private String product_name;
    private String image;
    /**
     * Price and quantity are text; a line total has to parse both first.
     */
    private String price;
    private String quantity;
    /**
     * Each entry is an option group (ProductInfo) holding its picked values, so reading an option
     * means walking two lists.
     */
    private ArrayList<ProductInfo> option;

    public String getProduct_id() {
        return product_id;
    }

    public void setProduct_id(String product_id) {
        this.product_id = product_id;
    }

    public String getProduct_name() {
        return product_name;
    }

    public void setProduct_name(String product_name) {
        this.product_name = product_name;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getQuantity() {
        return quantity;
    }

    public void setQuantity(String quantity) {
        this.quantity = quantity;
    }

    public ArrayList<ProductInfo> getOption() {
        return option;
    }

    public void setOption(ArrayList<ProductInfo> option) {
        this.option = option;
    }
}
