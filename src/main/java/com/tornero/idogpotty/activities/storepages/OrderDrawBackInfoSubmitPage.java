/*
 * Collects the shipping details for an after-sales request and posts them to the server. initUi
 * reads the ReturnGoodsBean extra, then init wires the views and starts loadData, which fetches
 * the return address and the list of courier companies. Only when getReturned() is "0" does init
 * also fetch the user's default address and keep the address picker row visible. The courier
 * dialog stores an index into listLogistics in type_logistics, and the address picker or the
 * default-address call fills addressID; submit reads both and sends them with the tracking number
 * and the comment. A successful submit posts a list-refresh event on RxBus and closes the page.
 */
package com.tornero.idogpotty.activities.storepages;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.tornero.idogpotty.R;
import com.tornero.idogpotty.domain.AddressInfo;
import com.tornero.idogpotty.domain.Logisticsbean;
import com.tornero.idogpotty.domain.ReturnGoodsBean;
import com.tornero.idogpotty.event.DataBeanEvent;
import com.tornero.idogpotty.http.Http;
import com.tornero.idogpotty.utils.ACache;
import com.tornero.idogpotty.utils.PreferenceUtil;
import com.tornero.idogpotty.utils.ToastUtil;
import com.tornero.idogpotty.widget.CustomDialog;
import com.dratelor.base.BaseActivity;
import com.xiaowei.core.rx.RxBus;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Locale;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * 售后申请提交数据
 */
public class OrderDrawBackInfoSubmitPage extends BaseActivity implements View.OnClickListener {
    /**
     * Request code for the address picker; onActivityResult handles only results that carry this
     * code.
     */
    private static final int REQUEST_CODE_ADDRSS = 101;
    /**
     * mNamePhone and mAddress show the first return address from loadData, or the server message
     * when loadData gets code "02".
     */
    private TextView mNamePhone, mAddress;
    private EditText mEtExpressNum;
    /**
     * Kept in a field so the item listener created inside chooseExpress can dismiss the dialog it
     * belongs to.
     */
    private AlertDialog logistics_dialog;
    /**
     * 物流公司列表
     */
    private ArrayList<Logisticsbean> listLogistics;
    /**
     * 退货地址列表
     */
    private ArrayList<AddressInfo> listRetunAddress;
    /**
     * 已选物流公司
     */
    private TextView mExpressCompany;
    /**
     * Set from the launching intent; init and submit call getReturned() on it, so the intent must
     * carry the returnGoodsBean extra.
     */
    private ReturnGoodsBean mReturnGoodsBean;
    /**
     * Starts empty and is set only by setAddress or by an address picker result; submit sends it
     * as address_id, so it is sent as the empty string when no exchange address applies.
     */
    private String addressID = "";
    private RelativeLayout mChooseAddr;
    /**
     * mTvNamePhone and mTvAddress show the exchange receiving address, separate from the return
     * address views above.
     */
    private TextView mTvNamePhone;
    private TextView mTvAddress;
    private EditText mEtCommen;
    /**
     * Index of the chosen courier in listLogistics; -1 means nothing is chosen, so the dialog
     * opens with no item checked and submit refuses to send.
     */
    private int type_logistics = -1;

    @Override
    protected void initSettings() {
        // Both lists are filled only by appending in loadData, which init calls once, so an index
        // saved in type_logistics keeps pointing at the same company.
        listLogistics = new ArrayList<>();
        listRetunAddress = new ArrayList<>();
    }

    @Override
    protected void initUi() {
        setContentView(R.layout.page_return_goods);
        Toolbar toolbar = findViewById(R.id.toolbar);
        //titleBar配置
        setSupportActionBar(toolbar);
        setTitle("");
        TextView title = findViewById(R.id.title);
        title.setText(R.string.page_order_withdraw_info);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        //获取数据
        Intent intent = getIntent();
        if (intent != null) {
            // Stays null if the intent has no such extra.
            mReturnGoodsBean = (ReturnGoodsBean) intent.getSerializableExtra("returnGoodsBean");
        }

        init();
    }

