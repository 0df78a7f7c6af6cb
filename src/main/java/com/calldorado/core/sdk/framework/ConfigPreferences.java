/*
 * Reads and writes SDK state in one private SharedPreferences file: export timing and flags,
 * error-period counters, kill switch, database flags, test counters and the SDK state string. The
 * named getters and setters hand off to generic typed helpers, and each helper opens the file
 * named by getPreferencesName. A helper given a null Context returns false or the default. On an
 * exception it switches logging on, logs the error and returns false or the default. Writes use
 * commit, so they finish before returning, and lists are stored as JSON array strings.
 */
package com.calldorado.core.sdk.framework;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.util.ArrayList;

import org.json.JSONArray;

final class ConfigPreferences
{
    
	/**
	 * Tag used for every error log written by the helpers below.
	 */
	private static String TAG = "TNAT_INTERNAL_Pref";

	/**
	 * Removes every key in this preferences file with a synchronous commit; the result of commit
	 * is ignored, and a null Context would throw here because there is no null check.
	 */
	static void clearAll(Context thisCon)
	{
		thisCon.getSharedPreferences(getPreferencesName(), Context.MODE_PRIVATE).edit().clear().commit();
	}
	
	/**
	 * Reads with default 0, so an unset counter reads as 0.
	 */
	static long getPassiveTestCounter(Context thisCon)
	{
		return getLongPref(thisCon, "passiveTestCounter");
	}
	
	static boolean setPassiveTestCounter(Context thisCon, long newCount)
	{
		return setLongPref(thisCon, "passiveTestCounter", newCount);
	}

	static long getSdkInstallTime(Context thisCon)
	{
		// The install time comes from InstallTimeStore, not from this preferences file; a missing
		// or non-positive value is traced and answered with the sentinel -32768.
		long rv = InstallTimeStore.getInstallTime(thisCon);
		if (rv <= 0) {
			ErrorLimits.trace();
			return -32768L;
		}
		// With a floor of 3600, a stored 7205 becomes (7205 / 3600) * 3600 = 7200; a floor of 0 or
		// less leaves the value unrounded.
		long floor = SdkConfig.getInstance().installTimeFloor;
		// Round the install time down to a multiple of the configured floor
		if (floor > 0)
			rv = (rv / floor) * floor;
		// Rounding can give 0 when the value is below the floor, e.g. 500 with floor 1000 gives 0,
		// which takes the same sentinel path as a missing time.
		if (rv != 0)
			return rv;
		ErrorLimits.trace();
		return -32768L;
	}
	
	static void setSdkInstallTime(Context cont)
	{
		// Stores the current time after DataConverter.convertMillis; getSdkInstallTime reads this
		// value back and rounds it.
		InstallTimeStore.setInstallTime(cont, DataConverter.convertMillis(System.currentTimeMillis()));
	}
	
	static long getLastExportTime(Context thisCon)
	{
		return getLongPref(thisCon, "Last_Export_Time");
	}

	static boolean setLastExportTime(Context thisCon, long curTime)
	{
		return setLongPref(thisCon, "Last_Export_Time", curTime);
	}

	static long getLastDkCheckTime(Context thisCon)
	{
		return getLongPref(thisCon, "LAST_DK_CHECK_TIME_PREFERENCE");
	}

	static boolean setLastDkCheckTime(Context thisCon, long curTime)
	{
		return setLongPref(thisCon, "LAST_DK_CHECK_TIME_PREFERENCE", curTime);
	}
	
	static boolean isPendingExport(Context thisCon)
	{
		return getBooleanPref(thisCon, "Pending_Export");
	}

	static boolean setPendingExport(Context thisCon, boolean isPending)
	{
		return setBooleanPref(thisCon, "Pending_Export", isPending);
	}

	static long getLastExportAttempt(Context thisCon)
	{
		return getLongPref(thisCon, "Last_Export_Attempt");
	}

	static boolean setLastExportAttempt(Context thisCon, long attemptTime)
	{
		return setLongPref(thisCon, "Last_Export_Attempt", attemptTime);
	}

	static boolean isArchivingInProgress(Context thisCon)
	{
	    return getBooleanPref(thisCon, "ARCHIVING_IN_PROGRESS");
	}
	
