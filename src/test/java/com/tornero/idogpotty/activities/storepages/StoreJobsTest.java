/*
 * Robolectric tests that drive the store tab, the goods detail page, the cart page and cart tab,
 * and the address list against a stub back end. The stub server and application are kept in static
 * fields, which are set before every test. The static helpers log in by writing a token into
 * preferences and call the back end directly through the app's own HTTP service. They also advance
 * the main looper and poll conditions until they hold. Each test seeds server state with those
 * helpers, then clicks, scrolls or sends touch events, and checks both the views and the server's
 * account or order records. Network failure is simulated by pointing the URL_HEAD system property
 * at a path the server does not serve, so only requests built after the switch fail.
 */
package com.tornero.idogpotty.activities.storepages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.tornero.idogpotty.R;
import com.tornero.idogpotty.activities.MainPage;
import com.tornero.idogpotty.adapters.GoodsListAdapter;
import com.tornero.idogpotty.domain.AddressInfo;
import com.tornero.idogpotty.domain.GoodsInfo;
import com.tornero.idogpotty.event.DataBeanEvent;
import com.tornero.idogpotty.fragments.MainCartPage;
import com.tornero.idogpotty.fragments.MainStorePage;
import com.tornero.idogpotty.http.Http;
import com.tornero.idogpotty.utils.ACache;
import com.tornero.idogpotty.utils.PreferenceUtil;
import com.tornero.idogpotty.widget.BottomNavigationViewEx;
import com.tornero.idogpotty.wxapi.WXPayEntryActivity;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.footer.ClassicsFooter;
import com.xiaowei.core.rx.RxBus;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import stubserver.StubServer;

/** The store tab, product detail, cart, addresses and the not-logged-in path, against stubs/server. */
@RunWith(RobolectricTestRunner.class)
public class StoreJobsTest {
    /**
     * Static so the static helpers, which other test classes can call, reach the same server
     * without an instance.
     */
    static StubServer server;
    static Application app;

    @Before
    public void setUp() {
        // Runs before every test, so server and app are set before any helper uses them.
        server = StubServer.ensureStarted();
        app = RuntimeEnvironment.getApplication();
    }

    // ---- helpers shared with OrderJobsTest ----

