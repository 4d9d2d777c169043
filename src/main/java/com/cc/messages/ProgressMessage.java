/*
 * Progress update for a ProgressBar, held as Bundle entries so it can be posted to a Handler
 * inside a Message. A producer fills it with setters or loadFrom(ProgressBar) and calls send. The
 * receiver rebuilds it with loadFrom(Message) and pushes the values onto its own bar with
 * assignTo(ProgressBar).
 */
package com.cc.messages;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.ProgressBar;

public class ProgressMessage extends HandlerMessage <ProgressBar>{

	public final static String		KEY_State			= "KEY_State";
	/**
	 * The key string stored in the Bundle is "KEY_Usage", not the constant's name, so code that
	 * reads the Bundle directly must use this constant.
	 */
	public final static String		KEY_Value1			= "KEY_Usage";
	public final static String		KEY_Value2			= "KEY_Value2";
	public final static String		KEY_ValueMax		= "KEY_ValueMax";
	public final static String		KEY_Text				= "KEY_Text";
	public final static String		KEY_Indeterminate	= "KEY_Indeterminate";

	public int getState()
	{
		return getData().getInt ( KEY_State );
	}

	public void setState(int state)
	{
		getData().putInt ( KEY_State, state );
	}
	public int getValue1()
	{
		return getData().getInt ( KEY_Value1 );
	}

	public void setValue1(int value1)
	{
		getData().putInt ( KEY_Value1, value1 );
	}

	public int getValue2()
	{
		return getData().getInt ( KEY_Value2 );
	}

	public void setValue2(int value2)
	{
		getData().putInt ( KEY_Value2, value2 );
	}

	public int getValueMax()
	{
		return getData().getInt ( KEY_ValueMax );
	}

	public void setValueMax(int valueMax)
	{
		getData().putInt ( KEY_ValueMax, valueMax );
	}

	public String getText()
	{
		return getData().getString ( KEY_Text );
	}

	public void setText(String text)
	{
		getData().putString ( KEY_Text, text );
	}

	/**
	 * An absent key counts as indeterminate, which matches the constructor default of true.
	 */
	public boolean isIndeterminate()
	{
		return getData().containsKey ( KEY_Indeterminate ) ? getData().getBoolean ( KEY_Indeterminate ) : true;
	}

	public void setIndeterminate(boolean indeterminate)
	{
		getData().putBoolean ( KEY_Indeterminate, indeterminate );
	}
	
	
	/**
	 * Seeds the Bundle so the numeric getters and isIndeterminate return defined values before
	 * anything is loaded: progress 0 and secondary 0 out of 100, indeterminate. State and text
	 * stay unset.
	 */
	public ProgressMessage(Handler handler) {
		super ( handler );

		setValue1 ( 0 );
		setValue2 ( 0 );
		setValueMax ( 100 );
		setIndeterminate(true);
	}

	@Override
	public void loadFrom ( Message msg )
	{
		// Accepts only a Bundle that holds both value keys; anything else throws. A missing max
		// becomes 0 here, not the constructor's 100. State and text are not copied, so this object
		// keeps whatever it held for them before.
		Bundle data = msg.getData ();
		if ( data != null 
				&& data.containsKey ( KEY_Value1 )
				&& data.containsKey ( KEY_Value2 ) )
		{
			setValue1 ( data.containsKey ( KEY_Value1 ) ? data.getInt ( KEY_Value1 ) : 0 );
			setValue2 ( data.containsKey ( KEY_Value2 ) ? data.getInt ( KEY_Value2 ) : 0 );
			setValueMax ( data.containsKey ( KEY_ValueMax ) ? data.getInt ( KEY_ValueMax ) : 0 );
			setIndeterminate ( data.containsKey ( KEY_Indeterminate ) ? data.getBoolean ( KEY_Indeterminate ) : true);
			
		}
		else
			throw new IllegalArgumentException ( "Message doesn't contain ProgressMessage" );
	}

	@Override
	public void loadFrom ( ProgressBar progressBar )
	{
		// Copies primary progress, secondary progress and max from the bar; the indeterminate flag
		// and the text keep their current values.
		if ( progressBar == null )
			throw new IllegalArgumentException ( "progressBar is null" );

		setValue1 ( progressBar.getProgress () );
		setValue2 ( progressBar.getSecondaryProgress () );
		
		setValueMax ( progressBar.getMax () );
	}

	@Override
	public void assignTo ( Message message )
	{
		if ( message == null )
			throw new IllegalArgumentException ( "message is null" );

		message.what = getWhat ();
		// Passes a copy of this object's Bundle, so a later setter call leaves a message already
		// built from it unchanged.
		message.setData ( new Bundle ( getData () ) );
	}

	@Override
	public void assignTo ( ProgressBar progressBar )
	{
		if ( progressBar == null )
			throw new IllegalArgumentException ( "progressBar is null" );
		
		// Max is set first because ProgressBar clamps progress to its max. For example, moving
		// from max 100 to max 500 with progress 300 would otherwise clamp the progress to 100.
		progressBar.setMax ( getValueMax () );
		progressBar.setProgress ( getValue1 () );
		progressBar.setSecondaryProgress(getValue2());
	}

	@Override
	public int getWhat ()
	{
		return WHAT_Progress;
	}

}
