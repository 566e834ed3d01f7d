/*
 * Shows a user's return and exchange requests as a RecyclerView list, where each row lists its
 * products with their chosen options and offers buttons that depend on the request's status id.
 * Tapping a row opens a detail page. The row button either deletes the request through the server
 * (status 3 or 4) or opens a submit page carrying the bean and its position (status 5), while
 * status 6 offers receipt confirmation. Both server calls share one progress dialog held in
 * pDialog and update returnGoodsList in place before notifying the adapter.
 */
package com.tornero.idogpotty.adapters;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.Glide;
import com.tornero.idogpotty.R;
import com.tornero.idogpotty.activities.storepages.OrderDrawBackDetailPage;
import com.tornero.idogpotty.activities.storepages.OrderDrawBackInfoSubmitPage;
import com.tornero.idogpotty.domain.OrderProduct;
import com.tornero.idogpotty.domain.ProductInfo;
import com.tornero.idogpotty.domain.ReturnGoodsBean;
import com.tornero.idogpotty.event.DataBeanEvent;
import com.tornero.idogpotty.http.Http;
import com.tornero.idogpotty.utils.PreferenceUtil;
import com.tornero.idogpotty.utils.ToastUtil;
import com.tornero.idogpotty.widget.CustomDialog;
import com.xiaowei.core.rx.RxBus;

import java.util.ArrayList;
import java.util.Locale;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Rows are bound only from returnGoodsList, so every change to that list is followed here by a
 * notify call to keep the view in step.
 */
public class OrderDrawbackAdapter extends RecyclerView.Adapter<OrderDrawbackAdapter.ViewHolder> {
    /**
     * Starts empty, so getItemCount is 0 until setList is called; setList replaces the reference
     * rather than copying, so the caller's list is the one that deletes and confirmations mutate.
     */
    private ArrayList<ReturnGoodsBean> returnGoodsList = new ArrayList<>();
    private Context mContext;
    /**
     * Holds at most one progress dialog; showProgress dismisses any previous one before creating
     * the next.
     */
    private CustomDialog pDialog;


