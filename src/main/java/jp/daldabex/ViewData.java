package jp.daldabex;

import android.view.View;

public class ViewData
{
	public View mView;

	// Lays mView out at the given edges.
	public void SetLayout(int left, int top, int right, int bottom)
	{
		mView.layout(left, top, right, bottom);
	}
}
