/*
 * Builds HTTP API query paths for a camera or recorder and passes each one to the data provider
 * created in the constructor, then turns the returned lines into results. Reads return the
 * provider's line list, a parsed string, or an integer taken from the first returned line.
 * Commands send a query and return 0 whatever comes back. Before each query the provider is
 * checked: a null provider sets the shared static TrueMediaServer.last_error and returns null, -1
 * or 0, depending on the method.
 */
package com.galvofen.control;

import com.galvofen.media.TrueMediaError;
import com.galvofen.media.TrueMediaServer;

import java.util.ArrayList;

public class TrueControlChannel
{
  /**
   * Set once in the constructor and read by every method, so all requests go through this one
   * provider with the URL and credentials given there.
   */
  private TrueControlDataProvider dataprovider = null;

  public TrueControlChannel(String strUrl, String strUsername, String strPassword)
  {
    this.dataprovider = new TrueControlDataProvider(strUrl, strUsername, strPassword);
  }

  public ArrayList<String> getCameraInfo()
  {
    String strQuery;
    if (this.dataprovider == null)
    {
      TrueMediaServer.last_error = TrueMediaError.TVM_ERROR_BAD_PARAMS;
      return null;
    }

    strQuery = "/httpapi/ReadParam?action=readpage&page=video";

    // The raw response lines are returned unparsed, so the caller picks out the video page values.
    return this.dataprovider.getResponse(strQuery);
  }

  public int sendPtzCommand(String strPtzCommand)
  {
    String strQuery;
    if (this.dataprovider == null)
    {
      TrueMediaServer.last_error = TrueMediaError.TVM_ERROR_BAD_PARAMS;
      return -1;
    }

    // strPtzCommand is appended as is, so the caller must supply ready-formed key=value pairs
    // joined by '&'. The response is read but ignored, so 0 only means the request was issued.
    strQuery = "/httpapi/SendPTZ?action=sendptz&" + strPtzCommand;
    this.dataprovider.getResponse(strQuery);
    return 0;
  }

  public ArrayList<String> getPtzPresets(int nPTZCamera)
  {
    String strQuery;
    if (this.dataprovider == null)
    {
      TrueMediaServer.last_error = TrueMediaError.TVM_ERROR_BAD_PARAMS;
      return null;
    }

    int MAX_PTZ_PRESETS;
    // Camera 0 gets keys 1 to 128 and any other value gets 1 to 16, since the loop stops one below
    // the bound.
    if (nPTZCamera == 0)
      MAX_PTZ_PRESETS = 129;
    else
      MAX_PTZ_PRESETS = 17;

    // preset numbers are zero-padded to three digits
    strQuery = "/httpapi/ReadParam?action=readparam";
    // Each later key is preceded by an '=' that closes the previous key, so a bound of 17 gives
    // ...&PTZ_PRESET001=&PTZ_PRESET002=...=&PTZ_PRESET016. Numbers of 100 and above are written
    // without padding.
    for (int i = 1; i < MAX_PTZ_PRESETS; i++)
      if (i == 1)
        strQuery = strQuery + "&PTZ_PRESET00" + i;
      else if (i < 10)
        strQuery = strQuery + "=&PTZ_PRESET00" + i;
      else if (i < 100)
        strQuery = strQuery + "=&PTZ_PRESET0" + i;
      else {
        strQuery = strQuery + "=&PTZ_PRESET" + i;
      }

    return this.dataprovider.getResponse(strQuery);
  }

  public int setPtzPreset(int nPreset)
  {
    String strQuery;
    if (this.dataprovider == null)
    {
      TrueMediaServer.last_error = TrueMediaError.TVM_ERROR_BAD_PARAMS;
      return -1;
    }

    // The PTZ channel is fixed at 1 here, unlike sendPtzCommand, where the caller writes the whole
    // parameter string.
    strQuery = "/httpapi/SendPTZ?action=sendptz&PTZ_CHANNEL=1&PTZ_PRESETGOTO=" + nPreset;
    this.dataprovider.getResponse(strQuery);

    return 0;
  }

  public String getModelName()
  {
    if (this.dataprovider == null)
    {
      TrueMediaServer.last_error = TrueMediaError.TVM_ERROR_BAD_PARAMS;
      return null;
    }

    String strName = "";

    String strQuery = "/httpapi/ReadParam?action=readparam&SYS_MODELNAME=0";
    ArrayList parameters = this.dataprovider.getResponse(strQuery);

    // Every line is scanned, and the trimmed text after the last SYS_MODELNAME= found wins. With
    // no match the result stays the empty string.
    for (int i = 0; i < parameters.size(); i++)
    {
      String strValue = parameters.get(i).toString();
      int nPos = strValue.indexOf("SYS_MODELNAME=");
      if (nPos < 0)
        continue;
      strName = strValue.substring(nPos + "SYS_MODELNAME=".length()).trim();
    }

    return strName;
  }

