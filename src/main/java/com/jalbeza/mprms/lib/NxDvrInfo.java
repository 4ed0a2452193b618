/*
 * Filled by NxNet.readDevInfo and by the login result. Until then the defaults stand: the titles
 * read CH1 to CH16 and all 16 channels count as recording.
 */
package com.jalbeza.mprms.lib;

/**
 * What a connected device reported about itself (the device information of cmd 1, see
 * NxPushNet.onCmd) plus the masks the screens read. Channel titles are indexed by channel.
 */
public class NxDvrInfo {
	public int id;					// NxDevice.id of the connection
	public int group, model, model_org, vendor;
	public String model_name = "", model_subname = "";
	public boolean iscaps;
	public int maxch, maxAudioCh;
	public int ntsc_pal, bandWidth;
	public int nw_ver, hw_ver, fw_ver;
	public String fwver = "";		// fw_ver as text
	public String webcode = "";
	public int title_type;
	/**
	 * Sixteen slots whatever maxch is; readDevInfo overwrites all of them.
	 */
	public String[] chTitle = new String[16];
	public int info_recmask = 0xffff;	// bit per channel: records
	public int info_covert;				// bit per channel: covert

	public NxDvrInfo() {
		for (int i = 0; i < chTitle.length; i++) chTitle[i] = "CH" + (i + 1);
	}
}