    static void idle() {
        // Moves the paused main looper's clock forward 600 ms, running every task posted to it
        // that falls due in that window, delayed posts included.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    /**
     * Polls up to 1000 rounds, each sleeping 10 ms of real time and then idling the looper, so a
     * timeout takes at least about 10 s. The final assertion calls the condition once more, so a
     * condition that turns true on the last round still passes.
     */
    static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 1000 && !condition.call(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue("timed out", condition.call());
    }

    /** A fresh account whose token the app holds, as after a login. */
    static String logIn(String phone) {
        // The password is "secret" plus the phone from index 7 on; for "13800007002" that is
        // "secret7002". A phone shorter than 7 characters throws.
        String token = server.newAccount(phone, "secret" + phone.substring(7));
        // These preference keys make later app requests, and the call helper below, act for this
        // account.
        PreferenceUtil.getInstance().putShareData("user_tel", phone);
        PreferenceUtil.getInstance().putShareData("user_token", token);
        PreferenceUtil.getInstance().putBooleanShareData("isAccountOnline", true);
        return token;
    }

    /** Calls the back end as the app does, waiting for the answer. */
    static JSONObject call(String method, Object... keyValues) throws Exception {
        // The token is read from preferences, so a call made after logIn acts for that account.
        // keyValues must come in key/value pairs: an odd count throws at i + 1, and a key that is
        // not a String throws on the cast.
        JSONObject body = new JSONObject();
        body.put("token", PreferenceUtil.getInstance().getShareData("user_token"));
        for (int i = 0; i < keyValues.length; i += 2) {
            body.put((String) keyValues[i], keyValues[i + 1]);
        }
        // The method is looked up by name on the service's runtime class and must take exactly one
        // RequestBody. toBlocking().first() waits on the calling thread for the first answer
        // string.
        Object service = Http.getInstance().getNormalService();
        rx.Observable<String> answer = (rx.Observable<String>) service.getClass()
                .getMethod(method, RequestBody.class).invoke(service,
                        RequestBody.create(MediaType.parse("application/json; charset=utf-8"), body.toString()));
        return JSONObject.parseObject(answer.toBlocking().first());
    }

    static void addAddress(String receiver, boolean isDefault) throws Exception {
        // isDefault goes to the server as the string "1" or "0", not as a boolean.
        call("addAddr", "receiver", receiver, "phone", "13911112222", "province", "浙江省", "city", "杭州市",
                "district", "西湖区", "address", "文三路1号", "isDefault", isDefault ? "1" : "0");
    }

    static JSONObject addCart(String productId, int quantity, String option) throws Exception {
        // Returns the parsed answer so callers can check its code.
        return call("addCart", "product_id", productId, "quantity", quantity, "option", option);
    }

    static Object field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the object's own runtime class, so a field declared in a
        // superclass throws NoSuchFieldException.
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    static Intent next() {
        // Takes the intent off the started-activity queue, so each call returns the next one. The
        // waits below use peekNextStartedActivity so they leave the intent there for this call.
        return shadowOf(app).getNextStartedActivity();
    }

    static <T extends Activity> T start(Class<T> page, Intent intent) {
        // A given intent has its class changed in place; null builds a fresh one. setup() runs the
        // activity through create, start and resume before it is returned.
        return Robolectric.buildActivity(page, intent == null ? new Intent(app, page) : intent.setClass(app, page)).setup().get();
    }

    /** The last shown dialog with a confirm button (not a progress dialog). */
    static Dialog dialog() {
        // Walks the shown dialogs from newest to oldest. It returns the first one still showing
        // whose confirm button is visible, which skips dismissed and progress dialogs. It returns
        // null when none matches.
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            View confirm = dialogs.get(i).findViewById(R.id.dialog_confirm);
            if (dialogs.get(i).isShowing() && confirm != null && confirm.getVisibility() == View.VISIBLE) {
                return dialogs.get(i);
            }
        }
        return null;
    }

    static void confirm() {
        // Throws NullPointerException when no matching dialog is showing, so callers open or await
        // one first.
        dialog().findViewById(R.id.dialog_confirm).performClick();
    }

    static RecyclerView.Adapter adapter(View list) {
        return ((RecyclerView) list).getAdapter();
    }

