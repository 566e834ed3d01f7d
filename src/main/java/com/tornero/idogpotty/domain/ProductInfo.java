/*
 * Holds one option group of a product: its name, its id and the values picked in it. It is
 * Serializable so it can travel with an OrderProduct.
 */
package com.tornero.idogpotty.domain;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 商品选项组 (option[]).
 */
public class ProductInfo implements Serializable {
    private String name;
    private String product_option_id;
    /**
     * The values picked in this group, each a ProductOption carrying its own price change.
     */
    private ArrayList<ProductOption> product_option_value;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getProduct_option_id() {
        return product_option_id;
    }

    public void setProduct_option_id(String product_option_id) {
        this.product_option_id = product_option_id;
    }

    public ArrayList<ProductOption> getProduct_option_value() {
        return product_option_value;
    }

    public void setProduct_option_value(ArrayList<ProductOption> product_option_value) {
        this.product_option_value = product_option_value;
    }
}
