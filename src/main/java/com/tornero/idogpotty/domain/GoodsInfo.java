/*
 * One product, either as listed in the store or as a line of the cart, with its option list and a
 * checked flag. Sorting puts the newest cart lines first by comparing cart ids as numbers.
 */
package com.tornero.idogpotty.domain;

import java.util.List;

/**
 * 商品 of the store list (productList.php) and cart item (mycart.php); checked is the cart's own state.
 */
public class GoodsInfo implements Comparable<GoodsInfo> {
    private String product_id;
    /**
     * compareTo reads this as a number; toLong covers null or malformed values.
     */
    private String cart_id;
    private String productName;
    private String imageUrl;
    /**
     * Kept as text, so any arithmetic on it needs parsing first.
     */
    private String price;
    private String description;
    private int quantity;
    private List<ProductInfo> option;
    private boolean checked;

    public String getProduct_id() {
        return product_id;
    }

    public void setProduct_id(String product_id) {
        this.product_id = product_id;
    }

    public String getCart_id() {
        return cart_id;
    }

    public void setCart_id(String cart_id) {
        this.cart_id = cart_id;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public List<ProductInfo> getOption() {
        return option;
    }

    public void setOption(List<ProductInfo> option) {
        this.option = option;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    /**
     * Newest first: the higher cart id comes first.
     */
    @Override
    public int compareTo(GoodsInfo o) {
        // The arguments are swapped to give descending order: ids "12" and "9" put 12 before 9,
        // where a text comparison would put "9" first. Long.compare also avoids the overflow that
        // a subtraction could hit.
        return Long.compare(toLong(o.cart_id), toLong(cart_id));
    }

    /**
     * Long.parseLong throws NumberFormatException for both null and non-numeric text, so such ids
     * become 0 and sort after every positive id.
     */
    private static long toLong(String s) {
        try {
            return Long.parseLong(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
