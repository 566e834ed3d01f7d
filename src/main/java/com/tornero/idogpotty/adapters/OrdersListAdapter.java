/*
 * Shows a list of orders in a RecyclerView. Each row rebuilds its product and option views,
 * totals, express info and six action buttons, and the order's status id chooses which buttons
 * show. Some buttons start other activities with intent extras. Confirm, cancel and delete first
 * show a dialog, then send a JSON body of order id and user token to a service call. On code "01"
 * the row is removed from the shared orders list and the adapter is notified; "03" posts a
 * token-expired event on RxBus; any other code toasts the server message. One progress dialog
 * field is shown before each request and dismissed when it completes or fails.
 */
package com.tornero.idogpotty.adapters;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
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
import com.tornero.idogpotty.activities.storepages.CommentPage;
import com.tornero.idogpotty.activities.storepages.LogisticsMainPage;
import com.tornero.idogpotty.activities.storepages.OrderDetailPage;
import com.tornero.idogpotty.activities.storepages.OrderDrawbackReqPage;
import com.tornero.idogpotty.domain.Order;
import com.tornero.idogpotty.domain.OrderProduct;
import com.tornero.idogpotty.domain.ProductInfo;
import com.tornero.idogpotty.event.DataBeanEvent;
import com.tornero.idogpotty.http.Http;
import com.tornero.idogpotty.utils.PreferenceUtil;
import com.tornero.idogpotty.utils.ToastUtil;
import com.tornero.idogpotty.widget.CustomDialog;
import com.tornero.idogpotty.wxapi.WXPayEntryActivity;
import com.xiaowei.core.rx.RxBus;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Adapter whose rows are bound from the orders list; request callbacks remove entries from that
 * list by position.
 */
public class OrdersListAdapter extends RecyclerView.Adapter<OrdersListAdapter.ViewHolder> {
    /**
     * Starts empty, so the adapter shows nothing until setOrders supplies a list; the request
     * callbacks remove entries from it.
     */
    private ArrayList<Order> orders = new ArrayList<>();
    /**
     * An Activity rather than a plain Context because the detail page is opened with
     * startActivityForResult.
     */
    private Activity context;

    /**
     * Holds the one progress dialog; showProgress replaces it and dismissProgress clears it to
     * null.
     */
    private CustomDialog pDialog;

    public OrdersListAdapter(Activity context)
    {
        super();
        this.context = context;
    }

