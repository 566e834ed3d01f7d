/*
 * Shows one device's live video stream on a SurfaceView and drives it through JniUtil and Jni:
 * connecting the channel, taking snapshots, recording, listening, talking and switching stream
 * quality. The device is built from launch extras in initSettings, and creating the surface starts
 * the connection. Channel callbacks come in through onNotify as message codes and are handled in
 * onHandler, which updates the shared Channel flags (connected, paused, connecting, voice calling)
 * that the button handlers then read. Serial commands for cleaning and binding go out through
 * sendCMD(byte[]), and their replies come back as RxBus DataBeanEvents. A server call also checks
 * the binding and closes the page if the device is not bound.
 */
package com.tornero.idogpotty.activities.devicepages;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.SoundPool;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.tornero.idogpotty.R;
import com.tornero.idogpotty.event.DataBeanEvent;
import com.tornero.idogpotty.http.Http;
import com.tornero.idogpotty.utils.ComDataHelper;
import com.tornero.idogpotty.utils.PreferenceUtil;
import com.tornero.idogpotty.utils.QMUIDisplayHelper;
import com.tornero.idogpotty.utils.ToastUtil;
import com.tornero.idogpotty.widget.CustomDialog;
import com.dratelor.Jni;
import com.dratelor.JniUtil;
import com.dratelor.base.BaseActivity;
import com.dratelor.base.MainApplication;
import com.dratelor.bean.Channel;
import com.dratelor.bean.Device;
import com.xiaowei.core.rx.RxBus;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Activity for a single device channel; it also acts as the TransformDataWithDevice target, so
 * device serial data arrives in uartCallback and outgoing commands leave through sendCMD.
 */
