/*
 * Drives a network login client: the host, account and password fields build login, logout and
 * service URLs. Login and logout load in an embedded WebView, and a JavaScript bridge passes the
 * page body back into the hidden text view. A text watcher on that view runs ChangeReturn, which
 * judges from the text whether login succeeded, then updates the notification, background, button
 * label and saved settings. setTC restores the settings at startup from a marker-delimited file,
 * and an optional one-shot timer triggers login a second later. Leaving through the dialog, double
 * back or finish sends a logout when logged in.
 */
package com.example.srun3k;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Timer;
import java.util.TimerTask;

@SuppressLint({ "NewApi", "ResourceAsColor", "JavascriptInterface" })
public class MainActivity extends Activity {
	private Button bt1, bt2, bt3;
	private CheckBox cb1, cb2, cb3;
	private EditText et1, et2, et3;
	private RelativeLayout rel;
	private TextView tv;
	private WebView wv;
	// Helper bound to this activity as its context; it owns the settings file and the single
	// notification.
	private Toolss tool = new Toolss(this);
	private String FileName = "config.txt";
	// data1 is the last page text shown and data2 the newest from the bridge; volatile because
	// Hand.show runs on the WebView's JavaScript thread while onPageFinished reads them on the UI
	// thread.
	private volatile String data1 = "", data2 = "";
	// isFinish keeps ChangeReturn from re-posting the disconnected notification once finish has
	// begun; hmt is flipped on each Hand.show call.
	private boolean isFinish = false, hmt = true;
	private AlertDialog alertdialog;
	// Time of the last back press that showed the exit toast; it starts at 0, so the first press
	// always shows the toast.
	private long mExitTime;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// 实例化
		tv = (TextView) findViewById(R.id.tv);
		tv.setVisibility(View.GONE);
		wv = (WebView) findViewById(R.id.webview);
		et1 = (EditText) findViewById(R.id.et1);
		et2 = (EditText) findViewById(R.id.et2);
		et3 = (EditText) findViewById(R.id.et3);
		cb1 = (CheckBox) findViewById(R.id.cb1);
		cb2 = (CheckBox) findViewById(R.id.cb2);
		cb3 = (CheckBox) findViewById(R.id.cb3);
		bt1 = (Button) findViewById(R.id.but1);
		bt2 = (Button) findViewById(R.id.but2);
		bt3 = (Button) findViewById(R.id.but3);
		rel = (RelativeLayout) findViewById(R.id.relLayout);

