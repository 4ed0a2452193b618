/*
 * Android screen that edits one device record: it reads the record from the launching intent,
 * fills the form, and writes the record back. Spinner, checkbox, text-watcher and speech callbacks
 * all write straight into the shared idev record and recompute the DDNS server and port from the
 * vendor, the model and the web code's first letter. On save, validate copies the form into idev
 * and checks it, the database row is updated, and the record is returned with result code 20. For
 * model id 7 with DDNS and push both checked, the screen may stay open after saving, and the
 * NxPushNet connection outcome reaches ui_Handler and m_PushHandler, which then finish it.
 */
package com.jalbeza.mprms;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.jalbeza.mprms.co_ktnc.R;
import com.jalbeza.mprms.lib.NxDevice;
import com.jalbeza.mprms.lib.NxICore;
import com.jalbeza.mprms.lib.NxLog;
import com.jalbeza.mprms.push.NxPushNet;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

/**
 * The activity is its own click listener so the name label can start speech recognition; the
 * tapped view's tag names the field that receives the text.
 */
public class NxAEdit extends Activity implements View.OnClickListener  {

	/**
	 * Record being edited; the listeners, setAutoPort, ipcheck, portcheck and validate write into
	 * it directly, and updateSetting stores it and hands it back to the caller.
	 */
	public NxDevice idev = null;
	private Spinner i_model = null;
	private EditText i_name = null;
	private EditText i_user = null;
	private EditText i_pw = null;
	private AutoCompleteTextView i_ip = null;
	private EditText i_port = null;
	private CheckBox i_duse = null;
	private CheckBox i_puse = null;
	private AutoCompleteTextView i_dip = null;
	private EditText i_dport = null;
	private EditText i_ddnsid = null;
	public  ProgressBar i_pb = null;
	private TextView t_name = null;
	private TextView t_user = null;
	private TextView t_ip = null;
	private TextView t_port = null;
	private TextView t_ddnsip = null;
	private TextView t_ddnsport = null;
	private TextView t_ddnsid = null;
	private Button   t_btn = null;
	
	/**
	 * updateSetting sets this to 1 when a push connection was started; while it is 1 the activity
	 * stays open so the push handlers can close it later.
	 */
	public int PUSH_SERVICE_USE_STATE = 0;
	/**
	 * Only read for logging in updateSetting.
	 */
	public boolean PUSH_CHECK_SUCCESS = false;
	
	/**
	 * Fixed suggestions for the DDNS server dropdown, installed by setAutoComplete.
	 */
	static final String [] DDNSIPS = new String [] {
		"host-a.example", "203.0.113.11", "host-b.example", "203.0.113.14"
	};
	/**
	 * Model ids parallel to the spinner labels built in onCreate, so label i stands for
	 * mModelList.get(i); for vendor 1, position 2 means model id 1.
	 */
	private List<Integer> mModelList = new ArrayList<Integer>();
	/**
	 * Set to the newest instance in onCreate; the handlers and alertMessage use it as dialog
	 * context and to finish the screen.
	 */
	public static NxAEdit mEdit;
	public NxPushNet mPushNet = new NxPushNet();
	
