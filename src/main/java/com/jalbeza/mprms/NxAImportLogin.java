package com.jalbeza.mprms;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;

import com.jalbeza.mprms.co_ktnc.R;

/**
 * Vendor 12's login: the id and password go to the login server (NxDevAsyncTask's SOAP mode),
 * whose recorders are imported into the list; the server's error codes come back through mHandler
 * (150: the server could not be reached).
 */
public class NxAImportLogin extends Activity {
	public static NxAImportLogin mLogin = null;

	/** The setting that holds the login server's address, and its default. */
	static final String CFG_LOGIN_URL = "cfgk_loginurl";
	static final String LOGIN_URL = "http://login.service.example/dvrlogin";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.m_import_login);
		mLogin = this;

		findViewById(R.id.btn_login).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) { login(); }
		});
	}

	void login() {
		String id = ((EditText) findViewById(R.id.et_login_id)).getText().toString();
		String pw = ((EditText) findViewById(R.id.et_login_pw)).getText().toString();
		String url = getSharedPreferences(getPackageName() + Main.prefName, MODE_PRIVATE).getString(CFG_LOGIN_URL, LOGIN_URL);

		NxDevAsyncTask task = new NxDevAsyncTask();
		task.init(NxAList.mList, NxDevAsyncTask.XML_FROM_MODE.XML_FROM_WSDL_NSOK, null, null, id, pw, url);
		task.execute();
	}

	public Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			String text = msg.what == 150 ? getString(R.string.login_conn_fail) : getString(R.string.login_err) + " (" + msg.what + ")";
			Main.alertMessage(getString(R.string.infomation), text, NxAImportLogin.this);
		}
	};
}