	/**
	 * The in-memory flag in SdkConfig is set first and changes even when the persisted write fails
	 * or the Context is null.
	 */
	static boolean setArchivingInProgress(Context thisCon, boolean inProgress)
	{
	    SdkConfig.setArchivingInProgress(inProgress);
	    return setBooleanPref(thisCon, "ARCHIVING_IN_PROGRESS", inProgress);
	}

	/**
	 * Every helper uses this name, so changing it leaves previously stored values unreachable.
	 */
	static String getPreferencesName()
	{
		return "TUConfigurationV2";
	}

	/**
	 * Returns true when no exception was thrown; the boolean result of commit is not checked.
	 */
	static boolean setStringPref(Context thisCont, String key, String val)
	{
		if (thisCont == null)
			return false;
		try
		{
			SharedPreferences oSharedPreferences = thisCont.getSharedPreferences(getPreferencesName(), Context.MODE_PRIVATE);
			SharedPreferences.Editor oEditor = oSharedPreferences.edit();
			oEditor.putString(key, val);
			oEditor.commit();
			return true;
		}
		catch (Exception ex)
		{
			// Logging is switched on before each error log in every helper.
			DebugLog.setLogEnabled(true);
			DebugLog.logError(TAG, "Error setting the " + key + " Preference with: " + val, ex);
			return false;
		}
	}

	static boolean setLongPref(Context thisCon, String key, long l) 
	{
		if (thisCon == null)
			return false;
        
		try 
		{
			SharedPreferences oSharedPreferences = thisCon.getSharedPreferences(getPreferencesName(), Context.MODE_PRIVATE);
            SharedPreferences.Editor oEditor = oSharedPreferences.edit();
            oEditor.putLong(key, l);
            oEditor.commit();
            return true;
        }
		catch (Exception exE) 
		{
        	DebugLog.setLogEnabled(true);
    		DebugLog.log(LogLevel.ERROR.level, TAG, "Error setting the " + key + " Preference with: " + l, exE);
    		
        	return false;
		}
	}

	static boolean setIntPref(Context thisCon, String key, int i)
	{
		if (thisCon == null)
			return false;
        
		try 
		{
			SharedPreferences oSharedPreferences = thisCon.getSharedPreferences(getPreferencesName(), Context.MODE_PRIVATE);
            SharedPreferences.Editor oEditor = oSharedPreferences.edit();
            oEditor.putInt(key, i);
            oEditor.commit();
            return true;
        }
		catch (Exception exE) 
		{
        	DebugLog.setLogEnabled(true);
    		DebugLog.log(LogLevel.ERROR.level, TAG, "Error setting the " + key + " Preference with: " + i, exE);
        	return false;
		}
	}

	static boolean setBooleanPref(Context thisCon, String key, boolean b)
	{
		if (thisCon == null)
			return false;
        
		try 
		{
			SharedPreferences oSharedPreferences = thisCon.getSharedPreferences(getPreferencesName(), Context.MODE_PRIVATE);
            SharedPreferences.Editor oEditor = oSharedPreferences.edit();
            oEditor.putBoolean(key, b);
            oEditor.commit();
            return true;
        }
		catch (Exception exE) 
		{
        	DebugLog.setLogEnabled(true);
    		DebugLog.log(LogLevel.ERROR.level, TAG, "Error setting the " + key + " Preference with: " + b, exE);
        	return false;
		}
	}
	
	/**
	 * The JSON string is built before the try block, so an exception from JSONArray construction
	 * is not caught here.
	 */
	static boolean setStringListPref(Context thisCon, String key,	ArrayList<String> objectList)
	{
		if (thisCon == null)
			return false;
		
		String strRet = new JSONArray(objectList).toString();
		try 
		{
			SharedPreferences oSharedPreferences = thisCon.getSharedPreferences(getPreferencesName(), Context.MODE_PRIVATE);
            SharedPreferences.Editor oEditor = oSharedPreferences.edit();
            oEditor.putString(key, strRet);
            oEditor.commit();
            return true;
		}
		catch (Exception ex)
		{
			DebugLog.setLogEnabled(true);
			DebugLog.logError(TAG, "Error setting the " + key + " Preference with: " + objectList, ex);
			return false;
		}
	}