    private void init() {
        //退货地址
        mNamePhone = findViewById(R.id.name_phone);
        mAddress =  findViewById(R.id.address);
        //物流单号
        mEtExpressNum = findViewById(R.id.et_express_company_id);
        final LinearLayout mExpressCompanyChoose = findViewById(R.id.order_drawback_reason_choose);
        mExpressCompany = findViewById(R.id.order_drawback_reason);
        mChooseAddr = findViewById(R.id.chooseAddr);
        mTvNamePhone = findViewById(R.id.tv_name_phone);
        mTvAddress = findViewById(R.id.tv_address);
        mEtCommen = findViewById(R.id.et_commen);
        //提交申请
        Button mBtSubmit = findViewById(R.id.bt_submit);
        // A getReturned() value of "0" is the only case that needs an exchange address: the picker
        // row stays visible and defaultAddress runs. Any other value hides the row, and submit
        // then skips the address check.
        if (!mReturnGoodsBean.getReturned().equals("0")) {
            //已收货可以退货
            mChooseAddr.setVisibility(View.GONE);
        }
        mChooseAddr.setOnClickListener(this);
        mBtSubmit.setOnClickListener(this);
        if (mReturnGoodsBean.getReturned().equals("0")) {
            //如果没有收获
            defaultAddress();
        }
        // The courier list arrives asynchronously; until it does, chooseExpress returns without
        // showing anything.
        loadData();
        mExpressCompanyChoose.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.chooseAddr:
                Intent intent = new Intent(this, AddressListPage.class);
                intent.putExtra("isChooseAddr", true);
                startActivityForResult(intent, REQUEST_CODE_ADDRSS);
                break;
            case R.id.order_drawback_reason_choose:
                chooseExpress();
                break;
            case R.id.bt_submit:
                submit();
                break;
            default:
                break;
        }
    }

    /**
     * 选择物流弹框
     */
    private void chooseExpress() {

        // Nothing to choose before loadData has delivered companies, or when the server sent none.
        if (listLogistics == null || listLogistics.size() == 0) {
            return;
        }

        final int size = listLogistics.size();
        final String[] items = new String[size];
        for (int i = 0; i < listLogistics.size(); i++) {
            items[i] = listLogistics.get(i).getExpress_company_name();
        }

        // Passing type_logistics as the checked item reopens the dialog with the earlier choice
        // marked.
        logistics_dialog = new AlertDialog.Builder(this)
                .setCancelable(false)
                .setSingleChoiceItems(items, type_logistics, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Storing the index rather than the name lets submit look up the matching
                        // express_company_id in listLogistics.
                        type_logistics = which;
                        mExpressCompany.setText(items[type_logistics]);
                        logistics_dialog.dismiss();
                    }
                }).setCancelable(true)
                .create();
        logistics_dialog.show();
    }

    /**
     * 加载数据
     */
    private void loadData() {
        showProgress(getResources().getString(R.string.loading), false);
        JSONObject object = new JSONObject();
        // The token is the only request field; one response carries both the return addresses and
        // the courier companies.
        object.put("token", PreferenceUtil.getInstance().getShareData("user_token"));
        RequestBody requestBody = RequestBody
                .create(MediaType.parse("application/json; charset=utf-8"), object.toString());
        Http.getInstance().getNormalService().orderReturnDetail(requestBody)
                .subscribeOn(Schedulers.newThread())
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
                        String code = resObj.getString("code");
                        // "01" is success; "02" shows the server message in a dialog and in the
                        // name line; every other code is treated as an expired token and broadcast
                        // on RxBus.
                        switch (code) {
                            case "01": //成功
                                JSONObject paramObj = resObj.getJSONObject("param");
                                JSONArray addressArray = paramObj.getJSONArray("address");
                                for (int i = 0; i < addressArray.size(); i++) {
                                    AddressInfo addressInfo = addressArray.getObject(i, AddressInfo.class);
                                    listRetunAddress.add(addressInfo);
                                }

                                JSONArray companyArray = paramObj.getJSONArray("express_company");
                                for (int i = 0; i < companyArray.size(); i++) {
                                    Logisticsbean logistics = companyArray.getObject(i, Logisticsbean.class);
                                    listLogistics.add(logistics);
                                }

                                // Only the first return address is shown, with its parts joined
                                // without separators; for example, province X, city Y, district Z
                                // and street W display as XYZW.
                                if (listRetunAddress != null && listRetunAddress.size() > 0) {
                                    AddressInfo addressInfo = listRetunAddress.get(0);
                                    String adress = addressInfo.getProvince() + addressInfo.getCity() + addressInfo.getDistrict() + addressInfo.getAddress();
                                    // The receiver label and the phone number are separated by a
                                    // fixed run of spaces.
                                    mNamePhone.setText(String.format(Locale.getDefault(), "%s       %s", "收货人：" + addressInfo.getReceiver(), addressInfo.getPhone()));
                                    mAddress.setText(adress);
                                }
                                break;
                            case "02":
                                new CustomDialog(OrderDrawBackInfoSubmitPage.this)
                                        .setContentText(resObj.getString("message"))
                                        .setConfirmText(android.R.string.ok).show();
                                mNamePhone.setText(resObj.getString("message"));
                                break;
                            default:
                                RxBus.getInstance().post(new DataBeanEvent(DataBeanEvent.TYPE_TOKEN_EXPIRED));
                                break;
                        }
                    }
                });

    }

    /**
     * 提交数据
     */
    private void submit() {
        //物流单号
        String num = mEtExpressNum.getText().toString().trim();
        String comment = mEtCommen.getText().toString().trim();
        // The checks run in order and stop at the first failure: tracking number, then courier,
        // then a non-empty addressID, the last one only when getReturned() is "0".
        if (TextUtils.isEmpty(num)) {
            ToastUtil.showShortToastByString(this, "请输入物流单号");
        } else if (type_logistics < 0) {
            ToastUtil.showShortToastByString(this, "请选择物流公司");
        } else if (TextUtils.isEmpty(addressID) && mReturnGoodsBean.getReturned().equals("0")) {
            ToastUtil.showShortToastByString(this, "请选择换货的收件地址");
        } else {
            //提交数据
            showProgress(getResources().getString(R.string.loading), false);
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("token", PreferenceUtil.getInstance().getShareData("user_token"));
            jsonObject.put("return_id", mReturnGoodsBean.getReturn_id());
            // type_logistics is non-negative here, and listLogistics is never cleared, so the
            // index still points at the company the user picked.
            jsonObject.put("express_company_id", listLogistics.get(type_logistics).getExpress_company_id());
            jsonObject.put("express_num", num);
            // Sent even when no exchange address applies; in that case it holds the empty string.
            jsonObject.put("address_id", addressID);
            jsonObject.put("comment", comment);
            RequestBody requestBody = RequestBody
                    .create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toString());
            Http.getInstance().getNormalService().orderAddReturn(requestBody).
                    subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<String>() {
                        @Override
                        public void onCompleted() {
                            dismissProgress();
                        }

                        @Override
                        public void onError(Throwable e) {
                            dismissProgress();
                            ToastUtil.showShortToast(OrderDrawBackInfoSubmitPage.this, R.string.network_exception);
                        }

                        @Override
                        public void onNext(String s) {
                            JSONObject resObj = JSON.parseObject(s);
                            String code = resObj.getString("code");
                            // Unlike loadData, only "03" means an expired token here; any other
                            // non-success code shows the server message as a toast.
                            switch (code) {
                                case "01": //成功
                                    // OrderDrawBackListPage listens for this event and reloads its
                                    // first page.
                                    RxBus.getInstance().post(new DataBeanEvent(DataBeanEvent.TYPE_ORDERDRAWBACK_LIST_REFRESH));
                                    ToastUtil.showShortToastByString(OrderDrawBackInfoSubmitPage.this, "申请成功");
                                    // The page closes only on success, so after a failure the
                                    // entered values stay for another try.
                                    finish();
                                    break;
                                case "03":
                                    RxBus.getInstance().post(new DataBeanEvent(DataBeanEvent.TYPE_TOKEN_EXPIRED));
                                    break;
                                default: //失败
                                    String msg = resObj.getString("message");
                                    ToastUtil.showShortToastByString(OrderDrawBackInfoSubmitPage.this, msg);
                                    break;
                            }
                        }
                    });
        }
    }

    /**
     * 从本地缓存读取地址列表
     */
    private ArrayList<AddressInfo> scanAddrListFromLocal() {
        // Returns null, not an empty list, when the cache holds no "addressList" entry, so a
        // caller must check for null before iterating.
        AddressInfo addressInfo;
        ArrayList<AddressInfo> addrList = new ArrayList<>();
        ACache cache = ACache.get(this);
        JSONArray array = cache.getAsJSONArray("addressList");
        if (array != null) {
            for (int i = 0; i < array.size(); i++) {
                addressInfo = array.getObject(i, AddressInfo.class);
                addrList.add(addressInfo);
            }
        } else {
            addrList = null;
        }
        return addrList;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // resultCode is not checked: any returned intent carrying an AddressInfo under
        // "addressinfo" replaces the exchange address.
        if (requestCode == REQUEST_CODE_ADDRSS && data != null) {
            //地址选择
            Serializable serializable = data.getSerializableExtra("addressinfo");
            if (serializable != null && serializable instanceof AddressInfo) {
                AddressInfo addressInfo = (AddressInfo) serializable;
                // Filling addressID here is what lets submit pass its address check.
                addressID = addressInfo.getAddress_id();
                // The parts are joined with hyphens; for example, province A, city B, district C
                // and street D become A-B-C-D.
                String address = addressInfo.getProvince() + "-" + addressInfo.getCity() + "-" + addressInfo.getDistrict() + "-" + addressInfo.getAddress();
                mTvAddress.setText(address);
                mTvAddress.setVisibility(View.VISIBLE);
                mTvNamePhone.setText(String.format(Locale.getDefault(), "%s       %s", addressInfo.getReceiver(), addressInfo.getPhone()));
            }
        }
    }

    /**
     * Fills the exchange address views from the default address. Unlike the picker path, it leaves
     * the visibility of mTvAddress as the layout set it.
     */
    private void setAddress(AddressInfo addressInfo) {
        addressID = addressInfo.getAddress_id();
        String address = addressInfo.getProvince() + "-" + addressInfo.getCity() + "-" + addressInfo.getDistrict() + "-" + addressInfo.getAddress();
        mTvAddress.setText(address);
        mTvNamePhone.setText(String.format(Locale.getDefault(), "%s       %s", addressInfo.getReceiver(), addressInfo.getPhone()));
    }

    /**
     * 得到默认地址
     */
    private void defaultAddress() {
        //加载默认地址
        JSONObject jsonObj = new JSONObject();
        // Reads the token with an empty-string default, unlike loadData and submit.
        jsonObj.put("token", PreferenceUtil.getInstance().getShareData("user_token", ""));
        RequestBody requestBody = RequestBody
                .create(MediaType.parse("application/json; charset=utf-8"), jsonObj.toString());
        Http.getInstance().getNormalService().getDefaultAddress(requestBody)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<String>() {
                    // Errors and non-success codes are ignored here; the user can still pick an
                    // address through the chooseAddr row.
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onNext(String s) {
                        //进行json数据解析
                        JSONObject obj = JSON.parseObject(s);
                        String code = obj.getString("code");
                        switch (code) {
                            case "01": //成功
                                JSONArray array = obj.getJSONObject("param").getJSONArray("address");
                                // Only the first entry of the returned array is used; an empty
                                // array leaves addressID empty.
                                if (array.size() > 0) {
                                    setAddress(array.getObject(0, AddressInfo.class));
                                }
                                break;
                            case "02": //失败

                                break;
                            default:

                                break;
                        }
                    }
                });
    }

    /****左上角返回按钮****/
    @Override
    public boolean onSupportNavigateUp() {
        // finish() runs before the superclass handler.
        finish();
        return super.onSupportNavigateUp();
    }

    @Override
    protected void saveSettings() {

    }

    @Override
    protected void freeMe() {
    }

    @Override
    public void onNotify(int what, int arg1, int arg2, Object obj) {

    }

    @Override
    public void onHandler(int what, int arg1, int arg2, Object obj) {

    }
}
