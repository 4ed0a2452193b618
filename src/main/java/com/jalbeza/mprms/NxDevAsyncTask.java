/*
 * Imports a list of devices from XML in a background task, shows progress in a dialog, and writes
 * the devices to the local database. init must be called before execute to set the source mode,
 * the XML string or URL, and the login details. doInBackground picks one loader by mode. Each
 * loader parses a DOM and fills devlist and mRes_result. Progress 50 is posted only after parsing
 * ends, so onProgressUpdate then runs on the UI thread, stores every device, refreshes the list
 * adapter and reports the result.
 */
package com.jalbeza.mprms;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Message;

import com.jalbeza.mprms.co_ktnc.R;
import com.jalbeza.mprms.lib.NxDevice;
import com.jalbeza.mprms.lib.NxLog;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Params and Result are not used for the work itself; the progress values 5, 25, 50 and 100 mark
 * the stages, and 50 starts the database update.
 */
public class NxDevAsyncTask extends AsyncTask<Integer, Integer, Long> {
	
	/**
	 * XML_FROM_POST has no branch of its own in doInBackground; it falls into the last else and
	 * loads through XML_fromQueryURL.
	 */
	enum XML_FROM_MODE
	{
		XML_FROM_STR,
		XML_FROM_URL,
		XML_FROM_POST,  //URL QUERY
		XML_FROM_WSDL_NSOK
	}
	private ProgressDialog	mproDlg = null;
	/**
	 * Filled on the background thread and read on the UI thread at progress 50, which is only
	 * posted once the loader has returned.
	 */
	private List<NxDevice>	devlist = new ArrayList<NxDevice>();
	
	/**
	 * Set by the dialog's cancel button and by onCancelled; it stops the loaders and the database
	 * update from acting after a cancel.
	 */
	boolean bCancel = false;
	NxAList 		alist = null;
	String 			xml_str = null;
	String 			xml_url = null;
	String			import_url;
	String			import_user;
	String			import_pass;
	XML_FROM_MODE	xml_mode;
	
	/**
	 * Result of the last parse: the device count, or the parsed value of a res element, which can
	 * be zero or negative; onProgressUpdate picks its alert from it.
	 */
	int  mRes_result = 0;
	NxDbHelper mDBh = null;
	
	/**
	 * Only stores the values; nothing is validated, and the caller must call it before execute.
	 */
	void init(NxAList list, XML_FROM_MODE mode, String xmlstr, String xmlurl, String user, String pass, String importurl)
	{
		alist = list;
		xml_mode = mode;
		xml_str = xmlstr;
		xml_url = xmlurl;
		import_url = importurl;
		import_user = user;
		import_pass = pass;
	}
	
