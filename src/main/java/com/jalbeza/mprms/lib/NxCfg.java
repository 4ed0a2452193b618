package com.jalbeza.mprms.lib;

import java.io.Serializable;


/**
 * App settings saved as a Java serialized object. Keep serialVersionUID fixed; changing a field's
 * type or removing it can stop previously saved settings from loading.
 */
public class NxCfg  implements Serializable {
	private static final long serialVersionUID = 1L;

	public String appname;	
	
	public int vendor;	
	public boolean admin_mode;
	public int appid;	
	public boolean opengl_scale;	// true: hw scaling, false: sw scaler
	public boolean capture_type;	// true: trigger type, false: continuous type
	public boolean deinterlace;
	public int autotimeout;				// 0: no timeout
	public boolean menu_autohide;	
	public boolean wasScreenOn;	// previous state
	public boolean keepScreenOn;
	public boolean securityLogin;		// 스마트폰이 소유자에게 로긴일때만 동작한다 	

	public boolean popup;		// 검색 팝업 메시지
	public boolean sound; 		// 검색 비프음 
	public boolean vib;			// 검색 진동 
	public boolean hide_securityLoginPopup;  // 로긴 팝업 숨기기
	public boolean hide_notice;  // 공지사항 팝업 숨기기
	/**
	 * -1 means no notice has been seen yet.
	 */
	public int last_notinum;  // 마지막으로 본 공지사항 번호 //-1이면 처음 실행이거나 오류로 사용안함 	
	public int alpha;	
	public int x,y;
	public int dborder;
	public String MPW;
	public int cpu_core;
	public boolean auto_launch;
	
	/**
	 * appname, MPW, alpha, x and y are not set here and keep null or 0.
	 */
	public NxCfg(){
  	    vendor=0;
  	    admin_mode = false;
  	    appid = 0;
  	    opengl_scale = true;
  	    capture_type = true;
  	    deinterlace = false;
  	    autotimeout = 0;
  	    menu_autohide = true;	
  		wasScreenOn = true;
  		keepScreenOn = true;	
  		securityLogin = false; 

  		popup = false;  
  	    sound = true;  
  	    vib = false;	    
  		hide_securityLoginPopup = false;
  		hide_notice = true;
  		last_notinum = -1;	  
  		
  		dborder=0;
  		cpu_core=1;
  		auto_launch=false;
	}
}
