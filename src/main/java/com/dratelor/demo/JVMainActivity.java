/*
 * Shows a menu of six buttons, each opening another screen through one shared click listener. On
 * teardown it releases the account service singleton and ends the process. initUi inflates the
 * layout, looks up the buttons and attaches mOnClickListener, which dispatches on the clicked
 * view's id. The sixth entry reads the login flag held by AccountServiceImpl before it navigates,
 * so it depends on state set on that singleton by other screens.
 */
package com.dratelor.demo;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.tornero.idogpotty.R;
import com.dratelor.JniUtil;
import com.dratelor.account.LoginActivity;
import com.dratelor.base.BaseActivity;
import com.dratelor.device.JVDevAbout;
import com.dratelor.server.AccountServiceImpl;

/**
 * 主界面
 *
 */
public class JVMainActivity extends BaseActivity {

    /**
     * Button references are assigned only in initUi and stay null before it runs.
     */
    private Button function1Btn;
    private Button function2Btn;
    private Button function3Btn;
    private Button function4Btn;
    private Button function5Btn;
    private Button function6Btn;

    @Override
    protected void initSettings() {

    }

    @Override
    protected void initUi() {

        // The layout must be inflated before the findViewById calls below, or they would find
        // nothing to return.
        setContentView(R.layout.activity_main);

        function1Btn = (Button) findViewById(R.id.function1_btn);
        function2Btn = (Button) findViewById(R.id.function2_btn);
        function3Btn = (Button) findViewById(R.id.function3_btn);
        function4Btn = (Button) findViewById(R.id.function4_btn);
        function5Btn = (Button) findViewById(R.id.function5_btn);
        function6Btn = (Button) findViewById(R.id.function6_btn);
        // All six buttons share one listener, which tells them apart by view id instead of each
        // button having its own handler.
        function1Btn.setOnClickListener(mOnClickListener);
        function2Btn.setOnClickListener(mOnClickListener);
        function3Btn.setOnClickListener(mOnClickListener);
        function4Btn.setOnClickListener(mOnClickListener);
        function5Btn.setOnClickListener(mOnClickListener);
        function6Btn.setOnClickListener(mOnClickListener);
    }

    @Override
    protected void saveSettings() {

    }

    @Override
    protected void freeMe() {

        // The account service is released first, while the process is still alive to free its
        // resources.
        AccountServiceImpl.getInstance().release();
        
        // Ends the whole process, not only this activity.
        System.exit(0);

        JniUtil.stopSearchLan();
    }

    View.OnClickListener mOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // One Intent is created per click; each branch only sets its target class before
            // starting it.
            Intent intent = new Intent();
            switch (v.getId()) {
            case R.id.function1_btn:
                intent.setClass(JVMainActivity.this, JVFunction1Activity.class);
                
                startActivity(intent);
                break;
            case R.id.function2_btn:
                intent.setClass(JVMainActivity.this, JVFunction2Activity.class);
                
                startActivity(intent);
                break;
            case R.id.function3_btn:
                intent.setClass(JVMainActivity.this, JVFunction3Activity.class);
                
                startActivity(intent);
                break;
            case R.id.function4_btn:
                intent.setClass(JVMainActivity.this, JVFunction4Activity.class);
                
                startActivity(intent);
                break;
            case R.id.function5_btn:
                intent.setClass(JVMainActivity.this, LoginActivity.class);
                
                startActivity(intent);
                break;
            case R.id.function6_btn:
            	
            	// Opens the device page only while the account service reports a logged-in user;
            	// otherwise a long toast asks the user to log in first and nothing is started.
            	if(!AccountServiceImpl.getInstance().isLogin) {
            		Toast.makeText(JVMainActivity.this, "请先登录一个账号", Toast.LENGTH_LONG).show();
            	} else {
            		intent.setClass(JVMainActivity.this, JVDevAbout.class);	
                    startActivity(intent); 
            	}
            	
                break;
            // Clicks from any other view do nothing.
            default:
                break;
            }
        }
    };

    @Override
    public void onNotify(int mainAction, int subAction, int param, Object object) {

    }

    @Override
    public void onHandler(int what, int arg1, int arg2, Object obj) {

    }
}
