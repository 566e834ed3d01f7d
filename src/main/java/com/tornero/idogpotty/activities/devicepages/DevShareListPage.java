/*
 * Shows the accounts a device is shared with, one page at a time, and lets the user remove one of
 * them. initSettings reads the device number from the launching intent. initUi builds the list and
 * starts an automatic refresh, and the pull callbacks set the page counter before calling
 * getShareList. That method's response either replaces or extends shareList and then notifies the
 * adapter. Tapping a row opens a confirmation dialog that calls requestDel, and a successful
 * delete removes the matching entry. Both request callbacks and the adapter share shareList, and
 * the requests deliver their results on the main thread.
 */
package com.tornero.idogpotty.activities.devicepages;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.tornero.idogpotty.R;
import com.tornero.idogpotty.domain.ShareModel;
import com.tornero.idogpotty.event.DataBeanEvent;
import com.tornero.idogpotty.http.Http;
import com.tornero.idogpotty.utils.PreferenceUtil;
import com.tornero.idogpotty.utils.ToastUtil;
import com.tornero.idogpotty.widget.CustomDialog;
import com.dratelor.base.BaseActivity;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnRefreshLoadMoreListener;
import com.xiaowei.core.rx.RxBus;

import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class DevShareListPage extends BaseActivity {
    /**
     * Device identifier taken from the "devNum" intent extra; every request sends it as
     * device_mac.
     */
    private String devNum;

    private SmartRefreshLayout srl;
    private ImageView ivNoResult;

    private ShareListAdapter mShareListAdapter;
    /**
     * Backing data for the adapter, which reads this field on every bind, so noSameShare can
     * safely replace the list object.
     */
    private ArrayList<ShareModel> shareList = new ArrayList<>();

    private static final int PAGE_SIZE = 10;
    /**
     * Page counter starting at 1. It is raised before a load-more request and lowered again when
     * that page fails or comes back empty. For example, with pages 1 and 2 loaded, a pull asks for
     * 3, and a "02" reply sets it back to 2.
     */
    private int PAGE_NUM = 1;

    @Override
    protected void initSettings() {
        devNum = getIntent().getStringExtra("devNum");
    }

    @Override
    protected void initUi() {
        setContentView(R.layout.page_dev_share_list);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Clears the default toolbar title so that only the custom title view is shown.
        setTitle("");
        ((TextView) findViewById(R.id.title)).setText(R.string.page_dev_share_list);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        srl = (SmartRefreshLayout) findViewById(R.id.content);
        ivNoResult = (ImageView) findViewById(R.id.iv_no_result);
        // The image stays hidden until the first request completes, so the empty state does not
        // flash before any data arrives.
        ivNoResult.setVisibility(View.INVISIBLE);

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler_view);

        recyclerView.setAdapter(mShareListAdapter = new ShareListAdapter());

        srl.setOnRefreshLoadMoreListener(new OnRefreshLoadMoreListener() {
            @Override
            public void onLoadMore(@NonNull RefreshLayout refreshLayout) {
                // Advances to the next page before the request; onError and the "02" reply undo
                // this.
                PAGE_NUM++;
                getShareList(PAGE_NUM, true);
            }

            @Override
            public void onRefresh(@NonNull RefreshLayout refreshLayout) {
                // Goes back to the first page, and isLoadMore false makes the response replace the
                // list instead of appending to it.
                PAGE_NUM = 1;
                getShareList(PAGE_NUM, false);

            }
        });

        // Fires onRefresh, so the first page loads when the screen opens without the user pulling.
        srl.autoRefresh();
    }

    @Override
    public void onNotify(int what, int arg1, int arg2, Object obj) {

    }

    @Override
    public void onHandler(int what, int arg1, int arg2, Object obj) {

    }

    /**
     * 请求设备分享列表
     */
    private void getShareList(int pageNum, final boolean isLoadMore) {
        // The page number sent comes from PAGE_NUM, which the pull callbacks set just before this
        // call.
        JSONObject obj = new JSONObject();
        obj.put("token", PreferenceUtil.getInstance().getShareData("user_token"));
        obj.put("device_mac", devNum);
        obj.put("pageSize", PAGE_SIZE);
        obj.put("pageNum", PAGE_NUM);

        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), obj.toString());

        // The request runs on a new thread while all callbacks run on the main thread, so views
        // and shareList are only touched from the UI thread.
        Http.getInstance().getNormalService().devShareList(requestBody)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<String>() {
                    @Override
                    public void onCompleted() {
                        // Closes whichever indicator started this request; otherwise its spinner
                        // would keep running.
                        if (isLoadMore) {
                            srl.finishLoadMore(true);
                        } else {
                            srl.finishRefresh(true);
                        }

                        // The empty-state image is shown when the list is still empty after the
                        // request completes.
                        ivNoResult.setVisibility(shareList.size() > 0 ? View.INVISIBLE : View.VISIBLE);

                    }

                    @Override
                    public void onError(Throwable e) {
                        if (isLoadMore) {
                            PAGE_NUM--; // the page was not loaded: the next pull asks for it again
                            srl.finishLoadMore(false);
                        } else {
                            // A failed refresh keeps the rows that were shown before.
                            srl.finishRefresh(false);
                        }
                    }

                    @Override
                    public void onNext(String s) {
                        JSONObject obj = JSON.parseObject(s);
                        String code = obj.getString("code");

                        // "01" carries rows, "02" means there are no rows, "03" means the token
                        // expired, and any other code shows the server's message as a toast.
                        switch (code) {
                            case "01":
                                JSONArray array = obj.getJSONObject("param").getJSONArray("share_customer");
                                // A refresh replaces the list, while a load-more appends to it.
                                if (!isLoadMore) {
                                    shareList.clear();
                                }

                                for (int i = 0; i < array.size(); i++) {
                                    ShareModel shareModel = array.getObject(i, ShareModel.class);
                                    shareList.add(shareModel);
                                }

                                // Removes repeats by telephone, so an account that appears again
                                // on a later page is shown once.
                                shareList = noSameShare(shareList);

                                mShareListAdapter.notifyDataSetChanged();
                                break;
                            case "02":
                                // On a refresh, "02" empties the list; on a load-more it rolls
                                // back the page counter so the next pull asks for the same page
                                // again.
                                if (!isLoadMore) {
                                    shareList.clear();
                                } else {
                                    PAGE_NUM--;
                                }
                                mShareListAdapter.notifyDataSetChanged();
                                break;
                            case "03":
                                // Announces the expired token on the event bus for whichever
                                // subscriber handles it.
                                RxBus.getInstance().post(new DataBeanEvent(DataBeanEvent.TYPE_TOKEN_EXPIRED));
                                break;
                            default:
                                ToastUtil.showShortToastByString(DevShareListPage.this, obj.getString("message"));
                                break;
                        }
                    }
                });
    }

    /**
     * 请求解除分享
     *
     * @param tel 手机号码
     */
    private void requestDel(final String tel) {
        // The progress dialog stays up until onCompleted or onError dismisses it.
        showProgress(getResources().getString(R.string.loading), false);
        JSONObject obj = new JSONObject();
        obj.put("token", PreferenceUtil.getInstance().getShareData("user_token"));
        obj.put("share_telephone", tel);
        obj.put("device_mac", devNum);

        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), obj.toString());

        Http.getInstance().getNormalService().delShareDev(body)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<String>() {
                    @Override
                    public void onCompleted() {
                        dismissProgress();

                        // Checks the empty state again, because the deleted row may have been the
                        // last one.
                        ivNoResult.setVisibility(shareList.size() > 0 ? View.INVISIBLE : View.VISIBLE);
                    }

                    @Override
                    public void onError(Throwable e) {
                        dismissProgress();
                    }

                    @Override
                    public void onNext(String s) {
                        JSONObject obj = JSON.parseObject(s);
                        String code = obj.getString("code");

                        switch (code) {
                            case "01":
                                ToastUtil.showShortToast(DevShareListPage.this, R.string.del_success);
                                // Because shareList only ever holds one entry per telephone, at
                                // most one row matches tel.
                                for (int i = 0; i < shareList.size(); i++) {
                                    ShareModel model = shareList.get(i);
                                    if (model.getShare_telephone().equals(tel)) {
                                        shareList.remove(i);

                                        mShareListAdapter.notifyItemRemoved(i);

                                        // If the removed row was not the last one, the rows after
                                        // it are rebound so their positions update.
                                        if (i != shareList.size()) {
                                            mShareListAdapter.notifyItemRangeChanged(i, shareList.size() - 1);
                                        }
                                    }

                                }
                                break;
                            case "03":
                                RxBus.getInstance().post(new DataBeanEvent(DataBeanEvent.TYPE_TOKEN_EXPIRED));
                                break;
                            default:
                                ToastUtil.showShortToastByString(DevShareListPage.this, obj.getString("message"));
                                break;
                        }
                    }
                });
    }

    /**
     * Builds a new list that keeps the first entry for each non-empty telephone in its original
     * order and drops entries with no telephone. For example, [A:111, B:empty, C:111, D:222]
     * becomes [A, D]. Each lookup scans the growing result, so the work is quadratic in the list
     * size.
     */
    private ArrayList<ShareModel> noSameShare(List<ShareModel> shareList) {
        ArrayList<ShareModel> newshareList = new ArrayList<>();
        for (ShareModel shareModel : shareList) {
            if (!TextUtils.isEmpty(shareModel.getShare_telephone())) {
                if (!containName(newshareList, shareModel.getShare_telephone())) {
                    newshareList.add(shareModel);
                }
            }
        }

        return newshareList;
    }

    /**
     * Scans the list and stops at the first entry whose non-empty telephone equals the given one;
     * entries without a telephone are skipped.
     */
    private boolean containName(List<ShareModel> shareModels, String telephone) {
        boolean isSame = false;
        for (ShareModel shareModel : shareModels) {
            if (!TextUtils.isEmpty(shareModel.getShare_telephone())) {
                if (shareModel.getShare_telephone().equals(telephone)) {
                    isSame = true;
                    break;
                }
            }
        }
        return isSame;
    }

    /**
     * Reads the outer shareList field directly instead of holding its own copy.
     */
    class ShareListAdapter extends RecyclerView.Adapter<ShareListAdapter.ViewHolder> {

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            View view = LayoutInflater.from(DevShareListPage.this).inflate(R.layout.item_simple_with_imageview, viewGroup, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ViewHolder viewHolder, int position) {
            // Each row shows the full name, and tapping it asks for confirmation before deleting
            // by telephone.
            final ShareModel share = shareList.get(position);
            viewHolder.tvItem.setText(share.getShare_fullname());
            viewHolder.ivItem.setImageResource(R.mipmap.ic_arrow_right);
            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new CustomDialog(DevShareListPage.this)
                            .setContentText(String.format(getResources().getString(R.string.share_delete), share.getShare_fullname()))
                            .setConfirmText(android.R.string.ok)
                            .setConfirmClickListener(new CustomDialog.OnMyDialogClickListener() {
                                @Override
                                public void onClick(CustomDialog customDialog) {
                                    requestDel(share.getShare_telephone());
                                }
                            })
                            .setCancelText(android.R.string.cancel)
                            .show();
                }
            });
        }

        @Override
        public int getItemCount() {
            return shareList.size();
        }

        class ViewHolder extends RecyclerView.ViewHolder {

            TextView tvItem;
            ImageView ivItem;

            public ViewHolder(View itemView) {
                super(itemView);
                tvItem = (TextView) itemView.findViewById(R.id.tv_item);
                ivItem = (ImageView) itemView.findViewById(R.id.iv_item);
            }
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The toolbar's up arrow simply closes this page.
        finish();
        return super.onSupportNavigateUp();
    }

    @Override
    protected void saveSettings() {

    }

    @Override
    protected void freeMe() {

    }
}
