/*
 * Singleton that opens an APK expansion zip and serves its entries as byte arrays. init must be
 * called first with the activity: it reads the OBB_ENABLE_DEBUG meta-data to switch ObbLogger on
 * or off, then opens the zip using the app's version code and the stored patch version. hasFile
 * and isObbExist check the open zip, and getFile reads a whole entry into memory. setPatchVersion
 * drops the open zip, and only a later init reopens it.
 */
package com.unity3d.plugin.downloader;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.android.vending.expansion.zipfile.APKExpansionSupport;
import com.android.vending.expansion.zipfile.ZipResourceFile;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class UnityObbManager
{
	private static String TAG = "UnityObbManager";

	private Activity 		_mainActivity;
	private ZipResourceFile	_zipResourceFile;
	private int 			_patchVersionCode = 0;
	private static UnityObbManager _instance = null;

	private String GetPackageMetaData(String key)
	{
		Bundle bundle = null;
		try
		{
			ApplicationInfo app = _mainActivity.getPackageManager().getApplicationInfo(_mainActivity.getPackageName(), PackageManager.GET_META_DATA);
			bundle = app.metaData;
		} catch (Exception e) {
			ObbLogger.debug(TAG, "Get getPackageMetaData failed. exception: " + e.getMessage());
		}
		String ret = null;
		// Any meta-data type is turned into text, so a boolean true becomes "true". A missing key,
		// a failed lookup or an empty value all give "".
		if (bundle != null && bundle.containsKey(key))
		{
			ret = String.valueOf(bundle.get(key));
		}
		if (IsNullOrEmpty(ret))
		{
			return "";
		}
		return ret;
	}

	private boolean IsNullOrEmpty(String value)
	{
		return (value == null || value.isEmpty());
	}

	public static UnityObbManager getInstance()
	{
		if (_instance == null)
		{
			_instance = new UnityObbManager();
		}
		return _instance;
	}
	
	private void initAndroidEnv(Activity activity)
	{
		_mainActivity = activity;
		
		String debugSetting = GetPackageMetaData("OBB_ENABLE_DEBUG");
		boolean enableDebug = !IsNullOrEmpty(debugSetting);
		if (!enableDebug)
		{
			ObbLogger.enabled = false;
		}
		else
		{
			// Logging is on only for the exact text "true"; values such as 1 or TRUE leave it off.
			ObbLogger.enabled = "true".equals(debugSetting);
		}
	}

	private void initObbZip()
	{
		try
		{
			// An open zip is kept. A new open happens only when the field is null, either at the
			// first init or after setPatchVersion changed the version.
			if (_zipResourceFile == null)
			{
				int mainVersion = getVersionCode();
				int patchVersion = getPatchVersion();
				_zipResourceFile = APKExpansionSupport.getAPKExpansionZipFile(_mainActivity, mainVersion, patchVersion);
				ObbLogger.debug(TAG, "initObbZip: mainVersion = " + mainVersion + "  patchVersion = " + patchVersion);
				// A null result leaves isObbExist false, and hasFile then answers false for every
				// path.
				if (_zipResourceFile == null)
				{
					ObbLogger.debug(TAG, "initObbZip: _zipResourceFile == null");
				}
			}
		} catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	public static byte[] inputStream2byte(InputStream inStream) throws IOException
	{
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		byte[] buff = new byte[100];
		int rc = 0;
		// Reads 100-byte chunks until read returns 0 or -1. For 250 bytes that is 100, 100, 50,
		// then the end. The stream is left open for the caller.
		while ((rc = inStream.read(buff, 0, 100)) > 0)
		{
			bout.write(buff, 0, rc);
		}
		return bout.toByteArray();
	}

	/**
	 * Needs isObbExist() to be true. With no zip open, the lookup throws NullPointerException,
	 * which is not caught here. A read failure returns null. The entry's stream is closed after.
	 */
	public byte[] getFile(String filePath)
	{
		byte[] buffer = null;
		try (InputStream inputStream = _zipResourceFile.getInputStream(filePath))
		{
			buffer = inputStream2byte(inputStream);
		} catch (IOException e)
		{
			e.printStackTrace();
		}
		return buffer;
	}

	public int getPatchVersion()
	{
		return _patchVersionCode;
	}

	public int getVersionCode()
	{
		try
		{
			// Any lookup failure falls through to 0, which initObbZip then uses as the main
			// version.
			return _mainActivity.getPackageManager().getPackageInfo(_mainActivity.getPackageName(), 0).versionCode;
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		return 0;
	}

	public boolean hasFile(String path)
	{
		boolean result = false;
		if (_zipResourceFile != null)
		{
			result = _zipResourceFile.hasEntry(path);
		}
		ObbLogger.debug(TAG, "check file is exist:" + path);
		ObbLogger.debug(TAG, "result = " + result);
		return result;
	}

	public void init(Activity activity)
	{
		initAndroidEnv(activity);
		initObbZip();
		ObbLogger.info(TAG, "obb manager init: success");
	}

	public boolean isObbExist()
	{
		return (_zipResourceFile != null);
	}

	public void setPatchVersion(int version)
	{
		// Setting the same version keeps the open zip. A different one clears it, so the next init
		// reopens the zip with that patch version.
		if (version != _patchVersionCode)
		{
			_patchVersionCode = version;
			_zipResourceFile = null;
		}
	}
}