    /**
     * The context inflates views, loads images, builds dialogs and starts activities, so it needs
     * to be one that can show dialogs and start activities.
     */
    public OrderDrawbackAdapter(Context context) {
        mContext = context;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(mContext).inflate(R.layout.item_return_goods, parent, false));
    }

    @Override
    public long getItemId(int position) {
        // The id is the row position, so it names a slot in the list rather than a particular
        // return request.
        return position;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        final ReturnGoodsBean goodsBean = returnGoodsList.get(position);

        // Holders are recycled, so the product views from an earlier binding are cleared first;
        // without this a reused row would show the old products plus the new ones.
        holder.itemProducts.removeAllViews();
        for (int i = 0; i < goodsBean.getProduct_info().size(); i++) {
            OrderProduct orderProduct = goodsBean.getProduct_info().get(i);
            View view = LayoutInflater.from(mContext).inflate(R.layout.item_order_products, null);
            LinearLayout productPropsContainer = (LinearLayout) view.findViewById(R.id.ll_goods_props);
            productPropsContainer.removeAllViews();
            // Each option adds one title/value line, and the value shown is only the name of the
            // option's first value entry.
            for (int k = 0; k < orderProduct.getOption().size(); k++) {
                ProductInfo productInfo = orderProduct.getOption().get(k);
                View propsView = LayoutInflater.from(mContext).inflate(R.layout.item_props_cart_product, null);
                ((TextView) propsView.findViewById(R.id.tv_item_title)).setText(productInfo.getName());
                ((TextView) propsView.findViewById(R.id.tv_item_value)).setText(productInfo.getProduct_option_value().get(0).getName());
                productPropsContainer.addView(propsView);
            }

            holder.itemProducts.addView(view);
            ImageView ivProduct = (ImageView) view.findViewById(R.id.order_item_image);
            TextView tvProductName = (TextView) view.findViewById(R.id.order_item_name);
            TextView tvProductPrice = (TextView) view.findViewById(R.id.order_item_price);
            TextView tvProductCount = (TextView) view.findViewById(R.id.order_item_count);
            // The image field is appended to a fixed store image path, and a placeholder is shown
            // if loading fails.
            Glide.with(mContext).load("http://app.petshop.example//store//image/" + orderProduct.getImage()).error(R.mipmap.ic_no_image).into(ivProduct);
            tvProductName.setText(orderProduct.getProduct_name());
            // The price string is parsed as a float and shown with two decimals, e.g. "12.5"
            // becomes "¥12.50"; a non-numeric price makes Float.valueOf throw.
            tvProductPrice.setText(String.format(Locale.getDefault(), "¥%.2f", Float.valueOf(orderProduct.getPrice())));
            // Quantity is shown with an x prefix, e.g. 3 becomes "x3".
            tvProductCount.setText(String.format("x%s", orderProduct.getQuantity()));

        }
        holder.return_id.setText(String.format("退货单号: %s", goodsBean.getReturn_id()));
        holder.date.setText(goodsBean.getDate_added());
        holder.returnStateText.setText(goodsBean.getReturn_status_name());
        // The listener is set again on every bind so it captures the bean now in this row, not the
        // one from a recycled binding.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext,OrderDrawBackDetailPage.class);
                intent.putExtra("return_id",goodsBean.getReturn_id());
                mContext.startActivity(intent);
            }
        });

        // This one status string decides both which buttons are visible and what bt_rg does when
        // clicked; a null status would make the string switch throw.
        final String return_status_id = goodsBean.getReturn_status_id();
        switch (return_status_id) {
            // Status 5 shows bt_rg, labelled "exchange now" when returned is "0" and "return now"
            // otherwise; both labels lead to the same submit page.
            case "5":
                holder.bt_rg.setVisibility(View.VISIBLE);
                holder.bt_confirmation_receipt.setVisibility(View.GONE);
                if (goodsBean.getReturned().equals("0")) {
                    holder.bt_rg.setText("立即换货");

                } else {
                    holder.bt_rg.setText("立即退货");
                }
                break;
            // Statuses 3 and 4 share the delete label, and the click handler below checks the same
            // pair to choose deletion.
            case "3":
            case "4":
                holder.bt_rg.setVisibility(View.VISIBLE);
                holder.bt_rg.setText("删除订单");
                holder.bt_confirmation_receipt.setVisibility(View.GONE);

                break;
            // Status 6 shows only the confirm-receipt button.
            case "6":
                holder.bt_rg.setVisibility(View.GONE);
                holder.bt_confirmation_receipt.setVisibility(View.VISIBLE);
                break;
            // Any other status, e.g. "1", hides both buttons.
            default:
                holder.bt_rg.setVisibility(View.GONE);
                holder.bt_confirmation_receipt.setVisibility(View.GONE);
                break;

        }

        holder.bt_rg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The check repeats the status switch above, so a visible bt_rg in status 5 always
                // falls to the submit-page branch.
                if (return_status_id.equals("3") || return_status_id.equals("4")) {
                    new CustomDialog(mContext).setContentText(R.string.delete_confirm)
                            .setConfirmText(android.R.string.ok)
                            .setConfirmClickListener(new CustomDialog.OnMyDialogClickListener() {
                                @Override
                                public void onClick(CustomDialog customDialog) {
                                    // Deletion runs only after the user confirms the dialog, using
                                    // the position captured at this bind.
                                    deleteOrder(goodsBean.getReturn_id(), position);

                                }
                            })
                            .setCancelText(android.R.string.cancel).show();
                } else {
                    Intent intent = new Intent(mContext, OrderDrawBackInfoSubmitPage.class);
                    // The bean travels as an extra, which putExtra accepts only because
                    // ReturnGoodsBean is Serializable or Parcelable.
                    intent.putExtra("returnGoodsBean",  goodsBean);
                    intent.putExtra("position", position);
                    mContext.startActivity(intent);
                }

            }
        });
        holder.bt_confirmation_receipt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new CustomDialog(mContext).setContentText(R.string.order_confirm)
                        .setConfirmText(android.R.string.ok)
                        .setConfirmClickListener(new CustomDialog.OnMyDialogClickListener() {
                            @Override
                            public void onClick(CustomDialog customDialog) {
                                // Receipt confirmation runs only after the user confirms the
                                // dialog.
                                confirmationReceipt(goodsBean);

                            }
                        })
                        .setCancelText(android.R.string.cancel).show();
            }
        });


    }


    @Override
    public int getItemCount() {
        return returnGoodsList.size();
    }


    /**
     * 确认收货
     */
    private void confirmationReceipt(final ReturnGoodsBean order) {
        // The non-cancelable progress dialog stays up until onCompleted or onError dismisses it.
        showProgress(mContext.getResources().getString(R.string.loading), false);
        JSONObject json = new JSONObject();
        // The token comes from shared preferences and falls back to an empty string when none is
        // stored.
        json.put("token", PreferenceUtil.getInstance().getShareData("user_token", ""));
        json.put("return_id", order.getReturn_id());

        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json.toString());
        // The request runs on a new thread and callbacks arrive on the main thread, so the list
        // change and notify calls below happen on the UI thread as RecyclerView requires.
        Http.getInstance().getNormalService().returnConfirm(requestBody).observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.newThread()).subscribe(new Observer<String>() {
            @Override
            public void onCompleted() {
                dismissProgress();
            }

            @Override
            public void onError(Throwable e) {
                // onError is handled separately because RxJava calls either onCompleted or
                // onError, not both, so each must dismiss the dialog.
                dismissProgress();
                ToastUtil.showShortToast(mContext, R.string.network_exception);
            }

            @Override
            public void onNext(String s) {
                JSONObject obj = JSON.parseObject(s);

                // "01" means success, "02" shows the server's message, "03" posts a token-expired
                // event on RxBus, and any other code does nothing beyond the dialog being
                // dismissed.
                String resultCode = obj.getString("code");
                switch (resultCode) {
                    case "01":
                        ToastUtil.showShortToast(mContext, R.string.order_confirm_success);
                        // 标记为已完成
                        for (int i = 0; i < returnGoodsList.size(); i++) {
                            ReturnGoodsBean returnGoods = returnGoodsList.get(i);
                            if (returnGoods.getReturn_id().equals(order.getReturn_id())){
                                returnGoods.setReturn_status_id("3");
                                returnGoods.setReturn_status_name("完成");
                            }
                            returnGoodsList.set(i, returnGoods);
                        }
                        // A full refresh is used because the loop does not track which positions
                        // changed.
                        notifyDataSetChanged();
                        break;
                    case "02":
                        ToastUtil.showShortToastByString(mContext, obj.getString("message"));
                        break;
                    case "03":
                        RxBus.getInstance().post(new DataBeanEvent(DataBeanEvent.TYPE_TOKEN_EXPIRED));
                        break;

                }


            }
        });

    }

    private void deleteOrder(String returnID, final int position) {
        showProgress(mContext.getResources().getString(R.string.loading), false);
        JSONObject json = new JSONObject();
        json.put("token", PreferenceUtil.getInstance().getShareData("user_token", ""));
        json.put("return_id", returnID);

        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json.toString());
        Http.getInstance().getNormalService().orderDeleteReturn(requestBody).observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.newThread()).subscribe(new Observer<String>() {
            @Override
            public void onCompleted() {
                dismissProgress();
            }

            @Override
            public void onError(Throwable e) {
                dismissProgress();
                ToastUtil.showShortToast(mContext, R.string.network_exception);
            }

            @Override
            public void onNext(String s) {
                JSONObject obj = JSON.parseObject(s);

                String resultCode = obj.getString("code");
                switch (resultCode) {
                    case "01":
                        ToastUtil.showShortToast(mContext, R.string.del_success);
                        // Removal uses the position captured when the row was bound.
                        returnGoodsList.remove(position);
                        notifyItemRemoved(position);
                        // After removal the size has shrunk by one, so position equal to the new
                        // size means the last row went and nothing follows it; otherwise later
                        // rows are rebound so their click handlers capture their new positions,
                        // e.g. five rows with index 1 removed rebinds positions 1 to 3.
                        if (position != returnGoodsList.size()) { // 如果移除的是最后一个，忽略
                            notifyItemRangeChanged(position, returnGoodsList.size() - position);
                        }
                        break;
                    case "02":
                        ToastUtil.showShortToastByString(mContext, obj.getString("message"));
                        break;
                    case "03":
                        RxBus.getInstance().post(new DataBeanEvent(DataBeanEvent.TYPE_TOKEN_EXPIRED));
                        break;

                }


            }
        });

    }

    /**
     * Returns the live list, so changes by the caller show up only after a notify call.
     */
    public ArrayList<ReturnGoodsBean> getList() {
        return returnGoodsList;
    }


    /**
     * Stores the given list itself and redraws every row.
     */
    public void setList(ArrayList<ReturnGoodsBean> list) {
        returnGoodsList = list;
        notifyDataSetChanged();
    }


    /**
     * cancelable only controls the back key; touching outside never dismisses the dialog.
     */
    protected void showProgress(String msg, boolean cancelable) {
        if (pDialog != null) {
            pDialog.dismiss();
            pDialog = null;
        }
        pDialog = new CustomDialog(mContext, CustomDialog.PROGRESS_TYPE).setTitleText(msg);
        pDialog.setCancelable(cancelable);
        pDialog.setCanceledOnTouchOutside(false);
        pDialog.show();
    }

    /**
     * Does nothing when no dialog is showing, and clears the field so the next showProgress starts
     * fresh.
     */
    public void dismissProgress() {
        if (pDialog != null) {
            pDialog.dismiss();
            pDialog = null;
        }
    }

    /**
     * Looks up the row's views once per holder so onBindViewHolder can reuse them on every bind.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        TextView return_id;
        TextView date;
        Button bt_confirmation_receipt;
        TextView returnStateText;
        LinearLayout itemProducts;
        Button bt_rg;
        TextView logistics;
        TextView toLogistics;


        public ViewHolder(View itemView) {
            super(itemView);
            return_id = (TextView) itemView.findViewById(R.id.order_id);
            date = (TextView) itemView.findViewById(R.id.order_time);
            returnStateText = (TextView) itemView.findViewById(R.id.order_item_state);
            itemProducts = (LinearLayout) itemView.findViewById(R.id.ll_all_product);
            bt_rg = (Button) itemView.findViewById(R.id.bt_return_goods);
            logistics = (TextView) itemView.findViewById(R.id.tv_express_num);
            toLogistics = (TextView) itemView.findViewById(R.id.bt_logistics);
            bt_confirmation_receipt = (Button) itemView.findViewById(R.id.bt_confirmation_receipt);

        }

    }
}
