/*
 * Screen for managing the user's devices through WebApiImpl. It fetches the device list into a
 * DevListAdapter and adds devices. A long press on a row opens a menu to view details, rename,
 * delete, share, or list and revoke that device's shares. Each server call reports back through a
 * ResponseListener that logs and shows a toast. After adds and deletes the list is fetched again.
 */
package com.dratelor.device;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.tornero.idogpotty.R;
import com.dratelor.Utils.Utils;
import com.dratelor.base.BaseActivity;
import com.dratelor.server.WebApiImpl;
import com.dratelor.server.exception.RequestError;
import com.dratelor.server.listener.ResponseListener;

import java.util.ArrayList;
import java.util.HashMap;

public class JVDevAbout extends BaseActivity implements View.OnClickListener,
        AdapterView.OnItemLongClickListener {

    /**
     * Wired in initUi: btn1 opens the add form, btn2 and btn3 only show a hint, btn4 refetches the
     * list and btn5 opens the add-shared-device form.
     */
    private Button btn1, btn2, btn3, btn4, btn5;
    private ListView listView;
    private DevListAdapter mAdapter;
    /**
     * Last array received from getDevices and the same object the adapter shows. It is null until
     * the first successful fetch, and showDevEdit and showDelDev index into it by row.
     */
    private JSONArray devList;
    /**
     * Mode codes for showDevEdit: ADD builds the add-device form, MODITY builds the rename form
     * for an existing row.
     */
    private static final int ADD = 0;
    private static final int MODITY = 1;

    ProgressDialog progressDialog;

    /**
     * Point at the inputs of the most recently built edit dialog; that dialog's button handlers
     * read them when pressed.
     */
    private EditText etGuid, etUser, etPwd, etName;
    /**
     * Set by showDelDev from the long-pressed row. shareDev, scanShareList and the revoke buttons
     * in ShareListAdapter read these fields, not a value passed in, so they act on the device most
     * recently long-pressed.
     */
    private String guid, devNickName;

    /**
     * Kept as fields so a revoke button can close the share list, and so the add-shared-device
     * callbacks can reach their dialog.
     */
    private AlertDialog shareListDialog = null;
    private AlertDialog addSharedDev = null;

    @Override
    protected void initSettings() {
    }


    @Override
    protected void initUi() {
        setContentView(R.layout.activity_function6);

        btn1 = (Button) findViewById(R.id.btn_1);
        btn2 = (Button) findViewById(R.id.btn_2);
        btn3 = (Button) findViewById(R.id.btn_3);
        btn4 = (Button) findViewById(R.id.btn_4);
        btn5 = (Button) findViewById(R.id.btn_5);
        listView = (ListView) findViewById(R.id.dev_list);


        // The row layout inflated as a header sits above the device rows. List positions are
        // therefore one higher than devList indexes, and onItemLongClick takes that offset back
        // out.
        listView.addHeaderView(LayoutInflater.from(this).inflate(R.layout.item_devlist, null));
        // devList is still null here, so the adapter reports zero rows until scanDevList delivers
        // data.
        mAdapter = new DevListAdapter(this, devList);
        listView.setAdapter(mAdapter);
        listView.setOnItemLongClickListener(this);
        btn1.setOnClickListener(this);
        btn2.setOnClickListener(this);
        btn3.setOnClickListener(this);
        btn4.setOnClickListener(this);
        btn5.setOnClickListener(this);

        progressDialog = new ProgressDialog(this);
        progressDialog.setIndeterminate(true);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_1:
                showDevEdit(ADD, -1);
                break;
            case R.id.btn_2:
            case R.id.btn_3:
                // Rename and delete need a chosen device, so these two buttons only tell the user
                // to long-press a row in the list.
                Toast.makeText(this, "请长按设备列表上一个设备选择操作", Toast.LENGTH_LONG).show();
                break;
            case R.id.btn_4:
                scanDevList();
                break;
            case R.id.btn_5:
                //添加分享设备
                addSharedDev();
                break;
        }
    }

    private void scanDevList() {
        // On success the activity's devList and the adapter's array are set to the same response
        // object. This keeps row positions lined up with the indexes used by showDelDev and
        // showDevEdit. On error the previous list stays on screen.
        WebApiImpl.getInstance().getDevices(new ResponseListener<JSONArray>() {
            @Override
            public void onSuccess(JSONArray data) {
                Log.e("webApi", "getDevices: onSuccess = " + data);
                Toast.makeText(JVDevAbout.this, "用户设备列表获取成功", Toast.LENGTH_LONG).show();
                devList = data;
                mAdapter.notifyDataSetChanged(data);
            }

            @Override
            public void onError(RequestError error) {
                Log.e("webApi", "getDevices: onError = " + error.errmsg);
                Toast.makeText(JVDevAbout.this, "获取失败:" + error.errmsg, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Builds one of two dialogs over the same layout. With ADD, the form is prefilled with
     * password 123 and its OK button adds a device. With MODITY, the guid of devList[position] is
     * filled in and the button renames that device. position is only read in MODITY mode, so the
     * ADD caller passes -1.
     */
    private void showDevEdit(final int type, final int position) {
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_adddev, null);
        etGuid = (EditText) view.findViewById(R.id.add_guid);
        etUser = (EditText) view.findViewById(R.id.add_user);
        etPwd = (EditText) view.findViewById(R.id.add_pwd);
        etName = (EditText) view.findViewById(R.id.add_name);

        // The user field is fixed to admin and locked in both modes.
        etUser.setText("admin");
        etUser.setEnabled(false);
        etUser.setClickable(false);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(view);

        if (type == ADD) {
            etUser.setText("admin");
            etPwd.setText("123");
            builder.setTitle("添加设备");
            builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The guid is upper-cased before the empty check, so an entry of ab12 is sent
                    // as AB12. An empty guid only shows a toast, and no request is made.
                    String guid = etGuid.getText().toString().toUpperCase();
                    String user = etUser.getText().toString();
                    String pwd = etPwd.getText().toString();
                    String name = etName.getText().toString();
                    if (TextUtils.isEmpty(guid)) {
                        Toast.makeText(JVDevAbout.this, "输入设备号", Toast.LENGTH_LONG).show();
                    } else {
                        addDev(guid, user, pwd, name);
                        dialog.dismiss();
                    }
                }
            });
        } else if (type == MODITY) {
            // Only the guid is filled in; the nickname field starts blank, so whatever is typed
            // there is sent as the new name.
            etGuid.setText(devList.getJSONObject(position).getString("deviceGuid"));
            builder.setTitle("修改设备信息");
            builder.setPositiveButton("修改昵称", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Sent as read from the field, without the upper-casing applied in ADD mode.
                    String guid = etGuid.getText().toString();
                    String name = etName.getText().toString();
                    if (TextUtils.isEmpty(guid)) {
                        Toast.makeText(JVDevAbout.this, "输入设备号", Toast.LENGTH_LONG).show();
                    } else {
                        modifyDevName(guid, name);
                        dialog.dismiss();
                    }
                }
            });
        }

        // Touching outside the dialog cancels it.
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.setOwnerActivity(this);
        dialog.show();
    }

    /**
     * The log line carries guid, user and name, but not the password. A successful add triggers
     * scanDevList, so the new device shows up as a row.
     */
    private void addDev(String guid, String user, String pwd, String name) {
        Log.e("addDev", "guid = " + guid + ";user = " + user + ";name = " + name);
        WebApiImpl.getInstance().addDevice(guid, user, pwd, name, new ResponseListener() {
            @Override
            public void onSuccess(Object data) {
                Log.e("webApi", "addDevice: onSuccess = " + data);
                Toast.makeText(JVDevAbout.this, "添加成功", Toast.LENGTH_LONG).show();
                scanDevList();
            }

            @Override
            public void onError(RequestError error) {
                Log.e("webApi", "addDevice: onError = " + error.errmsg);
                Toast.makeText(JVDevAbout.this, "添加失败:" + error.errmsg, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Sends a new account and password for a device and reports the result by toast; unlike addDev
     * it does not fetch the list again.
     */
    private void modifyDev(String guid, String user, String pwd) {
        WebApiImpl.getInstance().modifyDevice(guid, user, pwd, new ResponseListener() {
            @Override
            public void onSuccess(Object data) {
                Log.e("webApi", "modifyDevice: onSuccess = " + data);
                Toast.makeText(JVDevAbout.this, "修改设备账号密码成功", Toast.LENGTH_LONG).show();
            }

            @Override
            public void onError(RequestError error) {
                Log.e("webApi", "modifyDevice: onError = " + error.errmsg);
                Toast.makeText(JVDevAbout.this, "修改失败:" + error.errmsg, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Renames the device on the server only. The displayed list is not fetched again, so the old
     * name stays on screen until scanDevList next runs.
     */
    private void modifyDevName(String deviceGuid, String nickName) {
        WebApiImpl.getInstance().modifyDeviceNickName(deviceGuid, nickName, new ResponseListener() {
            @Override
            public void onSuccess(Object data) {
                Log.e("webApi", "modifyDeviceNickName: onError = " + data);
                Toast.makeText(JVDevAbout.this, "修改设备昵称成功", Toast.LENGTH_LONG).show();
            }

            @Override
            public void onError(RequestError error) {
                Log.e("webApi", "modifyDeviceNickName: onError = " + error.errmsg);
                Toast.makeText(JVDevAbout.this, "修改失败:" + error.errmsg, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Entry point for the per-device menu. It copies the row's deviceGuid and deviceName into the
     * guid and devNickName fields. It then shows a five-button dialog whose buttons all share one
     * DevMethOnclickListener bound to that guid and index. position is already a devList index,
     * with the header offset removed.
     */
    private void showDelDev(final int position) {
        guid = devList.getJSONObject(position).getString("deviceGuid");
        devNickName = devList.getJSONObject(position).getString("deviceName");

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("请选择功能");

        View view = LayoutInflater.from(this).inflate(R.layout.dialog_dev_meth, null);
        builder.setView(view);

        // Captures guid and position now; a later long press on another row overwrites the fields
        // but not this listener's copies.
        DevMethOnclickListener listener = new DevMethOnclickListener(guid, position);
        view.findViewById(R.id.meth_1).setOnClickListener(listener);
        view.findViewById(R.id.meth_2).setOnClickListener(listener);
        view.findViewById(R.id.meth_3).setOnClickListener(listener);
        view.findViewById(R.id.meth_4).setOnClickListener(listener);
        view.findViewById(R.id.meth_5).setOnClickListener(listener);

        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * A successful delete triggers scanDevList, so the removed row disappears and devList indexes
     * match the server's list again.
     */
    private void delDev(String guid) {
        WebApiImpl.getInstance().deleteDevice(guid, new ResponseListener() {
            @Override
            public void onSuccess(Object data) {
                Log.e("webApi", "deleteDevice: onSuccess = " + data);
                Toast.makeText(JVDevAbout.this, "设备删除成功", Toast.LENGTH_LONG).show();
                scanDevList();
            }

            @Override
            public void onError(RequestError error) {
                Log.e("webApi", "deleteDevice: onError = " + error.errmsg);
                Toast.makeText(JVDevAbout.this, "删除失败:" + error.errmsg, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * On success the returned object is handed to showDetailInfo; on failure only a toast appears.
     */
    private void getDevDetailInfo(String guid) {
        WebApiImpl.getInstance().getDeviceInfoNew(guid, new ResponseListener<JSONObject>() {
            @Override
            public void onSuccess(JSONObject info) {
                Log.e("webApi", "getDeviceInfoNew: onSuccess = " + info);
                Toast.makeText(JVDevAbout.this, "获取设备信息成功", Toast.LENGTH_LONG).show();
                showDetailInfo(info);
            }

            @Override
            public void onError(RequestError error) {
                Log.e("webApi", "getDeviceInfoNew: onError = " + error.errmsg);
                Toast.makeText(JVDevAbout.this, "获取设备信息失败:" + error.errmsg, Toast.LENGTH_LONG).show();
            }
        });
    }

    private void showDetailInfo(JSONObject info) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("详细信息");
        builder.setPositiveButton("知道了", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        // The object is shown as its raw JSON text, with no field-by-field formatting.
        builder.setMessage(info.toString());

        builder.create().show();
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view,
                                   int position, long id) {
        // position 0 is the list header
        if (position != 0) {
            // Example: a long press at list position 3 opens the menu for devList index 2, the
            // third device.
            showDelDev(position - 1);
        }
        // Returning false reports the long press as not consumed.
        return false;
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

    /**
     * Holds the guid and index captured when the menu was built. meth_1 to meth_3 use these
     * copies. meth_4 and meth_5 go through shareDev and scanShareList, which read the activity's
     * guid field instead. Choosing an action does not close the menu dialog here.
     */
    private class DevMethOnclickListener implements View.OnClickListener {
        private String guid;
        private int position;

        public DevMethOnclickListener(String guid, int position) {
            this.guid = guid;
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.meth_1:
                    getDevDetailInfo(guid);
                    break;
                case R.id.meth_2:
                    showDevEdit(MODITY, position);
                    break;
                case R.id.meth_3:
                    delDev(guid);
                    break;
                case R.id.meth_4:
                    shareDev();
                    break;
                case R.id.meth_5:
                    scanShareList();
                    break;
                default:
            }
        }
    }

    /**
     * Lists the phone or mail identifiers of users the current device is shared with. Each row's
     * button revokes that user's share of the device named by the activity's guid field.
     */
    private class ShareListAdapter extends BaseAdapter {

        private ArrayList<String> devs;

        public ShareListAdapter(ArrayList<String> devs) {
            this.devs = devs;
        }

        @Override
        public int getCount() {
            return devs == null ? 0 : devs.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(JVDevAbout.this).inflate(R.layout.item_dev_share, null);

                holder.mGuid = (TextView) convertView.findViewById(R.id.share_gid);
                holder.mDel = (Button) convertView.findViewById(R.id.share_cancel);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.mGuid.setText(devs.get(position));
            // A new listener is set on every bind, so a recycled row's button refers to the
            // position it now shows. It closes the share list first. A successful deleteShare
            // reopens a fresh list through scanShareList; on failure the list stays closed and a
            // toast appears.
            holder.mDel.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (shareListDialog != null && shareListDialog.isShowing()) {
                        shareListDialog.dismiss();
                    }
                    WebApiImpl.getInstance().deleteShare(devs.get(position), guid, new ResponseListener<JSONObject>() {

                        @Override
                        public void onSuccess(JSONObject data) {
                            Toast.makeText(JVDevAbout.this, "删除成功", Toast.LENGTH_SHORT).show();
                            scanShareList();
                        }

                        @Override
                        public void onError(RequestError error) {
                            Toast.makeText(JVDevAbout.this, "删除失败",
                                    Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            });

            return convertView;
        }

        private class ViewHolder {
            TextView mGuid;
            Button mDel;
        }
    }

    /**
     * Fetches the users the device in guid is shared with, and on success opens a new dialog
     * listing them. An entry contributes its phone if that is non-empty, otherwise its mail if
     * non-empty, otherwise nothing. On error nothing is shown.
     */
    private void scanShareList() {
        final ArrayList<String> shareArray = new ArrayList<>();
        WebApiImpl.getInstance().getShareList(guid, new ResponseListener<JSONArray>() {

            @Override
            public void onSuccess(JSONArray shareList) {
                // Example: an entry with permission 2, an empty phone and a non-empty mail adds
                // the mail; an entry with permission 0 adds nothing.
                for (int i = 0; i < shareList.size(); i++) {
                    JSONObject devInfo = shareList.getJSONObject(i);
                    int permission = devInfo.getInteger("permission");
                    //我分享的,机主分享权限为0
                    if (permission != 0) {
                        String phone = devInfo.getString("phone");
                        if (!phone.isEmpty()) {
                            shareArray.add(phone);
                            continue;
                        }
                        String mail = devInfo.getString("mail");
                        if (!mail.isEmpty()) {
                            shareArray.add(mail);
                            continue;
                        }
                    }
                }
                ShareListAdapter ad = new ShareListAdapter(shareArray);
                AlertDialog.Builder b = new AlertDialog.Builder(JVDevAbout.this);
                View view = LayoutInflater.from(JVDevAbout.this).inflate(R.layout.dialog_dev_share, null);
                b.setView(view);
                b.setPositiveButton("好的", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                ListView shareView = (ListView) view.findViewById(R.id.share_list);
                shareView.setAdapter(ad);
                // Stored in shareListDialog so a revoke button in a row can close it before
                // reloading.
                shareListDialog = b.create();
                shareListDialog.show();
            }

            @Override
            public void onError(RequestError error) {

            }
        });
    }

    /**
     * Requests share data for the device named by the guid and devNickName fields. It shows the
     * deviceGuid, deviceNickName and token taken from the query of the returned shareUrl. On error
     * nothing is shown.
     */
    private void shareDev() {
        WebApiImpl.getInstance().getShareQr(guid, devNickName, new ResponseListener<JSONObject>() {

            @Override
            public void onSuccess(JSONObject data) {
                // Keeps the segment after the first '?', up to any second '?', and
                // Utils.genMsgMapFromHttpGet turns it into the map read below.
                String url = data.getString("shareUrl").split("\\?")[1];
                HashMap<String, String> resMap = Utils.genMsgMapFromHttpGet(url);
                AlertDialog.Builder ab = new AlertDialog.Builder(JVDevAbout.this);
                ab.setMessage("需要分享的信息包括：\n*devGuid :" + resMap.get("deviceGuid")
                        + "\ndeviceNickName:" + resMap.get("deviceNickName")
                        + "\n*token:" + resMap.get("token"));
                ab.setPositiveButton("知道了", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int witch) {
                        dialog.dismiss();
                    }
                });
                ab.create().show();
            }

            @Override
            public void onError(RequestError error) {

            }
        });
    }

    /**
     * Collects a guid, a nickname and a token and passes them to addShareDevByQr; the guid is
     * upper-cased like the ADD form's. The dialog is stored in addSharedDev so the callbacks can
     * check it. The device list is not fetched again after a successful add.
     */
    private void addSharedDev() {
        AlertDialog.Builder ab = new AlertDialog.Builder(this);
        ab.setTitle("添加分享设备");
        final View view = LayoutInflater.from(this).inflate(R.layout.dialog_dev_share_add, null);
        ab.setView(view);
        ab.setPositiveButton("确定", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int witch) {
                //添加分享的设备
                String guid = ((EditText) view.findViewById(R.id.share_guid)).getText().toString().toUpperCase();
                String nickName = ((EditText) view.findViewById(R.id.share_nick)).getText().toString();
                String token = ((EditText) view.findViewById(R.id.share_token)).getText().toString();

                Log.e("webApi", "addShareDevByQr: guid = " + guid + "; nickName = " + nickName);

                WebApiImpl.getInstance().addShareDevByQr(guid, nickName, token, new ResponseListener<JSONObject>() {

                    @Override
                    public void onSuccess(JSONObject data) {
                        if (addSharedDev != null && addSharedDev.isShowing()) {
                            addSharedDev.dismiss();
                        }
                        Toast.makeText(JVDevAbout.this, "添加成功", Toast.LENGTH_SHORT).show();

                    }

                    @Override
                    public void onError(RequestError error) {
                        if (addSharedDev != null && addSharedDev.isShowing()) {
                            addSharedDev.dismiss();
                        }
                        Toast.makeText(JVDevAbout.this, "添加失败:" + error.errmsg, Toast.LENGTH_SHORT).show();
                    }
                });
                // Closes the form right after the request is sent, without waiting for the result;
                // the callbacks then only show a toast.
                dialog.dismiss();
            }
        }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        addSharedDev = ab.create();
        addSharedDev.show();
    }
}
