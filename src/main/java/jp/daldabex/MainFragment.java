package jp.daldabex;

import android.app.Fragment;

public class MainFragment extends Fragment
{
	// The app's files directory, ending in "/"; set by ActivityGroupActivity.onCreate.
	public static String LocalDocuments_Path;
}
