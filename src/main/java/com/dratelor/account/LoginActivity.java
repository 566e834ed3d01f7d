/*
 * A login screen whose three buttons drive the account service singleton: log in with the typed
 * user and password, log out, or release the service. Login and logout first check the singleton's
 * isLogin flag and show a toast instead when the request does not fit the current state. The login
 * call runs on a separately started thread, and its listener reports the result by toast and log.
 * The base-class lifecycle hooks are left empty, and both notification callbacks only log the
 * message code.
 */
package com.dratelor.account;

import android.app.ProgressDialog;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.tornero.idogpotty.R;
import com.dratelor.base.BaseActivity;
import com.dratelor.server.AccountServiceImpl;
import com.dratelor.server.exception.RequestError;
import com.dratelor.server.listener.ResponseListener;

public class LoginActivity extends BaseActivity implements View.OnClickListener {
    private Button mLogin;
    private Button mLogout;
    private Button mTerm;
    private EditText etUser;
    private EditText etPwd;
    private ProgressDialog pd;
    @Override
    protected void initSettings() {

    }

    @Override
    protected void initUi() {
        // The layout must be set before the findViewById lookups below, or they would return null
        // and the listener registration would fail.
        setContentView(R.layout.activity_account_login);
        etUser = (EditText) findViewById(R.id.login_user);
        etPwd = (EditText) findViewById(R.id.login_pwd);
        mLogin = (Button) findViewById(R.id.login_login);
        mLogout = (Button) findViewById(R.id.login_logout);
        mTerm = (Button) findViewById(R.id.login_term);
        // One listener, this activity, serves all three buttons, and onClick tells them apart by
        // view id.
        mLogin.setOnClickListener(this);
        mLogout.setOnClickListener(this);
        mTerm.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.login_login:
                // The isLogin check returns early, so no login thread is started while the service
                // already counts as logged in.
                if(AccountServiceImpl.getInstance().isLogin){
                    Toast.makeText(this, "已经登录", Toast.LENGTH_LONG).show();
                    return;
                }

                // Both fields are read on the click thread before the new thread starts, and they
                // are final so the anonymous Runnable can capture them.
                final String user = etUser.getText().toString();
                final String pwd = etPwd.getText().toString();
                // The service login call runs on a newly started thread, not on the thread that
                // handles the click.
                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        AccountServiceImpl.getInstance().login(user, pwd, new ResponseListener() {
                            @Override
                            public void onSuccess(Object t) {
                                Toast.makeText(LoginActivity.this, "登录成功", Toast.LENGTH_LONG).show();
                                Log.e("webApi", "doLogin: onSuccess = " + t);
                            }

                            @Override
                            public void onError(final RequestError error) {
                                Toast.makeText(LoginActivity.this, "登录失败：" + error.errmsg, Toast.LENGTH_LONG).show();
                                Log.e("webApi", "doLogin: onError = " + error.errmsg);
                            }
                        });
                    }
                });
                t.start();
                break;
            case R.id.login_logout:
                // Logout is only reached when isLogin is true; otherwise the click just shows a
                // toast.
                if(!AccountServiceImpl.getInstance().isLogin){
                    Toast.makeText(this, "请先登录", Toast.LENGTH_LONG).show();
                    return;
                }
                AccountServiceImpl.getInstance().logout();
                break;
            case R.id.login_term:
                // Release is called whatever the login state, and nothing on this screen sets the
                // service up again afterwards.
                AccountServiceImpl.getInstance().release();
                Toast.makeText(this, "释放资源后账号库将不可用，重启程序后恢复", Toast.LENGTH_LONG).show();
                break;
        }
    }


    @Override
    protected void saveSettings() {

    }

    @Override
    protected void freeMe() {

    }

    @Override
    public void onNotify(int what, int arg1, int arg2, Object obj) {
        Log.e(getLocalClassName(), "onNotify: what = " + what);
    }

    @Override
    public void onHandler(int what, int arg1, int arg2, Object obj) {
        // The log label reads onNotify here too, so handler messages and notifications look the
        // same in the log.
        Log.e(getLocalClassName(), "onNotify: what = " + what);
    }
}
