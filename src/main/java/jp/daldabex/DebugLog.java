/*
 * Passes verbose messages unchanged to Android's Log.v under the given tag.
 */
package jp.daldabex;

import android.util.Log;

public class DebugLog
{
	public static void v(String tag, String msg)
	{
		Log.v(tag, msg);
	}
}
