/*
 * Declares every server call as a Retrofit method whose annotation takes its path from
 * ConstantValues. Every method except homeBanner is a POST that sends the caller-built RequestBody
 * as the request body. homeBanner is a GET with no body. Each method returns an RxJava 1
 * Observable<String>, so the Retrofit instance that implements this interface needs an RxJava call
 * adapter and a converter that yields String. The request is sent only when the Observable is
 * subscribed, once per subscription. Parsing the returned text is left to the subscriber.
 */
package com.tornero.idogpotty.http;

import okhttp3.RequestBody;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;

import rx.Observable;

/**
 * Retrofit builds the implementation at runtime from these annotations. Because the paths have no
 * leading slash, they resolve relative to the base URL's path, and Retrofit requires that base URL
 * to end with a slash. Every POST method names its parameter user_dto, but that name does not
 * affect the request. The body's content and media type come entirely from the RequestBody the
 * caller passes. Adding an endpoint takes a constant in ConstantValues plus a method here.
 */
public interface RequestServices {
    /**
     * 登陆
     */
    @POST(ConstantValues.Login)
    Observable<String> login(@Body RequestBody user_dto);

    /**
     * 支付宝登陆
     */
    @POST(ConstantValues.LoginAli)
    Observable<String> loginAli(@Body RequestBody user_dto);

    /**
     * 微信登陆
     */
    @POST(ConstantValues.LoginWechat)
    Observable<String> loginWechat(@Body RequestBody user_dto);


    /**
     * 退出登陆
     */
    @POST(ConstantValues.Logout)
    Observable<String> logout(@Body RequestBody user_dto);

    /**
     * 注册
     */
    @POST(ConstantValues.Register)
    Observable<String> register(@Body RequestBody user_dto);

    /**
     * 发送短信验证码
     */
    @POST(ConstantValues.Register_Verify)
    Observable<String> verify(@Body RequestBody user_dto);

    /**
     * 忘记密码
     */
    @POST(ConstantValues.Forget_Password)
    Observable<String> forget_pwd(@Body RequestBody user_dto);

    /**
     * 修改密码
     */
    @POST(ConstantValues.Edit_Password)
    Observable<String> edit_pwd(@Body RequestBody user_dto);


    /**
     * 获取地址列表
     */
    @POST(ConstantValues.Addr_List)
    Observable<String> getAddrList(@Body RequestBody user_dto);

    /**
     * 新增地址
     */
    @POST(ConstantValues.Addr_Add)
    Observable<String> addAddr(@Body RequestBody user_dto);

    /**
     * 修改地址
     */
    @POST(ConstantValues.Addr_Modify)
    Observable<String> modifyAddr(@Body RequestBody user_dto);

    /**
     * 删除地址
     */
    @POST(ConstantValues.Addr_Del)
    Observable<String> delAddr(@Body RequestBody user_dto);
    /**
     * 默认地址
     */
    @POST(ConstantValues.DEFAULTADDRESS)
    Observable<String> getDefaultAddress(@Body RequestBody user_dto);

    /**
     * 商品列表
     */
    @POST(ConstantValues.Goods_List)
    Observable<String> goodsList(@Body RequestBody user_dto);

    /**
     * 商品详情
     */
    @POST(ConstantValues.Goods_Detail)
    Observable<String> goodsDetail(@Body RequestBody user_dto);

    /**
     * 商品添加购物车
     */
    @POST(ConstantValues.Goods_AddCart)
    Observable<String> addCart(@Body RequestBody user_dto);

    /**
     * 购物列表
     */
    @POST(ConstantValues.Goods_CartList)
    Observable<String> cartList(@Body RequestBody user_dto);

    /**
     * 移除购物车
     */
    @POST(ConstantValues.Goods_RemoveCart)
    Observable<String> removeCart(@Body RequestBody user_dto);

