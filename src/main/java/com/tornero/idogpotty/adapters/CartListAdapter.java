/*
 * Shows shopping-cart rows in a RecyclerView and keeps each row's quantity and checked flag on its
 * GoodsInfo object in goodsList. The minus and plus buttons change the quantity locally and redraw
 * the row, then send the new value to the server through updateNumberProducts, which puts the old
 * quantity back if the request fails. Replacing the list, toggling a row, toggling all rows, a
 * quantity click that changes the count, or a failed update each calls OnGoodsNumChangeListener.
 * The host can then recompute totals with getTotalPrice and getCheckedItemCount.
 */
package com.tornero.idogpotty.adapters;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.tornero.idogpotty.R;
import com.tornero.idogpotty.domain.GoodsInfo;
import com.tornero.idogpotty.domain.ProductInfo;
import com.tornero.idogpotty.event.DataBeanEvent;
import com.tornero.idogpotty.http.Http;
import com.tornero.idogpotty.utils.PreferenceUtil;
import com.tornero.idogpotty.utils.ToastUtil;
import com.tornero.idogpotty.widget.RoundedImageView.RoundedImageView;
import com.xiaowei.core.rx.RxBus;

import java.util.ArrayList;
import java.util.Locale;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class CartListAdapter extends RecyclerView.Adapter<CartListAdapter.ViewHolder> {

    /**
     * 条目点击事件回调
     */
    public interface OnItemClickListener {
        /**
         * Called when a row's preview image is clicked, with the position the row was bound at.
         */
        void onItemCick(View v, int position);
        /**
         * Called on a long press anywhere on the row; the adapter returns false afterwards, so the
         * event is not marked as handled.
         */
        void onItemLongClick(View v, int position);
    }

    /**
     * 商品数量或选中状态变化回调
     */
    public interface OnGoodsNumChangeListener {
        /**
         * Besides quantity and checkbox clicks, also fired by setGoodsList, setAllItemsCheckeState
         * and by a failed quantity update after its rollback.
         */
        void onGoodsNumChanged();
    }

    /**
     * The rows shown; after setGoodsList this is the caller's own list object, not a copy, so
     * outside edits change what is drawn.
     */
    private ArrayList<GoodsInfo> goodsList;
    private ArrayList<GoodsInfo> checkedGoodsList;
    private OnItemClickListener mOnItemClickListener;
    private OnGoodsNumChangeListener mOnGoodsNumChangeListener;
    private Context mContext;

    /**
     * The Activity is kept as the Context for Glide loads, inflating option views and showing
     * toasts.
     */
    public CartListAdapter(Activity context){
        goodsList = new ArrayList<>();
        checkedGoodsList = new ArrayList<>();
        mContext = context;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View layout = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_shopcart,parent,false);
        return new ViewHolder(layout);
    }

    @Override
    public int getItemCount() {
        return goodsList.size();
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        final GoodsInfo goods = goodsList.get(position);
        Glide.with(mContext).load("http://app.petshop.example//store//image/"+goods.getImageUrl())
                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                .into(holder.goodsPreview);
        holder.goodsName.setText(goods.getProductName());
        // Recycled holders still hold option views from the row they showed before, so they are
        // cleared first or options would pile up.
        holder.goodsProps.removeAllViews();
        for(int i=0;i<goods.getOption().size();i++){
            ProductInfo productInfo = goods.getOption().get(i);
            View propsView = LayoutInflater.from(mContext).inflate(R.layout.item_props_cart_product,null);
            ((TextView)propsView.findViewById(R.id.tv_item_title)).setText(productInfo.getName());
            ((TextView)propsView.findViewById(R.id.tv_item_value))
                    .setText(productInfo.getProduct_option_value().get(0).getName());
            holder.goodsProps.addView(propsView);
        }
        holder.num.setText(String.format(Locale.getDefault(),"%d",goods.getQuantity()));
        String str_price = goods.getPrice();
        // A null or empty price counts as 0; for example "12.5" is shown as "¥12.50".
        float price = TextUtils.isEmpty(str_price)?0:Float.valueOf(str_price);
        holder.goodsPrice.setText(String.format(Locale.getDefault(),"¥%.2f",price));
        holder.remove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int num = goods.getQuantity()-1;
                // Quantity never drops below 1: at quantity 1 the new value is 0 and the click
                // does nothing.
                if(num!=0){
                    goods.setQuantity(num);
                    notifyItemChanged(position);
                    // num + 1 is the quantity before the click, kept for rollback; going from 3 to
                    // 2 sends 2 and restores 3 if the request fails.
                    updateNumberProducts(position, num+1);
                    if(mOnGoodsNumChangeListener!=null){
                        mOnGoodsNumChangeListener.onGoodsNumChanged();
                    }
                }
            }
        });
        holder.add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int num = goods.getQuantity()+1;
                goods.setQuantity(num);
                notifyItemChanged(position);
                // num - 1 is the quantity before the click, so a failed request turns 4 back into
                // 3.
                updateNumberProducts(position, num-1);
                if(mOnGoodsNumChangeListener!=null){
                    mOnGoodsNumChangeListener.onGoodsNumChanged();
                }
            }
        });
        holder.cb.setChecked(goods.isChecked());
        holder.cb_container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The whole container handles the click, so the CheckBox is set from the model's
                // new flag rather than from its own toggle.
                goods.setChecked(!goods.isChecked());
                holder.cb.setChecked(goods.isChecked());
                if(mOnGoodsNumChangeListener!=null){
                    mOnGoodsNumChangeListener.onGoodsNumChanged();
                }
            }
        });

        //条目长按事件
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (mOnItemClickListener != null) {
                    mOnItemClickListener.onItemLongClick(v, position);
                }
                return false;
            }
        });


        holder.goodsPreview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mOnItemClickListener!=null){
                    mOnItemClickListener.onItemCick(v,position);
                }
            }
        });
    }

    /**
     * Looks up the row's views once per inflated layout so rebinding only sets values.
     */
    class ViewHolder extends RecyclerView.ViewHolder{

        TextView goodsName,goodsPrice,num;
        RoundedImageView goodsPreview;
        LinearLayout goodsProps;
        Button remove,add;
        FrameLayout cb_container;
        CheckBox cb;

        ViewHolder(View itemView){
            super(itemView);
            goodsName = (TextView) itemView.findViewById(R.id.tv_goods_name);
            goodsProps = (LinearLayout) itemView.findViewById(R.id.ll_goods_props);
            goodsPrice = (TextView) itemView.findViewById(R.id.tv_goods_price);
            goodsPreview = (RoundedImageView) itemView.findViewById(R.id.iv_item_goodspre);
            remove = (Button) itemView.findViewById(R.id.btn_remove);
            num = (TextView) itemView.findViewById(R.id.tv_num);
            add = (Button) itemView.findViewById(R.id.btn_add);
            cb_container = (FrameLayout) itemView.findViewById(R.id.cb_container);
            cb = (CheckBox) itemView.findViewById(R.id.cb);
        }

    }

    /**
     * Adds quantity times price over checked rows only; checked rows of 2 × "10.00" and 1 × "5.5"
     * give 25.5, and an empty price adds 0.
     */
    public float getTotalPrice(){
        float totalPrice = 0.0f;
        for (GoodsInfo goodsInfo : goodsList){
            if(goodsInfo.isChecked()){
                int count = goodsInfo.getQuantity();
                String str_price = goodsInfo.getPrice();
                totalPrice += count*(TextUtils.isEmpty(str_price)?0:Float.valueOf(str_price));
            }
        }
        return totalPrice;
    }

    /**
     * Sets the flag on every row, tells the listener, then redraws all rows because each checkbox
     * is bound from its model.
     */
    public void setAllItemsCheckeState(boolean isChecked){
        for(GoodsInfo goodsInfo:goodsList){
            goodsInfo.setChecked(isChecked);
        }
        if(mOnGoodsNumChangeListener!=null){
            mOnGoodsNumChangeListener.onGoodsNumChanged();
        }
        notifyDataSetChanged();
    }

    /**
     * Counts checked rows, not the sum of their quantities.
     */
    public int getCheckedItemCount(){
        int res = 0;
        for(GoodsInfo goodsInfo:goodsList){
            if(goodsInfo.isChecked())res++;
        }
        return res;
    }

    public ArrayList<GoodsInfo> getGoodsList() {
        return goodsList;
    }

    /**
     * Only the listener is told here; this method does not call notifyDataSetChanged.
     */
    public void setGoodsList(ArrayList<GoodsInfo> goodsList) {
        this.goodsList = goodsList;
        if(mOnGoodsNumChangeListener!=null){
            mOnGoodsNumChangeListener.onGoodsNumChanged();
        }
    }

    public void setOnGoodsNumChangeListener(OnGoodsNumChangeListener onGoodsNumChangeListener) {
        mOnGoodsNumChangeListener = onGoodsNumChangeListener;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        mOnItemClickListener = onItemClickListener;
    }

    /**
     * Sends the current quantity of the row at position. The request runs on a new thread and the
     * reply is handled on the main thread, so toasts can be shown there. If the request fails, the
     * row goes back to oldQuantity, which the server still holds.
     */
    private void updateNumberProducts(final int position, final int oldQuantity){
        // The row object is held so onError restores the quantity on this same item.
        final GoodsInfo goods = goodsList.get(position);

        JSONObject jsonObj = new JSONObject();
        jsonObj.put("token", PreferenceUtil.getInstance().getShareData("user_token",""));
        jsonObj.put("cart_id",goodsList.get(position).getCart_id());
        // The caller has already stored the new quantity on the row, so this sends the value after
        // the click.
        jsonObj.put("quantity",goodsList.get(position).getQuantity());

        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObj.toString());
        Http.getInstance()
                .getNormalService()
                .removeCart(requestBody)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<String>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        // On a network failure the row goes back to the quantity before the click,
                        // every row is redrawn, and the listener recomputes totals.
                        ToastUtil.showShortToast(mContext, R.string.network_exception);
                        goods.setQuantity(oldQuantity);
                        notifyDataSetChanged();
                        if(mOnGoodsNumChangeListener!=null){
                            mOnGoodsNumChangeListener.onGoodsNumChanged();
                        }
                    }

                    @Override
                    public void onNext(String s) {
                        JSONObject obj = JSON.parseObject(s);
                        String code = obj.getString("code");

                        // Any code other than "01" counts as a refusal but leaves the local
                        // quantity as changed; "03" posts a token-expired event on RxBus, and
                        // other codes show the server's message.
                        if(!code.equals("01")){
                            if(code.equals("03")){
                                RxBus.getInstance().post(new DataBeanEvent(DataBeanEvent.TYPE_TOKEN_EXPIRED));
                            }else{
                                ToastUtil.showShortToastByString(mContext,obj.getString("message"));
                            }
                        }

                    }
                });
    }


}
