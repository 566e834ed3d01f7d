/*
 * Exercises the order screens with the app logged in against the stub server: paying, the order
 * tabs, order detail, comments, the logistics web view, and the after-sales list, detail and
 * shipping pages. setUp writes the server and application into StoreJobsTest's static fields, so
 * the statically imported helpers there (call, logIn, start, await, confirm, next and the others)
 * work here too. Test state is built by sending back-end calls through call and by moving orders
 * and returns on with StubServer hooks; buy, orderAt and returnAt wrap these. Assertions mostly
 * poll the server's own records through statusIs while the UI is driven. PayTask.testPaid switches
 * the Alipay path between unpaid and paid, and is reset after every test.
 */
package com.tornero.idogpotty.activities.storepages;

import static com.tornero.idogpotty.activities.storepages.StoreJobsTest.addAddress;
import static com.tornero.idogpotty.activities.storepages.StoreJobsTest.adapter;
import static com.tornero.idogpotty.activities.storepages.StoreJobsTest.await;
import static com.tornero.idogpotty.activities.storepages.StoreJobsTest.busSubscribers;
import static com.tornero.idogpotty.activities.storepages.StoreJobsTest.call;
import static com.tornero.idogpotty.activities.storepages.StoreJobsTest.confirm;
import static com.tornero.idogpotty.activities.storepages.StoreJobsTest.count;
import static com.tornero.idogpotty.activities.storepages.StoreJobsTest.dialog;
import static com.tornero.idogpotty.activities.storepages.StoreJobsTest.failedPullUp;
import static com.tornero.idogpotty.activities.storepages.StoreJobsTest.failsWithNotice;
import static com.tornero.idogpotty.activities.storepages.StoreJobsTest.field;
import static com.tornero.idogpotty.activities.storepages.StoreJobsTest.idle;
import static com.tornero.idogpotty.activities.storepages.StoreJobsTest.logIn;
import static com.tornero.idogpotty.activities.storepages.StoreJobsTest.next;
import static com.tornero.idogpotty.activities.storepages.StoreJobsTest.pullUp;
import static com.tornero.idogpotty.activities.storepages.StoreJobsTest.row;
import static com.tornero.idogpotty.activities.storepages.StoreJobsTest.start;
import static com.tornero.idogpotty.activities.storepages.StoreJobsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alipay.sdk.app.PayTask;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tornero.idogpotty.R;
import com.tornero.idogpotty.adapters.OrdersListAdapter;
import com.tornero.idogpotty.domain.Order;
import com.tornero.idogpotty.domain.OrderProduct;
import com.tornero.idogpotty.domain.ReturnGoodsBean;
import com.tornero.idogpotty.event.DataBeanEvent;
import com.tornero.idogpotty.fragments.OrderListPage;
import com.tornero.idogpotty.wxapi.WXPayEntryActivity;
import com.xiaowei.core.rx.RxBus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import rx.Subscription;
import rx.functions.Action1;
import stubserver.StubServer;

/** Paying, the order lists and detail, comments, logistics and after-sales, against stubs/server. */
@RunWith(RobolectricTestRunner.class)
public class OrderJobsTest {
    private StubServer server;
    private Application app;

    @Before
    public void setUp() {
        // The imported helpers read StoreJobsTest.server and StoreJobsTest.app, so both must be
        // assigned here before any helper runs.
        server = StoreJobsTest.server = StubServer.ensureStarted();
        app = StoreJobsTest.app = RuntimeEnvironment.getApplication();
    }

    @After
    public void unpaid() {
        // testPaid is static; left true, it would make the Alipay payments of later tests succeed.
        PayTask.testPaid = false;
    }

    /** A new order of the product bought now ("to pay"), sent to the default address. */
    private static String buy(String productId, int quantity) throws Exception {
        // Uses the first address returned by getDefaultAddress, so an address must be added first;
        // with none, getJSONObject(0) throws.
        String addressId = call("getDefaultAddress").getJSONObject("param").getJSONArray("address").getJSONObject(0).getString("address_id");
        // The quantity is sent as a string, and the result is param.order_id of the new order,
        // which starts at status 1 ("to pay").
        return call("purchase", "pin", "", "address_id", addressId, "product_id", productId, "quantity", "" + quantity,
                "vip_num", "", "option", "{}").getJSONObject("param").getString("order_id");
    }

