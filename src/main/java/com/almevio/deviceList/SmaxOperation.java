/*
 * Talks to one camera through its CGI interface over HTTP for the settings screens, carrying out
 * each Cgi operation as a single GET built from urlHead plus a fixed path and query. Each request
 * uses the device's defaultId and defaultPw. A null reply from HttpQuery.httpGet counts as a
 * connection failure and is reported through the argument's showConnectFail flag. Readers fill the
 * argument object from the newline-separated key=value reply. Writers send the value held in the
 * argument, and most of them flip isEnable back on failure so the caller's toggle is undone.
 */
package com.almevio.deviceList;

import com.almevio.common.HttpQuery;
import com.almevio.common.StorageUtil;
import com.almevio.deviceList.OptionSettingInterface.Cgi;
import com.almevio.deviceList.OptionSettingInterface.EnableArg;
import com.almevio.deviceList.OptionSettingInterface.SdCardArg;
import com.almevio.deviceList.OptionSettingInterface.TimeZoneArg;

public class SmaxOperation implements Cgi
{
	/**
	 * Must end with "/", because the paths below are appended without a leading slash.
	 */
	String urlHead;
	DeviceStructure device;
	
	public SmaxOperation(String urlHead, DeviceStructure device)
	{
		this.urlHead = urlHead;
		this.device = device;
	}
	
	@Override
	public void getOsd(EnableArg arg)
	{
		// The first reply line containing the key decides, and the test for "on" runs on that
		// whole line, not just its value. If no line matches, isEnable keeps the value the caller
		// passed in and no failure is flagged.
		String url = urlHead + "cgi/admin/param.cgi?action=list&group=ImageSource.IO.Sensor";
    	String ret = HttpQuery.httpGet(url, device.defaultId, device.defaultPw);

    	if (ret != null)
    	{
    		String[] params = ret.split("\n");
    		
    		for (int i = 0; i < params.length; i++)
        	{
        		if (params[i].contains("OverlayDate="))
        		{
        			arg.isEnable = params[i].contains("on")?true:false;
        			break;
        		}
        	}
    	}
    	else
    	{
    		arg.showConnectFail = true;
    	}
	}
	
	@Override
	public void getMotionDetection(EnableArg arg)
	{
		String url = urlHead + "cgi/motion/md.cgi?action=listall";
    	String ret = HttpQuery.httpGet(url, device.defaultId, device.defaultPw);

    	if (ret != null)
    	{
    		// Same scheme as getOsd: a "1" anywhere on the motiondetection line means enabled.
    		String[] params = ret.split("\n");
    		
    		for (int i = 0; i < params.length; i++)
        	{
        		if (params[i].contains("motiondetection="))
        		{
        			arg.isEnable = params[i].contains("1")?true:false;
        			break;
        		}
        	}
    	}
    	else
    	{
    		arg.showConnectFail = true;
    	}
	}
	
	@Override
	public void getScheduleRecording(EnableArg arg)
	{
		String url = urlHead + "cgi/admin/recording.cgi?action=alllist";
    	String ret = HttpQuery.httpGet(url, device.defaultId, device.defaultPw);

    	if (ret != null)
    	{
    		String[] params = ret.split("\n");
    		
    		for (int i = 0; i < params.length; i++)
        	{
        		if (params[i].contains("Enabled="))
        		{
        			// Any line containing "enable" counts as on; "disable" does not contain that
        			// substring, so it reads as off.
        			arg.isEnable = params[i].contains("enable")?true:false;
        			break;
        		}
        	}
    	}
    	else
    	{
    		arg.showConnectFail = true;
    	}
	}
	
	@Override
	public void setOsd(EnableArg arg)
	{
		// The reply's content is ignored; only a null reply changes anything.
		String state = "off";
		
		if (arg.isEnable == true)
		{
			state = "on";
		}
		
		String url = urlHead + "cgi/admin/param.cgi?action=update&group=ImageSource.IO.Sensor&OverlayDate=" + state;
    	String ret = HttpQuery.httpGet(url, device.defaultId, device.defaultPw);
    	
    	if (ret == null)
    	{
    		// Reverting isEnable on failure tells the caller the device kept its previous state.
    		arg.isEnable = !arg.isEnable;
    		arg.showConnectFail = true;
    	}
	}
	
	@Override
	public void setMotionDetection(EnableArg arg)
	{
		// This CGI takes yes/no, while the other switches in this class use on/off, enable/disable
		// or 1/0.
		String state = "no";
		
		if (arg.isEnable == true)
		{
			state = "yes";
		}
		
		String url = urlHead + "cgi/motion/md.cgi?action=motiondetection&enable=" + state;
    	String ret = HttpQuery.httpGet(url, device.defaultId, device.defaultPw);
    	
    	if (ret == null)
    	{
    		arg.isEnable = !arg.isEnable;
    		arg.showConnectFail = true;
    	}
	}
	
	@Override
	public void setScheduleRecording(EnableArg arg)
	{
		String state = "disable";
		
		if (arg.isEnable == true)
		{
			state = "enable";
		}
		
		String url = urlHead + "cgi/admin/recording.cgi?action=update&Enabled=" + state;
    	String ret = HttpQuery.httpGet(url, device.defaultId, device.defaultPw);
    	
    	if (ret == null)
    	{
    		arg.isEnable = !arg.isEnable;
    		arg.showConnectFail = true;
    	}
	}