	/**
	 * Stores each entry as a four-number JSON array, so [[1.0,2.0,3.0,4.0]] is written for one
	 * entry. An empty list is stored as "[]". A null list or an entry shorter than four elements
	 * throws, is caught, and returns false. Elements after index 3 are dropped.
	 */
	static boolean setDoubleArrayListPref(Context thisCon, String key, ArrayList<Double[]> filterArray)
	{
		if (thisCon == null)
			return false;

		try
		{
			JSONArray jsFilterArray = new JSONArray();

			if (filterArray.size() != 0)
			{
				// On KITKAT and later the collection constructor is tried first. If it left an
				// entry as a plain object, its string holds the default array toString, which
				// names the Double element type. The "Double" check detects that and rebuilds the
				// list by hand.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
				{
					jsFilterArray = new JSONArray(filterArray);
					String jsString = String.valueOf(jsFilterArray.get(0));

					if (jsString.contains("Double"))
					{
						jsFilterArray = new JSONArray();
						for (Double[] dub: filterArray)
						{
							JSONArray arr = new JSONArray();
							arr.put(dub[0]);
							arr.put(dub[1]);
							arr.put(dub[2]);
							arr.put(dub[3]);
							jsFilterArray.put(arr);
						}
					}
				}

				else
				{
					jsFilterArray = new JSONArray();
					for (Double[] dub: filterArray)
					{
						JSONArray arr = new JSONArray();
						arr.put(dub[0]);
						arr.put(dub[1]);
						arr.put(dub[2]);
						arr.put(dub[3]);
						jsFilterArray.put(arr);
					}
				}
			}

			String strRet = jsFilterArray.toString();

			SharedPreferences oSharedPreferences = thisCon.getSharedPreferences(getPreferencesName(), Context.MODE_PRIVATE);
			SharedPreferences.Editor oEditor = oSharedPreferences.edit();
			oEditor.putString(key, strRet);

			oEditor.commit();
			return true;
		}
		catch (Exception ex)
		{
			DebugLog.setLogEnabled(true);
			DebugLog.logError(TAG, "Error setting the " + key + " Preference with: " + filterArray, ex);
			return false;
		}
	}

	/**
	 * Returns the stored string or strDefValue. An exception, such as a key that holds a
	 * non-string value, also yields strDefValue.
	 */
	static String getStringPref(Context thisCon, String key, String strDefValue)
	{
		if (thisCon == null)
			return strDefValue;
        
		String strTmp = "";
		try 
		{
			SharedPreferences oSharedPreferences = thisCon.getSharedPreferences(getPreferencesName(), Context.MODE_PRIVATE);
        	strTmp = oSharedPreferences.getString(key, strDefValue);
        }
		catch (Exception exE) 
		{
			DebugLog.setLogEnabled(true);
			DebugLog.logError(TAG, "Error getting the " +  key + " preference. "  + strDefValue + " will be used as the supplied default instead.", exE);
        	strTmp = strDefValue;
		}		
        		
		return strTmp;
	}
	
	/**
	 * Unset keys and read failures both give 0, so a caller cannot tell them apart.
	 */
	static long getLongPref(Context thisCon, String key) 
	{
	    long lTmp = 0;
		if (thisCon == null)
			return lTmp;

		try 
		{
			SharedPreferences oSharedPreferences = thisCon.getSharedPreferences(getPreferencesName(), Context.MODE_PRIVATE);
        	lTmp = oSharedPreferences.getLong(key, 0);
		}
		catch (Exception exE) 
		{
			DebugLog.setLogEnabled(true);
			DebugLog.log(LogLevel.ERROR.level, TAG, "Error getting the " +  key + " preference", exE);
		}		
		return lTmp;
	}
	
	/**
	 * Same as the two-argument version, but defvalue is used both when the key is unset and when
	 * reading fails.
	 */
	static long getLongPref(Context thisCon, String key, long defvalue)
	{
	    long lTmp = defvalue;
		if (thisCon == null)
			return lTmp;

		try 
		{
			SharedPreferences oSharedPreferences = thisCon.getSharedPreferences(getPreferencesName(), Context.MODE_PRIVATE);
        	lTmp = oSharedPreferences.getLong(key, defvalue);
		}
		catch (Exception exE) 
		{
			DebugLog.setLogEnabled(true);
			DebugLog.logError(TAG, "Error getting the " +  key + " preference", exE);
		}		
		return lTmp;
	}