    /** An order of three items, moved on as payment, the shop and the buyer would: 2 paid, 3 shipped, 12 received. */
    private String orderAt(int status, String productId) throws Exception {
        // Every order built here has quantity 3, which is why the detail pages expect a three-item
        // count.
        String id = buy(productId, 3);
        // The steps are cumulative: orderAt(12, id) pays, ships and confirms, orderAt(3, id) pays
        // and ships, and any status below 2 leaves the order just bought.
        if (status >= 2) {
            call("oderStatus", "status", "1", "order_id", id);
        }
        if (status >= 3) {
            // The tracking number is "SF" followed by the order id, which the logistics button and
            // the detail page are checked against.
            server.shipOrder(id, "SF" + id);
        }
        if (status >= 12) {
            call("confirmOrder", "order_id", id);
        }
        return id;
    }

    private int status(String orderId) {
        // Read from the server's own record, not the UI, so a test can wait for the back end to
        // reflect a click.
        return server.order(orderId).getIntValue("order_status_id");
    }

    private Callable<Boolean> statusIs(final String orderId, final int status) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return status(orderId) == status;
            }
        };
    }

    private static Callable<Boolean> finishing(final android.app.Activity page) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return page.isFinishing();
            }
        };
    }

    private static String dialogText() {
        // Throws a NullPointerException if no dialog is showing, so callers await dialog() first.
        return text(dialog().getWindow().getDecorView(), R.id.dialog_content);
    }

    @Test
    public void payScreenShowsTheOrderAlipayUnpaidFailsPaidSucceedsAndWechatAnswersAreHandled() throws Exception {
        logIn("13800008001");
        addAddress("周一", true);
        final String orderId = buy("102", 2);
        ActivityController<WXPayEntryActivity> controller = Robolectric.buildActivity(WXPayEntryActivity.class,
                new Intent(app, WXPayEntryActivity.class).putExtra("order_id", orderId)).setup();
        final WXPayEntryActivity page = controller.get();
        // The order is loaded asynchronously, so the test waits for the total price text before
        // checking anything else on the screen.
        await(new Callable<Boolean>() {
            public Boolean call() {
                return text(page.getWindow().getDecorView(), R.id.total_price).equals("¥79.80");
            }
        });
        assertEquals("共2件商品", text(page.getWindow().getDecorView(), R.id.tv_goods_total_count));
        assertTrue(text(page.getWindow().getDecorView(), R.id.name_phone).contains("周一"));

        // Alipay is chosen while testPaid is false, so the payment fails: a failure dialog appears
        // and the server keeps the order at status 1.
        page.findViewById(R.id.ll_alipay).performClick();
        page.findViewById(R.id.toPay).performClick();
        await(new Callable<Boolean>() {
            public Boolean call() {
                return dialog() != null;
            }
        });
        assertTrue(dialogText().startsWith("支付失败"));
        assertEquals(1, status(orderId));
        confirm();

        // The same pay button now succeeds, and the server moves the order to 2; confirming the
        // dialog then opens OrdersMainPage and finishes the pay screen.
        PayTask.testPaid = true;
        page.findViewById(R.id.toPay).performClick();
        await(statusIs(orderId, 2));
        confirm();
        assertEquals(OrdersMainPage.class.getName(), next().getComponent().getClassName());
        assertTrue(page.isFinishing());

        // WeChat: the back end's pay parameters go to the SDK; WeChat's answer comes back through onNewIntent
        final String second = buy("103", 1);
        ActivityController<WXPayEntryActivity> wechat = Robolectric.buildActivity(WXPayEntryActivity.class,
                new Intent(app, WXPayEntryActivity.class).putExtra("order_id", second)).setup();
        wechat.get().findViewById(R.id.ll_wechat_pay).performClick();
        wechat.get().findViewById(R.id.toPay).performClick();
        // Idling lets the pay-parameter request finish and the WeChat request reach the SDK before
        // an answer is faked.
        idle();
        // errCode 0 is WeChat's success code; the response is packed into a Bundle together with a
        // token key and sent to this activity through MMessageActV2.
        PayResp resp = new PayResp();
        resp.errCode = 0;
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = app.getPackageName();
        args.targetClassName = WXPayEntryActivity.class.getName();
        args.content = "weixin://sendresp?appid=YOUR_WECHAT_APP_ID";
        args.bundle = bundle;
        MMessageActV2.send(app, args);
        // send only starts an activity, so the Intent it produced is taken from next() and handed
        // to onNewIntent as WeChat's reply would be.
        wechat.newIntent(next());
        await(statusIs(second, 2));
    }

    private static OrderListPage list(OrdersMainPage page, String status) {
        for (Fragment fragment : page.getSupportFragmentManager().getFragments()) {
            // Tabs are told apart by their "arg" argument. Returns null when no created fragment
            // matches, and the callers then fail on getView.
            if (fragment instanceof OrderListPage && status.equals(fragment.getArguments().getString("arg"))) {
                return (OrderListPage) fragment;
            }
        }
        return null;
    }

    @Test
    public void orderTabsListByStatusAndTheCardButtonsChangeTheOrders() throws Exception {
        logIn("13800008002");
        addAddress("吴二", true);
        String toPay = orderAt(1, "103");
        final String toPost = orderAt(2, "103");
        final String toReceive = orderAt(3, "105");
        String toComment = orderAt(12, "105");
        // Opens on tab index 3, whose list fragment carries arg 19003.
        OrdersMainPage page = start(OrdersMainPage.class, new Intent().putExtra(OrdersMainPage.INTENT_SELECTED_TAB_KEY, 3));
        idle();
        RecyclerView receive = list(page, "19003").getView().findViewById(R.id.recycler_view);
        // Only the shipped order belongs in this tab, so the list must settle at exactly one card.
        await(count(receive, 1));
        View card = row(receive, 0);
        assertTrue(text(card, R.id.order_id).contains(toReceive));
        assertEquals(View.VISIBLE, card.findViewById(R.id.order_item_confirm).getVisibility());
        assertEquals(View.GONE, card.findViewById(R.id.order_item_pay).getVisibility());
        card.findViewById(R.id.bt_logistics).performClick();
        // The logistics Intent's data ends with the tracking number that orderAt gave the shipped
        // order.
        assertTrue(next().getDataString().endsWith("SF" + toReceive));
        card.findViewById(R.id.order_item_confirm).performClick();
        confirm();
        // Confirming receipt moves the order to 12 on the server and drops it from this tab's
        // list.
        await(statusIs(toReceive, 12));
        await(count(receive, 0));

        // the all tab: pay, cancel, comment and return buttons by status
        ((android.support.v4.view.ViewPager) page.findViewById(R.id.viewpager)).setCurrentItem(0);
        idle();
        final RecyclerView all = list(page, "19000").getView().findViewById(R.id.recycler_view);
        // The all tab (arg 19000) holds all four orders, whatever their status.
        await(count(all, 4));
        // Cards are matched by the suffix of their order id text because the text holds more than
        // the bare id.
        for (int i = 0; i < 4; i++) {
            View order = row(all, i);
            String id = text(order, R.id.order_id);
            if (id.endsWith(toPay)) {
                order.findViewById(R.id.order_item_pay).performClick();
                Intent pay = next();
                assertEquals(WXPayEntryActivity.class.getName(), pay.getComponent().getClassName());
                assertEquals(toPay, pay.getStringExtra("order_id"));
            } else if (id.endsWith(toComment)) {
                order.findViewById(R.id.order_item_comment).performClick();
                Intent comment = next();
                assertEquals(CommentPage.class.getName(), comment.getComponent().getClassName());
                assertEquals("105", comment.getStringExtra("product_id"));
                order.findViewById(R.id.order_item_drawback).performClick();
                Intent drawback = next();
                assertEquals(OrderDrawbackReqPage.class.getName(), drawback.getComponent().getClassName());
                // The return request gets one product line, because the order has a single product
                // even though its quantity is 3.
                assertEquals(1, ((List) drawback.getSerializableExtra("order_info")).size());
            }
        }
        // Cancelling is done in its own loop after the other checks, and the loop stops at the
        // first match.
        for (int i = 0; i < 4; i++) {
            View order = row(all, i);
            if (text(order, R.id.order_id).endsWith(toPost)) {
                order.findViewById(R.id.order_item_cancel).performClick();
                confirm();
                break;
            }
        }
        // Cancelling the paid but unshipped order moves it to 11 on the server.
        await(statusIs(toPost, 11));
        // After the cancel, the list must still show four cards, with the server status already at
        // 11.
        await(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return adapter(all).getItemCount() == 4 && server.order(toPost).getIntValue("order_status_id") == 11;
            }
        });
    }

    @Test
    public void orderListLoadsThePageThatFailedAndLeavesTheBusWithItsView() throws Exception {
        logIn("13800008008");
        addAddress("卫八", true);
        // Eleven orders give a first page of 10 and a second page of 1.
        for (int i = 0; i < 11; i++) {
            buy("103", 1);
        }
        // Counted before the page exists, so the later check measures only what the page and its
        // lists add.
        final int subscribers = busSubscribers();
        OrdersMainPage page = start(OrdersMainPage.class, null);
        View all = list(page, "19000").getView();
        RecyclerView orders = all.findViewById(R.id.recycler_view);
        await(count(orders, 10));
        // A failed load of page two followed by a successful one must end at 11, so the failed
        // page is requested again rather than skipped.
        failedPullUp((ViewGroup) all.findViewById(R.id.content), orders);
        pullUp(all.findViewById(R.id.content), orders);
        await(count(orders, 11));
        // tab 3 and back: the views of tabs 0 and 1 go and come again; the page and lists 0 and 1 listen
        android.support.v4.view.ViewPager pager = page.findViewById(R.id.viewpager);
        pager.setCurrentItem(3, false);
        idle();
        pager.setCurrentItem(0, false);
        await(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // Equality rather than at-least also catches a list that subscribes again when its
                // view is re-created without leaving the bus.
                return busSubscribers() == subscribers + 3;
            }
        });
    }

    @Test
    public void afterSalesListLoadsThePageThatFailedAndThePageAfterAReload() throws Exception {
        logIn("13800008009");
        addAddress("蒋九", true);
        for (int i = 0; i < 11; i++) {
            // Each call builds a new received order and a return for it, still at return status
            // "1".
            returnAt("1", "1");
        }
        OrderDrawBackListPage page = start(OrderDrawBackListPage.class, null);
        RecyclerView list = page.findViewById(R.id.listview);
        await(count(list, 10));
        failedPullUp((ViewGroup) page.findViewById(R.id.content), list);
        pullUp(page.findViewById(R.id.content), list);
        await(count(list, 11));
        // Message type 10010 reloads the list back to its first page of 10; a later pull-up must
        // again fetch page two, showing that the page number was reset.
        RxBus.getInstance().post(new DataBeanEvent(10010));
        await(count(list, 10));
        pullUp(page.findViewById(R.id.content), list);
        await(count(list, 11));
    }

    @Test
    public void orderDetailShowsTheOrderCopiesTrackingAndConfirms() throws Exception {
        logIn("13800008003");
        addAddress("郑三", true);
        final String orderId = orderAt(3, "102");
        // Every bus event is kept so the last one can be checked for the confirmed order's id.
        final List<DataBeanEvent> events = new ArrayList<>();
        Subscription subscription = RxBus.getInstance().toObserverable(DataBeanEvent.class).subscribe(new Action1<DataBeanEvent>() {
            public void call(DataBeanEvent event) {
                events.add(event);
            }
        });
        final OrderDetailPage page = start(OrderDetailPage.class, new Intent().putExtra("order_id", orderId));
        await(new Callable<Boolean>() {
            public Boolean call() {
                return text(page.getWindow().getDecorView(), R.id.tv_orderid).contains(orderId);
            }
        });
        View root = page.getWindow().getDecorView();
        assertTrue(text(root, R.id.name_phone).contains("郑三"));
        // There is one product row, while the count text reflects the quantity of 3.
        assertEquals(1, ((ViewGroup) page.findViewById(R.id.ll_all_product)).getChildCount());
        assertEquals("共3件商品", text(root, R.id.tv_goods_total_count));
        assertEquals("SF" + orderId + "(顺丰速运)", text(root, R.id.tv_express_num));
        page.findViewById(R.id.bt_copy).performClick();
        // The copy button puts the bare tracking number on the clipboard, without the courier text
        // shown beside it.
        assertEquals("SF" + orderId, ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText());
        page.findViewById(R.id.order_item_confirm).performClick();
        confirm();
        await(statusIs(orderId, 12));
        await(finishing(page));
        subscription.unsubscribe();
        // The last event posted while confirming carries the order id as its string data.
        assertEquals(orderId, events.get(events.size() - 1).getMsgStringData());
    }

    @Test
    public void commentIsWritten() throws Exception {
        logIn("13800008004");
        addAddress("王四", true);
        String orderId = orderAt(12, "103");
        CommentPage page = start(CommentPage.class, new Intent().putExtra("order_id", orderId).putExtra("product_id", "103"));
        ((EditText) page.findViewById(R.id.et_comment)).setText("很好用");
        page.findViewById(R.id.btn_submit).performClick();
        // Submitting a comment on a received order (12) moves it to 5 on the server.
        await(statusIs(orderId, 5));
        await(finishing(page));
    }

    @Test
    public void logisticsShowsTheGivenPageOrTheSearchPage() {
        ArrayList<String> urls = new ArrayList<>();
        urls.add("https://www.kuaidi100.com/chaxun?com=韵达快递&nu=YD1");
        // With a logistics_url extra, the first URL is loaded; with no extra, the page loads its
        // default address.
        LogisticsMainPage page = start(LogisticsMainPage.class, new Intent().putExtra("logistics_url", urls));
        assertEquals(urls.get(0), shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl());
        LogisticsMainPage overview = start(LogisticsMainPage.class, null);
        assertEquals("https://www.kuaidi100.com/", shadowOf((WebView) overview.findViewById(R.id.webview)).getLastLoadedUrl());
    }

    @Test
    public void returnRequestNeedsAReasonThenIsRecorded() throws Exception {
        logIn("13800008005");
        addAddress("冯五", true);
        final String orderId = orderAt(12, "105");
        JSONObject order = call("orderData", "order_id", orderId).getJSONObject("param").getJSONArray("order").getJSONObject(0);
        // The products are read back from orderData, so the request page gets the same product
        // list the app would pass.
        ArrayList<OrderProduct> products = new ArrayList<>(order.getJSONArray("product_info").toJavaList(OrderProduct.class));
        OrderDrawbackReqPage page = start(OrderDrawbackReqPage.class, new Intent().putExtra("order_id", orderId)
                .putExtra("order_price", "15.80").putExtra("order_info", products));
        // With no reason chosen, submitting only shows a toast asking for one.
        page.findViewById(R.id.submit).performClick();
        assertEquals(app.getString(R.string.return_reason_confirm), ShadowToast.getTextOfLatestToast());

        page.findViewById(R.id.order_drawback_reason_choose).performClick();
        // The reason PopupWindow is reached through its private field, because it is not part of
        // the view tree.
        View reasons = ((PopupWindow) field(page, "reasonWindow")).getContentView();
        reasons.findViewById(R.id.return_reason2).performClick();
        reasons.findViewById(R.id.reasonConfirm).performClick();
        // reopened and closed without confirming: the confirmed reason stays
        page.findViewById(R.id.order_drawback_reason_choose).performClick();
        ((PopupWindow) field(page, "reasonWindow")).getContentView().findViewById(R.id.close).performClick();
        page.findViewById(R.id.layout_drawback).performClick();
        // Item 1 of the type dialog is the second choice, confirmed with the positive button.
        AlertDialog type = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(type).clickOnItem(1);
        type.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        page.findViewById(R.id.order_open).performClick();
        page.findViewById(R.id.submit).performClick();
        // A submitted request moves the order to 4 on the server.
        await(statusIs(orderId, 4));
        await(finishing(page));
        JSONObject recorded = call("getReturnList", "pageNum", 1, "pageSize", 10).getJSONObject("param").getJSONArray("returnList").getJSONObject(0);
        // Reason 2 was confirmed before the window was reopened and closed, so reason id 2 and its
        // text are what was recorded.
        assertEquals("2", recorded.getString("return_reason_id"));
        assertEquals(app.getString(R.string.return_reason_2), recorded.getString("comment"));
    }

    /** A return of a received order, moved on by the shop (and the buyer's shipping) to the given return status. */
    private String returnAt(String returned, String returnStatus) throws Exception {
        // Only a received order (12) can be returned.
        String orderId = orderAt(12, "103");
        // Callers pass "1" as returned for the refunds and "0" for the exchanges; the request
        // always uses reason 1 and opened 0.
        call("withdrawOrder", "order_id", orderId, "return_reason_id", "1", "opened", "0", "returned", returned, "comment", "坏了");
        // The return id is taken from the first entry of page one of getReturnList.
        String returnId = call("getReturnList", "pageNum", 1, "pageSize", 10).getJSONObject("param").getJSONArray("returnList")
                .getJSONObject(0).getString("return_id");
        // Status "1" stops right after the request; every other status moves the return on once.
        if (!returnStatus.equals("1")) {
            server.moveReturnOn(returnId);
        }
        // Statuses other than "1" and "5" also record the buyer's return shipment and move on once
        // more. For example, returnAt("1", "3") runs the request, one move, orderAddReturn and a
        // second move.
        if (!returnStatus.equals("1") && !returnStatus.equals("5")) {
            call("orderAddReturn", "return_id", returnId, "express_company_id", "1", "express_num", "YT" + returnId,
                    "address_id", call("getDefaultAddress").getJSONObject("param").getJSONArray("address").getJSONObject(0)
                            .getString("address_id"), "comment", "");
            server.moveReturnOn(returnId);
        }
        return returnId;
    }

    @Test
    public void afterSalesListDeletesAFinishedReturnConfirmsAnExchangeAndShowsTheDetail() throws Exception {
        logIn("13800008006");
        addAddress("陈六", true);
        final String refunded = returnAt("1", "3");
        final String exchanged = returnAt("0", "6");
        OrderDrawBackListPage page = start(OrderDrawBackListPage.class, null);
        final RecyclerView list = page.findViewById(R.id.listview);
        await(count(list, 2));
        for (int i = 0; i < 2; i++) {
            View item = row(list, i);
            if (text(item, R.id.order_id).endsWith(exchanged)) {
                final View receipt = item.findViewById(R.id.bt_confirmation_receipt);
                // The click and confirm are first run under failsWithNotice and then repeated, so
                // the list must still work after a failed attempt.
                failsWithNotice(() -> { receipt.performClick(); confirm(); });
                receipt.performClick();
                confirm();
            }
        }
        await(new Callable<Boolean>() {
            public Boolean call() {
                // Confirming the exchange's receipt brings the server record to return status 3.
                return "3".equals(server.returnOf(exchanged).getString("return_status_id"));
            }
        });
        for (int i = 0; i < 2; i++) {
            View item = row(list, i);
            if (text(item, R.id.order_id).endsWith(refunded)) {
                // A finished refund offers deletion on the same button that other returns use for
                // shipping back.
                assertEquals("删除订单", text(item, R.id.bt_return_goods));
                final View delete = item.findViewById(R.id.bt_return_goods);
                failsWithNotice(() -> { delete.performClick(); confirm(); });
                // The failed delete must leave both returns listed.
                assertEquals(2, adapter(list).getItemCount());
                delete.performClick();
                confirm();
            }
        }
        await(count(list, 1));
        row(list, 0).performClick();
        Intent detail = next();
        assertEquals(exchanged, detail.getStringExtra("return_id"));
        final OrderDrawBackDetailPage[] failed = new OrderDrawBackDetailPage[1];
        // The Intent is copied so the unchanged detail Intent can be used again; after the failed
        // load, the loading view must be hidden.
        failsWithNotice(() -> failed[0] = start(OrderDrawBackDetailPage.class, new Intent(detail)));
        assertEquals(View.GONE, failed[0].findViewById(R.id.loading).getVisibility());
        final OrderDrawBackDetailPage detailPage = start(OrderDrawBackDetailPage.class, detail);
        final RecyclerView history = detailPage.findViewById(R.id.rv_process);
        await(new Callable<Boolean>() {
            public Boolean call() {
                // The process list is complete when it has one row for each entry of the server's
                // return_history.
                return adapter(history).getItemCount() == server.returnOf(exchanged).getJSONArray("return_history").size();
            }
        });
        assertTrue(text(detailPage.getWindow().getDecorView(), R.id.tvID).endsWith(exchanged));
        assertEquals("共3件商品", text(detailPage.getWindow().getDecorView(), R.id.tv_goods_total_count));
    }

    @Test
    public void shippingAnExchangeBackRecordsItAndReloadsTheList() throws Exception {
        logIn("13800008007");
        addAddress("褚七", true);
        // An exchange stopped at "5" has been moved on once and not yet shipped back, which gives
        // it the ship-back button.
        final String returnId = returnAt("0", "5");
        final OrderDrawBackListPage listPage = start(OrderDrawBackListPage.class, null);
        RecyclerView list = listPage.findViewById(R.id.listview);
        await(count(list, 1));
        row(list, 0).findViewById(R.id.bt_return_goods).performClick();
        Intent intent = next();
        assertEquals(returnId, ((ReturnGoodsBean) intent.getSerializableExtra("returnGoodsBean")).getReturn_id());
        final OrderDrawBackInfoSubmitPage page = start(OrderDrawBackInfoSubmitPage.class, intent);
        // The page loads the default address asynchronously, and submitting before it arrives
        // would not test a full submission.
        await(new Callable<Boolean>() {
            public Boolean call() {
                return !text(page.getWindow().getDecorView(), R.id.address).isEmpty()
                        && text(page.getWindow().getDecorView(), R.id.tv_name_phone).startsWith("褚七");
            }
        });
        ((EditText) page.findViewById(R.id.et_express_company_id)).setText("ZT9001");
        ((EditText) page.findViewById(R.id.et_commen)).setText("已寄出");
        page.findViewById(R.id.order_drawback_reason_choose).performClick();
        // Picks the first express company in the dialog.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // A failed submit must leave the page open so the user can try again.
        failsWithNotice(() -> page.findViewById(R.id.bt_submit).performClick());
        assertFalse(page.isFinishing());
        page.findViewById(R.id.bt_submit).performClick();
        await(finishing(page));
        JSONObject recorded = server.returnOf(returnId);
        // The submission records the tracking number typed into et_express_company_id and moves
        // the return to 2.
        assertEquals("2", recorded.getString("return_status_id"));
        assertEquals("ZT9001", recorded.getString("express_num"));
        // The still-open list page reloads, so its first row shows the server's current status
        // name.
        await(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return text(row((RecyclerView) listPage.findViewById(R.id.listview), 0), R.id.order_item_state)
                        .equals(server.returnOf(returnId).getString("return_status_name"));
            }
        });
    }

    @Test
    public void orderCardCountsAllItemsAndARecycledCardEnablesItsReturnButton() throws Exception {
        OrdersMainPage host = start(OrdersMainPage.class, null);
        OrdersListAdapter adapter = new OrdersListAdapter(host);
        // A product template whose quantity is filled in by String.format.
        String product = "{\"product_id\":\"1\",\"product_name\":\"x\",\"image\":\"\",\"price\":\"1\",\"option\":[],\"quantity\":\"%d\"}";
        // Two orders: the first at status 5 with one item, the second at 12 with two products of
        // quantity 2 and 1.
        ArrayList<Order> orders = new ArrayList<>(JSONArray.parseArray("[{\"order_id\":\"1\",\"order_status_id\":5,\"order_status\":\"已完成\","
                + "\"date_added\":\"2000-01-01 00:00:00\",\"order_total\":1,\"product_info\":[" + String.format(product, 1) + "]},"
                + "{\"order_id\":\"2\",\"order_status_id\":12,\"order_status\":\"待评价\",\"date_added\":\"2000-01-01 00:00:00\","
                + "\"order_total\":3,\"product_info\":[" + String.format(product, 2) + "," + String.format(product, 1) + "]}]", Order.class));
        adapter.setOrders(orders);
        RecyclerView.Adapter cards = adapter;
        // One holder is bound to both positions, as a recycled card would be, so the binding must
        // set the return button's enabled state both ways.
        RecyclerView.ViewHolder holder = cards.createViewHolder(new FrameLayout(host), 0);
        cards.bindViewHolder(holder, 0);
        assertFalse(holder.itemView.findViewById(R.id.order_item_drawback).isEnabled());
        cards.bindViewHolder(holder, 1);
        assertTrue(holder.itemView.findViewById(R.id.order_item_drawback).isEnabled());
        // The count sums the quantities of all products: 2 + 1 gives 3 items, not 2 products.
        assertEquals("共3件商品", text(holder.itemView, R.id.tv_goods_total_count));
    }
}
