/*
 * Asks for the master password before the app can go on, and lets the user set a new one. onCreate
 * builds the dialog, filters what can be typed and wires the OK, change and cancel controls. A
 * wrong entry clears the field and shows an alert. A right entry closes the dialog, unless the
 * stored password is the literal 11111111: then mHandler shows a notice whose OK opens
 * changeMaster in init mode. Cancel and Back both finish Main.mMain. New passwords must pass
 * validMasterPassword, which uses validAscDesc, before they are saved through
 * Main.mMain.SaveMasterPassword.
 */
package com.jalbeza.mprms;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.jalbeza.mprms.co_ktnc.R;
import com.jalbeza.mprms.lib.NxLog;

import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NxDlgPassword extends AlertDialog
{
	private Context mCtx;
	/**
	 * Built at the end of onCreate; by then the OK listener that posts to it is set, and that
	 * listener can only run after a click.
	 */
	private Handler	mHandler;
	private Button	mOkBtn;
	
	public NxDlgPassword(Context context)
	{
		super(context);
		mCtx = context;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		View view = LayoutInflater.from(mCtx).inflate(R.layout.dlg_password, null);
		final EditText etPass = (EditText)view.findViewById(R.id.et_pw1);
		final Button btnChange = (Button)view.findViewById(R.id.btn_cp);

		// The same filter pair is used for the new-password fields: only the listed characters,
		// and at most 10 of them.
		InputFilter[] filter = { filterAlphaNum, new InputFilter.LengthFilter(10) };
		etPass.setFilters(filter);

		setInverseBackgroundForced(true);
		setView(view);
		setTitle(R.string.input_mpassword);
		// Touching outside cannot close the dialog; Back is handled in onKeyDown instead.
		setCancelable(false);
		setButton(DialogInterface.BUTTON_NEGATIVE, mCtx.getString(R.string.cancel), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				NxDlgPassword.this.dismiss();
				Main.mMain.finish();
			}
		});

		// AlertDialog builds its views in super.onCreate, so view, title and negative button must
		// be set before it and getButton only works after it.
		super.onCreate(savedInstanceState);
		
		// No positive button was set, so its text and visibility are set here by hand. A plain
		// View listener replaces the dialog's own click handling, so the dialog stays open on a
		// wrong password and closes only through the explicit dismiss.
		mOkBtn = getButton(BUTTON_POSITIVE);
		mOkBtn.setText(mCtx.getString(R.string.ok));
		mOkBtn.setVisibility(View.VISIBLE);
		mOkBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v)
			{
				if (etPass.getText().toString().equals(Main.mCfg.MPW)==true)
				{					
					// A correct entry that is still the literal 11111111 forces a change before
					// the dialog can be left.
					if (etPass.getText().toString().equals("11111111")==true)
					{					
						etPass.setText("");						
						etPass.invalidate();
						mHandler.sendEmptyMessage(R.string.init_password);
					}
					else
					{
						NxDlgPassword.this.dismiss();
					}
				}
				else
				{
					etPass.setText("");
					showAlert(R.string.wrong_mpassword);
				}
			}
		});
		btnChange.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view)
			{
				changeMaster(false);
			}
		});
		mHandler = new Handler() {			
			public void handleMessage(Message msg) {
				switch (msg.what) {
				// The string resource id is both the message code and the text shown, through
				// setMessage(msg.what).
				case R.string.init_password :
					new Builder(mCtx)							
						.setTitle(R.string.infomation)
						.setMessage(msg.what)
						.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which)
							{
								changeMaster(true);
							}
						}).show();
					break;
				}
			}
		};
		// If the stored password is still the literal, the change notice appears at once and the
		// keyboard is not raised.
		if(Main.mCfg.MPW.equals("11111111")==true){			 
			mHandler.sendEmptyMessage(R.string.init_password);			
		} else{	
			showKeyboard(etPass);	
		}
	}

	/**
	 * The request to show the soft keyboard runs 100 ms later on a Timer thread, through
	 * Main.mMain's input method service.
	 */
	private void showKeyboard(final View v){
		TimerTask tt = new TimerTask() {
			
			@Override
			public void run() {
				InputMethodManager imm = (InputMethodManager) Main.mMain.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(v, 0);
			}
		};		
		new Timer().schedule(tt, 100);
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean result = true;

		switch (keyCode)
		{
		// Menu and Search are consumed and do nothing.
		case KeyEvent.KEYCODE_MENU:
		case KeyEvent.KEYCODE_SEARCH:
			break;
		// Back on key-down closes the dialog and finishes Main.mMain, the same as Cancel.
		case KeyEvent.KEYCODE_BACK:
			if (event.getAction() == KeyEvent.ACTION_DOWN)
			{
				NxDlgPassword.this.dismiss();
				Main.mMain.finish();
			}
			else
			{
				result = super.onKeyDown(keyCode, event);
			}
			break;
		default:
			result = super.onKeyDown(keyCode, event);
			break;
		}

		return result;
	}

	void showAlert(int msg)
	{		
		new Builder(mCtx).setTitle(R.string.infomation).setMessage(msg).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which)
			{
				
			}
		}).show();
	}

	/**
	 * Returning "" drops the whole inserted chunk and null keeps it. For example, pasting "ab c"
	 * inserts nothing, because a space is not in the set: letters, digits, and the ASCII ranges
	 * '!' to '/' and ':' to '@'.
	 */
	public static InputFilter filterAlphaNum = new InputFilter()
	{
		public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
		{
			Pattern ps = Pattern.compile("^[a-zA-Z0-9!-/:-@]*$");
			if (!ps.matcher(source).matches())
			{
				return "";
			}

			return null;
		}
	};	

	/**
	 * Shows a dialog with old, new and repeated new password. init true hides the old field, so
	 * only the two new entries are checked.
	 */
	private void changeMaster(final boolean init)
	{
		LayoutInflater factory = LayoutInflater.from(mCtx);
		View textEntryView = factory.inflate(R.layout.dlg_new_password, null);
		final EditText etPw0 = (EditText)textEntryView.findViewById(R.id.et_cpw0);
		final EditText etPw1 = (EditText)textEntryView.findViewById(R.id.et_cpw1);
		final EditText etPw2 = (EditText)textEntryView.findViewById(R.id.et_cpw2);
		final TextView txt = (TextView)textEntryView.findViewById(R.id.txt_cpw0);

		InputFilter[] filter = { filterAlphaNum, new InputFilter.LengthFilter(10) };
		etPw0.setFilters(filter);
		etPw1.setFilters(filter);
		etPw2.setFilters(filter);

		etPw0.setText("");
		etPw1.setText("");
		etPw2.setText("");
		if (init == true)
		{
			txt.setVisibility(View.GONE);
			etPw0.setVisibility(View.GONE);
		}
		new AlertDialog.Builder(mCtx).setIcon(R.drawable.ic_menu_info).setTitle(R.string.change_mpassword).setView(textEntryView).setPositiveButton(mCtx.getString(R.string.ok), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				int res;

				String org = etPw0.getText().toString();
				String new1 = etPw1.getText().toString();
				String new2 = etPw2.getText().toString();

				res = R.string.invalid_mpassword;
				if (init == true)
				{
					if (new1.equals(new2) == true && validMasterPassword(new1) == true)
					{
						res = R.string.saved_password;
						Main.mMain.SaveMasterPassword(new1);
					}
				}
				else
				{
					// Outside init mode, the old entry must equal Main.mCfg.MPW as well.
					if (org.equals(Main.mCfg.MPW) && new1.equals(new2) == true && validMasterPassword(new1) == true)
					{
						res = R.string.saved_password;
						Main.mMain.SaveMasterPassword(new1);
					}
				}

				// The result alert shows either saved_password or invalid_mpassword. The main
				// password dialog stays open either way.
				showAlert(res);
			}
		}).setNegativeButton(mCtx.getString(R.string.cancel), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{				
			}
		}).create().show();
		// Focus goes to the first visible field.
		if (init == true)
			showKeyboard(etPw1);
		else
			showKeyboard(etPw0);
	}

	/**
	 * Needs at least 4 characters, at least two of the kinds lowercase, uppercase, digit and
	 * non-word character, no character used more than 3 times anywhere, and no run of 4 by
	 * validAscDesc. For example, "ab12" passes, "a1b1c1d1" fails on four '1's, and "abcd9" fails
	 * the run check.
	 */
	static boolean validMasterPassword(String password)
	{
		Pattern pt, pt1;
		Matcher mt;
		int cnt = 0;
		char c;

		if (password.length() < 4) return false;

		// Finds one listed character repeated 4 times in a row, such as "7777".
		pt = Pattern.compile("([a-zA-Z0-9!-/])\\1{3}");
		mt = pt.matcher(password);
		if (mt.find()) // 4개 이상 같은 글자 사용
		{
			NxLog.d("invaild : same character 4");
			return false;
		}
		else
		{
			cnt = 0;

			pt1 = Pattern.compile("[a-z]");
			mt = pt1.matcher(password);
			if (mt.find()) cnt++;

			pt1 = Pattern.compile("[A-Z]");
			mt = pt1.matcher(password);
			if (mt.find()) cnt++;

			pt1 = Pattern.compile("[0-9]");
			mt = pt1.matcher(password);
			if (mt.find()) cnt++;

			// \W counts any character that is not a letter, digit or underscore, which covers the
			// filter's punctuation.
			pt1 = Pattern.compile("\\W");
			mt = pt1.matcher(password);
			if (mt.find()) cnt++;

			if (cnt < 2)
			{
				NxLog.d("invaild : not mixed");
				return false;	// 2종류 이상 섞은 암호 필요
			}

			// e.g. aaaa1234 는 허용 안됨. 특정 글자 4개 이상 사용 금지
			for (int i=0; i < password.length(); i++)
			{			
				c = password.charAt(i);
				cnt = 0;

				for (int j=0; j < password.length(); j++)
				{
					if (c == password.charAt(j)) cnt++;
				}

				// Counts over the whole string, not only adjacent characters. For example,
				// "1a1b1c1" has four '1's.
				if (cnt > 3)
				{
					NxLog.d("invaild : over character 4");
					return false;
				}
			}

			if (validAscDesc(password) == false)
			{
				NxLog.d("invaild : asc, desc");
				return false;	// 연속적인 숫자, 영문 순차 증감 금지
			}

			return true;
		}
	}

	/**
	 * Like validMasterPassword, but needs at least 8 characters, rejects "caps" and "admin" and
	 * has no mixed-kind check.
	 */
	static boolean validDvrPassword(String password)
	{
		Pattern pt;
		Matcher mt;
		int cnt = 0;
		char c;

		if (password.length() < 8) return false;
		if (password.compareTo("caps")==0) return false;
		if (password.compareTo("admin")==0) return false;		

		pt = Pattern.compile("([a-zA-Z0-9!-/])\\1{3}");
		mt = pt.matcher(password);
		if (mt.find()) // 4개 이상 같은 글자 사용
		{
			NxLog.d("invaild : same character 4");
			return false;
		}
		else
		{
			// e.g. aaaa1234 는 허용 안됨. 특정 글자 4개 이상 사용 금지
			for (int i=0; i < password.length(); i++)
			{			
				c = password.charAt(i);
				cnt = 0;

				for (int j=0; j < password.length(); j++)
				{
					if (c == password.charAt(j)) cnt++;
				}

				if (cnt > 3)
				{
					NxLog.d("invaild : over character 4");
					return false;
				}
			}

			if (validAscDesc(password) == false)
			{
				NxLog.d("invaild : asc, desc");
				return false;	// 연속적인 숫자, 영문 순차 증감 금지
			}

			return true;
		}
	}

	/**
	 * Returns false if any 4 consecutive characters step up or down by exactly one code each, as
	 * in "x4567" or "dcba". A string shorter than 4 returns true.
	 */
	static boolean validAscDesc(String password)
	{
		int i;
		char c;

		for (i=0; i < password.length(); i++)
		{
			// Stops once fewer than 4 characters remain from i, so charAt(i+3) stays in range.
			if (i + 4 > password.length()) break;

			c = password.charAt(i);
			if (c + 1 == password.charAt(i+1) && c + 2 == password.charAt(i+2) && c + 3 == password.charAt(i+3)) return false;
		}

		for (i=0; i < password.length(); i++)
		{
			if (i + 4 > password.length()) break;

			c = password.charAt(i);
			if (c - 1 == password.charAt(i+1) && c - 2 == password.charAt(i+2) && c - 3 == password.charAt(i+3)) return false;
		}

		return true;
	}
}