public class ControlPage extends BaseActivity implements View.OnClickListener,
		TransformDataWithDevice {

	/**
	 * Set to this page in initUi and cleared in freeMe.
	 */
	public Context context = null;
	/**
	 * Holds the snapshot sound loaded in initSettings; freeMe releases it.
	 */
	private SoundPool soundPool;

	/** 主控制面板 */
	private LinearLayout container;// 内容主布局
	private LinearLayout ll_title;// 标题布局
	private FrameLayout playView;// 播放器父布局
	protected SurfaceView playSurface = null; // 播放窗口
	protected SurfaceHolder surfaceHolder;
	private TextView linkState; // 链接状态
	private TextView tvDevSort;// 设备种类

	/** 底部操作布局 */
	private ImageButton full_screen, ibSet;// 全屏设置
	private ImageButton photo, video, sound, speak, file;// 每个操作按钮
	private TextView sendingBtn;// 讲话的文本
	private Button clean;// 清理

	/** 数据接收 */
	// 设备
	protected Device device;
	// 通道
	protected Channel channel;
	// 通道号
	protected int channelIndex;

	/**
	 * Passed as the second argument of JniUtil.startRecord each time recording starts; nothing on
	 * this page sets it to true.
	 */
	boolean isTwoRecord = false; // 是否双倍录像
	private String devNum;// 我的设备ID
	/**
	 * Extra "isAdmin"; only the value 1 lets bind() send the bind command.
	 */
	private int isAdmin;// 是否是由绑定者过来的控制界面
	private int alarmCount;// 报警信息数字
	/**
	 * isCleaning blocks the clean button from being enabled when the device comes online, and the
	 * MSG_CLEAN events keep it up to date.
	 */
	protected boolean isApConnect, isCleaning;

	private Toolbar toolbar;
	private ImageButton reConnect;
	private boolean isLandScape;
	/**
	 * prePlayViewHeight is saved just before going landscape so that portrait layout can restore
	 * it; prePlaySurfaceWidth is the portrait surface width used for the 16:9 height.
	 */
	private int prePlayViewHeight, prePlaySurfaceWidth;
	/**
	 * The bind-info request subscription; freeMe unsubscribes it if it is still active.
	 */
	private Subscription mSubscription;

	@Override
	protected void initSettings() {
		// Every device setting comes from the launching Intent; missing boolean and int extras
		// fall back to false and 0.
		isAdmin = getIntent().getIntExtra("isAdmin", 0);
		isApConnect = getIntent().getBooleanExtra("isApConnect", false);
		isCleaning = getIntent().getBooleanExtra("isCleaning", false);
		alarmCount = getIntent().getIntExtra("alarmCount", 0);
		String ip = getIntent().getStringExtra("ip");
		// "port", "devChannelCount" and "connectChannel" must be numeric strings; a missing or
		// non-numeric extra makes Integer.parseInt throw, and the page fails to start.
		int port = Integer.parseInt(getIntent().getStringExtra("port"));
		devNum = getIntent().getStringExtra("devNum");
		String devUser = getIntent().getStringExtra("devUser");
		String devPwd = getIntent().getStringExtra("devPwd");
		int devChannelCount = Integer.parseInt(getIntent().getStringExtra(
				"devChannelCount"));
		int connectChannel = Integer.parseInt(getIntent().getStringExtra(
				"connectChannel"));

		String group = "";
		int num = -1;
		// An empty or null devNum leaves group "" and num -1. Otherwise the letters form the group
		// and the digits form the number: for example "AB123" gives group "AB" and num 123.
		if (devNum != null && !devNum.equalsIgnoreCase("")) {
			group = getGroup(devNum);
			num = getYST(devNum);
		}
		device = new Device(ip, port, group, num, devUser, devPwd, false,
				devChannelCount);
		// connectChannel is 1-based, so "1" picks list entry 0. A value of 0 or one above
		// devChannelCount is out of range and throws.
		channel = device.getChannelList().get(connectChannel - 1);
		channelIndex = channel.getIndex();

		// 音效相关初始化
		soundPool = new SoundPool(10, AudioManager.STREAM_SYSTEM, 5);
		// The photo sample is loaded once here; playAlertSound later plays it by sound ID 1.
		soundPool.load(this, R.raw.photo, 1);
	}

	@Override
	protected void initUi() {
		setContentView(R.layout.page_control_page);
		toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		setTitle("");
		TextView titleView = findViewById(R.id.title);
		titleView.setText(R.string.page_dev_control);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		context = this;

		/****************** 主控制面板 ******************/
		container = (LinearLayout) findViewById(R.id.content);
		ll_title = (LinearLayout) findViewById(R.id.ll_title);
		playView = (FrameLayout) findViewById(R.id.playView);
		clean = findViewById(R.id.move);

		/****************** 底部操作布局 ******************/
		photo = (ImageButton) findViewById(R.id.ib_photo);
		video = (ImageButton) findViewById(R.id.ib_video);
		sound = (ImageButton) findViewById(R.id.ib_sound);
		speak = (ImageButton) findViewById(R.id.ib_speak);
		file = (ImageButton) findViewById(R.id.ib_file);

		/****************** 播放器布局 ******************/
		playSurface = (SurfaceView) findViewById(R.id.playSurface); // 播放窗口
		linkState = (TextView) findViewById(R.id.linkstate); // 链接状态
		tvDevSort = (TextView) findViewById(R.id.tv_dev_sort);
		full_screen = findViewById(R.id.ib_scale_screen);
		ibSet = findViewById(R.id.ib_set);
		reConnect = findViewById(R.id.reConnect);

		/****************** 单向通话 ******************/
		sendingBtn = (TextView) findViewById(R.id.sending);
		// Single-direction talk works as press-and-hold: the long click starts sending audio, and
		// the touch listener stops it on release.
		sendingBtn.setOnTouchListener(callOnTouchListener);
		sendingBtn.setOnLongClickListener(callOnLongClickListener);

		// 默认情况下清理按钮是禁用的
		clean.setEnabled(false);
		clean.setAlpha(0.5f);
		if (isCleaning) {
			clean.setText(R.string.device_cleaning);
		}
		// The clean button stays disabled and half-transparent until handling of status code 161
		// with arg2 1 enables it.
		clean.setOnClickListener(this);

		photo.setOnClickListener(this);
		video.setOnClickListener(this);
		sound.setOnClickListener(this);
		speak.setOnClickListener(this);
		file.setOnClickListener(this);
		reConnect.setOnClickListener(this);
		full_screen.setOnClickListener(this);
		ibSet.setOnClickListener(this);

		linkState.setTextColor(0xff00ff00); // 设置连接状态的颜色
		tvDevSort.setText("I-Dogpotty-" + devNum);// 判断设备种类并展示设备id
		surfaceHolder = playSurface.getHolder();
		// Connecting is tied to the surface lifecycle: each time the surface is created, connect()
		// runs with the new holder so the video has a valid Surface to draw on.
		surfaceHolder.addCallback(new SurfaceHolder.Callback() {
			@Override
			public void surfaceChanged(SurfaceHolder holder, int format,
					int width, int height) {

			}

			@Override
			public void surfaceCreated(SurfaceHolder holder) {
				linkState.setVisibility(View.VISIBLE);
				linkState.setText(R.string.connecting); // 状态提示
				connect(holder);
			}

			@Override
			public void surfaceDestroyed(SurfaceHolder holder) {

			}
		});

		// Posting delays the measurement until the view has been laid out; before that
		// getMeasuredWidth would give 0 and the surface would get height 0.
		playSurface.post(new Runnable() {
			@Override
			public void run() {
				prePlaySurfaceWidth = playSurface.getMeasuredWidth();
				reLayoutPlaySurfaceView();
			}
		});

		// Runs once per launch. If the server reports the device as not bound, the page closes
		// itself (see onNext below).
		selectBindInfo();

	}

	@Override
	protected void onResume() {
		// Each time the page comes back to the foreground, it registers itself with the
		// application as the current notifier.
		super.onResume();
		((MainApplication) getApplication()).setCurrentNotifyer(this);
	}

	/**
	 * 刷新PlaySurfaceView
	 *
	 */
	private void reLayoutPlaySurfaceView() {
		// Fits the surface to 16:9 at the saved portrait width: a width of 1080 gives (int)(1080 /
		// 1.777…) = 607 pixels of height, centred in the black playView.
		float ratio = 16f / 9;
		playView.setBackgroundColor(Color.BLACK);
		int newHeight = (int) (prePlaySurfaceWidth / ratio);
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) playSurface
				.getLayoutParams();
		params.gravity = Gravity.CENTER;
		params.height = newHeight;
		params.width = prePlaySurfaceWidth;
		playSurface.setLayoutParams(params);
	}

	/**
	 * 连接设备
	 *
	 * @param holder
	 */
	private void connect(SurfaceHolder holder) {
		// There are three cases. A channel that is not connected gets a fresh connection with a
		// progress dialog. A channel that is connected but paused is resumed on the new surface. A
		// channel that is connected and playing is left alone.
		if (!channel.isConnected()) {

			// 当前通道不在连接状态
			if (channel != null) {
				// 设置当前通道正在连接
				channel.setConnecting(true);
				// 开启进度条
				showProgress(getString(R.string.connecting), true);
				// 进行通道连接
				JniUtil.connectDevice(channel, holder.getSurface(), "",
						isApConnect);
			}
		} else if (channel.isConnected() && channel.isPaused()) {
			// The status text is hidden only when both resumeVideo and resumeSurface return true.
			// The paused flag is cleared either way.
			boolean result = JniUtil.resumeVideo(channelIndex,
					holder.getSurface());// 当设备正常连接且暂停播放，调用资源播放
			channel.setPaused(false);
			if (result) {
				boolean resumeRes = JniUtil.resumeSurface(channelIndex,
						holder.getSurface());
				if (resumeRes) {
					linkState.setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * 视频通道回调消息
	 *
	 * @param what
	 * @param arg1
	 * @param arg2
	 * @param obj
	 */
	@Override
	public void onNotify(int what, int arg1, int arg2, Object obj) {
		// Does no work itself; it passes the four callback values unchanged as a message to the
		// inherited handler.
		handler.sendMessage(handler.obtainMessage(what, arg1, arg2, obj));
	}

	@Override
	public void onHandler(int what, int arg1, int arg2, Object obj) {

		Log.i("onHandler", "onHandler:  what= " + what + " arg1: " + arg1 + " arg2: "
				+ arg2 + " obj: " + obj);

		// Top-level codes: 161 is connection status, 162 is device info, 164 is voice-call state,
		// 165 is device data, and 169 marks the channel as playing. Any other code is only logged.
		switch (what) {
		case 161: { // 设备状态回调消息

			// Any status clears the connecting flag and closes the progress dialog. The reconnect
			// button is hidden only for arg2 1 (online) and shown for every other status.
			reConnect.setVisibility(arg2 == 1 ? View.INVISIBLE : View.VISIBLE);// 刷新控制界面下的重新连接按钮
			channel.setConnecting(false);// 将连接状态置为未连接
			channel.setConnecting(false);
			dismissProgress();
			switch (arg2) {
			case 1:
				// 状态回调"设备在线"
				linkState.setText(R.string.connect_ok);
				channel.setConnected(true);// 设备在线并连接成功
				// The clean button is enabled only if the device is not already cleaning, so a
				// launch with isCleaning true keeps it greyed out.
				if (!isCleaning) {
					clean.setEnabled(true);
					clean.setAlpha(1f);
				}
				// The preview snapshot is posted 500 ms after going online, and screenShot waits
				// another 500 ms, so the frame is grabbed about one second after the status
				// arrives.
				photo.postDelayed(new Runnable() {
					@Override
					public void run() {
						screenShot(devNum);
					}
				}, 500);
				// Runs after every successful connection; bind() decides whether a bind command is
				// still needed.
				bind();
				break;
			// arg2 values 2 and 4 to 8 are all handled the same way: the failure text is shown and
			// the channel is marked not connected and paused, so a later connect() through
			// reConnect starts a fresh connection. Codes 3 and 0 change only the button and
			// dialog.
			case 2:
				// 状态回调"设备连接失败"
				linkState.setText(R.string.device_connect_failed);
				channel.setConnected(false);// 当前通道为“连接但失败”
				channel.setPaused(true); // 当前通道为“暂停状态”
				break;
			case 4:
				linkState.setText(R.string.device_connect_failed);
				channel.setConnected(false);
				channel.setPaused(true);
				break;
			case 5:
				linkState.setText(R.string.device_connect_failed);
				channel.setConnected(false);
				channel.setPaused(true);
				break;
			case 6:
				linkState.setText(R.string.device_connect_failed);
				channel.setConnected(false);
				channel.setPaused(true);
				break;
			case 7:
				linkState.setText(R.string.device_connect_failed);
				channel.setConnected(false);
				channel.setPaused(true);
				break;
			case 8:
				linkState.setText(R.string.device_connect_failed);
				channel.setConnected(false);
				channel.setPaused(true);
				break;

			default:
				break;
			}
			break;
		}

		case 162: { // 设备信息回调
			linkState.setText(R.string.o_ok);
			// obj must be a JSON string. Its device_type and is_jfh are stored on the parent
			// Device, and parsing fails with an exception if obj is null or not JSON.
			JSONObject jobj = JSON.parseObject(obj.toString());
			int type = jobj.getIntValue("device_type");
			channel.getParent().setDeviceType(type);
			channel.getParent().setJFH(jobj.getBoolean("is_jfh"));
			if (8 == jobj.getIntValue("audio_bit") && 1 == type) {
			}
			// Only device type 4 gets a text-chat request, using the channel number passed in
			// arg1.
			if (type == 4) {
				JniUtil.requestTextChat(arg1);
			}
			break;
		}

		case 164: {// 监听到双向通话的状态

			// Code 66 means the call has started. In single mode, audio keeps flowing only if the
			// user is already holding the talk button; otherwise sending is stopped until the next
			// long press. In two-way mode, recording and playback start together.
			switch (arg2) { // arg2数据:
			case 66:// 监听到开始通话
				if (channel.isSingleVoice()) {// 如果是单向发送语音
					sendingBtn.setVisibility(View.VISIBLE);// 显示语音text准备
					if (longClicking) {
						ToastUtil
						.showShortToastByString(ControlPage.this, "您现在可以说话了");
					} else {// 未准备
						JniUtil.stopRecordSendAudio(channelIndex);
					}
				} else {
					JniUtil.startRecordSendAudio(channelIndex);// 向设备端发送录音数据
					JniUtil.resumeAudio(channelIndex);// 音频继续播放
				}
				channel.setVoiceCalling(true);// 正在说话
				break;
			case 67:// 监听语音通讯暂停
				// The hint toast appears only when a pause arrives while no call was marked
				// active.
				if (!channel.isVoiceCalling()) {
					ToastUtil.showShortToastByString(ControlPage.this,
							getString(R.string.hint_voice_calling));
				}
				channel.setVoiceCalling(false);// 关闭语音完成
				break;
			default:
				break;
			}
			break;
		}

		case 165: {
			switch (arg2) {
			case 81: {
				// Each device reply is JSON with a "flag". Any parse or number error in this block
				// is caught and printed, so a bad reply is dropped and does not crash the page.
				String s1 = obj.toString();
				try {
					JSONObject dataObj = JSON.parseObject(s1);
					switch (dataObj.getIntValue("flag")) {
					case 0:
						int extendType = dataObj.getIntValue("extend_type");
						// Only replies whose extend_type equals EX_COMTRANS_RESV are passed on as
						// serial data.
						if (extendType == EX_COMTRANS_RESV) {
							uartCallback(dataObj);
						}
						break;

					case 3:
						String msg1 = dataObj.getString("msg");
						// The msg is turned into a key-value map. A missing key gives null, and
						// Integer.parseInt(null) throws into the catch, so none of the later
						// fields in this case get set. Only MobileQuality is used here, as the
						// channel's stream index, which changeStream reads.
						HashMap<String, String> streamMap = JniUtil
								.genMsgMap(msg1);
						int mobileQuality = Integer.parseInt(streamMap
								.get("MobileQuality"));
						bSntp = Integer.parseInt(streamMap.get("bSntp"));
						recFileLength = Integer.parseInt(streamMap
								.get("RecFileLength"));
						bRecEnable = Integer.parseInt(streamMap.get("bRecEnable"));
						pushSwitch = Integer
								.parseInt(streamMap.get("bAlarmEnable"));
						alarmSwitch = Integer.parseInt(streamMap.get("bMDEnable"));
						sensity = Integer.parseInt(streamMap.get("nMDSensitivity"));
						channel.setStreamIndex(mobileQuality);
						break;

					case 7:
						Log.e("EX_FILE_IN_SDCARD", obj.toString());
						break;

					case 9:
						// The SD-card answer: disk_exist 1 shows the has-card toast, and any other
						// number shows the no-card toast.
						String msg = dataObj.getString("msg");
						HashMap<String, String> sdCardMap = JniUtil.genMsgMap(msg);

						int diskExist = Integer.parseInt(sdCardMap.get("disk_exist"));// sd存在状态：0=sd不存在
																						// 1=有sd
						if (1 == diskExist) {
							ToastUtil.showShortToastByString(ControlPage.this,
									getString(R.string.has_sd_card));
						} else {
							ToastUtil.showShortToastByString(ControlPage.this,
									getString(R.string.no_sd_card));
						}
						break;

					default:
						break;
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			}

			case 82:
				// Code 82 answers by asking for stream data on the channel given in arg1.
				JniUtil.requestStreamData(arg1);
				break;

			default:
				break;
			}
			break;
		}

		case 169:
			// Code 169 puts the channel into the playing state by setting connected true and
			// paused and connecting false, and it hides the status text.
			linkState.setVisibility(View.GONE);
			channel.setConnected(true);
			channel.setPaused(false);
			channel.setConnecting(false);
			break;

		default:
			break;
		}

	}

	/**
	 * 绑定设备
	 */
	private void bind() {
		// The bind command is sent at most once per device on this phone: it waits until the
		// MSG_BIND reply stores true under devNum. The 1 s delay is counted from the moment the
		// device comes online.
		if (isAdmin == 1) {// 设备管理者
			boolean isBind = PreferenceUtil.getInstance().getBooleanShareData(
					devNum);
			if (!isBind) {
				clean.postDelayed(new Runnable() {
					@Override
					public void run() {
						sendCMD(ComDataHelper.getInstance()
								.buildBingStateCMD(1));
					}
				}, 1000);
			}
		}
	}

	@Override
	public void uartCallback(JSONObject dataObj) {
		// The same serial message is offered to both the clean parser and the bind parser of
		// ComDataHelper. The results come back as MSG_CLEAN or MSG_BIND events.
		String msg = dataObj.getString("msg");
		ComDataHelper.getInstance().getCleanCallback(msg);
		ComDataHelper.getInstance().getBindCallback(msg);
	}

	@Override
	public void onSubscriptionEventReceived(DataBeanEvent event) {
		super.onSubscriptionEventReceived(event);
		// These are RxBus events built from the serial replies forwarded by uartCallback.
		switch (event.getMsgType()) {
		case ComDataHelper.MSG_CLEAN:// 串口数据回调
			// Any clean reply cancels the 5-second timeout toast that was posted when the clean
			// button was pressed.
			handler.removeCallbacks(mRunnable);
			int[] data = event.getMsgData();
			// data[1] holds the clean state. 0 means the device is cleaning, so the button is
			// locked. 1 means done: a dialog is shown, the button is unlocked, and a status-update
			// broadcast is sent. 2 means pads must be added. Other values only cancel the timeout.
			if (data[1] == 0) {// 清理中
				clean.setText(R.string.device_cleaning);
				clean.setEnabled(false);
				clean.setAlpha(0.5f);
				isCleaning = true;
			}
			if (data[1] == 1) {// 清理完毕
				new CustomDialog(this)
						.setContentText(
								getResources().getString(R.string.device_cleaned))
						.setConfirmText(android.R.string.ok).show();
				clean.setText(R.string.device_clean);
				clean.setEnabled(true);
				clean.setAlpha(1f);
				isCleaning = false;
				sendBroadcast(new Intent("action_update_clean_status"));
			}
			if (data[1] == 2) {// 请添加尿布垫
				new CustomDialog(this).setContentText(
						getString(R.string.please_add_diapers_to_device))
						.setConfirmText(android.R.string.ok).show();
			}
			break;
		case ComDataHelper.MSG_BIND: {
			// Marks devNum as bound on this phone, so later connections skip the bind command in
			// bind().
			PreferenceUtil.getInstance().putBooleanShareData(devNum, true);
			break;
		}

		}
	}

	/**
	 * True while the talk button is held down. The code 164/66 handler reads it to decide whether
	 * sent audio keeps flowing.
	 */
	private boolean longClicking = false; // 是否正在发送语音，用于提示
	// 长按说话
	View.OnTouchListener callOnTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Only single-voice mode reacts here. When the finger is lifted or the touch is
			// cancelled, sending stops, listening resumes and the button text is reset.
			if (channel.isSingleVoice()) {
				if (event.getAction() == MotionEvent.ACTION_UP
						|| event.getAction() == MotionEvent.ACTION_HOVER_MOVE
						|| event.getAction() == MotionEvent.ACTION_CANCEL) {

					longClicking = false;
					JniUtil.startAudioMonitor(channelIndex);
					sendingBtn.setText(R.string.press_to_talk);
					JniUtil.stopRecordSendAudio(channelIndex);
				}
			}

			// Returns false so the view still sees the touch and can detect the long press.
			return false;
		}
	};

	// 按住说话 和松开说话
	View.OnLongClickListener callOnLongClickListener = new View.OnLongClickListener() {
		@Override
		public boolean onLongClick(View v) {

			// A long press in single-voice mode mutes playback and starts sending microphone audio
			// until onTouch sees the release.
			if (channel.isSingleVoice()) {
				longClicking = true;
				JniUtil.stopAudioMonitor(channelIndex);
				sendingBtn.setText(R.string.lose_to_stop);
				JniUtil.startRecordSendAudio(channelIndex);
			}

			// Returns true so that no click is also fired after the long press.
			return true;
		}
	};

	@Override
	protected void onPause() {
		// The channel is disconnected each time the page leaves the foreground.
		JniUtil.disconnectChannel(channelIndex);
		super.onPause();
	}

	private Runnable mRunnable = new Runnable() {
		@Override
		public void run() {
			ToastUtil.showShortToast(ControlPage.this, R.string.connfailed_timeout);
		}
	};

	@Override
	protected void onStop() {
		super.onStop();
		video.setImageResource(R.mipmap.ic_video);// 录像键显示的灯为关闭的话图侧显示为关
		// The page finishes whenever it stops, so leaving it ends the activity and the next visit
		// starts a new connection.
		finish();
	}

	@Override
	protected void freeMe() {
		// Cleanup on the way out: the sound pool is released and the bind-info request is
		// cancelled if it is still running.
		context = null;
		soundPool.release();
		if (mSubscription != null && !mSubscription.isUnsubscribed()) {
			mSubscription.unsubscribe();
		}
	}

	/**
	 * 抓拍轻提示音效
	 *
	 */
	private void playAlertSound() {
		// Plays sound ID 1 at full volume on both channels, with no loop and at normal rate.
		soundPool.play(1, 1, 1, 0, 0, 1);
	}

	/**
	 * 抓拍
	 *
	 */
	private void capture() {
		// Without storage permission it only asks for the permission; the user must press the
		// button again after granting it. With permission, JniUtil.capture's result chooses the
		// sound and toast.
		int storage_permission = ActivityCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (storage_permission != PackageManager.PERMISSION_GRANTED) {
			ToastUtil.showLongToastByString(this, "需要存储权限");
			ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					1);
		} else {
			if (JniUtil.capture(channelIndex)) {
				playAlertSound();
				ToastUtil.showShortToastByString(this, "抓拍成功");// 抓拍时捕获有无这一幀
			} else {
				ToastUtil.showShortToastByString(this, "抓拍失败");
			}
		}
	}

	/**
	 * 录像
	 *
	 */
	private void record() {
		// Works as a toggle driven by the native recording state, not by a flag on this page; the
		// button icon follows whichever way it switches.
		boolean isRecording = JniUtil.checkRecord(channelIndex);// 判断是否正在录制视频
		if (isRecording) {
			JniUtil.stopRecord(channelIndex);// 停止录像
			video.setImageResource(R.mipmap.ic_video);// 录像键显示的灯为关闭
			ToastUtil.showShortToastByString(this, "停止录像");
		} else {
			// 开始录像
			JniUtil.startRecord(channelIndex, isTwoRecord);
			video.setImageResource(R.mipmap.ic_video_en);
			ToastUtil.showShortToastByString(this, "开始录像");

		}
	}

	/**
	 * 声音
	 *
	 */
	private void sound() {
		// Toggles listening based on the native playback state and switches the icon to match.
		boolean isPlaying = JniUtil.isPlayAudio(channelIndex);
		if (isPlaying) {
			JniUtil.stopAudioMonitor(channelIndex);
			sound.setImageResource(R.mipmap.ic_sound_off);
		} else {
			JniUtil.startAudioMonitor(channelIndex);
			sound.setImageResource(R.mipmap.ic_sound_on);
		}
	}

	/**
	 * 单向通话
	 */
	private void singleCall() {
		// 该按钮为单向设置，需要去说的时候再去启动按钮
		channel.setSingleVoice(true);
		// Switches the channel into single-voice mode, then toggles the call according to the
		// channel's voice-calling flag. The flag itself is updated only when the 164 callbacks
		// arrive.
		boolean isVoiceCalling = channel.isVoiceCalling();// 判断是否正在打开对讲
		if (isVoiceCalling) {
			speak.setImageResource(R.mipmap.ic_speak_off);
			sendingBtn.setVisibility(View.GONE);
			JniUtil.stopVoiceCall(channelIndex);
			JniUtil.stopAudioMonitor(channelIndex);
		} else {
			speak.setImageResource(R.mipmap.ic_speak_on);
			JniUtil.startVoiceCall(channelIndex, false);
			JniUtil.startAudioMonitor(channelIndex);
		}
	}

	// 停止单向语音
	private void stopVoiceCall(){
		// The same as the stop branch of singleCall, and it does nothing if no call is marked
		// active.
		channel.setSingleVoice(true);
		boolean isVoiceCalling = channel.isVoiceCalling();
		if (isVoiceCalling) {
			speak.setImageResource(R.mipmap.ic_speak_off);
			sendingBtn.setVisibility(View.GONE);
			JniUtil.stopVoiceCall(channelIndex);
			JniUtil.stopAudioMonitor(channelIndex);
		}
	}

	/**
	 * 仅使用单向通话
	 *
	 * @param isOpen
	 */
	private void speak(boolean isOpen) {
		// Outside single-voice mode this does nothing. true swaps listening for sending, and false
		// swaps back.
		if (channel.isSingleVoice()) {
			if (isOpen) {
				JniUtil.stopAudioMonitor(channelIndex);
				JniUtil.startRecordSendAudio(channelIndex);
			} else {
				JniUtil.startAudioMonitor(channelIndex);
				JniUtil.stopRecordSendAudio(channelIndex);
			}
		}
	}

	/**
	 * 视频截屏
	 *
	 * @param ystid
	 */
	private void screenShot(final String ystid) {
		// Saves a frame as <external cache dir>/<ystid>.jpg after a 500 ms delay. If no external
		// cache dir is available, nothing is saved.
		final File cacheDir = getExternalCacheDir();
		if (cacheDir != null) {
			playSurface.postDelayed(new Runnable() {
				@Override
				public void run() {
					Jni.screenshot(
							channelIndex,
							cacheDir.getPath() + File.separator + ystid
									+ ".jpg", 100);
				}
			}, 500);

		}
	}

	/**
	 * 双向通话
	 */
	private void doubleCall() {
		// Two-way talk needs microphone permission. Without it the method only asks for it; with
		// it, the call is toggled with the two-way flag set to true and listening on.
		int recod_permission = ActivityCompat.checkSelfPermission(this,
				Manifest.permission.RECORD_AUDIO);
		if (recod_permission != PackageManager.PERMISSION_GRANTED) {
			ToastUtil.showLongToastByString(this, "需要麦克风权限");
			ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.RECORD_AUDIO}, 1);
		} else {
			channel.setSingleVoice(false);// 关闭的单向通话
			boolean isVoiceCalling = channel.isVoiceCalling();
			if (isVoiceCalling) {
				JniUtil.stopVoiceCall(channelIndex);
				JniUtil.stopAudioMonitor(channelIndex);
			} else {
				JniUtil.startVoiceCall(channelIndex, true);
				JniUtil.startAudioMonitor(channelIndex);
			}
		}
	}


	/**
	 * 调整视频方向
	 *
	 * @param degree
	 */
	private void changeOrientation(int degree) {
		// Sends the text "rotate=<degree>;" to the channel. For example, degree 90 sends
		// "rotate=90;".
		Jni.sendString(channelIndex,
				(byte) 81, false,
				0, 3,
				String.format(Locale.getDefault(), "rotate=%d;", degree));
	}

	private void changeRate() {
		// Sends "uartbaut=38400;" only when the channel exists and is not connected.
		if (null != channel) {
			if (!channel.isConnected()) {
				Jni.sendString(
						channel.getIndex(),
						(byte) 81,
						true, RC_EX_COMTRANS,
						42,
						String.format(Locale.getDefault(), "uartbaut=%d;",
								38400));
			}
		}
	}

	/**
	 * 切换不同的分辨率
	 */
	private int changeIndex = 3;// 默认流畅模式

	private void changeStream() {

		// Starts from the stream index the device reported. Indexes 1 to 3 map to list rows 0 to
		// 2.
		changeIndex = channel.getStreamIndex();
		ListView listView = new ListView(this);
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		listView.setAdapter(new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_single_choice, new String[]{
				"高清", "标清", "流畅"}));
		// An index of 0, meaning the device has not reported one yet, is treated as 3, the last
		// row.
		if (changeIndex == 0) {
			changeIndex = 3;
		}
		// For example, a stream index of 2 checks row 1.
		listView.setItemChecked(changeIndex - 1, true);
		final PopupWindow popup = new PopupWindow(listView,
				QMUIDisplayHelper.dpToPx(240), ViewGroup.LayoutParams.WRAP_CONTENT);
		popup.setBackgroundDrawable(ResourcesCompat.getDrawable(getResources(),
				R.drawable.shape_dialog_redius_bg, null));
		popup.setOutsideTouchable(true);
		popup.setFocusable(true);
		popup.showAtLocation(container, Gravity.CENTER, 0, 0);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			String msg = "";

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
									int position, long id) {
				switch (position) {
				case 0:
					changeIndex = 1;
					msg = "切换到高清";
					break;
				case 1:
					changeIndex = 2;
					msg = "切换到标清";
					break;
				case 2:
					changeIndex = 3;
					msg = "切换到流畅";
					break;
				}
				// Row 0 maps to index 1, row 1 to 2 and row 2 to 3. The toast appears only when
				// JniUtil.changeStream succeeds, but the popup closes either way.
				boolean isSuccess = JniUtil.changeStream(channelIndex, changeIndex);
				if (isSuccess) {
					ToastUtil.showShortToastByString(ControlPage.this, msg);
				}
				popup.dismiss();
			}
		});
	}

	/**
	 * These are filled from the flag-3 reply in onHandler.
	 */
	private int bSntp = 0, recFileLength = 0, bRecEnable = 0, pushSwitch = 0,
			alarmSwitch = 0, sensity = 0;// 跟静听设置相关的标识


	/**
	 * Keeps only the letters of deviceNum, in their order: for example "AB123" gives "AB".
	 */
	private String getGroup(String deviceNum) {
		StringBuffer groupSB = new StringBuffer();
		if (!"".equalsIgnoreCase(deviceNum)) {
			for (int i = 0; i < deviceNum.length(); i++) {
				if (Character.isLetter(deviceNum.charAt(i)))
					groupSB = groupSB.append(deviceNum.charAt(i));
			}
		}
		return groupSB.toString();
	}

	/**
	 * Keeps only the digits and parses them. "AB123" gives 123, and a string with no digits gives
	 * 0.
	 */
	private int getYST(String deviceNum) {
		StringBuffer ystSB = new StringBuffer();
		if (!"".equalsIgnoreCase(deviceNum)) {
			for (int i = 0; i < deviceNum.length(); i++) {
				if (Character.isDigit(deviceNum.charAt(i)))
					ystSB = ystSB.append(deviceNum.charAt(i));
			}
		}
		int yst;
		// A run of digits above Integer.MAX_VALUE, for example eleven digits, makes parseInt
		// throw.
		if ("".equalsIgnoreCase(ystSB.toString())) {
			yst = 0;
		} else {
			yst = Integer.parseInt(ystSB.toString());
		}
		return yst;
	}

	@Override
	public void sendCMD(String cmd) {
	}

	/**
	 * 发送串口数据
	 *
	 * @param cmd 命令
	 */
	@Override
	public void sendCMD(byte[] cmd) {
		// Bytes are sent only when the channel exists and is connected and cmd is not empty.
		// Otherwise the command is silently dropped.
		if (null != channel) {
			if (channel.isConnected()) {
				if (cmd.length > 0) {
					Jni.sendSuperBytes(channel.getIndex(), (byte) 0x51, true,
							RC_EX_COMTRANS, EX_COMTRANS_SEND, 0, 0, cmd.length,
							cmd, cmd.length);
				}
			}
		}
	}

	/**
	 * RC_EX_COMTRANS is used for every outgoing serial command. EX_COMTRANS_SEND marks data sent
	 * by sendCMD, and EX_COMTRANS_RESV is matched against the extend_type of incoming replies.
	 */
	static final int RC_EX_COMTRANS = 18;
	protected static final int EX_COMTRANS_RESV = 39;
	private static final int EX_COMTRANS_SEND = 38;

	@Override
	public void onBackPressed() {
		// While the video is full screen, Back returns to portrait instead of leaving the page.
		if (isLandScape) {
			isLandScape = false;
			turnRoundPlaySurface(false);
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onProgressDialogCanceled() {
		super.onProgressDialogCanceled();
		// Cancelling the connection dialog leaves the reconnect button visible so the user can
		// call connect() again.
		reConnect.setVisibility(View.VISIBLE);// 取消当前链接请求，显示重新链接按钮

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.ib_set:
				changeStream();
				break;
			case R.id.ib_video:
				record();
				break;
			case R.id.reConnect:
				reConnect.setVisibility(View.INVISIBLE);
				connect(surfaceHolder);
				break;
			case R.id.ib_photo:
				capture();
				break;
			case R.id.ib_sound:
				sound();
				break;
			case R.id.ib_speak:
				singleCall();
				break;
			case R.id.ib_file:
				startActivity(new Intent(this, FileReviewPage.class));
				break;
			case R.id.ib_scale_screen:
				// The portrait height is saved only when leaving portrait, so that going back can
				// restore it.
				if (!isLandScape) {
					prePlayViewHeight = playView.getHeight();
				}
				isLandScape = !isLandScape;
				turnRoundPlaySurface(isLandScape);
				break;
			case R.id.move:
				// A 5-second timeout toast is scheduled before the clean command is sent. Any
				// MSG_CLEAN reply removes it first.
				handler.postDelayed(mRunnable, 1000 * 5);
				sendCMD(ComDataHelper.getInstance().buildCleanCMD());
				break;
		}
	}

	/**
	 * 视屏全屏和小屏切换
	 *
	 * @param isLandScape
	 */
	private void turnRoundPlaySurface(boolean isLandScape) {
		// Landscape hides the toolbar, clean button and title, removes the margins and padding,
		// makes the player fill the screen, and sets the fullscreen window flags. Portrait undoes
		// each of these steps.
		this.isLandScape = isLandScape;
		full_screen
				.setImageResource(this.isLandScape ? R.mipmap.ic_scale_reverse
						: R.mipmap.ic_video_scale);
		if (isLandScape) {
			toolbar.setVisibility(View.GONE);
			clean.setVisibility(View.GONE);
			ll_title.setVisibility(View.GONE);
			LinearLayout.LayoutParams ll_lp = (LinearLayout.LayoutParams) container
					.getLayoutParams();
			ll_lp.setMargins(0, 0, 0, 0);
			container.setLayoutParams(ll_lp);
			container.setPadding(0, 0, 0, 0);
			LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);
			ViewGroup.LayoutParams params2 = new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);
			playView.setLayoutParams(params1);
			playSurface.setLayoutParams(params2);
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

			WindowManager.LayoutParams lp = getWindow().getAttributes();
			lp.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
			getWindow().setAttributes(lp);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
		} else {
			toolbar.setVisibility(View.VISIBLE);
			clean.setVisibility(View.VISIBLE);
			ll_title.setVisibility(View.VISIBLE);

			int margin = (int) getResources().getDimension(R.dimen.video_marging);
			LinearLayout.LayoutParams ll_lp = (LinearLayout.LayoutParams) container
					.getLayoutParams();
			ll_lp.setMargins(margin, margin, margin, margin);
			container.setLayoutParams(ll_lp);

			int pading = (int) getResources().getDimension(R.dimen.video_pading);
			container.setPadding(pading, pading, pading, pading);
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			// Portrait restores the saved playView height, and reLayoutPlaySurfaceView restores
			// the 16:9 surface at the saved width.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, prePlayViewHeight);
			playView.setLayoutParams(params);
			reLayoutPlaySurfaceView();
			WindowManager.LayoutParams attr = getWindow().getAttributes();
			attr.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
			getWindow().setAttributes(attr);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);

		}
	}

	@Override
	public boolean onSupportNavigateUp() {
		// The up arrow closes the page directly.
		finish();
		return super.onSupportNavigateUp();
	}

	@Override
	protected void saveSettings() {

	}

	/* 获取绑定信息 start */

	private void selectBindInfo() {
		// The request body is JSON carrying the saved user_token and devNum, sent as "mac".
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("token", PreferenceUtil.getInstance().getShareData(
				"user_token"));
		jsonObject.put("mac", devNum);
		RequestBody requestBody = RequestBody.create(
				MediaType.parse("application/json; charset=utf-8"),
				jsonObject.toString());

		// The request runs on a new thread and the reply is handled on the main thread. Errors are
		// ignored, so the page stays open if the request fails.
		mSubscription = Http.getInstance().getNormalService()
				.selectBindInfo(requestBody)
				.subscribeOn(Schedulers.newThread())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new Observer<String>() {
					@Override
					public void onCompleted() {

					}

					@Override
					public void onError(Throwable e) {

					}

					@Override
					public void onNext(String s) {
						JSONObject jsonObject = JSON.parseObject(s);
						String code = jsonObject.getString("code");

						// "01" closes the page only when param.isBind is not "1". "02" always
						// closes it. Both post a device-list refresh first. "03" posts a
						// token-expired event. Any other code does nothing.
						switch (code) {
							case "01":
								JSONObject param = jsonObject.getJSONObject("param");
								String isBind = param.getString("isBind");

								if (!isBind.equals("1")) {
									RxBus.getInstance().post(
											new DataBeanEvent(DataBeanEvent.TYPE_DEVICE_LIST_REFRESH));
									ToastUtil.showShortToastByString(ControlPage.this, "没有绑定该设备");
									finish();
								}
								break;
							case "02":
								RxBus.getInstance().post(
										new DataBeanEvent(DataBeanEvent.TYPE_DEVICE_LIST_REFRESH));
								ToastUtil.showShortToastByString(ControlPage.this, "没有绑定该设备");
								finish();
								break;
							case "03":
								RxBus.getInstance().post(
										new DataBeanEvent(DataBeanEvent.TYPE_TOKEN_EXPIRED));
								break;
						}
					}
				});
	}

	/* 获取绑定信息 end */
}
