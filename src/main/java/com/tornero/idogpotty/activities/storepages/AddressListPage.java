/*
 * Manages the user's delivery addresses against the store service. loadAddressList fills
 * addressList, which AddressAdapter renders. Each add, edit or delete goes through request, which
 * reloads the list after success. Every call sends the stored user token in its JSON body, runs on
 * a new thread and delivers on the main thread. A "03" code posts a token-expired event on RxBus
 * instead of touching the list. One Subscription field holds the latest call so freeMe can cancel
 * it.
 */
package com.tornero.idogpotty.activities.storepages;

import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.dratelor.base.BaseActivity;
import com.tornero.idogpotty.R;
import com.tornero.idogpotty.domain.AddressInfo;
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
import rx.Observable;
import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * 收货地址: list, add, edit (with the default mark) and delete. Started with "isChooseAddr" true, a tapped
 * address goes back to the caller as the "addressinfo" extra. A change of the default address is broadcast
 * ("action_update_address" with "update_data"; "action_update_address2" when the default one is deleted).
 */
public class AddressListPage extends BaseActivity {
    /**
     * Read once in initSettings. It picks the title and decides whether a tap on a row returns
     * that address or opens its edit form.
     */
    private boolean isChooseAddr;
    /**
     * Changed only in loadAddressList's onNext on the main thread. The adapter reads it directly,
     * so it must be updated before notifyDataSetChanged.
     */
    private ArrayList<AddressInfo> addressList = new ArrayList<>();
    private AddressAdapter mAdapter;
    private TextView tvEmpty;
    /**
     * Shared by the list load and the change calls; a new call replaces the reference, so freeMe
     * unsubscribes only the latest.
     */
    private Subscription mSubscription;

    @Override
    protected void initSettings() {
        isChooseAddr = getIntent().getBooleanExtra("isChooseAddr", false);
    }