	public static AlertDialog dlg;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.m_edit);
	
		// Assigned before anything else so callbacks arriving through the static reference already
		// find this instance.
		mEdit = this;
		
		Intent intent = getIntent();
		// Precondition: the caller must put a bundle under NxAList.TAG holding a serializable
		// NxDevice; a missing bundle makes the next line throw.
		Bundle bundle = intent.getBundleExtra(NxAList.TAG);
		idev = (NxDevice) bundle.getSerializable(NxAList.TAG);
		
		i_model = (Spinner) findViewById(R.id.imodel);
		i_name = (EditText) findViewById(R.id.iname);
		i_user = (EditText) findViewById(R.id.iuser);
		i_pw = (EditText) findViewById(R.id.ipw);
		i_ip = (AutoCompleteTextView) findViewById(R.id.iip);
		i_port = (EditText) findViewById(R.id.iport);
		i_duse = (CheckBox) findViewById(R.id.iddnsuse);
		i_puse = (CheckBox) findViewById(R.id.ipushuse);
		i_dip = (AutoCompleteTextView) findViewById(R.id.iddnsip);
		i_dport = (EditText) findViewById(R.id.iddnsport);
		i_ddnsid = (EditText) findViewById(R.id.iddnsid);
		i_pb = (ProgressBar) findViewById(R.id.vpb);
		
		t_name = (TextView) findViewById(R.id.txtname);
		t_user = (TextView) findViewById(R.id.txtuser);
		t_ip = (TextView) findViewById(R.id.txtip);
		t_port = (TextView) findViewById(R.id.txtport);
		t_ddnsip = (TextView) findViewById(R.id.txtddnsip);
		t_ddnsport = (TextView) findViewById(R.id.txtddnsport);
		t_ddnsid = (TextView) findViewById(R.id.txtddnsid);
		t_btn = (Button) findViewById(R.id.btn_ch);
		
		// The channel button opens the 16-channel multi-choice dialog in showSelectCh.
		t_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) { showSelectCh(); }
		});

		// Vendor 1 limits the web code to 16 characters.
		if (Main.mCfg.vendor == 1) i_ddnsid.setFilters(new InputFilter[] {new InputFilter.LengthFilter(16)});
		
		String ip110 = "";
		// Only the label of the IP camera entry depends on the vendor; both labels map to model id
		// 1 below.
		if (Main.mCfg.vendor == 1 || Main.mCfg.vendor == 9) ip110 = "IP CAMERA (ACME110)";
		else ip110 = "IP CAMERA (ZETA110)";
		String [] items = null;
		// Each branch builds the labels and the model ids in the same order, because a spinner
		// position indexes both; for vendor 9, position 1 shows "ACME 820SDI" and means model id
		// 5.
		if (Main.mCfg.vendor == 1) {
			items = new String[] {"DVR", "ACME 820SDI", ip110 };
			mModelList.add(0);
			mModelList.add(5);
			mModelList.add(1);
		}
		else if (Main.mCfg.vendor == 9) {
			items = new String[] {"ACME 460SDI", "ACME 820SDI" };
			mModelList.add(0);
			mModelList.add(5);
		}
		else if (Main.mCfg.vendor == 3) {
			items = new String[] {"NOVA", "NOVA GUARD" };
			mModelList.add(0);
			mModelList.add(6);
		}
		else if (Main.mCfg.vendor == 10) {
			items = new String[] {"DVR", "XDS", ip110 };
			mModelList.add(0);
			mModelList.add(5);
			mModelList.add(1);
		}
		else if (Main.mCfg.vendor == 11) {
			items = new String[] {"DVR" };
			mModelList.add(0);
		}
		else {
			items = new String[] {"DVR", ip110 };
			mModelList.add(0);
			mModelList.add(1);
		}
		ArrayAdapter<CharSequence> model_adapter = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item, items);
		model_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		i_model.setAdapter(model_adapter);
		
		// Listener reacts only when the chosen position differs from the stored model's position.
		// The callback that follows binding's setSelection therefore leaves the stored ports
		// alone; a stored model missing from the list maps to position 0 and also changes nothing.
		i_model.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) { 
                int idx = getModelIdx(idev.model);
                if (idx != position) {
	            	idev.model = getModelId(position);
	            	
	            	// Model id 1 hides the push row, sets port 80 and DDNS port 3000, and sets the
	            	// DDNS server only for the listed vendors.
	            	if (idev.model == 1) {
	            		RelativeLayout rl = (RelativeLayout)findViewById(R.id.rl_pushuse);
            			rl.setVisibility(View.GONE);
            			
            			if (Main.mCfg.vendor == 8 || Main.mCfg.vendor == 4 || Main.mCfg.vendor == 11
            					|| Main.mCfg.vendor == 6 || Main.mCfg.vendor == 2 || Main.mCfg.vendor == 3) idev.ddnsip = "203.0.113.14";
						
	            		int port = 80;
	            		i_port.setText(Integer.toString(port));
						
	    				idev.ddnsport = 3000;

	    				i_dip.setText(idev.ddnsip);
	    				i_dport.setText("3000");
	    				
	    				show_ch(false);
	            	}
	            	else if (idev.model == 7) {
	            		RelativeLayout rl = (RelativeLayout)findViewById(R.id.rl_pushuse);
	            		if (i_duse.isChecked()) {
	            			rl.setVisibility(View.VISIBLE);
	            		} else {
	            			rl.setVisibility(View.GONE);
	            		}
	            		
	            		int port = 554;
	            		i_port.setText(Integer.toString(port));
						
	    				idev.ddnsip = "203.0.113.14";
	    				idev.ddnsport = 3000;
	    				
	    				i_dip.setText(idev.ddnsip);
	    				i_dport.setText("3000");
	    				
	    				show_ch(false);
	            	}
	            	else {
	            		RelativeLayout rl = (RelativeLayout)findViewById(R.id.rl_pushuse);
            			rl.setVisibility(View.GONE);
            			
            			// Other models take the vendor's default port, then recompute the DDNS
            			// server and port from the current web code with once=false, so an empty
            			// code still sets them.
            			int port = NxDevice.getDefaultPort(Main.mCfg.vendor);
	            		i_port.setText(Integer.toString(port));
	    				
	            		if (Main.mCfg.appid == 2) {
	            			show_ch(false);
	            		}
	            		else {
	            			show_ch(true);
	            		}
	            		
						String wc = i_ddnsid.getText().toString().toUpperCase();
						setAutoPort(wc, false);
	            	}
                }
            }

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {}
		});
		// Suggestions are installed before binding fills the address fields.
		setAutoComplete();
		
		// The DDNS checkbox only switches which rows are visible; its state reaches idev in
		// validate.
		i_duse.setOnClickListener(new View.OnClickListener() {
            @Override
			public void onClick(View v) {
            	boolean checked = ((CheckBox)v).isChecked();
            	show_ddns(checked);
            }
        });

		// The push checkbox has no immediate effect; validate, updateSetting and the push handlers
		// read or clear its state.
		i_puse.setOnClickListener(new View.OnClickListener() {
            @Override
			public void onClick(View v) {}
        });
		
		View ok = findViewById(R.id.btn_save);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
			public void onClick(View v) { updateSetting(); }
        });

        View cancel = findViewById(R.id.btn_cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
			public void onClick(View v) { finish(); }
        });

        // Long-pressing the DDNS port field shows a short hint toast.
        i_dport.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				Toast.makeText(NxAEdit.this, "G : 2000, GP : 2200\nH : 2400, HD : 2500\nHL : 2600\n110 : 3000", Toast.LENGTH_SHORT).show();
				return true;
			}
		});

        PackageManager pm = getPackageManager();
        // Speech input is wired to the name label only when some installed activity handles
        // ACTION_RECOGNIZE_SPEECH; the tag stores the target EditText.
        List<ResolveInfo> activities = pm.queryIntentActivities(new Intent(
                RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
        if (activities.size() != 0) {
            t_name.setOnClickListener(this);
            t_name.setTag(i_name);
        }
        
		if (Main.mCfg.vendor == 1) {
			i_ip.setOnFocusChangeListener(new View.OnFocusChangeListener(){
                @Override
				public void onFocusChange(View v, boolean hasFocus) {
                    if (!hasFocus) {
                    	String ip = i_ip.getText().toString();
                    	ipcheck(ip);
                    	i_ip.setText(idev.ip);
                    }
                }
            });

			i_port.setOnFocusChangeListener(new View.OnFocusChangeListener(){
                @Override
				public void onFocusChange(View v, boolean hasFocus) {
                    if (!hasFocus) {
                    	String sport = i_port.getText().toString();
                    	portcheck(sport);
                    	i_port.setText(Integer.toString(idev.port));
                    }
                }
            });
		}
		
		// binding runs before the web-code watcher is added at the end of this method, so filling
		// the web code does not trigger setAutoPort. binding's own show_ddns call still recomputes
		// the DDNS fields when DDNS is off.
		binding(idev);
		if (Main.mCfg != null) {
			if (Main.mCfg.vendor == 1 || Main.mCfg.vendor == 9) {
				// the DDNS server is fixed for these vendors, only the web code is entered
				i_dip.setEnabled(false);
				i_dport.setEnabled(false);
				i_dip.setFocusable(false);
				i_dport.setFocusable(false);
				
				LinearLayout ll = (LinearLayout)findViewById(R.id.ll_ddnsip);
				ll.setVisibility(View.GONE);
				ll = (LinearLayout)findViewById(R.id.ll_ddnsport);
				ll.setVisibility(View.GONE);
				
				t_ddnsid.setText(R.string.webcode);
				
				InputFilter nothanScii = new InputFilter() {
	            	public CharSequence filter(CharSequence src, int start, int end, Spanned dst, int dstart, int dend) {
	            		Pattern ps = Pattern.compile("[a-zA-Z0-9]");
	            		if (!ps.matcher(src).matches()) return "";
	            		return null;
	            	}
	            };
				show_model(true);
			}
			else {
				show_model(true);
			}

			if (Main.mCfg.appid == 2 || idev.model == 1) show_ch(false);
			else show_ch(true);
			
			i_ddnsid.addTextChangedListener(mWatcher);
				
		}
	}
	
	 /**
	  * Linear search from a model id to its spinner position; an id that is not in the list gives
	  * 0, so with vendor 3's list [0, 6] model 6 gives 1 and model 5 gives 0.
	  */
	 int getModelIdx(int model) {
		try {
			for (int i=0; i<mModelList.size(); i++) {
				if (model == mModelList.get(i)) return i;
			}
		} catch (Exception e) { }
		return 0;
	}
	
	 /**
	  * Position to model id; an index outside the list throws inside the try and yields 0.
	  */
	 int getModelId(int idx) {
		 int id = 0;
		try {
			id = mModelList.get(idx);
		} catch (Exception e) { }
		return id;
	}
	
	// picks the DDNS server and port from the vendor, the model and the first letter of the web code
	void setAutoPort(String wc, boolean once) {
		// once=true comes from the text watcher, which must not reset the server and port for an
		// empty code; other callers pass false and always get values.
		if (once && wc.length()==0) return;
		
		int port;
		if (idev.model == 1) port = 0;
		// Branch order matters: model 7 wins first, then vendor 10 with model 5, then vendors 9, 3
		// and 6, and only the remaining vendors look at the first letter of the web code.
		if (idev.model == 7) {
			port = 3000;
		}
		else if (Main.mCfg.vendor == 10 && idev.model == 5) {
			idev.ddnsip = "203.0.113.14";
			i_dip.setText(idev.ddnsip);
			
			port = 3000;
		}
		else if (Main.mCfg.vendor == 9) {
			idev.ddnsip = "host-c.example";
			i_dip.setText(idev.ddnsip);
			
			if (idev.model == 0) {
				port = 17000;
			}
			else {
				port = 3000;
			}
		}
		else if (Main.mCfg.vendor == 3) {
			if (wc.startsWith("F") || wc.startsWith("A") || wc.startsWith("S")) { 
				idev.ddnsip = "host-d.example";
				i_dip.setText(idev.ddnsip);
				port = 17000;
			}
			else {
				idev.ddnsip = "host-d.example";
				i_dip.setText(idev.ddnsip);
				port = 2400;
			}
		}
		else if (Main.mCfg.vendor == 6) {
			if (wc.startsWith("F") || wc.startsWith("A") || wc.startsWith("S")) {
				idev.ddnsip = "host-e.example";
				i_dip.setText(idev.ddnsip);
				port = 17000;
			}
			else {
				idev.ddnsip = "203.0.113.22";
				i_dip.setText(idev.ddnsip);
				port = 2400;
			}
		}
		else {
			// Remaining vendors start from a per-vendor default server, which the letter branches
			// below may replace; for vendor 2 with code "P1234" the result is the default server
			// and port 2200.
			if (Main.mCfg.vendor == 1) 	idev.ddnsip = "host-c.example";
			else 						idev.ddnsip = "203.0.113.14";
			i_dip.setText(idev.ddnsip);

			if (wc.startsWith("G")) port = 3100;
			else if (wc.startsWith("P")) port = 2200;
			else if (wc.startsWith("D")) port = 2500;
			else if (wc.startsWith("L")) {
				if (Main.mCfg.vendor == 4) {
					idev.ddnsip = "host-f.example";
					i_dip.setText(idev.ddnsip);
				}
				port = 2600;
			}
			else if (wc.startsWith("0")) port = 3000;
			else if (wc.startsWith("E")) port = 3000;
			else if (wc.startsWith("F")) {
				if (Main.mCfg.vendor != 1) {
					if (Main.mCfg.vendor == 4) 	idev.ddnsip = "host-f.example";
					else 						idev.ddnsip = "host-e.example";
					i_dip.setText(idev.ddnsip);
				} else {
					idev.ddnsip = "host-c.example";
					i_dip.setText(idev.ddnsip);
				}
				port = 17000;
			}
			else if (wc.startsWith("A")) {
				if (Main.mCfg.vendor != 1) {
					if (Main.mCfg.vendor == 4) 	idev.ddnsip = "host-f.example";
					else 						idev.ddnsip = "host-e.example";
					i_dip.setText(idev.ddnsip);
				} else {
					idev.ddnsip = "host-c.example";
					i_dip.setText(idev.ddnsip);
				}
				port = 17000;
			}
			else if (wc.startsWith("S")) {
				if (Main.mCfg.vendor != 1) {
					if (Main.mCfg.vendor == 4) 	idev.ddnsip = "host-f.example";
					else 						idev.ddnsip = "host-e.example";
					i_dip.setText(idev.ddnsip);
				} else {
					idev.ddnsip = "host-c.example";
					i_dip.setText(idev.ddnsip);
				}
				port = 17000;
			}
			else if (wc.startsWith("H")) {
				if (Main.mCfg.vendor == 8) {
					idev.ddnsip = "host-g.example";
					i_dip.setText(idev.ddnsip);
				}
				port = 2400;
			}
			else if (wc.startsWith("")) {
				if (Main.mCfg.vendor == 8) {
					idev.ddnsip = "host-g.example";
					i_dip.setText(idev.ddnsip);
				}
				port = 2400;
			}
			else {
				port = 2400;
			}
		}
		
		// The port goes to both idev and the field, because validate later reads the field again.
		idev.ddnsport = port;
		i_dport.setText(String.valueOf(idev.ddnsport));
	}
	
	@Override
	public void onClick(View v) { startVoiceRecognitionActivity(v.getTag()); }

	/**
	 * The target view's id doubles as the request code, so onActivityResult can find the field to
	 * fill.
	 */
	private void startVoiceRecognitionActivity(Object target) {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "Speech Recognition");
        startActivityForResult(intent, ((TextView)target).getId());
    }
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            TextView tv = (TextView)findViewById(requestCode);
            if (tv != null && matches.size() > 0) {
            	String str = matches.get(0);
            	str = str.trim();
            	if (requestCode != R.id.iname) str = str.replaceAll(" ", "");
            	if (requestCode == R.id.iport || requestCode == R.id.iddnsport) {
                	try { str = Integer.toString(Integer.parseInt(str)); }
            		catch (NumberFormatException e) {
            			if (i_duse.isChecked()) str = "2400";
            			else str = "2000";
            			NxLog.d("SPEECH Error(port converting)"); }
                }
            	else if (requestCode == R.id.iddnsid) {
            		// A spoken web code is uppercased and immediately drives setAutoPort, as typed
            		// text does through the watcher.
            		str = str.toUpperCase();
            		setAutoPort(str, false);
            	}
            	tv.setText(str);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
	
	@Override
	protected void onResume() { super.onResume(); }

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Enter moves focus from the address to the port, from the DDNS server to the DDNS port,
		// and from the password to the web code when DDNS is on; the key is consumed only in these
		// cases.
		if (keyCode == KeyEvent.KEYCODE_ENTER) {
			if (i_ip.hasFocus()) {
				i_port.requestFocus();
				return true;
			}
			if (i_dip.hasFocus()) {
				i_dport.requestFocus();
				return true;
			}
			if (i_pw.hasFocus() && i_duse.isChecked()) {
				i_ddnsid.requestFocus();
				return true;
			}
		}
		return super.onKeyUp(keyCode, event);
	}

	private void setAutoComplete() {
		// Address suggestions come from the database helper; with a null list the address field
		// keeps no adapter, while the DDNS server dropdown always gets DDNSIPS.
		NxDbHelper dbh = NxDbHelper.getHelperInstance(this);
		ArrayList<String> arr = dbh.getAutoCompleteIP();
		if (arr != null ) {
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, arr);
			i_ip.setAdapter(adapter);
		}
		
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, DDNSIPS);
		i_dip.setAdapter(adapter);
	}
	
	protected void show_model(boolean modeshow) {
		if (modeshow) {
			((LinearLayout) findViewById(R.id.ll_model)).setVisibility(View.VISIBLE);
		} else {
			((LinearLayout) findViewById(R.id.ll_model)).setVisibility(View.GONE);
		}
	}
	
	// the channel row is always hidden, whatever is asked for
	protected void show_ch(boolean noipview) {
		if (false && noipview) {
			((RelativeLayout) findViewById(R.id.rl_ch)).setVisibility(View.VISIBLE);
		} else {
			((RelativeLayout) findViewById(R.id.rl_ch)).setVisibility(View.GONE);
		}
	}

	/**
	 * DDNS on hides the address and port rows, shows the code row, and shows the server and port
	 * rows except for vendors 1 and 9. It also sends focus from the password to the DDNS server
	 * and shows the push row for model id 7.
	 */
	protected void show_ddns(boolean useDdns) {
		if (useDdns) {
			if (Main.mCfg.vendor != 1 && Main.mCfg.vendor != 9) {
				LinearLayout ll = (LinearLayout)findViewById(R.id.ll_ddnsip);
				ll.setVisibility(View.VISIBLE);
				ll = (LinearLayout)findViewById(R.id.ll_ddnsport);
				ll.setVisibility(View.VISIBLE);
			}
			LinearLayout ll = (LinearLayout)findViewById(R.id.ll_ddnsid);
			ll.setVisibility(View.VISIBLE);
			ll = (LinearLayout)findViewById(R.id.ll_ip);
			ll.setVisibility(View.GONE);
			ll = (LinearLayout)findViewById(R.id.ll_port);
			ll.setVisibility(View.GONE);
			i_pw.setNextFocusDownId(R.id.iddnsip);
			
			
			if (idev.model == 7) {
				RelativeLayout rl = (RelativeLayout)findViewById(R.id.rl_pushuse);
				rl.setVisibility(View.VISIBLE);
			}
			
		}
		else {
			LinearLayout ll = (LinearLayout)findViewById(R.id.ll_ddnsip);
			ll.setVisibility(View.GONE);
			ll = (LinearLayout)findViewById(R.id.ll_ddnsport);
			ll.setVisibility(View.GONE);
			ll = (LinearLayout)findViewById(R.id.ll_ddnsid);
			ll.setVisibility(View.GONE);
			ll = (LinearLayout)findViewById(R.id.ll_ip);
			ll.setVisibility(View.VISIBLE);
			ll = (LinearLayout)findViewById(R.id.ll_port);
			ll.setVisibility(View.VISIBLE);
			i_pw.setNextFocusDownId(R.id.iip);
			
			// Turning DDNS off recomputes the server and port from the stored idev.ddnsid, not
			// from the text currently in the code field.
			setAutoPort(idev.ddnsid, false);
			
			RelativeLayout rl = (RelativeLayout)findViewById(R.id.rl_pushuse);
			rl.setVisibility(View.GONE);
		}
	}

	/**
	 * A null record only shows an error toast and leaves the form empty. show_ddns runs last so
	 * the row layout matches the restored checkbox.
	 */
	protected void binding(NxDevice dev) {
        if (dev == null) {
            Toast.makeText(this, getString(R.string.err), Toast.LENGTH_SHORT).show();
        } else {
        	int idx = getModelIdx(dev.model);
        	i_model.setSelection(idx);
        	i_name.setText(dev.name);
        	i_user.setText(dev.user);
        	i_pw.setText(dev.pw);
        	i_ip.setText(dev.ip);
        	i_port.setText(Integer.toString(dev.port));
        	i_duse.setChecked(dev.ddnsuse != 0);
        	i_puse.setChecked(dev.pushuse != 0);
        	i_dip.setText(dev.ddnsip);
        	i_dport.setText(Integer.toString(dev.ddnsport));
        	i_ddnsid.setText(dev.ddnsid);
        	show_ddns(i_duse.isChecked());
        }
    }
	
	/**
	 * Every field is copied into idev before any check, so idev changes even when validation
	 * fails. Checks run in order: name, user, password, then either the address and port or the
	 * DDNS server, port and code, and the first failure picks the field to report.
	 */
	protected boolean validate() {
		boolean check = true;
		int idx = i_model.getSelectedItemPosition();
		idev.model = getModelId(idx);
		idev.name = i_name.getText().toString();
        idev.user = i_user.getText().toString();
        idev.pw = i_pw.getText().toString();
        // For vendor 1 the address and port are normalized by ipcheck and portcheck, and an empty
        // port becomes 1, so the range check below is skipped for that vendor.
        if (Main.mCfg.vendor == 1) {
        	idev.ip = i_ip.getText().toString();
        	ipcheck(idev.ip);
        	if (i_port.getText().toString().length()==0) idev.port = 1;
        	else {
        		String port = i_port.getText().toString();
        		portcheck(port);
        	}
        }
        else {
            idev.ip = i_ip.getText().toString();
        	// For other vendors an empty or over-long port becomes 0, which fails the range check
        	// when DDNS is off.
        	if (i_port.getText().toString().length()==0) idev.port = 0;
        	else try { idev.port = Integer.parseInt(i_port.getText().toString()); }
        	catch (NumberFormatException e) { idev.port = 0; }
        }
        idev.ddnsuse = i_duse.isChecked() ? 1 : 0;
        idev.pushuse = i_puse.isChecked() ? 1 : 0;
        idev.ddnsip = i_dip.getText().toString();
        // The DDNS port is required to be 1..65535 when DDNS is on; "70000" passes parsing here
        // and then fails at the range check, focusing the DDNS port field.
        if (i_dport.getText().toString().length()==0) idev.ddnsport = 0;
        else try { idev.ddnsport = Integer.parseInt(i_dport.getText().toString()); }
        catch (NumberFormatException e) { idev.ddnsport = 0; }
        // The web code is stored uppercased, matching what setAutoPort and the vendor 1 model
        // check in updateSetting compare against.
        idev.ddnsid = i_ddnsid.getText().toString().toUpperCase();

        TextView tv = null;
        String msg = "";
        if (idev.name.length() < 1) {
        	tv = i_name;
        	msg = getString(R.string.name);
        }
        else if (!checkUser(idev.user)) {
        	tv = i_user;
        	msg = getString(R.string.user);
        }
        else if (!checkPassword(idev.user, idev.pw)) {
            tv = i_pw;
            msg = getString(R.string.password);
        }
        else {
        	if (idev.ddnsuse == 0) {
        		if (idev.ip.length() < 1) {
        			tv = i_ip;
        			msg = getString(R.string.ip);
        		} else {
        			if ((idev.port < 1 || idev.port > 65535) && Main.mCfg.vendor != 1) {
        	        	tv = i_port;
        	        	msg = getString(R.string.port);
        	        }
        		}
        	} else {
        		if (idev.ddnsip.length() < 1) {
        			tv = i_dip;
        			msg = getString(R.string.ddnsip);
        		} else {
        			if (idev.ddnsport < 1 || idev.ddnsport > 65535) {
        	        	tv = i_dport;
        	        	msg = getString(R.string.ddnsport);
        	        } else {
        	        	if (idev.ddnsid.length() < 1) {
        	        		tv = i_ddnsid;
        	            	msg = getString(R.string.webcode);
        	            }
        	        }
        		}
        	}
        }

        // On failure an alert is shown, push is unchecked, and the offending field takes focus.
        // Message 0 then goes to m_Handler, which opens the keyboard once this call has returned.
        if (tv != null) {
        	Main.alertMessage(getString(R.string.infomation), getString(R.string.err_input)+"\n[ "+msg+" ]", this);
        	if(i_puse.isChecked())
        		i_puse.setChecked(false);
        	tv.requestFocus();
        	
        	Message msgTmp = new Message();
        	msgTmp.what = 0;
        	m_Handler.sendMessage(msgTmp);
        	
        	check = false;
        }
		return check;
	}

	protected void ipcheck(String ip) {
        StringTokenizer stIp = new StringTokenizer(ip, ".");
        if (stIp.countTokens() == 4) {
            String ip_0 = stIp.nextToken();
            String ip_1 = stIp.nextToken();
            String ip_2 = stIp.nextToken();
            String ip_3 = stIp.nextToken();
            ip_0 = ip_0.replaceAll("\\p{Alpha}|\\p{Space}|\\p{Punct}", "");
            ip_1 = ip_1.replaceAll("\\p{Alpha}|\\p{Space}|\\p{Punct}", "");
            ip_2 = ip_2.replaceAll("\\p{Alpha}|\\p{Space}|\\p{Punct}", "");
            ip_3 = ip_3.replaceAll("\\p{Alpha}|\\p{Space}|\\p{Punct}", "");
            if (!ip_0.equals("") && !ip_1.equals("") && !ip_2.equals("") && !ip_3.equals("")) {
              try {
                int iip_0 = Integer.parseInt(ip_0);
                int iip_1 = Integer.parseInt(ip_1);
                int iip_2 = Integer.parseInt(ip_2);
                int iip_3 = Integer.parseInt(ip_3);
                String sip_0 = Integer.toString(iip_0);
                String sip_1 = Integer.toString(iip_1);
                String sip_2 = Integer.toString(iip_2);
                String sip_3 = Integer.toString(iip_3);
                idev.ip = sip_0 + "." + sip_1 + "." + sip_2 + "." + sip_3;
              } catch (NumberFormatException e) { idev.ip = ip; }
            } else {
            	idev.ip = ip;
            }
        } else {
        	idev.ip = ip;
        }
    }

	protected void portcheck(String port) {
		// Empty text gives 1. Values are clamped to 1..65535, so "0" gives 1 and "70000" or a
		// number too long for an int gives 65535.
		if (!port.equals("")) {
        	int iport;
        	try { iport = Integer.parseInt(port); }
        	catch (NumberFormatException e) { iport = 65535; }
        	if(iport < 1) idev.port = 1;
        	else if(iport > 65534) idev.port = 65535;
        	else 								idev.port = iport;
        } else {
            idev.port = 1;
        }
    }
	
	/**
	 * A user name passes when it is non-null and has at least one character.
	 */
	public boolean checkUser(String user) {
		if (user != null && user.length() >= 1) return true;
		return false;
	}

	public boolean checkPassword(String user, String pw) {
		// Any non-empty password passes, whatever the admin mode.
		if (pw != null && pw.length() >= 1) {
			if (Main.mCfg.admin_mode) return true;
			return true;
		}
		return false;
	}

	/**
	 * The keyboard is hidden only when the input method is active for the focused view.
	 */
	public void HideSoftkey() {
        InputMethodManager mgr = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if(mgr.isActive(getCurrentFocus()))
        	mgr.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0); 
    }
	
	public void ShowSoftkey() {
        InputMethodManager mgr = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        mgr.showSoftInput(getCurrentFocus(), InputMethodManager.SHOW_FORCED);
	}
	
	protected void updateSetting() {
		HideSoftkey();
        if (validate()) {
        	// For vendor 1 with DDNS on, a web code that does not fit the model shows an alert,
        	// and nothing is saved or finished; model id 1 with code "E12" stops here.
        	if (Main.mCfg.vendor == 1 && i_duse.isChecked()) {
	        	// the first letter of the web code has to fit the selected model
            	if ((idev.model == 5 && !idev.ddnsid.startsWith("E")) ||
            		(idev.model == 0 && (idev.ddnsid.startsWith("E") || idev.ddnsid.startsWith("0"))) ||
            		(idev.model == 1 && !idev.ddnsid.startsWith("0")))
            	{
            		Main.alertMessage(getString(R.string.infomation), getString(R.string.modelcheck), this);
            	}
        		else {
        			NxDbHelper dbh = NxDbHelper.getHelperInstance(this);
        	        // Result code 20 is set either way; when no row was updated the result carries
        	        // no data, otherwise the launching intent carries the updated record under
        	        // NxAList.TAG.
        	        if (dbh.updateRow(idev) <= 0) setResult(20, null);
        	        else {
        	        	Intent intent = getIntent();
        	            Bundle bundle = new Bundle();
        	            bundle.putSerializable(NxAList.TAG, idev);
        	            intent.putExtra(NxAList.TAG, bundle);
        	            setResult(20, intent);
        	        }
        	        finish();
        		}
	        }
        	else {
	        	NxDbHelper dbh = NxDbHelper.getHelperInstance(this);
		        if (dbh.updateRow(idev) <= 0) setResult(20, null);
		        else {
		        	Intent intent = getIntent();
		            Bundle bundle = new Bundle();
		            bundle.putSerializable(NxAList.TAG, idev);
		            intent.putExtra(NxAList.TAG, bundle);
		            setResult(20, intent);
		        }
		        
		        // Push handling applies only to model id 7 with DDNS on. When push is checked and
		        // both token registration and the connect call succeed, the progress bar shows and
		        // the screen waits for the handlers. If either fails, the state stays 0 and the
		        // screen closes at once.
		        PUSH_SERVICE_USE_STATE = 0;
		        if (idev.model == 7 && i_duse.isChecked()) {
		        	if (i_puse.isChecked() && Main.mMain.registerToken() && mPushNet.connect(idev)) {
		        			PUSH_SERVICE_USE_STATE = 1;
		        			i_pb.setVisibility(View.VISIBLE);
		        			NxLog.e("PUSH_CHECK_SUCCESS : " + PUSH_CHECK_SUCCESS);
		        	}
		        	else if(!i_puse.isChecked()) {
		        		// With push unchecked, an existing registration id is unregistered using
		        		// the current web code and cleared.
		        		if(!Main.mMain.s_regId.equals("")) {
		        			Main.mMain.Unregister(i_ddnsid.getText().toString());
		        			Main.mMain.s_regId = "";
		        			PUSH_SERVICE_USE_STATE = 0;
		        		}
		        		PUSH_SERVICE_USE_STATE = 0;
		        	}
		        }
		        if (PUSH_SERVICE_USE_STATE == 0) finish();
	        }
        }
    }
	
	/**
	 * Receives the push connection outcome posted through sendCommand. On success it hides the
	 * progress bar and either updates or registers the current web code, depending on the earlier
	 * registration state. On failure it alerts and unchecks push when push was checked; neither
	 * case finishes the screen.
	 */
	public Handler ui_Handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case NxICore.NET_CONNECT_OK:
				i_pb.setVisibility(View.GONE);
				NxLog.e("CONNECT OK");
				if (Main.mMain.mInitReg) {
					Main.mMain.Update(i_ddnsid.getText().toString());
				}
				else {
					Main.mMain.Register(i_ddnsid.getText().toString());
				}
				break;
			case NxICore.NET_CONNECT_FAIL:
				i_pb.setVisibility(View.GONE);
				NxLog.e("CONNECT FAIL");
				
				if(i_puse.isChecked()) {
					Main.alertMessage(getString(R.string.info), getString(R.string.push_fail), mEdit);
					i_puse.setChecked(false);
				}
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * Second stage of the push flow. On message 0 the screen closes directly when push was turned
	 * off, or through the alert's OK button when push is still checked. On message 1 a failure
	 * alert is shown, push is unchecked, and the screen stays open.
	 */
	public Handler m_PushHandler = new Handler() {
        @Override
        public void handleMessage(Message msg){
            super.handleMessage(msg);
        	NxLog.e("m_PushHandler : " + msg.what);
        	
        	switch (msg.what) {
	            case 0: // 푸쉬설정이 성공적으로 접속되었을시 종료시킨다.
	            	if(i_puse.isChecked()) {
	            		alertMessage(getString(R.string.info), getString(R.string.push_success), mEdit, msg.what);
	            	}
	            	else {
	            		mEdit.finish();
	            	}
	            	break;
	            case 1:
	            	Main.alertMessage(getString(R.string.info), getString(R.string.push_fail), mEdit);
	            	i_puse.setChecked(false);
	            	break;
            }
        }
    };
    
    /**
     * Posting through ui_Handler runs the result on the thread that owns the handler, so callers
     * on other threads can report connection results.
     */
    public void sendCommand(int command) {
    	Message msg = ui_Handler.obtainMessage();
        msg.what = command;
        ui_Handler.sendMessage(msg);
    }
	
	/**
	 * The builder is local, so the static dlg field is not touched; only state 0 closes the screen
	 * when OK is pressed.
	 */
	public void alertMessage(String _title, String _msg, Context ctx, final int state) {
		AlertDialog.Builder dlg = new AlertDialog.Builder(ctx);
		dlg.setTitle(_title);
		dlg.setMessage(_msg);
		dlg.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
           public void onClick(DialogInterface dialog, int whichButton) {
        	   if (state == 0) // 푸쉬설정이 성공적으로 접속되었을시 종료시킨다.
            		mEdit.finish();
           }
        }).show();
	}
	
	private void showSelectCh() {
		// Bit i of idev.ch marks channel i+1; ch = 5 pre-checks channels 1 and 3.
		boolean [] checked = new boolean[16];
		String [] labels = new String[16];
		for (int i=0; i<16; i++) {
			labels[i] = getString(R.string.ch)+" "+(i+1);
			if ((idev.ch & (1<<i)) != 0) checked[i] = true;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(R.drawable.ic_menu_info).setTitle(R.string.init_ch)
		.setMultiChoiceItems (labels, checked, new DialogInterface.OnMultiChoiceClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton, boolean isChecked) {
				// The count is taken before this click is applied. With four checked, a fifth
				// click is allowed (count 4); the next click sees count 5 and is forced unchecked,
				// so at most five channels stay checked.
				int cnt = 0;
				for (int i=0; i<16; i++) {
					if (checked[i]) cnt++;
				}
				// cap the number of checked channels
				if (cnt > 4) {
					((AlertDialog)dialog).getListView().setItemChecked(whichButton, false);
					checked[whichButton] = false;
				}
				else checked[whichButton] = isChecked;
				// All 16 bits are rewritten on every click, so changes reach idev at once; the
				// close button adds nothing and cannot undo them. Bits above 15 are left as they
				// were.
				for (int i=0; i<16; i++) {
					if (checked[i]) idev.ch |= (1<<i);
					else idev.ch &= ~(1<<i);
				}
			}
		})
		.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {}
		}).create().show();
	}
	
	/**
	 * Every edit of the web code reruns setAutoPort with once=true. setAutoPort writes only to the
	 * server and port fields, never to this field, so the watcher does not trigger itself.
	 */
	private TextWatcher mWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			String wc = i_ddnsid.getText().toString().toUpperCase();
			setAutoPort(wc, true);
		}
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
		@Override
		public void afterTextChanged(Editable s) {}
	};
	
	/**
	 * Message 0, sent by validate after a failed check, forces the soft keyboard open for the
	 * refocused field.
	 */
	private Handler m_Handler = new Handler() {
        @Override
        public void handleMessage(Message msg){
        	switch(msg.what) {
                case 0: // Show Softkey
                	ShowSoftkey();
                	break;
        	}
        }
    };
    
	@Override
	protected void onUserLeaveHint() {
    	// When the user leaves the screen and Main.checkHomekey returns false, the whole process
    	// is ended.
    	if (!Main.checkHomekey(this)) Main.killProcessMPRMS();
    }
}
