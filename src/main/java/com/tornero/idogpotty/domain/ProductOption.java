/*
 * Holds one option value: its name, image, price change, price sign and id. It is Serializable,
 * like the group that holds it.
 */
package com.tornero.idogpotty.domain;

import java.io.Serializable;

/**
 * 选项值 (product_option_value[]); price_prefix "plus" adds the price, anything else subtracts it.
 */
public class ProductOption implements Serializable {
    private String name;
    private String image;
    /**
     * Price change as text; it gets its sign from price_prefix and must be parsed before use.
     */
    private String price;
    /**
     * Only the exact text "plus" adds; any other text, null included, means subtract, so a
     * misspelt or missing prefix lowers the price.
     */
    private String price_prefix;
    private String product_option_value_id;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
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

    public String getPrice_prefix() {
        return price_prefix;
    }

    public void setPrice_prefix(String price_prefix) {
        this.price_prefix = price_prefix;
    }

    public String getProduct_option_value_id() {
        return product_option_value_id;
    }

    public void setProduct_option_value_id(String product_option_value_id) {
        this.product_option_value_id = product_option_value_id;
    }
}