    static View row(final RecyclerView list, final int position) throws Exception {
        // RecyclerView only makes holders for laid-out positions, so the list scrolls there and
        // waits until that holder exists.
        list.scrollToPosition(position);
        await(new Callable<Boolean>() {
            public Boolean call() {
                return list.findViewHolderForAdapterPosition(position) != null;
            }
        });
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The drag up at the end of the list that asks for the next page. */
    static void pullUp(View refreshLayout, RecyclerView list) throws Exception {
        // Brings the last row on screen first, so the gesture starts at the end of the list.
        row(list, list.getAdapter().getItemCount() - 1);
        list.scrollBy(0, list.getHeight()); // the last row whole, also where it showed in part
        long t = SystemClock.uptimeMillis();
        // One gesture, all sharing down time t: down at y 400, move to y 100 (300 px up) 20 ms
        // later, and up at y 100 after 40 ms, all at x 50.
        refreshLayout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 400, 0));
        refreshLayout.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 50, 100, 0));
        refreshLayout.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 50, 100, 0));
    }

    /** Sends the requests that the app builds from now on to a path the back end does not serve (they fail), or back. */
    static void offline(boolean down) {
        // With down true the base becomes the server URL plus "down/"; with false it is the plain
        // server URL again.
        System.setProperty("URL_HEAD", server.url() + (down ? "down/" : ""));
    }

    /** Runs the action while the back end is out of reach, and waits for the network notice. */
    static void failsWithNotice(Runnable action) throws Exception {
        // Clears earlier toasts so an old network notice cannot satisfy the wait below.
        ShadowToast.reset();
        offline(true);
        action.run();
        await(new Callable<Boolean>() {
            public Boolean call() {
                return app.getString(R.string.network_exception).equals(ShadowToast.getTextOfLatestToast());
            }
        });
        offline(false);
    }

    /** A pull-up whose request fails; returns once the footer is hidden again. */
    static void failedPullUp(final ViewGroup refreshLayout, RecyclerView list) throws Exception {
        // The base is restored right after the gesture, so only a request built during the gesture
        // goes to the failing path.
        offline(true);
        pullUp(refreshLayout, list);
        offline(false);
        await(new Callable<Boolean>() {
            public Boolean call() {
                // True once no ClassicsFooter child of the layout is shown. A layout with no such
                // child passes at once.
                for (int i = 0; i < refreshLayout.getChildCount(); i++) {
                    if (refreshLayout.getChildAt(i) instanceof ClassicsFooter && refreshLayout.getChildAt(i).isShown()) {
                        return false;
                    }
                }
                return true;
            }
        });
    }

    /** How many subscriptions the app's event bus holds. */
    static int busSubscribers() throws Exception {
        // Reaches through RxBus by reflection: its "bus" field, that object's "actual", then the
        // "state" array whose length is taken as the subscription count. A change to any of these
        // field names makes this throw.
        Object subject = field(field(RxBus.getInstance(), "bus"), "actual");
        return ((AtomicReference<Object[]>) field(subject, "state")).get().length;
    }

    static <T extends Fragment> T tab(FragmentActivity main, Class<T> type) {
        // Returns the first attached fragment of that type, or null when the tab has not been
        // created.
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        return null;
    }

    static Callable<Boolean> count(final View list, final int n) {
        return new Callable<Boolean>() {
            public Boolean call() {
                // Exact match, so the wait also fails while the list holds more rows than n.
                return adapter(list).getItemCount() == n;
            }
        };
    }

    static String text(View parent, int id) {
        // The id must name a TextView below parent; otherwise the cast or the lookup throws.
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    static GoodsDetailPage detailPage() throws Exception {
        // These extras are the same keys the store list puts on its detail intent, as the first
        // test checks.
        Intent intent = new Intent().putExtra("product_id", "101").putExtra("product_name", "智能宠物厕所")
                .putExtra("product_pre", "http://app.petstore.example//store//image/catalog/toilet.jpg")
                .putExtra("product_price", "1299.00").putExtra("product_descript", "自动识别排便");
        final GoodsDetailPage page = start(GoodsDetailPage.class, intent);
        await(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // The page is treated as loaded once its productInfoList holds two entries.
                return ((List) field(page, "productInfoList")).size() == 2;
            }
        });
        return page;
    }

    static View sheet(GoodsDetailPage page, int button) throws Exception {
        page.findViewById(button).performClick();
        // Clicking a sheet button stores the new PopupWindow in popupWindow, and its content view
        // is returned for further clicks.
        return ((PopupWindow) field(page, "popupWindow")).getContentView();
    }

    // ---- tests ----

    @Test
    public void storeTabShowsBannerAndProductsAndOpensTheDetail() throws Exception {
        // eight products cached, the first requests fail: the cached products show until a pull down brings
        // the back end's five
        JSONArray cached = new JSONArray();
        // Eight identical rows are cached under "goodsList" with 60 as the keep time. Eight, not
        // five, tells the cached list apart from the server's answer.
        for (int i = 0; i < 8; i++) {
            cached.add(JSONObject.parseObject("{\"product_id\":\"9\",\"productName\":\"旧\",\"price\":\"1\"}"));
        }
        ACache.get(app).put("goodsList", cached, 60);
        MainPage main = Robolectric.buildActivity(MainPage.class).setup().get();
        // Offline before the tab is chosen, so the tab's first requests fail and only the cache
        // can fill the list.
        offline(true);
        ((BottomNavigationViewEx) main.findViewById(R.id.bottomNavigation)).setSelectedItemId(R.id.navigation_store);
        idle();
        offline(false);
        final View page = tab(main, MainStorePage.class).getView();
        final RecyclerView list = page.findViewById(R.id.recycler_view);
        // Row 7 exists only while the eight cached rows show; the wait times out otherwise.
        row(list, 7);
        ((SmartRefreshLayout) page.findViewById(R.id.content)).autoRefresh();
        await(new Callable<Boolean>() {
            public Boolean call() {
                // Waits for both the five server products and a non-empty banner, since they
                // arrive separately.
                return adapter(list).getItemCount() == 5
                        && !((com.tornero.idogpotty.widget.Banner.Banner) page.findViewById(R.id.banner)).getImageUrls().isEmpty();
            }
        });
        View first = row(list, 0);
        assertEquals("智能宠物厕所", text(first, R.id.tv_item_name));
        assertEquals("¥1299.00", text(first, R.id.tv_item_price));
        // Puts at least 2000 ms on the clock between loading and the click.
        SystemClock.sleep(2000);
        first.performClick();
        // The click must have started the detail page, carrying the row's id, price and image.
        Intent detail = next();
        assertEquals(GoodsDetailPage.class.getName(), detail.getComponent().getClassName());
        assertEquals("101", detail.getStringExtra("product_id"));
        assertEquals("1299.00", detail.getStringExtra("product_price"));
        assertTrue(detail.getStringExtra("product_pre").endsWith("catalog/toilet.jpg"));
    }

    @Test
    public void detailPricesOptionsAddsToCartAndBuys() throws Exception {
        final String phone = "13800007002";
        // Each test uses its own phone number, so it gets a fresh account with an empty cart and
        // no addresses.
        logIn(phone);
        addAddress("张三", true);
        final GoodsDetailPage page = detailPage();
        assertEquals("¥1299.00", text(page.getWindow().getDecorView(), R.id.tv_goods_price));
        // a detail image opens the viewer at that image
        ViewGroup details = page.findViewById(R.id.ll_goods_detail);
        // Child 1 of the detail images should open the viewer at index 1 of two images. The viewer
        // shows that as "2/2", counting from 1.
        details.getChildAt(1).performClick();
        Intent viewer = next();
        assertEquals(1, viewer.getIntExtra("index", -1));
        assertEquals(2, viewer.getStringArrayListExtra("imgs").size());
        SpaceImageDetailPage images = start(SpaceImageDetailPage.class, viewer);
        assertEquals("2/2", text(images.getWindow().getDecorView(), R.id.tv_index));

        // add to cart: 灰色 (+20) and 豪华 (+99), quantity 2; the label is the price the cart gets
        View sheet = sheet(page, R.id.ib_add_cart);
        // Child 0 of the option groups is the colour group and child 1 the second group;
        // getChildAt(1) picks the second choice in each.
        ViewGroup groups = sheet.findViewById(R.id.ll_add_props);
        ((RadioGroup) groups.getChildAt(0).findViewById(R.id.rg_item)).getChildAt(1).performClick();
        ((RadioGroup) groups.getChildAt(1).findViewById(R.id.rg_item)).getChildAt(1).performClick();
        String label = text(sheet, R.id.tv_goods_price);
        // 1299 base + 20 + 99 = 1418, shown with two decimals.
        assertEquals("¥1418.00", label);
        sheet.findViewById(R.id.btn_remove).performClick();
        sheet.findViewById(R.id.btn_add).performClick();
        // Minus then plus must leave the count at 2.
        assertEquals("2", text(sheet, R.id.tv_num));
        sheet.findViewById(R.id.popup_shop_confirm).performClick();
        await(new Callable<Boolean>() {
            public Boolean call() {
                return server.account(phone).getJSONArray("cart").size() == 1;
            }
        });
        JSONObject item = server.account(phone).getJSONArray("cart").getJSONObject(0);
        assertEquals("101", item.getString("product_id"));
        assertEquals(2, item.getIntValue("quantity"));
        assertEquals(2, item.getJSONArray("option").size());
        // The price stored with the cart item is "1418.00", the same figure the sheet showed.
        assertEquals("¥" + item.getString("price"), label);

        // the colour link, after add to cart, opens the buy sheet, and its confirm buys
        Callable<Boolean> closed = new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return field(page, "popupWindow") == null;
            }
        };
        await(closed);
        sheet(page, R.id.tv_goods_color).findViewById(R.id.popup_shop_confirm).performClick();
        await(new Callable<Boolean>() {
            public Boolean call() {
                // Peeks so the intent stays queued for next() below.
                return shadowOf(app).peekNextStartedActivity() != null;
            }
        });
        assertEquals(WXPayEntryActivity.class.getName(), next().getComponent().getClassName());

        // buy: the order is created and the pay screen opens with it and the default address
        await(closed);
        sheet = sheet(page, R.id.tv_buy_btn);
        assertTrue(text(sheet, R.id.tv_name_phone).startsWith("张三"));
        // 灰色 and back to 白色, which has no price: the base price again
        RadioGroup colours = ((ViewGroup) sheet.findViewById(R.id.ll_add_props)).getChildAt(0).findViewById(R.id.rg_item);
        colours.getChildAt(1).performClick();
        colours.getChildAt(0).performClick();
        assertEquals("¥1299.00", text(sheet, R.id.tv_goods_price));
        sheet.findViewById(R.id.popup_shop_confirm).performClick();
        await(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(app).peekNextStartedActivity() != null;
            }
        });
        Intent pay = next();
        assertEquals(WXPayEntryActivity.class.getName(), pay.getComponent().getClassName());
        assertEquals("张三", ((AddressInfo) pay.getSerializableExtra("address")).getReceiver());
        // The order id on the pay intent must name an order the server holds with status 1.
        JSONObject order = server.order(pay.getStringExtra("order_id"));
        assertEquals(1, order.getIntValue("order_status_id"));
    }

    @Test
    public void cartPagesChangesChecksRemovesAndSettles() throws Exception {
        final String phone = "13800007003";
        logIn(phone);
        addAddress("李四", true);
        // Eleven distinct cart lines: six option pairs of product 101, three of 102, and 103 and
        // 105 with empty options.
        String[][] items = {{"101", "{\"11\":\"111\",\"12\":\"121\"}"}, {"101", "{\"11\":\"112\",\"12\":\"121\"}"},
                {"101", "{\"11\":\"111\",\"12\":\"122\"}"}, {"101", "{\"11\":\"112\",\"12\":\"122\"}"},
                {"101", "{\"11\":\"111\",\"12\":\"123\"}"}, {"101", "{\"11\":\"112\",\"12\":\"123\"}"},
                {"102", "{\"21\":\"211\"}"}, {"102", "{\"21\":\"212\"}"}, {"102", "{\"21\":\"213\"}"},
                {"103", "{}"}, {"105", "{}"}};
        for (String[] item : items) {
            // Each add must be accepted with code "01" before the page opens.
            assertEquals("01", addCart(item[0], 1, item[1]).getString("code"));
        }
        final ShopCartPage page = start(ShopCartPage.class, null);
        final RecyclerView list = page.findViewById(R.id.recycler_view);
        // The first page holds ten of the eleven items; the pull-up brings the eleventh.
        await(count(list, 10));
        assertTrue(text(page.getWindow().getDecorView(), R.id.tv_name_phone).startsWith("李四"));
        pullUp(page.findViewById(R.id.content), list);
        await(count(list, 11));
        assertEquals(10, ACache.get(page).getAsJSONArray("all_cart_list").size()); // the cache keeps page 1

        // + on the newest row sets its quantity on the back end
        row(list, 0).findViewById(R.id.btn_add).performClick();
        await(new Callable<Boolean>() {
            public Boolean call() {
                return server.account(phone).getJSONArray("cart").toString().contains("\"quantity\":2");
            }
        });
        // a + that does not reach the back end is taken back
        final View add = row(list, 0).findViewById(R.id.btn_add);
        // When the request fails, the network notice shows and the row keeps its last confirmed
        // quantity of 2.
        failsWithNotice(() -> add.performClick());
        assertEquals("2", text(row(list, 0), R.id.tv_num));
        // check one, then all
        row(list, 0).findViewById(R.id.cb_container).performClick();
        // One checked row gives a count of 1 on the settle button and its price as the total.
        assertEquals("结算(1)", text(page.getWindow().getDecorView(), R.id.btn_submit));
        assertEquals("¥31.60", text(page.getWindow().getDecorView(), R.id.tv_total_price));
        ((View) page.findViewById(R.id.tv_total_price).getParent()).findViewById(R.id.cb).performClick();
        assertEquals("结算(11)", text(page.getWindow().getDecorView(), R.id.btn_submit));

        // long press, confirm: removed
        row(list, 1).performLongClick();
        confirm();
        await(new Callable<Boolean>() {
            public Boolean call() {
                return server.account(phone).getJSONArray("cart").size() == 10;
            }
        });
        await(count(list, 10));

        // settle the checked items: one order, the pay screen opens; the settled rows go even if the reload fails
        page.findViewById(R.id.btn_submit).performClick();
        // Offline right after the click, so the settle request and the reload after it can fail.
        // The wait needs both the pay screen and an empty list.
        offline(true);
        await(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(app).peekNextStartedActivity() != null && list.getChildCount() == 0;
            }
        });
        offline(false);
        Intent pay = next();
        assertEquals(WXPayEntryActivity.class.getName(), pay.getComponent().getClassName());
        // All ten remaining rows were checked, so the one order holds ten product lines.
        assertEquals(10, server.order(pay.getStringExtra("order_id")).getJSONArray("product_info").size());
    }

    @Test
    public void cartTabAppendsPagesWithoutRepeatsReloadsFollowsAddressAndEmptiesLoggedOut() throws Exception {
        logIn("13800007004");
        // Eleven items: three of 102, six of 101 and two of 104 (the options holding key 41).
        for (String size : new String[]{"211", "212", "213"}) {
            addCart("102", 1, "{\"21\":\"" + size + "\"}");
        }
        for (String option : new String[]{"{\"11\":\"111\",\"12\":\"121\"}", "{\"11\":\"112\",\"12\":\"121\"}",
                "{\"11\":\"111\",\"12\":\"122\"}", "{\"11\":\"112\",\"12\":\"122\"}", "{\"11\":\"111\",\"12\":\"123\"}",
                "{\"11\":\"112\",\"12\":\"123\"}", "{\"41\":\"411\"}", "{\"41\":\"412\"}"}) {
            addCart(option.contains("41") ? "104" : "101", 1, option);
        }
        MainPage main = Robolectric.buildActivity(MainPage.class).setup().get();
        BottomNavigationViewEx navigation = main.findViewById(R.id.bottomNavigation);
        navigation.setSelectedItemId(R.id.navigation_cart);
        idle();
        View page = tab(main, MainCartPage.class).getView();
        RecyclerView list = page.findViewById(R.id.recycler_view);
        await(count(list, 10));
        // a newer item shifts the pages: page 2 then repeats the last row of page 1
        addCart("103", 1, "{}");
        pullUp(page.findViewById(R.id.content), list);
        await(count(list, 11));
        HashSet<String> ids = new HashSet<>();
        for (int i = 0; i < 11; i++) {
            // Read from the tab's goodsList field, since the adapter exposes no ids.
            ids.add(((List<GoodsInfo>) field(tab(main, MainCartPage.class), "goodsList")).get(i).getCart_id());
        }
        assertEquals(11, ids.size());
        // event 10009 reloads page 1; the next pull-up loads page 2
        RxBus.getInstance().post(new DataBeanEvent(10009));
        await(count(list, 10));
        pullUp(page.findViewById(R.id.content), list);
        await(count(list, 12));
        // the address broadcast shows the address
        AddressInfo address = JSONObject.parseObject("{\"address_id\":\"9\",\"receiver\":\"王五\",\"phone\":\"1\"}", AddressInfo.class);
        // Action "action_update_address" with the address under "update_data" is what the tab
        // listens for.
        app.sendBroadcast(new Intent("action_update_address").putExtra("update_data", address));
        idle();
        assertTrue(text(page, R.id.tv_name_phone).startsWith("王五"));
        // logged out: leaving the tab empties it
        PreferenceUtil.getInstance().putBooleanShareData("isAccountOnline", false);
        navigation.setSelectedItemId(R.id.navigation_store);
        idle();
        assertEquals(0, adapter(list).getItemCount());
        // the tab leaves the event bus when it goes
        int subscribers = busSubscribers();
        // Removing the tab with commitNow must drop exactly one bus subscription.
        main.getSupportFragmentManager().beginTransaction().remove(tab(main, MainCartPage.class)).commitNow();
        assertEquals(subscribers - 1, busSubscribers());
    }

    @Test
    public void addressesAreAddedEditedDeletedAndChosen() throws Exception {
        final String phone = "13800007005";
        logIn(phone);
        AddressListPage page = start(AddressListPage.class, null);
        final RecyclerView list = page.findViewById(R.id.recycler_view);
        String[] first = {"赵六", "13900001111", "江苏省", "南京市", "玄武区", "中山路2号"};
        int[] fields = {R.id.et_receiver, R.id.et_phone, R.id.et_province, R.id.et_city, R.id.et_district, R.id.et_address};
        page.findViewById(R.id.btn_add).performClick();
        // Fills every field but the last, the street address, so the form is incomplete.
        for (int i = 0; i < fields.length - 1; i++) {
            ((EditText) dialog().findViewById(fields[i])).setText(first[i]);
        }
        confirm(); // the address is missing: the form stays open with what was typed
        assertEquals(app.getString(R.string.addr_incomplete), ShadowToast.getTextOfLatestToast());
        assertEquals(first[0], ((EditText) dialog().findViewById(fields[0])).getText().toString());
        ((EditText) dialog().findViewById(R.id.et_address)).setText(first[5]);
        confirm();
        await(count(list, 1));
        // a second one, marked default: the cart hears of the new default
        page.findViewById(R.id.btn_add).performClick();
        // The second address copies the first with the receiver swapped, all fields filled.
        for (int i = 0; i < fields.length; i++) {
            ((EditText) dialog().findViewById(fields[i])).setText(first[i].replace("赵六", "钱七"));
        }
        // Marking it default should both tell the cart by broadcast and make the server's default
        // this address.
        dialog().findViewById(R.id.cb_default).performClick();
        confirm();
        await(count(list, 2));
        // The last broadcast sent must be the address update carrying the new default.
        Intent update = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals("action_update_address", update.getAction());
        assertEquals("钱七", ((AddressInfo) update.getSerializableExtra("update_data")).getReceiver());
        assertEquals("钱七", call("getDefaultAddress").getJSONObject("param").getJSONArray("address").getJSONObject(0).getString("receiver"));
        // edit the first one
        int zhao = text(row(list, 0), R.id.tv_name_phone).startsWith("赵六") ? 0 : 1;
        row(list, zhao).findViewById(R.id.tv_edit).performClick();
        ((EditText) dialog().findViewById(R.id.et_address)).setText("北京东路9号");
        confirm();
        // The edit is checked on the server, not only on screen.
        await(new Callable<Boolean>() {
            public Boolean call() {
                return server.account(phone).getJSONArray("addresses").toString().contains("北京东路9号");
            }
        });
        // delete it
        row(list, zhao).findViewById(R.id.tv_delete).performClick();
        confirm();
        await(count(list, 1));
        assertEquals(1, server.account(phone).getJSONArray("addresses").size());

        // choose mode returns the tapped address
        AddressListPage chooser = start(AddressListPage.class, new Intent().putExtra("isChooseAddr", true));
        RecyclerView choices = chooser.findViewById(R.id.recycler_view);
        await(count(choices, 1));
        row(choices, 0).performClick();
        assertTrue(chooser.isFinishing());
        // The tapped address comes back under "addressinfo" in the result intent, and the page
        // finishes.
        assertEquals("钱七", ((AddressInfo) shadowOf(chooser).getResultIntent().getSerializableExtra("addressinfo")).getReceiver());
    }

    @Test
    public void goodsBelowAHeaderAreBoundInOrder() {
        // Any started activity serves as the adapter's context.
        GoodsListAdapter goods = new GoodsListAdapter(start(AddressListPage.class, null));
        goods.setGoodsList(new ArrayList<>(JSONArray.parseArray("[{\"productName\":\"a\",\"price\":\"1\"},{\"productName\":\"b\",\"price\":\"2\"}]", GoodsInfo.class)));
        // With the header at position 0, the goods sit at 1 ("a") and 2 ("b"), so position 2 must
        // bind "b".
        goods.setHeaderView(new View(app));
        RecyclerView.Adapter rows = goods;
        // The holder is made with the view type the adapter reports for position 2, as a
        // RecyclerView would do.
        RecyclerView.ViewHolder holder = rows.createViewHolder(new FrameLayout(app), goods.getItemViewType(2));
        rows.bindViewHolder(holder, 2);
        assertEquals("b", text(holder.itemView, R.id.tv_item_name));
    }

    @Test
    public void closedDetailPageLeavesTheEventBus() throws Exception {
        // The count before the page opens must be the count after it is destroyed.
        int subscribers = busSubscribers();
        org.robolectric.android.controller.ActivityController<GoodsDetailPage> page = Robolectric.buildActivity(GoodsDetailPage.class,
                new Intent(app, GoodsDetailPage.class).putExtra("product_id", "101").putExtra("product_price", "1299.00")).setup();
        // Lets work posted during setup run before the page is torn down.
        idle();
        page.pause().stop().destroy();
        assertEquals(subscribers, busSubscribers());
    }

    @Test
    public void notLoggedInAddToCartAnswers03AndShowsTheLoginDialog() throws Exception {
        // Clears token, password and the online flag, so the page has no session.
        PreferenceUtil.getInstance().putShareData("user_token", "");
        PreferenceUtil.getInstance().putShareData("password", "");
        PreferenceUtil.getInstance().putBooleanShareData("isAccountOnline", false);
        final GoodsDetailPage page = detailPage();
        View sheet = sheet(page, R.id.ib_add_cart);
        // Confirming adds to cart without a session; the answer must raise the not-logged-in
        // dialog.
        sheet.findViewById(R.id.popup_shop_confirm).performClick();
        await(new Callable<Boolean>() {
            public Boolean call() {
                return dialog() != null;
            }
        });
        assertEquals(app.getString(R.string.account_not_login), text(dialog().getWindow().getDecorView(), R.id.dialog_content));
        // The page's cart count stays 0 after the refused add.
        assertEquals(0, field(page, "shopCartNum"));
    }
}
