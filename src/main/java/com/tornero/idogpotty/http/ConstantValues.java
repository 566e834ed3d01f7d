/*
 * Holds the server address and the relative path of every server endpoint as compile-time String
 * constants. RequestServices uses the paths as values of its Retrofit @POST and @GET annotations,
 * which Java accepts only because they are constant expressions. Changing a path here changes
 * which server script a call reaches without touching the interface. The paths have no leading
 * slash and begin with store/, so the final address depends on the base URL they are joined to.
 */
package com.tornero.idogpotty.http;

/**
 * All members are static. Each path's Javadoc names the operation, and RequestServices repeats
 * that comment on the matching method. Java inlines these constants into the classes that use
 * them, so those classes must be recompiled when a value changes.
 */
public class ConstantValues {
    /**
     * 前置url
     */
    public static final String URL_HEAD = "https://server.example/";
    /**
     * Built by appending /store/ to URL_HEAD as a constant expression, so it follows any edit to
     * URL_HEAD.
     */
    public static final String URL_HOME = URL_HEAD + "/store/";
    /**
     * 登陆
     */

    public static final String Login = "store/app/login.php";
    /**
     * 支付宝登陆
     */
    public static final String LoginAli = "store/alipay/ali_login.php";

    /**
     * 微信登陆
     */
    public static final String LoginWechat = "store/wxpay/wt_login.php";
    /**
     * 退出登陆
     */
    public static final String Logout = "store/app/logout.php";

    /**
     * 注册
     */
    public static final String Register = "store/app/register.php";

    /**
     * 发送短信验证码
     */
    public static final String Register_Verify = "store/app/sendSmsMessage.php";


    /**
     * 忘记密码
     */
    public static final String Forget_Password = "store/app/forgetpassword.php";

    /**
     * 修改密码
     */
    public static final String Edit_Password = "store/app/editpassword.php";
    /**
     * 修改全称
     */
    public static final String Edit_FullName = "store/app/editfullname.php";
    /**
     * 获取地址列表
     */
    public static final String Addr_List = "store/app/addressList.php";
    /**
     * 新增地址
     */
    public static final String Addr_Add = "store/app/addAddress.php";
    /**
     * 修改地址
     */
    public static final String Addr_Modify = "store/app/editaddress.php";
    /**
     * 删除地址
     */
    public static final String Addr_Del = "store/app/deleteaddress.php";
    /**
     * 默认地址
     */
    public static final String DEFAULTADDRESS = "store/app/defaultAddress.php";
    /**
     * 商品列表
     */
    public static final String Goods_List = "store/app/productList.php";
    /**
     * 商品详情
     */
    public static final String Goods_Detail = "store/app/productdetail.php";

    /**
     * 新增购物车
     */
    public static final String Goods_AddCart = "store/app/addcart.php";
    /**
     * 购物车列表
     */
    public static final String Goods_CartList = "store/app/mycart.php";
    /**
     * 移除购物车
     */
    public static final String Goods_RemoveCart = "store/app/deletecart.php";
    /**
     * 购物车结算
     */
    public static final String Goods_CartSettle = "store/app/settlement.php";
    /**
     * 立即购买
     */
    public static final String Goods_Buy = "store/app/purchase.php";

    /**
     * 支付宝支付
     */
    public static final String Goods_AliPay = "store/alipay/apay.php";
    /**
     * 微信支付
     */
    public static final String Goods_WXPay = "store/wxpay/tpay.php";

    /**
     * 获取订单列表
     */
    public static final String Order_List = "store/app/orderList.php";
    /**
     * 获取订单详情
     */
    public static final String Order_Detail = "store/app/order.php";
    /**
     * 获取订单统计
     */
    public static final String Order_Count = "store/app/orderCount.php";
    /**
     * 获取订单数据列表
     */
    public static final String Order_Data = "store/app/orderData.php";
    /**
     * 确认收货
     */
    public static final String Order_Confirm = "store/app/confirm.php";
    /**
     * 修改订单状态
     */
    public static final String Order_Status = "store/app/updateorderstatus.php";
    /**
     * 订单取消
     */
    public static final String Order_Cancel = "store/app/cancelOrder.php";
    /**
     * 申请售后
     */
    public static final String Order_Withdraw = "store/app/returngoods.php";
    /**
     * 退货询问
     */
    public static final String Order_Return_Confirm = "store/app/returnconfirm.php";
    /**
     * 退货列表
     */
    public static final String Order_Return = "store/app/returnList.php";
    /**
     * 订单评论
     */
    public static final String Order_Comment = "store/app/comment.php";
    /**
     * 删除订单
     */
    public static final String Order_Delete = "store/app/deleteorder.php";
    /**
     * 添加退货
     */
    public static final String Order_addReturn = "store/app/addreturn.php";