		// 读取上次内容
		try {
			// Must run after all views are bound, since it fills the fields and checkboxes; a
			// malformed file throws partway and leaves the remaining views as they were.
			setTC();
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		// Auto-login is decided by the cb2 state that setTC just restored.
		if (cb2.isChecked())
			runner();

		// 按钮监听
		bt1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				onClick1();
			}
		});
		bt2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				showDialog(MainActivity.this);
			}
		});
		bt3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_VIEW);
				// Opens the account service page on port 8800 of the entered host in an external
				// viewer, with account and password URL-encoded as query values.
				Uri content_uri = Uri
						.parse("http://"
								+ et1.getText().toString()
								+ ":8800/services1.php?checkid=9538&user_login_name="
								+ Uri.encode(et2.getText().toString())
								+ "&user_password="
								+ Uri.encode(et3.getText().toString()));
				intent.setData(content_uri);
				startActivity(intent);
			}
		});
		// 文本变动监听
		tv.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable arg0) {
				ChangeReturn();
			}

			public void beforeTextChanged(CharSequence arg0, int arg1,
					int arg2, int arg3) {
			}

			public void onTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {
			}
		});
	}

	// 登录或注销
	public void onClick1() {
		// The button label doubles as the login state: the login label sends credentials, and any
		// other label sends a logout.
		if ("登---录".equals(bt1.getText().toString())) {
			WV("http://" + et1.getText().toString()
					+ "/cgi-bin/do_login?btn=登  录&"
					+ "is_pad=1&n=100&password=" + Uri.encode(et3.getText().toString())
					+ "&type=1&username=" + Uri.encode(et2.getText().toString()));
		} else
			WV("http://" + et1.getText().toString() + "/cgi-bin/do_logout");
	}

	// 显示网页
	public void WV(String URL) {
		wv.getSettings().setJavaScriptEnabled(true);
		wv.loadUrl(URL);
		wv.addJavascriptInterface(new Hand(), "hand");
		wv.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				// The injected script hands the page body to Hand.show; the loop then waits until
				// data2 differs from data1, so tv changes, and ChangeReturn fires, once per new
				// result.
				view.loadUrl("javascript:window.hand.show(document.body.innerHTML);");
				// 如果连续两次不相同，才显示
				while (data2.equals(data1))
					;
				tv.setText(data2);
				data1 = data2;
				super.onPageFinished(view, url);
			}
		});
	}

	// 更改主界面内容和状态
	public void ChangeReturn() {
		// 登录成功界面
		if (tv.getText().toString().indexOf("登录成功") != -1) {
			// Success is judged only by the substring 登录成功 appearing in the page text.
			tool.setNotification(R.drawable.ongoing, "网络已连接  O(∩_∩)O~~",
					"网络已连接", "网络已连接，点击返回客户端",
					System.currentTimeMillis(), 1);
			rel.setBackgroundColor(getResources().getColor(R.color.background2));
			bt1.setText(R.string.off);
			String ss;
			// Saves host, account, password (left empty when cb1 is off) and the three checkbox
			// states, each followed by its marker /n1/n through /n6/n, the format setTC parses.
			if (cb1.isChecked()) {
				ss = et1.getText().toString() + "/n1/n"
						+ et2.getText().toString() + "/n2/n"
						+ et3.getText().toString() + "/n3/n"
						+ cb1.isChecked() + "/n4/n" + cb2.isChecked()
						+ "/n5/n" + cb3.isChecked() + "/n6/n";
			} else
				ss = et1.getText().toString() + "/n1/n"
						+ et2.getText().toString() + "/n2/n" + "/n3/n"
						+ cb1.isChecked() + "/n4/n" + cb2.isChecked()
						+ "/n5/n" + cb3.isChecked() + "/n6/n";
			try {
				tool.Write(FileName, ss);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// 登录后转到后台
			if (cb3.isChecked())
				moveTaskToBack(true);
		}
		// 未登录或者登录失败，但是程序仍未终止
		else if (!isFinish) {
			tool.setNotification(R.drawable.home, "网络已断开  o(╯□╰)o",
					"网络已断开", "网络已断开，点击返回客户端",
					System.currentTimeMillis(), 1);
			rel.setBackgroundColor(getResources().getColor(R.color.background1));
			bt1.setText(R.string.on);
		}
	}

	// 读取配置文件
	public void setTC() throws Exception {
		// Each field is cut between markers five characters long, hence the +5. For example,
		// "h/n1/nu/n2/n..." gives et1 = "h" (0 to 1) and et2 = "u" (6 to 7). A missing marker
		// makes indexOf return -1 and subSequence throw.
		String s = tool.Read(FileName, "1");
		et1.setText(s.subSequence(0, s.indexOf("/n1/n")));
		et2.setText(s.subSequence(s.indexOf("/n1/n") + 5, s.indexOf("/n2/n")));
		et3.setText(s.subSequence(s.indexOf("/n2/n") + 5, s.indexOf("/n3/n")));
		if ("true".equals(s.subSequence(s.indexOf("/n3/n") + 5,
				s.indexOf("/n4/n"))))
			cb1.setChecked(true);
		if ("true".equals(s.subSequence(s.indexOf("/n4/n") + 5,
				s.indexOf("/n5/n"))))
			cb2.setChecked(true);
		if ("true".equals(s.subSequence(s.indexOf("/n5/n") + 5,
				s.indexOf("/n6/n"))))
			cb3.setChecked(true);
		rel.setBackgroundColor(getResources().getColor(R.color.background1));
		// 发送通知
		tool.setNotification(R.drawable.home, "", "网络已断开",
				"网络已断开，点击返回客户端", System.currentTimeMillis(), 1);
	}

	// 退出提示界面
	private void showDialog(Context context) {
		alertdialog = new AlertDialog.Builder(context)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface arg0, int arg1) {
						finish();
					}
				}).setNeutralButton("取消", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface arg0, int arg1) {
					}
				}).setIcon(R.drawable.home).setTitle("退出")
				.setMessage("退出客户端并断开连接?").create();
		Window window = alertdialog.getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		// Makes the exit dialog's window half transparent.
		lp.alpha = 0.5f;
		window.setAttributes(lp);
		alertdialog.show();
	}

	// 定时登录
	public void runner() {
		// Created on the UI thread in onCreate, so handleMessage runs onClick1 there even though
		// the timer fires on its own thread.
		Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				onClick1();
				super.handleMessage(msg);
			}
		};

		TimerTask task = new TimerTask() {
			public void run() {
				Message mess = new Message();
				mess.what = 1;
				handler.sendMessage(mess);
			}
		};
		Timer timer = new Timer();
		// 单位：ms
		timer.schedule(task, 1000);
	}

	// 接收网页内容
	class Hand {
		@JavascriptInterface
		public void show(String data) {
			// Appending a space on every other call keeps two identical page bodies in a row
			// different, so the wait in onPageFinished ends.
			if (hmt)
				data2 = data;
			else
				data2 = data + " ";
			hmt = !hmt;
		}
	}

	// 连按两次返回键退出
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Two presses within 2000 ms exit; a slower second press only shows the toast again.
			if ((System.currentTimeMillis() - mExitTime) > 2000) {
				Toast.makeText(this, "再按一次退出客户端并断开网络连接",
						Toast.LENGTH_SHORT).show();
				mExitTime = System.currentTimeMillis();

			} else {
				finish();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	// 在退出的时候断开连接
	@Override
	public void finish() {
		// Set first so a result arriving from the logout page below does not re-post the
		// disconnected notification.
		isFinish = true;
		if (bt1.getText().toString().equals("断- -开"))
			WV("http://" + et1.getText().toString() + "/cgi-bin/do_logout");
		// statu 0 cancels the notification without posting a new one.
		tool.setNotification(R.drawable.home, "网络已断开  o(╯□╰)o", "网络已断开",
				"网络已断开，点击返回客户端", System.currentTimeMillis(), 0);
		super.finish();
	}
}