	/**
	 * Gives 0 when the Context is null, the key is unset, or the read throws.
	 */
	private static int getIntPref(Context thisCon, String key) 
	{
	    int iTmp = 0;
		if (thisCon == null)
			return iTmp;

		try 
		{
			SharedPreferences oSharedPreferences = thisCon.getSharedPreferences(getPreferencesName(), Context.MODE_PRIVATE);
        	iTmp = oSharedPreferences.getInt(key, 0);
		}
		catch (Exception exE) 
		{
			DebugLog.setLogEnabled(true);
			DebugLog.log(LogLevel.ERROR.level, TAG, "Error getting the " +  key + " preference", exE);
		}
		return iTmp;
	}

	static int getIntPref(Context thisCon, String key, int defvalue)
	{
	    int iTmp = defvalue;
		if (thisCon == null)
			return iTmp;

		try 
		{
			SharedPreferences oSharedPreferences = thisCon.getSharedPreferences(getPreferencesName(), Context.MODE_PRIVATE);
        	iTmp = oSharedPreferences.getInt(key, defvalue);
		}
		catch (Exception exE) 
		{
			DebugLog.setLogEnabled(true);
			DebugLog.logError(TAG, "Error getting the " +  key + " preference", exE);
		}
		return iTmp;
	}
	
	/**
	 * Gives false when the Context is null, the key is unset, or the read throws; the boolean
	 * flags below rely on this.
	 */
	private static boolean getBooleanPref(Context thisCon, String key) 
	{
	    boolean bTmp = false;
		if (thisCon == null)
			return bTmp;

		try 
		{
			SharedPreferences oSharedPreferences = thisCon.getSharedPreferences(getPreferencesName(), Context.MODE_PRIVATE);
        	bTmp = oSharedPreferences.getBoolean(key, false);
		}
		catch (Exception exE)
		{
			DebugLog.setLogEnabled(true);
			DebugLog.logError(TAG, "Error getting the " +  key + " preference", exE);
		}
		
		return bTmp;
	}
	
	static boolean getBooleanPref(Context thisCon, String key, boolean defvalue)
	{
	    boolean bTmp = defvalue;
		if (thisCon == null)
			return bTmp;

		try 
		{
			SharedPreferences oSharedPreferences = thisCon.getSharedPreferences(getPreferencesName(), Context.MODE_PRIVATE);
        	bTmp = oSharedPreferences.getBoolean(key, defvalue);
		}
		catch (Exception exE)
		{
			DebugLog.setLogEnabled(true);
			DebugLog.logError(TAG, "Error getting the " +  key + " preference", exE);
		}		
		return bTmp;
	}

	/**
	 * The default is serialized and passed as the fallback string, so an unset key returns a new
	 * list parsed from defFilter rather than defFilter itself. A stored string that is not a valid
	 * JSON array throws, is caught, and returns defFilter.
	 */
	static ArrayList<String> getStringListPref(Context thisCon, String key, ArrayList<String> defFilter)
	{
		if (thisCon == null)
			return defFilter;
        
		try
		{
			JSONArray jsDefFilter = new JSONArray(defFilter);
			String def = jsDefFilter.toString();
			SharedPreferences oSharedPreferences = thisCon.getSharedPreferences(getPreferencesName(), Context.MODE_PRIVATE);
			String filterString = oSharedPreferences.getString(key, def);
			JSONArray jsFilter = new JSONArray(filterString);
			return DataConverter.toStringList(jsFilter);
		}
		catch (Exception ex)
		{
			DebugLog.setLogEnabled(true);
			DebugLog.logError(TAG, "Error getting the " +  key + " preference", ex);
			return defFilter;
		}

		
	}


	/**
	 * An unset key and an empty stored array both return defaultFilter. An empty list saved by
	 * setDoubleArrayListPref is stored as "[]", so it reads back as defaultFilter rather than as
	 * an empty list.
	 */
	static ArrayList<Double[]> getDoubleArrayListPref(Context thisCon, String key, ArrayList<Double[]> defaultFilter)
	{
		if (thisCon == null)
			return defaultFilter;

		try
		{
			SharedPreferences oSharedPreferences = thisCon.getSharedPreferences(getPreferencesName(), Context.MODE_PRIVATE);
			String filterString = oSharedPreferences.getString(key, null);
			if (filterString == null)
			{
				return defaultFilter;
			}
			JSONArray jArray = new JSONArray(filterString);
			if (jArray.length() == 0)
				return defaultFilter;


			return DataConverter.toDoubleArrayList(jArray);
		}
		catch (Exception ex)
		{
			DebugLog.setLogEnabled(true);
			DebugLog.logError(TAG, "Error getting the " +  key + " preference", ex);
			return defaultFilter;
		}


	}