    @Override
    protected void initUi() {
        setContentView(R.layout.page_address_list);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle("");
        ((TextView) findViewById(R.id.title)).setText(isChooseAddr ? R.string.store_goods_address_choose : R.string.addr_manage);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        tvEmpty = (TextView) findViewById(R.id.tv_empty);
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(mAdapter = new AddressAdapter());
        findViewById(R.id.btn_add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showEditDialog(null);
            }
        });
        // The first load happens when the page is created; later reloads come only from successful
        // changes in request.
        loadAddressList();
    }

    private RequestBody body(JSONObject jsonObj) {
        // The token is written into the caller's JSONObject itself; an empty string is sent when
        // none is stored.
        jsonObj.put("token", PreferenceUtil.getInstance().getShareData("user_token", ""));
        return RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObj.toString());
    }

    private void loadAddressList() {
        // The body of this call carries only the token.
        mSubscription = Http.getInstance().getNormalService().getAddrList(body(new JSONObject()))
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<String>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        ToastUtil.showShortToast(AddressListPage.this, R.string.network_exception);
                    }

                    @Override
                    public void onNext(String s) {
                        JSONObject obj = JSON.parseObject(s);
                        String code = obj.getString("code");
                        // On "03" the list and empty view stay as they were.
                        if ("03".equals(code)) {
                            RxBus.getInstance().post(new DataBeanEvent(DataBeanEvent.TYPE_TOKEN_EXPIRED));
                            return;
                        }
                        // Cleared for every other code, so a failed load shows the empty message
                        // rather than stale rows.
                        addressList.clear();
                        if ("01".equals(code)) {
                            // Rows appear in the order of the server's array, each mapped to
                            // AddressInfo by fastjson.
                            JSONArray array = obj.getJSONObject("param").getJSONArray("address");
                            for (int i = 0; i < array.size(); i++) {
                                addressList.add(array.getObject(i, AddressInfo.class));
                            }
                        }
                        tvEmpty.setVisibility(addressList.isEmpty() ? View.VISIBLE : View.GONE);
                        mAdapter.notifyDataSetChanged();
                    }
                });
    }

    /**
     * Add (addressInfo null) or edit form; all fields are required.
     */
    private void showEditDialog(final AddressInfo addressInfo) {
        final View view = LayoutInflater.from(this).inflate(R.layout.layout_address_edit, null);
        // ids and keys are parallel: the field at ids[i] is sent under keys[i], so both arrays
        // must change together.
        final int[] ids = {R.id.et_receiver, R.id.et_phone, R.id.et_province, R.id.et_city, R.id.et_district, R.id.et_address};
        final String[] keys = {"receiver", "phone", "province", "city", "district", "address"};
        final CheckBox cbDefault = (CheckBox) view.findViewById(R.id.cb_default);
        if (addressInfo != null) {
            String[] values = {addressInfo.getReceiver(), addressInfo.getPhone(), addressInfo.getProvince(),
                    addressInfo.getCity(), addressInfo.getDistrict(), addressInfo.getAddress()};
            for (int i = 0; i < ids.length; i++) {
                ((EditText) view.findViewById(ids[i])).setText(values[i]);
            }
            cbDefault.setChecked(addressInfo.isDefault);
        }
        // A fresh dialog and inflated view each time, so no form state carries over between
        // openings.
        new CustomDialog(this).setTitleText(getString(addressInfo == null ? R.string.addr_add : R.string.addr_edit))
                .setCustomView(view)
                .setCancelText(android.R.string.cancel)
                .setConfirmText(android.R.string.ok)
                .setConfirmClickListener(new CustomDialog.OnMyDialogClickListener() {
                    @Override
                    public void onClick(CustomDialog dialog) {
                        JSONObject jsonObj = new JSONObject();
                        for (int i = 0; i < ids.length; i++) {
                            String value = ((EditText) view.findViewById(ids[i])).getText().toString().trim();
                            // On the first empty field a toast appears and dialog.show() keeps the
                            // form with its entries on screen; nothing is sent.
                            if (TextUtils.isEmpty(value)) {
                                ToastUtil.showShortToast(AddressListPage.this, R.string.addr_incomplete);
                                dialog.show();
                                return;
                            }
                            jsonObj.put(keys[i], value);
                        }
                        // The server gets the default mark as "1" or "0"; the local AddressInfo
                        // gets it as a boolean from the check box on the next lines.
                        jsonObj.put("isDefault", cbDefault.isChecked() ? "1" : "0");
                        AddressInfo edited = jsonObj.toJavaObject(AddressInfo.class);
                        edited.isDefault = cbDefault.isChecked();
                        if (addressInfo != null) {
                            // Only an edit carries address_id; for an add, request may take the id
                            // from the server's reply.
                            jsonObj.put("address_id", addressInfo.getAddress_id());
                            edited.setAddress_id(addressInfo.getAddress_id());
                        }
                        // Add and edit differ only in the service call; both reach request with
                        // isDelete false.
                        request(addressInfo == null ? Http.getInstance().getNormalService().addAddr(body(jsonObj))
                                : Http.getInstance().getNormalService().modifyAddr(body(jsonObj)), edited, false);
                    }
                }).show();
    }

    private void deleteAddress(final AddressInfo addressInfo) {
        // Only the confirm button sends the delete.
        new CustomDialog(this).setContentText(R.string.delete_confirm)
                .setConfirmText(android.R.string.ok)
                .setCancelText(android.R.string.cancel)
                .setConfirmClickListener(new CustomDialog.OnMyDialogClickListener() {
                    @Override
                    public void onClick(CustomDialog dialog) {
                        JSONObject jsonObj = new JSONObject();
                        // Only the id is sent, but the whole AddressInfo goes to request so its
                        // default mark decides the broadcast.
                        jsonObj.put("address_id", addressInfo.getAddress_id());
                        request(Http.getInstance().getNormalService().delAddr(body(jsonObj)), addressInfo, true);
                    }
                }).show();
    }

    /**
     * Sends an add, edit or delete call; on "01" tells the cart when the default address changed and reloads.
     */
    private void request(Observable<String> call, final AddressInfo addressInfo, final boolean isDelete) {
        // The progress is dismissed in onCompleted or onError.
        showProgress(getResources().getString(R.string.loading), false);
        mSubscription = call.subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<String>() {
                    @Override
                    public void onCompleted() {
                        dismissProgress();
                    }

                    @Override
                    public void onError(Throwable e) {
                        dismissProgress();
                        ToastUtil.showShortToast(AddressListPage.this, R.string.network_exception);
                    }

                    @Override
                    public void onNext(String s) {
                        JSONObject obj = JSON.parseObject(s);
                        switch (obj.getString("code")) {
                            case "01":
                                // Broadcast only when the changed address is marked default.
                                // Example: deleting a default address sends
                                // "action_update_address2" with that address, while adding one as
                                // default sends "action_update_address".
                                if (addressInfo.isDefault) {
                                    JSONObject param = obj.getJSONObject("param");
                                    // If the reply's param holds an address_id, as after an add,
                                    // it is copied in so receivers get the server's id.
                                    if (param != null && param.containsKey("address_id")) {
                                        addressInfo.setAddress_id(param.getString("address_id"));
                                    }
                                    Intent intent = new Intent(isDelete ? "action_update_address2" : "action_update_address");
                                    intent.putExtra("update_data", addressInfo);
                                    sendBroadcast(intent);
                                }
                                // Reloads from the server instead of patching addressList, so
                                // every row shows the server's state after the change.
                                loadAddressList();
                                break;
                            case "03":
                                RxBus.getInstance().post(new DataBeanEvent(DataBeanEvent.TYPE_TOKEN_EXPIRED));
                                break;
                            default:
                                // Any other code shows the server's message and leaves the list
                                // unchanged.
                                ToastUtil.showShortToastByString(AddressListPage.this, obj.getString("message"));
                                break;
                        }
                    }
                });
    }

    class AddressAdapter extends RecyclerView.Adapter<AddressAdapter.ViewHolder> {
        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ViewHolder(LayoutInflater.from(AddressListPage.this).inflate(R.layout.item_address, parent, false));
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            // Listeners are set on every bind, replacing those of the address this holder showed
            // before.
            final AddressInfo addressInfo = addressList.get(position);
            holder.tvNamePhone.setText(String.format(Locale.getDefault(), "%s       %s", addressInfo.getReceiver(), addressInfo.getPhone()));
            holder.tvAddress.setText(addressInfo.getProvince() + "-" + addressInfo.getCity() + "-" + addressInfo.getDistrict() + "-" + addressInfo.getAddress());
            // INVISIBLE rather than GONE keeps the row layout the same whether or not the mark
            // shows.
            holder.tvDefault.setVisibility(addressInfo.isDefault ? View.VISIBLE : View.INVISIBLE);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isChooseAddr) {
                        // putExtra accepts the object only because AddressInfo is Serializable or
                        // Parcelable.
                        setResult(RESULT_OK, new Intent().putExtra("addressinfo", addressInfo));
                        finish();
                    } else {
                        // Outside choose mode a tap on the row opens the same form as the edit
                        // button.
                        showEditDialog(addressInfo);
                    }
                }
            });
            holder.tvEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showEditDialog(addressInfo);
                }
            });
            holder.tvDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    deleteAddress(addressInfo);
                }
            });
        }

        @Override
        public int getItemCount() {
            return addressList.size();
        }

        class ViewHolder extends RecyclerView.ViewHolder {
            TextView tvNamePhone, tvAddress, tvDefault, tvEdit, tvDelete;

            ViewHolder(View itemView) {
                super(itemView);
                tvNamePhone = (TextView) itemView.findViewById(R.id.tv_name_phone);
                tvAddress = (TextView) itemView.findViewById(R.id.tv_address);
                tvDefault = (TextView) itemView.findViewById(R.id.tv_default);
                tvEdit = (TextView) itemView.findViewById(R.id.tv_edit);
                tvDelete = (TextView) itemView.findViewById(R.id.tv_delete);
            }
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Leaving by the up arrow sets no result, so a caller in choose mode receives
        // RESULT_CANCELED.
        finish();
        return super.onSupportNavigateUp();
    }

    @Override
    protected void saveSettings() {
    }

    @Override
    protected void freeMe() {
        // Cancels the latest pending call so its callbacks do not run after the page is gone.
        if (mSubscription != null && !mSubscription.isUnsubscribed()) {
            mSubscription.unsubscribe();
        }
    }

    @Override
    public void onNotify(int what, int arg1, int arg2, Object obj) {
    }

    @Override
    public void onHandler(int what, int arg1, int arg2, Object obj) {
    }
}