    /**
     * 退货信息
     */
    public static final String Order_returnDetail = "store/app/returndetail.php";

    /**
     * 退货统计
     */
    public static final String Order_ReturnData = "store/app/returnData.php";
    /**
     * 删除退货信息
     */
    public static final String Order_deleteReturn = "store/app/deletereturn.php";

    /**
     * 首页广告栏图片
     */
    public static final String Home_Banner = "store/app/slider.php";
    /**
     * 是否更新设备
     */
    public static final String ISUPDATEEQUIPMENT = "store/app/isUpdateEquipment.php";
    /**
     * 设备更新
     */
    public static final String EQUIPMENTUPDATECONTROL = "store/app/equipmentUpdateControl.php";
    /**
     * 选择绑定信息
     */
    public static final String SELECTBINDINFO = "store/app/selectBindInfo.php";

    /**
     * 检查固件升级
     */
    public static final String CHECK_FIRMWARE_UPGRADE = "store/app/checkEquipmentVersion.php";

    /**
     * 设备绑定
     */
    public static final String DEV_BIND = "store/app/binding.php";


    /**
     * 设备绑定码
     */
    public static final String DEV_BINDINGCODE = "store/app/bindingCode.php";

    /**
     * 我的设备
     */
    public static final String DEV_SEARCH = "store/app/myequipment.php";
    /**
     * 上传推送token
     */
    public static final String XG_Token = "store/app/getdevicetoken.php";
    /**
     * 检查在线
     */
    public static final String DEV_ONLINE = "store/app/equipmentonline.php";
    /**
     * 推送设置
     */
    public static final String DEV_PUSH = "store/app/pushnotice.php";
    /**
     * 新增大便
     */
    public static final String LOO_ADD = "store/app/apsstatus.php";
    /**
     * 大便信息
     */
    public static final String LOO_DETAIL = "store/app/diapercount.php";

    /**
     * 大便确认
     */
    public static final String LOO_APSCONFIRM = "store/app/apsconfirm.php";

    /**
     * 删除设备
     */
    public static final String DEV_UNBIND = "store/app/unbunding.php";
    /**
     * 设备分享
     */
    public static final String DEV_SHARE = "store/app/shareEquipment.php";
    /**
     * 设备分享列表
     */
    public static final String DEV_SHARE_LIST = "store/app/shareCustomer.php";
    /**
     * 删除分享设备
     */
    public static final String DEV_SHARE_DEL = "store/app/deleteshare.php";
    /**
     * 重置设备
     */
    public static final String DEV_RESET = "store/app/resetEquipment.php";
    /**
     * 设备报警信息列表
     */

    public static final String DEV_ALARM = "store/app/myalarminfo.php";
    /**
     * 报警信息变更
     */
    public static final String DEV_ALARM_EDIT = "store/app/alarmaction.php";


    /**
     * 设备分享录入
     */
    public static final String DEV_SHARE_REC = "store/app/shareConfirm.php";

    /**
     * 获取未读报警信息
     */
    public static final String DEV_UNREAD_COUNT = "store/app/alarminfoCount.php";

    /**
     * 自动倒便设置
     */
    public static final String DEV_AUTO_CLEAN_SET = "store/app/settingAuto.php";
    /**
     * 获取自动倒便设置
     */
    public static final String DEV_AUTO_CLEAN_QUERY = "store/app/settingList.php";
    /**
     * AI开关
     */
    public static final String DEV_AI = "store/app/aicontroller.php";
    /**
     * 检查3518E版本
     */
    public static final String DEV_3518E_UPGRADE = "store/app/check3518EVersion.php";

}