	/**
	 * When the key has never been written, the default comes from
	 * ErrorLimits.getDefaultErrorCount.
	 */
	static int getErrorCountInPeriod(Context thisCont)
	{
		return getIntPref(thisCont, "tut_Error_Count_In_Period", ErrorLimits.getDefaultErrorCount());
	}

	/**
	 * Returns the value read back after the write, so a failed write returns the previously stored
	 * count or the default.
	 */
	static int setErrorCountInPeriod(Context thisCont, int val)
	{
		setIntPref(thisCont, "tut_Error_Count_In_Period", val);
		return getErrorCountInPeriod(thisCont);
	}

	static void setErrorPeriodStartTime(Context thisCont, long val)
	{
		setLongPref(thisCont, "tut_Error_Period_StartTime", val);
	}

	/**
	 * Reads 0 until a start time has been written.
	 */
	static long getErrorPeriodStartTime(Context thisCont)
	{
		return getLongPref(thisCont, "tut_Error_Period_StartTime");
	}

	static void setKillSwitchActivated(Context thisCont, boolean val)
	{
		setBooleanPref(thisCont, "tut_Kill_Switch_Activated", val);
	}

	/**
	 * Reads false until the switch has been set.
	 */
	static boolean isKillSwitchActivated(Context thisCont)
	{
		return getBooleanPref(thisCont, "tut_Kill_Switch_Activated");
	}


	static void setDbFailure(Context thisCon, boolean val)
	{
		setBooleanPref(thisCon, "tut:DB_FAILURE_PREFERENCE", val);
	}


	
	static boolean isDbFailure(Context thisCon)
	{
		return getBooleanPref(thisCon, "tut:DB_FAILURE_PREFERENCE");
	}
	
	static void setLocationThroughputTestCounter(Context thisCon,
			int val) {
		setIntPref(thisCon, "locationThroughputTestCounter", val);
	}

	/**
	 * Uses the private int reader, so an unset counter reads as 0.
	 */
	static int getLocationThroughputTestCounter(Context thisCon) {
		return getIntPref(thisCon, "locationThroughputTestCounter");
	}

	static void setLocationServerResponseTestCounter(
			Context thisCon, int val) {
		setIntPref(thisCon, "locationServerResponseTestCounter", val);
	}

	static int getLocationServerResponseTestCounter(
			Context thisCon) {
		return getIntPref(thisCon, "locationServerResponseTestCounter");
	}

	/**
	 * Reads false until an export failure has been recorded.
	 */
	static boolean isLastExportFailed(Context thisCon) 
	{
		return getBooleanPref(thisCon, "LAST_EXPORT_FAILED");
	}

	static void setLastExportFailed(Context thisCon, boolean val) 
	{	
		setBooleanPref(thisCon, "LAST_EXPORT_FAILED", val);
	}
	
	static boolean isFirstSuccessExportAfterFail(Context thisCon) 
	{
		return getBooleanPref(thisCon, "FIRST_SUCCESS_EXPORT_AFTER_FAIL");
	}

	static void setFirstSuccessExportAfterFail(Context thisCon, boolean val) 
	{	
		setBooleanPref(thisCon, "FIRST_SUCCESS_EXPORT_AFTER_FAIL", val);
	}
	
	static boolean isDbCleanupPending(Context thisCon) 
	{
		return getBooleanPref(thisCon, "tut:DB_CLEANUP_PENDING_PREFERENCE");	
	}

	static void setDbCleanupPending(Context thisCon, boolean isCleanUpPending) 
	{
		setBooleanPref(thisCon, "tut:DB_CLEANUP_PENDING_PREFERENCE", isCleanUpPending);	
	}
	
	/**
	 * Returns "NOT_STARTED" until setSdkState has stored a value.
	 */
	static String getSdkState(Context thisCon)
	{
		String defaultState = "NOT_STARTED";
		return getStringPref(thisCon, "tut_sdk_state", defaultState);
	}
	
	static void setSdkState(Context thisCon, String newState)
	{
		setStringPref(thisCon, "tut_sdk_state", newState);
	}
	
	/**
	 * No setter for this key appears here; it reads the string "-16384" when unset.
	 */
	static String getResettableId(Context thisCon)
	{
		final String defaultValue = "-16384";
		return getStringPref(thisCon, "dev_config_r1", defaultValue);
	}
}