	@Override
	public void getDeviceSdCardInfo(SdCardArg arg)
	{
		// Works in two steps: a status reply containing "1" anywhere means a card is present, and
		// only then is the free space queried. With no card, hasSdCard and the capacity fields
		// keep their earlier values.
		String url = urlHead + "sdcard.cgi?action=status&";
    	String ret = HttpQuery.httpGet(url, device.defaultId, device.defaultPw);
    	
    	
    	if (ret == null)
    	{
    		arg.showConnectFail = true;
    	}
    	else
    	{
    		if (ret.contains("1"))
    		{
    			arg.hasSdCard = true;
    			
    			url = urlHead + "sdcard.cgi?action=space&";
        		ret = HttpQuery.httpGet(url, device.defaultId, device.defaultPw);
        		
        		if (ret == null)
        		{
        			arg.showConnectFail = true;
        		}
        		else
        		{
        			// Expects three "|"-separated kilobyte counts, and fewer fields throw an index
        			// exception. The first count becomes capacitySum; the second and third are
        			// shown as "second / third".
        			String[] temp = ret.trim().split("\\|");
        			
        			arg.capacitySum = StorageUtil.humanReadableByteCount(StorageUtil.kb2byte(temp[0]), false);
            		arg.capacityStatus = StorageUtil.humanReadableByteCount(StorageUtil.kb2byte(temp[1]), false) + " / " + StorageUtil.humanReadableByteCount(StorageUtil.kb2byte(temp[2]), false);
        		}
    		}
    	}
	}

	@Override
	public void getDateTime(TimeZoneArg arg)
	{
		String url = urlHead + "cgi/admin/param.cgi?action=list&group=Time";
		
    	String ret = HttpQuery.httpGet(url, device.defaultId, device.defaultPw);
    	
    	if (ret == null)
    	{
    		arg.showConnectFail = true;
    	}
    	else
    	{
    		String[] temp = ret.trim().split("\n");
    		arg.dateTime = temp[1].replace("ServerDate=", "") + " " + temp[2].replace("ServerTime=", "");
    		arg.isNtp = temp[3].replace("SyncSource=", "").contains("NTP");
    		
    		String timeZone = temp[4].replace("TimeZone=", "");
    		// The zone value must be a plain integer: "TimeZone=8" gives index 8, and anything
    		// else throws NumberFormatException.
    		arg.timeZoneIndex = Integer.valueOf(timeZone);
    	}
	}

	@Override
	public void setDateTime(TimeZoneArg arg)
	{
		// Builds a query such as "...&SyncSource=NTP&TimeZone=8"; any choice other than NTP is
		// sent as "manually". A failure is only flagged and nothing is reverted.
		String syncSource = arg.isNtp?"NTP":"manually";
		String timeSuffix = syncSource + "&TimeZone=" + arg.timeZoneIndex;
		String url = urlHead + "cgi/admin/param.cgi?action=update&group=Time&SyncSource=" + timeSuffix;
				
    	// Only this call passes an extra 30000 argument to httpGet.
    	String ret = HttpQuery.httpGet(url, device.defaultId, device.defaultPw, 30000);
    	
    	if (ret == null)
    	{
    		arg.showConnectFail = true;
    	}
	}
	
	@Override
	public void getFlipStatus(EnableArg arg)
	{	
		String url = urlHead + "cgi/admin/param.cgi?action=list&group=ImageSource.IO.Sensor";
    	String ret = HttpQuery.httpGet(url, device.defaultId, device.defaultPw);

    	if (ret != null)
    	{
    		String[] params = ret.split("\n");
    		
    		for (int i = 0; i < params.length; i++)
        	{
        		if (params[i].contains("Flip="))
        		{
        			arg.isEnable = params[i].contains("on")?true:false;
        			break;
        		}
        	}
    	}
    	else
    	{
    		arg.showConnectFail = true;
    	}
	}
	
	@Override
	public void setFlipStatus(EnableArg arg)
	{
		String state = "off";
		
		if (arg.isEnable == true)
		{
			state = "on";
		}
		
		String url = urlHead + "cgi/admin/param.cgi?action=update&group=ImageSource.IO.Sensor&Flip=" + state;
    	String ret = HttpQuery.httpGet(url, device.defaultId, device.defaultPw);
    	
    	if (ret == null)
    	{
    		arg.isEnable = !arg.isEnable;
    		arg.showConnectFail = true;
    	}
	}

	@Override
	public void reboot(EnableArg arg)
	{
		// Only the failure flag is used; isEnable is neither read nor changed.
		String url = urlHead + "cgi/admin/restart.cgi";
    	String ret = HttpQuery.httpGet(url, device.defaultId, device.defaultPw);
    	
    	if (ret == null)
    	{
    		arg.showConnectFail = true;
    	}
	}
	
	@Override
	public void getWarningSetting(EnableArg arg)
	{	
		String url = urlHead + "cgi/event/schedule.cgi?action=alllist";
    	String ret = HttpQuery.httpGet(url, device.defaultId, device.defaultPw);

    	if (ret != null)
    	{
    		String[] params = ret.split("\n");
    		
    		for (int i = 0; i < params.length; i++)
        	{
        		// The first line containing "Enable=" decides, whichever schedule it belongs to;
        		// setWarningSetting writes only to the schedule named MD1.
        		if (params[i].contains("Enable="))
        		{
        			arg.isEnable = params[i].contains("1")?true:false;
        			break;
        		}
        	}
    	}
    	else
    	{
    		arg.showConnectFail = true;
    	}
	}

	@Override
	public void setWarningSetting(EnableArg arg)
	{
		String state = "0";
		
		if (arg.isEnable == true)
		{
			state = "1";
		}
		
		String url = urlHead + "cgi/event/schedule.cgi?action=update&Name=MD1&Enable=" + state;
    	String ret = HttpQuery.httpGet(url, device.defaultId, device.defaultPw);
    	
    	if (ret == null)
    	{
    		arg.isEnable = !arg.isEnable;
    		arg.showConnectFail = true;
    	}
	}
}