	@Override
	protected void onPreExecute() {
		
		// With vendor 12 an indeterminate dialog is shown over the login screen and there is no
		// cancel button; all other vendors get a horizontal dialog on alist.
		if(Main.mCfg.vendor == 12)
		{
			mproDlg = ProgressDialog.show(NxAImportLogin.mLogin, "", "로그인 진행 중입니다.", true);
		}
		else{
			mproDlg = new ProgressDialog(alist);
			mproDlg.setTitle(R.string.import_device);
			mproDlg.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			mproDlg.setCancelable(true);
			// cancel(true) makes AsyncTask call onCancelled instead of onPostExecute, so the
			// dialog is still dismissed.
			mproDlg.setButton(alist.getString(android.R.string.cancel), new ProgressDialog.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					bCancel = true;
					cancel(true);
				}
			});
			mproDlg.show();
		}
	}

	@Override
	protected void onProgressUpdate(Integer... progress) {
		mproDlg.setProgress(progress[0]);
		
		// The database work runs here on the UI thread, once, when doInBackground reports 50,
		// unless the user has cancelled.
		if( !bCancel && progress[0] == 50 )
		{
			int size = devlist.size();
			int ret = 0;
			for(int i=0;i<size;i++)
			{
				NxDevice dev = devlist.get(i);
				NxLog.e("dev : " + dev + "/ret : " + ret + "/size : " + size);
				// The helper is fetched lazily and then kept for the rest of the task.
				if(mDBh == null)
					mDBh = NxDbHelper.getHelperInstance(Main.mMain);
					
				ret = mDBh.updateRowCheck(dev);		
			}
			
			// The cursor is requeried so the on-screen list shows the rows just written.
			NxDbCursorAdapter adapter = alist.GetListAdapter();
			if(adapter != null)
			{				
				adapter.getCursor().requery();
				adapter.notifyDataSetChanged();
			}	
			// Called on the UI thread, this only queues one more progress update; 100 fills the
			// bar and skips this block because it is not 50.
			publishProgress(100);
			
			if( Main.mCfg.vendor != 12 )
			{
				Message mg = Message.obtain();
				mg.what = 20;
				// The handler gets what 20 with the first device, or null when the list is empty.
				mg.obj = devlist.size() > 0 ? devlist.get(0) : null;
				
				if(alist.getHandler() != null)
					alist.getHandler().sendMessage(mg);
				else
				{
					// Example: a res value of -1 gives login_fail, 0 gives empty_list, and 3
					// devices give import_done.
					if(mRes_result < 1){
						NxAList.alert(R.string.infomation, mRes_result < 0 ? R.string.login_fail : R.string.empty_list);
					} else
						NxAList.alert(R.string.infomation, R.string.import_done);
				}
			}
		}
	}

	@Override
	protected void onPostExecute(Long ret) {
		mproDlg.dismiss();
	}

	@Override
	protected Long doInBackground(Integer... urls) {
		
		publishProgress(5);
		// The list is cleared so a reused task instance does not keep devices from an earlier run.
		devlist.clear();
		
		if( xml_mode == XML_FROM_MODE.XML_FROM_URL )
		{
			XML_fromURL(xml_url);
		}else
		if( xml_mode == XML_FROM_MODE.XML_FROM_STR ){
			XML_fromString(xml_str);
		}
		else
		if( xml_mode == XML_FROM_MODE.XML_FROM_WSDL_NSOK ){
			XML_fromWsdlURL(import_url, import_user, import_pass);
		}
		else{
			XML_fromQueryURL(import_url);
		}
		// Posted after the loader returns, even when it failed inside its own catch; an empty
		// devlist then leads to an empty-list or login-fail report.
		publishProgress(50);
		
		return (long)100;
	}
	
	@Override
	protected void onCancelled() {
		// Dismissing here matters because onPostExecute is not called after cancel.
		bCancel = true;
		mproDlg.dismiss();
	}
	
	// Escapes XML special characters; null stays null
	static String escapeXml(String s)
	{
		if(s == null)
			return null;
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&apos;");
	}
	
	/**
	 * Sends the user and password as an escaped login document inside a SOAP body, then cuts the
	 * reply's NSOKMsg element back out and parses it. The credentials are escaped once on their
	 * own, and the whole inner document is escaped again, so the server has to unescape once to
	 * get valid XML. On any exception the login screen's handler gets what 150.
	 */
	void XML_fromWsdlURL(String postURL,String user,String pass)
	{
		//send 
			String xml_source = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
					+ "<NSOKMsg Cmd=\" RequestDVRLogin \">"
						+ "<ReqInfo>"
							+ "<UsrID>" + escapeXml(user) + "</UsrID>"
							+ "<PWD>" + escapeXml(pass) + "</PWD>"
						+ "</ReqInfo>"
					+ "</NSOKMsg>";
					
		// The login request is embedded as escaped text inside the SOAP envelope
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>"
				+ " <SOAP-ENV:Envelope"
					+ " xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\""
					+ " xmlns:SOAP-ENC=\"http://schemas.xmlsoap.org/soap/encoding/\""
					+ " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""
					+ " xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\""
					+ " xmlns:ns1=\"http://DefaultNamespace\">"
					
					+ "<SOAP-ENV:Body SOAP-ENV:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">"
					+ "<ns1:RequestDVRLogin>"
					+ "<ReqXML>" + xml_source.replaceAll("&" , "&amp;").replaceAll("<" , "&lt;").replaceAll(">" , "&gt;") + "</ReqXML>"
					+ "</ns1:RequestDVRLogin>"
					+ "</SOAP-ENV:Body></SOAP-ENV:Envelope>";
		try
		{
			URL url = new URL(postURL);
			URLConnection connection = url.openConnection();
			
			HttpURLConnection httpConn = (HttpURLConnection) connection;
			httpConn.setRequestProperty("User-Agent", "gSoap/2.8");
			httpConn.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
			// The length is taken from the UTF-8 bytes, not from the string, so non-ASCII input
			// still gives the right Content-Length.
			byte[] body = xml.getBytes("UTF-8");
			httpConn.setRequestProperty("Content-Length", String.valueOf(body.length));
			httpConn.setRequestProperty("SOAPAction", "");
			httpConn.setRequestMethod("POST");
			
			httpConn.setDoOutput(true);
			httpConn.setDoInput(true);
			
			httpConn.setConnectTimeout(10000);
			httpConn.setReadTimeout(10000);
			
			OutputStream out = httpConn.getOutputStream();
			out.write( body );
			out.flush();
			out.close();

			NxLog.e( "getResponseCode : " + httpConn.getResponseCode() );
			// A status other than 200 returns without parsing and sends no message, so devlist
			// stays empty.
			if( httpConn.getResponseCode() == HttpURLConnection.HTTP_OK ){
				
				InputStreamReader isr = new InputStreamReader( httpConn.getInputStream() );
				BufferedReader in = new BufferedReader( isr );
				
				// Collect the unescaped NSOKMsg element from the SOAP response
				String inputLine_buf ="";
				String inputLine = "";
				String temp;
				boolean bStart = false;
				while ((inputLine = in.readLine()) != null) 
				{
					temp = inputLine.replaceAll("&lt;" , "<").replaceAll("&gt;" , ">").replaceAll("&quot;" , "\"");
					
					// lastIndexOf returning 0 means the line starts with the tag and has no later
					// copy of it; lines before that are skipped.
					if(bStart == false && temp.toLowerCase().lastIndexOf("<nsokmsg") == 0)
					{
						bStart = true;
					}
					
					if(bStart)
					{
						inputLine_buf += temp;
						// Reading stops at the first line that holds the closing text after index
						// 0, so anything after the element is ignored.
						if( temp.toLowerCase().lastIndexOf("nsokmsg>") > 0)
							break;
					}
					else
						continue;
					
				}
				in.close();	
				
				publishProgress(25);
				
				DocumentBuilderFactory docBuilderFactory;
				DocumentBuilder docBuilder;
				docBuilderFactory = DocumentBuilderFactory.newInstance();
				docBuilder = docBuilderFactory.newDocumentBuilder();
				InputSource is = new InputSource(new StringReader(inputLine_buf));
				is.setEncoding("UTF-8");
				Document doc = docBuilder.parse(is);			
				doc.getDocumentElement().normalize();
				
				addDevList_NSOK(doc);
			}
		} catch (Exception e) {
			Message mg = new Message();
			mg.what = 150;
			NxAImportLogin.mLogin.mHandler.sendMessage(mg);
			e.printStackTrace();
		}		
	}
	
	
	/**
	 * Posts the form fields lang, id and pw to the import URL and parses the XML reply. Errors are
	 * only printed, so the UI sees an empty result.
	 */
	void XML_fromQueryURL(String postURL)
	{
		try {
       	 HttpClient client = new DefaultHttpClient();
       	 HttpPost post = new HttpPost(postURL);
       	 List<NameValuePair> params = new ArrayList<NameValuePair>();
       	 
       	 params.add(new BasicNameValuePair("lang", "kor"));
       	 params.add(new BasicNameValuePair("id", import_user));
       	 params.add(new BasicNameValuePair("pw", import_pass));
       	 
       	 UrlEncodedFormEntity ent = new UrlEncodedFormEntity(params, "UTF-8");
       	 post.setEntity(ent);
       	 HttpResponse responsePOST = client.execute(post);

       	 // The response is still received after a cancel, but it is then neither parsed nor added.
       	 if( !bCancel ) {
       		publishProgress(25);
           	 HttpEntity resEntity = responsePOST.getEntity();
           	 if (resEntity != null) {    
           		 InputStream istr = resEntity.getContent();
           		 DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                 DocumentBuilder db = dbf.newDocumentBuilder();        		  
                 Document doc = db.parse(istr);
                 doc.getDocumentElement().normalize();           		  
                 addDevList(doc);
                 
                 istr.close();
           	 }
       	 }
        }
        catch (Exception e) {
            e.printStackTrace();
        }    		
	}
	
	/**
	 * Lines are joined with no newline between them before parsing. On cancel it returns before
	 * parsing, which leaves devlist empty.
	 */
	void XML_fromURL(String xmlurl)
	{
		try 
		{
			URL url = new URL(xmlurl);

			BufferedReader buff = new BufferedReader(new InputStreamReader(url.openStream()));
			String xmlstr = "";
			while(true)
			{
				String str = buff.readLine();
				if( str == null )
					break;
				xmlstr += str;
			}
			buff.close();
			
			if(bCancel)
				return;
			
			publishProgress(25);
			
			DocumentBuilderFactory docBuilderFactory;
			DocumentBuilder docBuilder;
			docBuilderFactory = DocumentBuilderFactory.newInstance();
			docBuilder = docBuilderFactory.newDocumentBuilder();
			InputSource is = new InputSource(new StringReader(xmlstr));
			is.setEncoding("UTF-8");
			Document doc = docBuilder.parse(is);			
			doc.getDocumentElement().normalize();
			
			addDevList(doc);
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}

	/**
	 * Parses the given string with no network step; a null or malformed string throws and is
	 * caught, which leaves the list empty.
	 */
	void XML_fromString(String xmlstr)
	{
		try 
		{
			devlist.clear();
			
			publishProgress(25);
			
			DocumentBuilderFactory docBuilderFactory;
			DocumentBuilder docBuilder;
			docBuilderFactory = DocumentBuilderFactory.newInstance();
			docBuilder = docBuilderFactory.newDocumentBuilder();
			InputSource is = new InputSource(new StringReader(xmlstr));
			is.setEncoding("UTF-8");
			Document doc = docBuilder.parse(is);			
			doc.getDocumentElement().normalize();
			
			addDevList(doc);
							
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}
	
	/**
	 * If any res element exists, only its first text is used as mRes_result and every dev element
	 * is ignored. Otherwise each dev element becomes one NxDevice. Missing fields default to an
	 * empty string or "0". A non-numeric port ends the loop through the outer catch: the devices
	 * added so far stay in devlist, but mRes_result stays 0.
	 */
	void addDevList(Document doc)
	{
		try
		{
			mRes_result = 0;
			NodeList resList = doc.getElementsByTagName("res");
			
			int res = resList.getLength();
			
			if( 0 < res)
			{
				// 검색건수가 없을 경우 res의 값 : 0 or 음수(ex none_items & error_login)
				Node node = resList.item(0);
				Element ele = (Element)node;
				
				// item(0) is the first child; an empty res element makes this throw, which the
				// outer catch absorbs with mRes_result at 0.
				String s = ele.getChildNodes().item(0).getNodeValue();
				try
				{
					mRes_result = Integer.parseInt(s);
				} catch(Exception e)
				{
					mRes_result = 0;
				}
				
				NxLog.d( "XML Response : " + s );
				
			} else {
				
				NodeList nodeList = doc.getElementsByTagName("dev");
				
				int res_count = nodeList.getLength();

				for (int i = 0; i < res_count; i++)
				{
					Node node = nodeList.item(i);
					Element ele = (Element)node;					
					
					NxDevice dev = new NxDevice(null);
					
					dev.name  = getXmlData(ele, "name", "");
					dev.ip  = getXmlData(ele, "ip", "");
					dev.port = Integer.parseInt(getXmlData(ele, "port", "0"));
					dev.user  = getXmlData(ele, "user", "");
					dev.pw  = getXmlData(ele, "pw", "");
					dev.ddnsip  = getXmlData(ele, "ddnsip", "");
					dev.ddnsid  = getXmlData(ele, "ddnsid", "");
					dev.ddnsport = Integer.parseInt(getXmlData(ele, "ddnsport", "0"));
					dev.ddnsuse = Integer.parseInt(getXmlData(ele, "ddnsuse", "0"));
					// Only mcode 500 maps to model 1; every other value, or a missing one, gives
					// 0.
					dev.model = Integer.parseInt(getXmlData(ele, "mcode", "0")) == 500 ? 1 : 0;
	
					devlist.add(dev);
				}
				
				mRes_result = devlist.size();
				
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}				
	}
	
	/**
	 * Reads the first ResultInfo under the root. A nonzero ErrCode goes to the login handler as
	 * what. Otherwise the login screen is finished and each DVRInfo adds two devices: one with
	 * PUBIP and one with PRVIP, both with the shared DVRID and DVRPWD. A missing ErrCode makes
	 * parseInt("") throw, and the catch leaves devlist empty.
	 */
	void addDevList_NSOK(Document doc)
	{
		try
		{
			mRes_result = 0;
			Element root = doc.getDocumentElement();
			NodeList resList = root.getElementsByTagName("ResultInfo");
			
			int res = resList.getLength();
			
			if( 0 < res)
			{
					Node node = resList.item(0);
					Element ele = (Element)node;
					
					int errCode = Integer.parseInt(getXmlData(ele, "ErrCode", ""));
					if(errCode != 0){
						Message mg = new Message();
						mg.what = errCode;
						NxAImportLogin.mLogin.mHandler.sendMessage(mg);
					}
					else{
						int dvrCount = Integer.parseInt(getXmlData(ele, "DVRCount", ""));
						String dvrId  = getXmlData(ele, "DVRID", "");
						String dvrPw  = getXmlData(ele, "DVRPWD", "");
						if( dvrCount > 0 || dvrId != null || errCode == 0)
						{
							NxAImportLogin.mLogin.finish();
							NodeList sub_node = ele.getElementsByTagName("DVRInfo");
							for (int j = 0; j < sub_node.getLength(); j++)
							{
								Element sub_ele = (Element)sub_node.item(j);
								
								NxLog.d("DVR : " + getXmlData(sub_ele, "DVR", ""));
								NxLog.d("PUBIP : " + getXmlData(sub_ele, "PUBIP", ""));
								NxLog.d("PRVIP : " + getXmlData(sub_ele, "PRVIP", ""));
								NxLog.d("PORT : " + getXmlData(sub_ele, "PORT", ""));
								NxLog.d("DVRID : " + dvrId);
								NxLog.d("DVRPWD : " + (dvrPw == null || dvrPw.length() == 0 ? "" : "****"));
								
								// PORT holds "web/video/audio"; only the web port is used
								String port = getXmlData(sub_ele, "PORT", "");
								// Example: "80/9000/9001" gives webPort 80. A value with fewer
								// than three parts throws NoSuchElementException, which ends the
								// loop through the outer catch.
								StringTokenizer tokenizer = new StringTokenizer(port, "/");
								String webPort = tokenizer.nextToken();
								tokenizer.nextToken();
								tokenizer.nextToken();
						
								NxDevice pubDev =  new NxDevice();
								pubDev.name  = getXmlData(sub_ele, "DVR", "");
								pubDev.ip  = getXmlData(sub_ele, "PUBIP", "");
								pubDev.port = Integer.parseInt(webPort);
								pubDev.user  = dvrId;
								pubDev.pw  = dvrPw;
								pubDev.ddnsip  = "203.0.113.47";
								pubDev.ddnsid  = "ddnsid";
								pubDev.ddnsport = 3000;
								pubDev.ddnsuse = 0;
								pubDev.model = 0;
								
								// The two devices share the DVR name and are told apart only by
								// these different suffixes.
								pubDev.name = pubDev.name + " (" + "\uc678\ubd80" + ")";
								devlist.add(pubDev);
								
								NxDevice prvDev =  new NxDevice();
								prvDev.name  = getXmlData(sub_ele, "DVR", "");
								prvDev.ip  = getXmlData(sub_ele, "PRVIP", "");
								prvDev.port = Integer.parseInt(webPort);
								prvDev.user  = dvrId;
								prvDev.pw  = dvrPw;
								prvDev.ddnsip  = "203.0.113.47";
								prvDev.ddnsid  = "ddnsid";
								prvDev.ddnsport = 3000;
								prvDev.ddnsuse = 0;
								prvDev.model = 0;
			
								prvDev.name = prvDev.name + " (" + "\ub0b4\ubd80" + ")";
								devlist.add(prvDev);
							}
						}
						// This counts every device added, so it is twice the number of DVRInfo
						// entries.
						mRes_result = devlist.size();
					}
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}				
	}
	
	/**
	 * Fills in only the DDNS fields that are empty or zero. A set port is kept, and an ip already
	 * set is never replaced.
	 */
	void checkInfo(NxDevice dev)
	{
		if(dev.ddnsip.length() == 0 || dev.ddnsport == 0)
		{
			if(dev.ddnsip.length() == 0)
				dev.ddnsip = Main.mCfg.vendor == 1 ? "gateway.partner.example" : "203.0.113.14";
			if(dev.ddnsport == 0)
			{
				if(dev.ddnsid.length() == 0)
					dev.ddnsport = 2400;
				else
				{
					String id = dev.ddnsid;
					int port = 2400;
					
					// Port is chosen from the model or the first letter of the DDNS id
					if( dev.model == 1 ) 	port = 3000;
					else
					if(id.startsWith("D")) 	port = 2500;
					else
					if(id.startsWith("G")) 	port = 3100;
					else
					if(id.startsWith("L")) 	port = 2600;
					else
					if(id.startsWith("P")) 	port = 2200;
					else
					if(id.startsWith("0")) 	port = 3000;
					else
					if(id.startsWith("F")) 
					{
						if(dev.ddnsip.length() == 0)
							dev.ddnsip = Main.mCfg.vendor == 1 ? "gateway.partner.example" : "relay.service.example";
						port = 17000;
					}
					else
					if(id.startsWith("A")) 
					{
						if(dev.ddnsip.length() == 0)
							dev.ddnsip = Main.mCfg.vendor == 1 ? "gateway.partner.example" : "relay.service.example";
						port = 17000;
					}
					else
					if(id.startsWith("S")) 
					{
						if(dev.ddnsip.length() == 0)
							dev.ddnsip = Main.mCfg.vendor == 1 ? "gateway.partner.example" : "relay.service.example";
						port = 17000;
					}
					
					// Example: with ddnsid "G12" and model 0 the port becomes 3100. An id starting
					// with an unlisted letter keeps 2400, and model 1 gets 3000 whatever the id
					// is.
					dev.ddnsport = port;
				}
			}
		}
	}
	
	/**
	 * getElementsByTagName searches all descendants, so a tag nested deeper than a direct child
	 * also matches, and the first match in document order wins.
	 */
	public String getXmlData(Element ele, String tag, String def)
	{
		NodeList list = ele.getElementsByTagName(tag);
		String s = def;
		
		if(list != null && 0 < list.getLength())
		{
			// Only the first child is read. An empty element returns def, and a child that is an
			// element rather than text returns null.
			Node n = list.item(0).getChildNodes().item(0);
			if(n == null)
				s = def;
			else
				s = n.getNodeValue();
		}
		
		return s;
	}
}