    /**
     * 购物车结算
     */
    @POST(ConstantValues.Goods_CartSettle)
    Observable<String> settlement(@Body RequestBody user_dto);

    /**
     * 立即购买
     */
    @POST(ConstantValues.Goods_Buy)
    Observable<String> purchase(@Body RequestBody user_dto);

    /**
     * 支付宝支付
     */
    @POST(ConstantValues.Goods_AliPay)
    Observable<String> aliPay(@Body RequestBody user_dto);
    /**
     * 微信支付
     */
    @POST(ConstantValues.Goods_WXPay)
    Observable<String> wxPay(@Body RequestBody user_dto);

    /**
     * 订单列表
     */
    @POST(ConstantValues.Order_List)
    Observable<String> orderlist(@Body RequestBody user_dto);

    /**
     * 订单详情
     */
    @POST(ConstantValues.Order_Detail)
    Observable<String> orderDetail(@Body RequestBody user_dto);
    /**
     * 订单统计
     */
    @POST(ConstantValues.Order_Count)
    Observable<String> getOrderCount(@Body RequestBody user_dto);

    /**
     * 订单数据列表
     */
    @POST(ConstantValues.Order_Data)
    Observable<String> orderData(@Body RequestBody user_dto);


    /**
     * 订单取消
     */
    @POST(ConstantValues.Order_Cancel)
    Observable<String> cancelOrder(@Body RequestBody user_dto);

    /**
     * 确认收货
     */
    @POST(ConstantValues.Order_Confirm)
    Observable<String> confirmOrder(@Body RequestBody user_dto);

    /**
     * 订单状态修改
     */
    @POST(ConstantValues.Order_Status)
    Observable<String> oderStatus(@Body RequestBody user_dto);

    /**
     * 申请售后
     */
    @POST(ConstantValues.Order_Withdraw)
    Observable<String> withdrawOrder(@Body RequestBody user_dto);


    /**
     * 退货询问
     */
    @POST(ConstantValues.Order_Return_Confirm)
    Observable<String> returnConfirm(@Body RequestBody user_dto);

    /**
     * 退货列表
     */
    @POST(ConstantValues.Order_Return)
    Observable<String> getReturnList(@Body RequestBody user_dto);

    /**
     * 订单评论
     */
    @POST(ConstantValues.Order_Comment)
    Observable<String> commentOrder(@Body RequestBody user_dto);

    /**
     * 删除订单
     */
    @POST(ConstantValues.Order_Delete)
    Observable<String> deleteOrder(@Body RequestBody user_dto);
    /**
     * 添加退货
     */
    @POST(ConstantValues.Order_addReturn)
    Observable<String> orderAddReturn(@Body RequestBody user_dto);

    /**
     * 退货信息
     */
    @POST(ConstantValues.Order_returnDetail)
    Observable<String> orderReturnDetail(@Body RequestBody user_dto);


    /**
     * 退货统计
     */
    @POST(ConstantValues.Order_ReturnData)
    Observable<String> orderReturnData(@Body RequestBody user_dto);

    /**
     *删除退货
     */
    @POST(ConstantValues.Order_deleteReturn)
    Observable<String> orderDeleteReturn(@Body RequestBody user_dto);


    /**
     * 首页广告栏
     */
    @GET(ConstantValues.Home_Banner)
    Observable<String> homeBanner();

    /**
     * 设备绑定码
     */
    @POST(ConstantValues.DEV_BINDINGCODE)
    Observable<String> devBindingCode(@Body RequestBody user_dto);

    /**
     * 我的设备
     */
    @POST(ConstantValues.DEV_SEARCH)
    Observable<String> searchDev(@Body RequestBody user_dto);

    /**
     * 上传推送token
     */
    @POST(ConstantValues.XG_Token)
    Observable<String> submitXGToken(@Body RequestBody user_dto);

    /**
     * 是否更新设备
     */
    @POST(ConstantValues.ISUPDATEEQUIPMENT)
    Observable<String> isUpdateEquipment(@Body RequestBody user_dto);