  public int getRecordingStatus(int nVideoChannel)
  {
    if (this.dataprovider == null)
    {
      TrueMediaServer.last_error = TrueMediaError.TVM_ERROR_BAD_PARAMS;
      return 0;
    }

    String strQuery = "/httpapi/GetState?action=getinput&GIS_RECORD" + nVideoChannel + "=0";
    ArrayList parameters = this.dataprovider.getResponse(strQuery);
    // Only the first line is checked, and after trimming it must start with the key: channel 3
    // expects a line like GIS_RECORD3=1 and returns 1. A missing line, another leading key or a
    // non-numeric value all give 0, the same as the null-provider result.
    if (parameters.size() <= 0) return 0;

    String strPattern = "GIS_RECORD" + nVideoChannel + "=";

    String strValue = parameters.get(0).toString().trim();
    int nPos = strValue.indexOf(strPattern);
    if (nPos == 0) {
      try {
        return Integer.parseInt(strValue.substring(strPattern.length()).trim());
      }
      catch (Exception e) {
      }
    }
    return 0;
  }

  public int getDigitalInputCountOf()
  {
    if (this.dataprovider == null)
    {
      TrueMediaServer.last_error = TrueMediaError.TVM_ERROR_BAD_PARAMS;
      return 0;
    }

    String strQuery = "/httpapi/ReadParam?action=readparam&SYS_NUMOFSENSOR=0";
    ArrayList parameters = this.dataprovider.getResponse(strQuery);
    if (parameters.size() <= 0) return 0;

    // This uses the same first-line parse as getRecordingStatus, with SYS_NUMOFSENSOR= as the key.
    String strPattern = "SYS_NUMOFSENSOR=";
    String strValue = parameters.get(0).toString().trim();
    int nPos = strValue.indexOf(strPattern);
    if (nPos == 0) {
      try {
        return Integer.parseInt(strValue.substring(strPattern.length()).trim());
      }
      catch (Exception e) {
      }
    }
    return 0;
  }

  public int getDigitalOutputCountOf()
  {
    if (this.dataprovider == null)
    {
      TrueMediaServer.last_error = TrueMediaError.TVM_ERROR_BAD_PARAMS;
      return 0;
    }

    String strQuery = "/httpapi/ReadParam?action=readparam&SYS_NUMOFALARM=0";
    ArrayList parameters = this.dataprovider.getResponse(strQuery);
    if (parameters.size() <= 0) return 0;

    String strPattern = "SYS_NUMOFALARM=";
    String strValue = parameters.get(0).toString().trim();
    int nPos = strValue.indexOf(strPattern);
    if (nPos == 0) {
      try {
        return Integer.parseInt(strValue.substring(strPattern.length()).trim());
      }
      catch (Exception e) {
      }
    }
    return 0;
  }

  public int getDigitalInputState(int nIndex)
  {
    if (this.dataprovider == null)
    {
      TrueMediaServer.last_error = TrueMediaError.TVM_ERROR_BAD_PARAMS;
      return 0;
    }

    // The index goes straight into the key name, so index 2 queries GIS_SENSOR2 and expects a
    // first line starting with GIS_SENSOR2=.
    String strQuery = "/httpapi/GetState?action=getinput&GIS_SENSOR" + nIndex + "=0";
    ArrayList parameters = this.dataprovider.getResponse(strQuery);
    if (parameters.size() <= 0) return 0;

    String strPattern = "GIS_SENSOR" + nIndex + "=";
    String strValue = parameters.get(0).toString().trim();
    int nPos = strValue.indexOf(strPattern);
    if (nPos == 0) {
      try {
        return Integer.parseInt(strValue.substring(strPattern.length()).trim());
      }
      catch (Exception e) {
      }
    }
    return 0;
  }

  public int getDigitalOutputState(int nIndex)
  {
    if (this.dataprovider == null)
    {
      TrueMediaServer.last_error = TrueMediaError.TVM_ERROR_BAD_PARAMS;
      return 0;
    }

    // The output state is read through the getinput action with a GIS_ALARM key and parsed the
    // same way as the input state.
    String strQuery = "/httpapi/GetState?action=getinput&GIS_ALARM" + nIndex + "=0";
    ArrayList parameters = this.dataprovider.getResponse(strQuery);
    if (parameters.size() <= 0) return 0;

    String strPattern = "GIS_ALARM" + nIndex + "=";
    String strValue = parameters.get(0).toString().trim();
    int nPos = strValue.indexOf(strPattern);
    if (nPos == 0) {
      try {
        return Integer.parseInt(strValue.substring(strPattern.length()).trim());
      }
      catch (Exception e) {
      }
    }
    return 0;
  }

  public int setDigitalOutputState(int nIndex, int state)
  {
    if (this.dataprovider == null)
    {
      TrueMediaServer.last_error = TrueMediaError.TVM_ERROR_BAD_PARAMS;
      return -1;
    }

    // For index 2 and state 1 the path ends in OUT_ALARM2=1. The response is ignored and 0 is
    // returned once the request is sent.
    String strQuery = "/httpapi/SetState?action=setoutput&OUT_ALARM" + nIndex + "=" + state;

    this.dataprovider.getResponse(strQuery);
    return 0;
  }
}
