/*
 * Shows store products in a RecyclerView, with an optional header View at position 0 and an
 * optional footer View at the last position. getItemCount adds one row for each of the two that is
 * set, and getItemViewType picks the row type from the position. onBindViewHolder subtracts one
 * from the position when a header exists, which gives the index into goodsList. A product row
 * shows the name, a two-decimal price and a remote image loaded by Glide, and a click opens
 * GoodsDetailPage with the product's fields.
 */
package com.tornero.idogpotty.adapters;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.tornero.idogpotty.R;
import com.tornero.idogpotty.activities.storepages.GoodsDetailPage;
import com.tornero.idogpotty.domain.GoodsInfo;
import com.tornero.idogpotty.utils.QMUIDisplayHelper;

import java.util.ArrayList;
import java.util.Locale;

public class GoodsListAdapter extends RecyclerView.Adapter<GoodsListAdapter.ViewHolder> {

    private final static int TYPE_HEADER = 0;
    private final static int TYPE_FOOTER = 1;
    private final static int TYPE_NORMAL = 2;
    private View mHeaderView;
    private View mFooterView;
    private ArrayList<GoodsInfo> goodsList;
    private Activity context;

    public GoodsListAdapter(Activity context) {
        this.goodsList = new ArrayList<>();
        this.context = context;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Header and footer rows reuse the single View instances passed in; product rows each
        // inflate item_goods.
        if (mHeaderView != null && viewType == TYPE_HEADER) {
            return new ViewHolder(mHeaderView);
        }
        if (mFooterView != null && viewType == TYPE_FOOTER) {
            return new ViewHolder(mFooterView);
        }
        View layout = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_goods, parent, false);
        return new ViewHolder(layout);
    }

    public View getHeaderView() {
        return mHeaderView;
    }

    /**
     * 设置头部view
     *
     * @param headerView 布局View
     */
    public void setHeaderView(View headerView) {
        mHeaderView = headerView;
        // A header is always position 0, so the insert is announced there.
        notifyItemInserted(0);
    }

    public View getFooterView() {
        return mFooterView;
    }

    /**
     * 设置底部view
     *
     * @param footerView 布局View
     */
    public void setFooterView(View footerView) {
        mFooterView = footerView;
        // The footer is always the last row; e.g. with 5 goods and a header the count becomes 7,
        // so position 6 is announced.
        notifyItemInserted(getItemCount() - 1);
    }

    @Override
    public int getItemViewType(int position) {
        if (mHeaderView == null && mFooterView == null) {
            return TYPE_NORMAL;
        }
        if (mHeaderView != null && position == 0) {
            return TYPE_HEADER;
        }
        // The footer check runs after the header check, so with an empty list, a header and a
        // footer, position 0 is the header and position 1 is the footer.
        if (mFooterView != null && position == getItemCount() - 1) {
            return TYPE_FOOTER;
        }
        return TYPE_NORMAL;
    }

    @Override
    public int getItemCount() {
        if (goodsList == null) {
            return 0;
        }
        // Each extra view adds one row; e.g. 5 goods with both views give 7 rows: the header at 0,
        // goods at 1 to 5 and the footer at 6.
        if (mHeaderView == null && mFooterView == null) {
            return goodsList.size();
        } else if (mHeaderView == null && mFooterView != null) {
            return goodsList.size() + 1;
        } else if (mFooterView == null && mHeaderView != null) {
            return goodsList.size() + 1;
        } else {
            return goodsList.size() + 2;
        }
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        if (getItemViewType(position) == TYPE_NORMAL) {
            // A header takes position 0, so the goods start one position later.
            final GoodsInfo goodsInfo = goodsList.get(mHeaderView == null ? position : position - 1);
            holder.goodsName.setText(goodsInfo.getProductName());
            // The price string is parsed as a float and shown with two decimals in the default
            // locale, so 12.5 becomes ¥12.50; a price that is not a number makes Float.valueOf
            // throw.
            holder.goodsPrice.setText(String.format(Locale.getDefault(), "¥%.2f", Float.valueOf(goodsInfo.getPrice())));
            // The stored image name is appended to the store's image base path; the placeholder
            // shows while loading and the no-image picture on failure.
            Glide.with(context).load("http://app.petstore.example//store//image/" + goodsInfo.getImageUrl()).dontAnimate()
                    .placeholder(R.mipmap.ic_placeholder_photo)
                    .error(R.mipmap.ic_no_image)
                    .dontAnimate()
                    .into(holder.goodsPreview);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (QMUIDisplayHelper.isNotFastClick()) {
                        Intent intent = new Intent(context, GoodsDetailPage.class);
                        // The detail page gets the full image address and the price as the
                        // original string, not the formatted one.
                        intent.putExtra("product_id", goodsInfo.getProduct_id());
                        intent.putExtra("product_pre", "http://app.petstore.example//store//image/" + goodsInfo.getImageUrl());
                        intent.putExtra("product_name", goodsInfo.getProductName());
                        intent.putExtra("product_price", goodsInfo.getPrice());
                        intent.putExtra("product_descript", goodsInfo.getDescription());
                        context.startActivity(intent);
                    }

                }
            });
        }
    }

    public ArrayList<GoodsInfo> getGoodsList() {
        return goodsList;
    }

    /**
     * Replaces the list without notifying, so the caller must refresh the RecyclerView afterwards.
     */
    public void setGoodsList(ArrayList<GoodsInfo> goodsList) {
        this.goodsList = goodsList;
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        ImageView goodsPreview;
        TextView goodsName;
        TextView goodsPrice;

        ViewHolder(View itemView) {
            super(itemView);
            // Header and footer views have no product fields, so the lookups are skipped and the
            // fields stay null for those holders.
            if (itemView == mHeaderView || itemView == mFooterView)
                return;

            goodsName = itemView.findViewById(R.id.tv_item_name);
            goodsPreview = itemView.findViewById(R.id.iv_item_goods_pre);
            goodsPrice = itemView.findViewById(R.id.tv_item_price);
        }
    }
}