    @Override
    public OrdersListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflating against the parent with attach set to false applies the RecyclerView's layout
        // params, while RecyclerView itself attaches the row.
        View view = LayoutInflater.from(context).inflate(R.layout.item_order_list, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final OrdersListAdapter.ViewHolder holder, final int position) {
        // Made final so every click listener below captures this order object as it was at bind
        // time.
        final Order order = orders.get(position);

        holder.order_id.setText(String.format("订单号: %s",order.getOrder_id()));
        holder.order_time.setText(String.format("%s",order.getDate_added()));

        // Rows are recycled, so product views from an earlier bind must be cleared or they would
        // pile up under the new order.
        holder.itemProducts.removeAllViews();
        int totalCount = 0;
        for(int i = 0; i < order.getProduct_info().size(); i++){
            OrderProduct orderProduct = order.getProduct_info().get(i);
            // Fresh product and option views are inflated on every bind; with a null parent, the
            // root layout params of the inflated layout are not applied.
            View view = LayoutInflater.from(context).inflate(R.layout.item_order_products, null);
            LinearLayout productPropsContainer = (LinearLayout)view.findViewById(R.id.ll_goods_props);
            productPropsContainer.removeAllViews();
            // Each option shows its own name and the name of its first option value, so every
            // option needs at least one value or get(0) throws.
            for (int k = 0; k < orderProduct.getOption().size(); k++) {
                ProductInfo productInfo = orderProduct.getOption().get(k);
                View propsView = LayoutInflater.from(context).inflate(R.layout.item_props_cart_product, null);
                ((TextView) propsView.findViewById(R.id.tv_item_title)).setText(productInfo.getName());
                ((TextView) propsView.findViewById(R.id.tv_item_value)).setText(productInfo.getProduct_option_value().get(0).getName());
                productPropsContainer.addView(propsView);
            }
            holder.itemProducts.addView(view);
            ImageView ivProduct = (ImageView)view.findViewById(R.id.order_item_image);
            TextView tvProductName = (TextView)view.findViewById(R.id.order_item_name);
            TextView tvProductPrice = (TextView)view.findViewById(R.id.order_item_price);
            TextView tvProductCount = (TextView)view.findViewById(R.id.order_item_count);
            // Glide loads the product image from a fixed server path plus the image name, and
            // falls back to the no-image icon if loading fails.
            Glide.with(context).load("http://app.petstore.example//store//image/" + orderProduct.getImage()).error(R.mipmap.ic_no_image).into(ivProduct);
            tvProductName.setText(orderProduct.getProduct_name());
            // The price arrives as a string and is parsed with Float.valueOf, which throws on
            // non-numeric text; for example "12.5" is shown as ¥12.50.
            tvProductPrice.setText(String.format(Locale.getDefault(),"¥%.2f", Float.valueOf(orderProduct.getPrice())));
            tvProductCount.setText(String.format("x%s",orderProduct.getQuantity()));

            // The quantity must be an integer string because Integer.parseInt throws otherwise;
            // the total-count text shows the sum of the quantities so far.
            totalCount += Integer.parseInt(orderProduct.getQuantity());
            // The text is rewritten on each pass, so after quantities "2" and "3" it is set with 2
            // and then with 5; the resource string must take an integer argument.
            String str_count = String.format(context.getResources().getString(R.string.store_goodslist_count), totalCount);
            holder.tvTotalCount.setText(str_count);
        }
        // 详情
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Request code 1 sends the detail page's result back to the hosting activity's
                // onActivityResult.
                Intent intent = new Intent(context, OrderDetailPage.class);
                intent.putExtra("order_id",order.getOrder_id());
                context.startActivityForResult(intent, 1);
            }
        });

        String express_num = order.getExpress_num();
        // The express block shows only when the number is non-empty and is not the literal text
        // "undefined"; otherwise it is hidden so recycled rows drop old data.
        if(!TextUtils.isEmpty(express_num) && !express_num.equals("undefined")) {
            holder.layout_express.setVisibility(View.VISIBLE);
            holder.logistics.setText(String.format("%s(%s)", order.getExpress_num(), order.getExpress_company_name()));
        } else {
            holder.layout_express.setVisibility(View.GONE);
        }

        // order_total is a float, formatted by the price resource string.
        String str_price = String.format(context.getResources().getString(R.string.store_goodslist_price), order.getOrder_total());
        holder.tvTotalPrice.setText(str_price);

        holder.logisticsDetail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A company name that contains the given text opens a browser through ACTION_VIEW
                // with the number appended to that URL. Any other company opens LogisticsMainPage
                // with a one-element list holding a query URL under "logistics_url". The company
                // name must be non-null here, or contains throws.
                if(order.getExpress_company_name().contains("顺丰")){
                    String url ="http://www.sf-express.com/cn/sc/dynamic_function/waybill/#search/bill-number/"+order.getExpress_num();
                    Uri uri = Uri.parse(url);
                    Intent intent=new Intent(Intent.ACTION_VIEW, uri);
                    context.startActivity(intent);
                } else {
                    Intent intent = new Intent(context, LogisticsMainPage.class);
                    // The company name and number are placed into the query string as they are,
                    // with no URL encoding.
                    String url = String.format(Locale.getDefault(), "https://www.kuaidi100.com/chaxun?com=%s&nu=%s", order.getExpress_company_name(), order.getExpress_num());
                    ArrayList<String> logistic_urls = new ArrayList<>();
                    logistic_urls.add(url);
                    intent.putExtra("logistics_url", logistic_urls);
                    context.startActivity(intent);
                }
            }
        });

        // 确认收货
        holder.confirmOrderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Nothing is sent until the user presses OK in the dialog; cancel just closes it.
                new CustomDialog(context)
                        .setContentText(R.string.order_confirm)
                        .setConfirmText(android.R.string.ok)
                        .setConfirmClickListener(new CustomDialog.OnMyDialogClickListener() {
                            @Override
                            public void onClick(CustomDialog customDialog) {
                                JSONObject object = new JSONObject();
                                object.put("token", PreferenceUtil.getInstance().getShareData("user_token"));
                                // Prefixing "" turns the order id into a string, whatever type the
                                // getter returns.
                                object.put("order_id", "" + order.getOrder_id());
                                // The bind-time position is the one removed from the list if the
                                // server confirms.
                                requestNet(object.toString(), position);
                            }
                        })
                        .setCancelText(android.R.string.cancel)
                        .show();
            }
        });

        // 取消
        holder.cancelOrderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new CustomDialog(context)
                        .setContentText(context.getString(R.string.cancel_order))
                        .setConfirmText(android.R.string.ok)
                        .setConfirmClickListener(new CustomDialog.OnMyDialogClickListener() {
                            @Override
                            public void onClick(CustomDialog customDialog) {
                                // requestCancel checks this position against the list size before
                                // it sends anything.
                                requestCancel(position);
                            }
                        })
                        .setCancelText(android.R.string.cancel)
                        .show();
            }
        });

        // 删除
        holder.deleteOrderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new CustomDialog(context)
                        .setContentText(R.string.delete_confirm)
                        .setConfirmText(android.R.string.ok)
                        .setConfirmClickListener(new CustomDialog.OnMyDialogClickListener() {
                            @Override
                            public void onClick(CustomDialog customDialog) {
                                // requestDel reads the order id at this position from the list
                                // when the request is made, not from the captured order.
                                requestDel(position);
                            }
                        })
                        .setCancelText(android.R.string.cancel)
                        .show();
            }
        });

        // 去评论
        holder.commentOrderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, CommentPage.class);
                intent.putExtra("order_id",order.getOrder_id());
                // The comment page gets only the first product's id, so the order needs at least
                // one product.
                intent.putExtra("product_id",order.getProduct_info().get(0).getProduct_id());
                context.startActivity(intent);
            }
        });

        //付款
        holder.payOrderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, WXPayEntryActivity.class);
                // The payment activity gets the total as a float extra, along with the order id.
                intent.putExtra("total",order.getOrder_total());
                intent.putExtra("order_id",order.getOrder_id());
                context.startActivity(intent);
            }
        });

        //退货
        holder.drawbackOrderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, OrderDrawbackReqPage.class);
                float price = order.getOrder_total();
                intent.putExtra("order_id",order.getOrder_id());
                // The total is passed as two-decimal text, so 99.5 becomes "99.50"; the default
                // locale sets the decimal separator.
                intent.putExtra("order_price",String.format(Locale.getDefault(), "%.2f",price));
                intent.putExtra("order_info", order.getProduct_info());
                context.startActivity(intent);
            }
        });

        // 按钮状态 (a recycled holder may hold a disabled return button from status 5)
        holder.drawbackOrderButton.setEnabled(true);
        // Resetting before the switch means only the status-5 branch can leave the return button
        // disabled.
        holder.drawbackOrderButton.setAlpha(1.0f);
        // Every branch sets all six buttons' visibility, so a recycled holder never keeps buttons
        // from the order it showed before.
        switch (order.getOrder_status_id()) {
            case 1:
                holder.payOrderButton.setVisibility(View.VISIBLE);
                holder.confirmOrderButton.setVisibility(View.GONE);
                holder.drawbackOrderButton.setVisibility(View.GONE);
                holder.deleteOrderButton.setVisibility(View.VISIBLE);
                holder.commentOrderButton.setVisibility(View.GONE);
                holder.cancelOrderButton.setVisibility(View.GONE);
                break;
            case 2:
                holder.payOrderButton.setVisibility(View.GONE);
                holder.confirmOrderButton.setVisibility(View.GONE);
                holder.drawbackOrderButton.setVisibility(View.GONE);
                holder.deleteOrderButton.setVisibility(View.GONE);
                holder.commentOrderButton.setVisibility(View.GONE);
                holder.cancelOrderButton.setVisibility(View.VISIBLE);
                // Only this branch sets the cancel button's text; in every other branch the button
                // is hidden.
                holder.cancelOrderButton.setText(R.string.order_cancel);
                break;
            case 3:
                holder.payOrderButton.setVisibility(View.GONE);
                holder.confirmOrderButton.setVisibility(View.VISIBLE);
                holder.drawbackOrderButton.setVisibility(View.GONE);
                holder.deleteOrderButton.setVisibility(View.GONE);
                holder.commentOrderButton.setVisibility(View.GONE);
                holder.cancelOrderButton.setVisibility(View.GONE);
                break;
            case 4:
                holder.payOrderButton.setVisibility(View.GONE);
                holder.confirmOrderButton.setVisibility(View.GONE);
                holder.drawbackOrderButton.setVisibility(View.GONE);
                holder.deleteOrderButton.setVisibility(View.GONE);
                holder.commentOrderButton.setVisibility(View.GONE);
                holder.cancelOrderButton.setVisibility(View.GONE);
                break;
            case 5:

                holder.payOrderButton.setVisibility(View.GONE);
                holder.confirmOrderButton.setVisibility(View.GONE);
                holder.drawbackOrderButton.setVisibility(View.VISIBLE);
                // The return button stays active only within seven days of the order's date_added,
                // as checked by isReturnGoods; after that it is disabled and drawn at half
                // opacity.
                if(isReturnGoods(order.getDate_added())){
                    holder.drawbackOrderButton.setEnabled(true);
                    holder.drawbackOrderButton.setAlpha(1.0f);
                }else {
                    holder.drawbackOrderButton.setEnabled(false);
                    holder.drawbackOrderButton.setAlpha(0.5f);
                }
                holder.deleteOrderButton.setVisibility(View.VISIBLE);
                holder.commentOrderButton.setVisibility(View.GONE);
                holder.cancelOrderButton.setVisibility(View.GONE);
                break;
            case 6:
                holder.payOrderButton.setVisibility(View.GONE);
                holder.confirmOrderButton.setVisibility(View.GONE);
                holder.drawbackOrderButton.setVisibility(View.GONE);
                holder.deleteOrderButton.setVisibility(View.VISIBLE);
                holder.commentOrderButton.setVisibility(View.GONE);
                holder.cancelOrderButton.setVisibility(View.GONE);
                break;
            // Statuses 9 and 11 share one layout: only the delete button shows.
            case 9:
            case 11:
                holder.payOrderButton.setVisibility(View.GONE);
                holder.confirmOrderButton.setVisibility(View.GONE);
                holder.drawbackOrderButton.setVisibility(View.GONE);
                holder.deleteOrderButton.setVisibility(View.VISIBLE);
                holder.commentOrderButton.setVisibility(View.GONE);
                holder.cancelOrderButton.setVisibility(View.GONE);
                break;
            // This is the only status that shows the comment button, together with return and
            // delete.
            case 12:
                holder.payOrderButton.setVisibility(View.GONE);
                holder.confirmOrderButton.setVisibility(View.GONE);
                holder.drawbackOrderButton.setVisibility(View.VISIBLE);
                holder.deleteOrderButton.setVisibility(View.VISIBLE);
                holder.commentOrderButton.setVisibility(View.VISIBLE);
                holder.cancelOrderButton.setVisibility(View.GONE);
                break;
            // Same as status 12 but without the comment button.
            case 14:
                holder.payOrderButton.setVisibility(View.GONE);
                holder.confirmOrderButton.setVisibility(View.GONE);
                holder.drawbackOrderButton.setVisibility(View.VISIBLE);
                holder.deleteOrderButton.setVisibility(View.VISIBLE);
                holder.commentOrderButton.setVisibility(View.GONE);
                holder.cancelOrderButton.setVisibility(View.GONE);
                break;

            // Any status not listed falls back to showing only the delete button.
            default:
                holder.payOrderButton.setVisibility(View.GONE);
                holder.confirmOrderButton.setVisibility(View.GONE);
                holder.drawbackOrderButton.setVisibility(View.GONE);
                holder.deleteOrderButton.setVisibility(View.VISIBLE);
                holder.commentOrderButton.setVisibility(View.GONE);
                holder.cancelOrderButton.setVisibility(View.GONE);
                break;
        }
        // The status label comes from the order's own text, not from the id handled in the switch.
        holder.orderStatusDescribe.setText(order.getOrder_status());
    }

    @Override
    public long getItemId(int position) {
        // The id is the row position, so it shifts whenever an earlier row is removed.
        return position;
    }

    @Override
    public int getItemCount() {
        return orders.size();
    }

    private void requestNet(String requestParam, final int position) {
        // The progress dialog cannot be cancelled by the user; onCompleted or onError dismisses
        // it.
        showProgress(this.context.getResources().getString(R.string.loading), false);
        // The body is sent as UTF-8 JSON text, built by the confirm dialog handler.
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), requestParam);
        Http.getInstance().getNormalService().confirmOrder(requestBody)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<String>() {
                               @Override
                               public void onCompleted() {
                                   dismissProgress();
                               }

                               @Override
                               public void onError(Throwable e) {
                                   dismissProgress();
                               }

                               @Override
                               public void onNext(String s) {
                                   // The response must be JSON with a "code" string; a missing
                                   // code makes the string switch throw NullPointerException.
                                   JSONObject resObj = JSON.parseObject(s);
                                   // 01代表成功
                                   String code = resObj.getString("code");
                                   switch (code) {
                                       case "01":
                                           ToastUtil.showShortToast(context, R.string.order_confirm_success);
                                           // The entry is removed before notifying, so
                                           // notifyItemRemoved matches the new size. For example,
                                           // with 5 orders, removing position 1 leaves 4, and rows
                                           // 1 to 3 are rebound with their new positions.
                                           orders.remove(position);
                                           notifyItemRemoved(position);
                                           // When the removed row was last, position equals the
                                           // new size and there are no later rows to rebind.
                                           if (position != orders.size()) { // 如果移除的是最后一个，忽略
                                               // Rebinding the later rows matters because each bind
                                               // captures its position in the click listeners;
                                               // without it, those rows would keep their old,
                                               // larger positions.
                                               notifyItemRangeChanged(position, orders.size() - position);
                                           }
                                           break;
                                       case "03":
                                           // The adapter does not handle "03" itself; the
                                           // token-expired event is left to RxBus subscribers.
                                           RxBus.getInstance().post(new DataBeanEvent(DataBeanEvent.TYPE_TOKEN_EXPIRED));
                                           break;
                                       default:
                                           ToastUtil.showShortToastByString(context, resObj.getString("message"));
                                           break;
                                   }
                               }
                           }
                );
    }

    private void requestDel(final int position) {
        showProgress(this.context.getResources().getString(R.string.loading), false);
        JSONObject json = new JSONObject();
        json.put("order_id", orders.get(position).getOrder_id());
        // Here the token defaults to an empty string when it is not stored.
        json.put("token", PreferenceUtil.getInstance().getShareData("user_token", ""));
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json.toString());
        Http.getInstance().getNormalService().deleteOrder(requestBody)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<String>() {
                               @Override
                               public void onCompleted() {
                                   dismissProgress();
                               }

                               @Override
                               public void onError(Throwable e) {
                                   dismissProgress();
                               }

                               @Override
                               public void onNext(String s) {
                                   JSONObject resObj = JSON.parseObject(s);
                                   // 01代表成功
                                   String code = resObj.getString("code");
                                   // Success is handled as in requestNet, but with no toast.
                                   if (code.equals("01")) {
                                       orders.remove(position);
                                       notifyItemRemoved(position);
                                       if (position != orders.size()) { // 如果移除的是最后一个，忽略
                                           notifyItemRangeChanged(position, orders.size() - position);
                                       }
                                   } else if (code.equals("03")) {
                                       RxBus.getInstance().post(new DataBeanEvent(DataBeanEvent.TYPE_TOKEN_EXPIRED));
                                   } else {
                                       ToastUtil.showShortToastByString(context, resObj.getString("message"));
                                   }
                               }
                           }
                );
    }

    private void requestCancel(final int position) {
        // A position at or past the list end, for example after rows were removed, shows the
        // network-exception toast and sends no request.
        if(orders.size() <= position) {
            ToastUtil.showShortToast(context, R.string.network_exception);
            return;
        }
        showProgress(this.context.getResources().getString(R.string.loading), false);
        JSONObject json = new JSONObject();
        json.put("order_id", orders.get(position).getOrder_id());
        json.put("token", PreferenceUtil.getInstance().getShareData("user_token", ""));
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json.toString());
        Http.getInstance().getNormalService().cancelOrder(requestBody)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<String>() {
                               @Override
                               public void onCompleted() {
                                   dismissProgress();
                               }

                               @Override
                               public void onError(Throwable e) {
                                   dismissProgress();
                               }

                               @Override
                               public void onNext(String s) {
                                   JSONObject resObj = JSON.parseObject(s);
                                   // 01代表成功
                                   String code = resObj.getString("code");
                                   if (code.equals("01")) {
                                       orders.remove(position);
                                       notifyItemRemoved(position);
                                       if (position != orders.size()) { // 如果移除的是最后一个，忽略
                                           notifyItemRangeChanged(position, orders.size() - position);
                                       }

                                       // After a cancel succeeds, a refresh event is also posted
                                       // so that subscribers can reload their order lists.
                                       RxBus.getInstance().post(new DataBeanEvent(DataBeanEvent.TYPE_ORDER_LIST_REFRESH2));

                                   } else if (code.equals("03")) {
                                       RxBus.getInstance().post(new DataBeanEvent(DataBeanEvent.TYPE_TOKEN_EXPIRED));
                                   } else {
                                       ToastUtil.showShortToastByString(context, resObj.getString("message"));
                                   }
                               }
                           }
                );
    }


    /**
     * Returns the live list, so changes made by the caller act on the adapter's data without
     * notifying it.
     */
    public ArrayList<Order> getOrders() {
        return orders;
    }

    public void setOrders(ArrayList<Order> orders) {
        // Only the reference is replaced; the adapter is not notified here, so the caller must
        // trigger a refresh.
        this.orders = orders;
    }

    /**
     * Finds each row's views once when the row is inflated, so binding reuses them.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        TextView order_id,order_time;
        LinearLayout itemProducts;
        TextView orderStateText,orderStatusDescribe,tvTotalCount,tvTotalPrice;
        Button payOrderButton, confirmOrderButton, deleteOrderButton, commentOrderButton, cancelOrderButton,drawbackOrderButton;
        LinearLayout layout_express;
        Button logisticsDetail;
        TextView logistics;

        public ViewHolder(View itemView) {
            super(itemView);

            // Lookups happen once per inflated row; binding then only sets values on these fields.
            order_id =(TextView)itemView.findViewById(R.id.order_id);
            order_time =(TextView)itemView.findViewById(R.id.order_time);
            itemProducts = (LinearLayout)itemView.findViewById(R.id.order_item_product);

            orderStatusDescribe = (TextView)itemView.findViewById(R.id.order_item_topost);

            payOrderButton = (Button) itemView.findViewById(R.id.order_item_pay);
            confirmOrderButton = (Button) itemView.findViewById(R.id.order_item_confirm);
            deleteOrderButton = (Button) itemView.findViewById(R.id.order_item_delete);
            commentOrderButton = (Button) itemView.findViewById(R.id.order_item_comment);
            cancelOrderButton = (Button) itemView.findViewById(R.id.order_item_cancel);

            tvTotalCount = (TextView)itemView.findViewById(R.id.tv_goods_total_count);
            tvTotalPrice = (TextView)itemView.findViewById(R.id.tv_goods_total_price);
            drawbackOrderButton = (Button) itemView.findViewById(R.id.order_item_drawback);
            logistics = (TextView) itemView.findViewById(R.id.tv_express_num);
            layout_express = (LinearLayout) itemView.findViewById(R.id.layout_express);
            logisticsDetail = (Button) itemView.findViewById(R.id.bt_logistics);
        }
    }
    /**
     * 显示进度提示对话框
     * @param msg 提示文字
     * @param cancelable 是否可取消
     */
    protected void showProgress(String msg, boolean cancelable) {
        // Any dialog already showing is dismissed first, so repeated calls leave only one progress
        // dialog on screen.
        if(pDialog != null) {
            pDialog.dismiss();
            pDialog = null;
        }
        // A progress-type CustomDialog is created each time, with the given message as its title.
        pDialog = new CustomDialog(context,CustomDialog.PROGRESS_TYPE).setTitleText(msg);

        pDialog.setCancelable(cancelable);
        // Touching outside never closes the dialog, even when cancelable is true; then only the
        // back key can close it.
        pDialog.setCanceledOnTouchOutside(false);
        pDialog.show();
    }

    /**
     * 取消显示进度信息对话框
     */
    public void dismissProgress() {
        // Safe to call more than once: after the first call the field is null and nothing happens.
        if(pDialog != null) {
            pDialog.dismiss();
            pDialog = null;
        }
    }

    /**
     * 是否可以退货
     * @param date 下单时间
     * @return true（在周期内） ，反之false
     */
    private boolean isReturnGoods(String date){
        // Starts as true, so a date that fails to parse still allows a return.
        boolean isFlag = true;
        // date_added must match this pattern; it is read in the device's default time zone.
        SimpleDateFormat simpleDateFormat =  new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.getDefault());
        try {
            Date orderDate = simpleDateFormat.parse(date);
            Date now = new Date();
            long orderTime = orderDate.getTime();
            long nowTime = now.getTime();
            // Seven days is 1000*60*60*24*7 = 604,800,000 ms, which fits in an int, so the int
            // arithmetic does not overflow before the value widens to long.
            long t7days = 1000*60*60*24*7;
            // The comparison is strict, so exactly seven days after the order still counts as
            // within the period.
            if(nowTime>(orderTime+t7days))
                isFlag = false;
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return isFlag;
    }

    private AdapterNotifier mAdapterNotifier;

    /**
     * Stores the notifier callback in mAdapterNotifier.
     */
    public void setOnAdapterNotifier(AdapterNotifier adapterNotifier){
        this.mAdapterNotifier = adapterNotifier;
    }

    public interface AdapterNotifier{
        void notifys();
    }

    /**
     * 支付的接口
     */
    public interface OnViewItemClick {
        void onPayClickListener();
    }

    private OnViewItemClick mOnItemClick;

    /**
     * Stores the pay callback in mOnItemClick.
     */
    public void OnViewItemClick(OnViewItemClick mOnItemClick) {
        this.mOnItemClick = mOnItemClick;
    }
}