    /**
     * 设备更新
     */
    @POST(ConstantValues.EQUIPMENTUPDATECONTROL)
    Observable<String> equipmentUpdateControl(@Body RequestBody user_dto);

    /**
     * 选择绑定信息
     */
    @POST(ConstantValues.SELECTBINDINFO)
    Observable<String> selectBindInfo(@Body RequestBody user_dto);

    /**
     * 检查固件升级
     */
    @POST(ConstantValues.CHECK_FIRMWARE_UPGRADE)
    Observable<String> checkFirmwareUpgrade(@Body RequestBody user_dto);

    /**
     * 检查在线
     */
    @POST(ConstantValues.DEV_ONLINE)
    Observable<String> devOnline(@Body RequestBody user_dto);

    /**
     * 推送设置
     */
    @POST(ConstantValues.DEV_PUSH)
    Observable<String> devPush(@Body RequestBody user_dto);

    /**
     * 删除设备
     */
    @POST(ConstantValues.DEV_UNBIND)
    Observable<String> delDev(@Body RequestBody user_dto);

    /**
     * 设备分享
     */
    @POST(ConstantValues.DEV_SHARE)
    Observable<String> devShare(@Body RequestBody user_dto);

    /**
     * 设备分享列表
     */
    @POST(ConstantValues.DEV_SHARE_LIST)
    Observable<String> devShareList(@Body RequestBody user_dto);

    /**
     * 删除分享设备
     */
    @POST(ConstantValues.DEV_SHARE_DEL)
    Observable<String> delShareDev(@Body RequestBody user_dto);

    /**
     * 录入分享设备
     */
    @POST(ConstantValues.DEV_SHARE_REC)
    Observable<String> recShareDev(@Body RequestBody user_dto);

    /**
     * 重置设备
     */
    @POST(ConstantValues.DEV_RESET)
    Observable<String> resetDev(@Body RequestBody user_dto);

    /**
     * 设备绑定
     */
    @POST(ConstantValues.DEV_BIND)
    Observable<String> addDev(@Body RequestBody user_dto);

    /**
     *设备报警信息列表
     */
    @POST(ConstantValues.DEV_ALARM)
    Observable<String> devAlarmList(@Body RequestBody user_dto);
    /**
     *报警信息变更
     */
    @POST(ConstantValues.DEV_ALARM_EDIT)
    Observable<String> devAlarmEdit(@Body RequestBody user_dto);


    /**
     * 新增大便
     */
    @POST(ConstantValues.LOO_ADD)
    Observable<String> addLoo(@Body RequestBody user_dto);

    /**
     * 大便信息
     */
    @POST(ConstantValues.LOO_DETAIL)
    Observable<String> looDetail(@Body RequestBody user_dto);

    /**
     * 大便确认
     */
    @POST(ConstantValues.LOO_APSCONFIRM)
    Observable<String> addApsconfirm(@Body RequestBody user_dto);

    /**
     * 获取未读报警总数
     */
    @POST(ConstantValues.DEV_UNREAD_COUNT)
    Observable<String> getUnreadCount(@Body RequestBody user_dto);

    /**
     * 自动倒便设置
     */
    @POST(ConstantValues.DEV_AUTO_CLEAN_SET)
    Observable<String> devAutoCleanSet(@Body RequestBody user_dto);
    /**
     * 获取自动倒便设置
     */
    @POST(ConstantValues.DEV_AUTO_CLEAN_QUERY)
    Observable<String> devAutoCleanSetQuery(@Body RequestBody user_dto);

    /**
     * AI设置
     */
    @POST(ConstantValues.DEV_AI)
    Observable<String> devAI(@Body RequestBody user_dto);

    /**
     * 检查3518E版本
     */
    @POST(ConstantValues.DEV_3518E_UPGRADE)
    Observable<String> upgradeDev(@Body RequestBody user_dto);

}
