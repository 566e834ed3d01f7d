/*
 * Submits a text review for one product of one order and reports the server's answer. initSettings
 * reads the two ids from the intent, and initUi wires the submit button to submitComment.
 * submitComment posts the trimmed text and the stored user token as JSON while a progress dialog
 * shows. The reply comes back on the main thread and is switched on its code: success closes the
 * page, code "03" posts a token-expired event, and anything else shows the server's message.
 * freeMe unsubscribes from a request still in flight.
 */
package com.tornero.idogpotty.activities.storepages;

import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.dratelor.base.BaseActivity;
import com.tornero.idogpotty.R;
import com.tornero.idogpotty.event.DataBeanEvent;
import com.tornero.idogpotty.http.Http;
import com.tornero.idogpotty.utils.PreferenceUtil;
import com.tornero.idogpotty.utils.ToastUtil;
import com.xiaowei.core.rx.RxBus;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * 评价: writes the comment on the product of the order ("order_id", "product_id"); on success the
 * to-comment and all-orders lists reload (event 100071).
 */
public class CommentPage extends BaseActivity {
    /**
     * Either id is null if the caller left out the extra, and it is sent as it is.
     */
    private String orderId, productId;
    private EditText etComment;
    /**
     * Kept so freeMe can unsubscribe if the page goes away before the reply.
     */
    private Subscription mSubscription;

    @Override
    protected void initSettings() {
        orderId = getIntent().getStringExtra("order_id");
        productId = getIntent().getStringExtra("product_id");
    }

    @Override
    protected void initUi() {
        setContentView(R.layout.page_comment);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle("");
        ((TextView) findViewById(R.id.title)).setText(R.string.comment_title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        etComment = (EditText) findViewById(R.id.et_comment);
        findViewById(R.id.btn_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitComment();
            }
        });
    }

    private void submitComment() {
        // Surrounding spaces are removed, and no length check is made before sending.
        String comment = etComment.getText().toString().trim();
        showProgress(getResources().getString(R.string.loading), false);
        JSONObject jsonObj = new JSONObject();
        // The token falls back to an empty string when none is stored, and the request is still
        // sent.
        jsonObj.put("token", PreferenceUtil.getInstance().getShareData("user_token", ""));
        jsonObj.put("order_id", orderId);
        jsonObj.put("product_id", productId);
        jsonObj.put("comment", comment);
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObj.toString());
        // The call runs on a new thread and its callbacks run on the main thread, so the toasts
        // and finish below can touch the UI.
        mSubscription = Http.getInstance().getNormalService().commentOrder(requestBody)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<String>() {
                    @Override
                    public void onCompleted() {
                        // Runs after onNext when the call succeeds, so the dialog is dismissed
                        // even after finish was called.
                        dismissProgress();
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Transport failures land here; RxJava also routes here any exception
                        // thrown in onNext, such as a reply without a code field, where the switch
                        // on a null string throws.
                        dismissProgress();
                        ToastUtil.showShortToast(CommentPage.this, R.string.network_exception);
                    }

                    @Override
                    public void onNext(String s) {
                        JSONObject obj = JSON.parseObject(s);
                        // The code is compared as text, so "01" and "1" are different cases.
                        switch (obj.getString("code")) {
                            case "01":
                                ToastUtil.showShortToast(CommentPage.this, R.string.comment_success);
                                RxBus.getInstance().post(new DataBeanEvent(DataBeanEvent.TYPE_ORDER_LIST_REFRESH2));
                                finish();
                                break;
                            case "03":
                                // Only the event is posted; this page stays open.
                                RxBus.getInstance().post(new DataBeanEvent(DataBeanEvent.TYPE_TOKEN_EXPIRED));
                                break;
                            default:
                                // Any other code shows the server's own message text.
                                ToastUtil.showShortToastByString(CommentPage.this, obj.getString("message"));
                                break;
                        }
                    }
                });
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Closes the page before the default up handling runs.
        finish();
        return super.onSupportNavigateUp();
    }

    @Override
    protected void saveSettings() {
    }

    @Override
    protected void freeMe() {
        // After unsubscribing, a late reply reaches none of the callbacks, so no toast or finish
        // runs on a page that is already gone.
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
