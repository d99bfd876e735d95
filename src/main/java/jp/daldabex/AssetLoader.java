package jp.daldabex;

public class AssetLoader
{
	// This program keeps no asset open, so there is nothing to release.
	public static void AssetFlush()
	{
	}
}
