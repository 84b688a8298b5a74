package cz.dorvezo.components;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A LinearLayout that reports each change of its size to its listener.
 */
public class SizeChanger extends LinearLayout
{
	public interface OnSizeChangedListener
	{
		void onSizeChanged( int w, int h, int oldw, int oldh );
	}

	private OnSizeChangedListener mListener;

	public SizeChanger( Context context, AttributeSet attrs )
	{
		super( context, attrs );
	}

	public void setOnSizeChangedListener( OnSizeChangedListener listener )
	{
		mListener = listener;
	}

	@Override
	protected void onSizeChanged( int w, int h, int oldw, int oldh )
	{
		super.onSizeChanged( w, h, oldw, oldh );
		if( mListener != null )
			mListener.onSizeChanged( w, h, oldw, oldh );
	}
}
