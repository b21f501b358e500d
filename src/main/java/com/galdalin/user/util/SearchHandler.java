/*
 * Debounces typing in an EditText: each text change cancels and reschedules a delayed Handler
 * message, so onSearch fires only once edits pause for 350 ms. It then receives the field's
 * current trimmed text. No callback can fire until setSearchListener attaches the TextWatcher.
 */
package com.galdalin.user.util;

import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

public class SearchHandler implements Handler.Callback, TextWatcher
{
	private EditText mSearchEt;
	/**
	 * Handler(Callback) binds to the constructing thread's Looper, so this object must be created
	 * on a thread that has one, such as the main thread.
	 */
	private Handler mHandler = new Handler(this);
	private SearchListener mSearchListener;
	
	public SearchHandler(EditText editText)
	{
		super();
		this.mSearchEt = editText;
	}
	
	/*
	 * Set Search Listener
	 */
	public void setSearchListener(SearchListener listener)
	{
		this.mSearchListener = listener;
		
		// Add Text Watcher
		if(mSearchEt != null)
			mSearchEt.addTextChangedListener(this);
	}
	
	/* (non-Javadoc)
	* @see android.os.Handler.Callback#handleMessage(android.os.Message)
	*/
	@Override
	public boolean handleMessage(Message msg)
	{
		if(mSearchListener != null)
		{
			// Reads the field at delivery time, so the last edit in a burst is what gets searched.
			mSearchListener.onSearch(mSearchEt.getText().toString().trim());
		}
		// Returning false lets the Handler's own handleMessage run too; the plain Handler's
		// version does nothing.
		return false;
	}
	
	// Debounce: search only after typing pauses for 350 ms
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) 
	{
		// Dropping the pending message first means rapid edits keep pushing the single search
		// back.
		mHandler.removeMessages(1);
		mHandler.sendEmptyMessageDelayed(1, 350);
	}

	@Override
	public void afterTextChanged(Editable s) {}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {}


	/** Search Callback */
	public interface SearchListener
	{
		void onSearch(String query);
	}
}
