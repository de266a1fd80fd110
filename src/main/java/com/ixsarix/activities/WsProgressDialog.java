/*
 * A ProgressDialog that ignores the search key and reports search as not handled. Its static
 * overloads fill in defaults step by step: not indeterminate, not cancelable, no cancel listener
 * and no button. They end in the full createWaitDialog, and the showWaitDialog forms also show the
 * dialog. Use createWaitDialog to set it up further before showing, and showWaitDialog to display
 * it at once.
 */
package com.ixsarix.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;

public class WsProgressDialog extends ProgressDialog 
{
    
	public WsProgressDialog(Context context) {
        super(context);
    }

	/**
	 * Consumes only the search key by returning true, and lets every other key through.
	 */
	private final static OnKeyListener searchKeyBlocker = new OnKeyListener() 
	{
   	  public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) 
   	  {
   		  // block search key events
   		  return (keyCode == KeyEvent.KEYCODE_SEARCH);
   	  }
     };
    
  public static WsProgressDialog showWaitDialog(Context context, CharSequence title, CharSequence message)
  {
	  return showWaitDialog(context, title, message, false);
  }
 
  public static WsProgressDialog showWaitDialog(Context context, CharSequence title, CharSequence message, boolean indeterminate)
  {
	  return showWaitDialog(context, title, message, indeterminate, false);
  }
  
  public static WsProgressDialog showWaitDialog(Context context, CharSequence title, CharSequence message, 
			boolean indeterminate, boolean cancelable)
  {
	  // Passes a null button listener, so no button is added.
	  return showWaitDialog(context, title, message, indeterminate, cancelable, null, "", null);
  }
  
  public static WsProgressDialog showWaitDialog(Context context, CharSequence title, CharSequence message, 
			boolean indeterminate, boolean cancelable, OnCancelListener cancelListener,
			CharSequence buttonText, OnClickListener buttonListener)
	{
	    // Builds through createWaitDialog, then shows the dialog and returns it.
	    WsProgressDialog dlg = createWaitDialog(context, title, message,
	    			indeterminate, cancelable, cancelListener, buttonText, buttonListener);
	    dlg.show();
	    return dlg;
	}

  public static WsProgressDialog createWaitDialog(Context context, CharSequence title, CharSequence message)
  {
	  return createWaitDialog(context, title, message, false);
  }
 
  public static WsProgressDialog createWaitDialog(Context context, CharSequence title, CharSequence message, boolean indeterminate)
  {
	  return createWaitDialog(context, title, message, indeterminate, false);
  }
  
  public static WsProgressDialog createWaitDialog(Context context, CharSequence title, CharSequence message, 
			boolean indeterminate, boolean cancelable)
  {
	  return createWaitDialog(context, title, message, indeterminate, cancelable, null, "", null);
  }
  
  public static WsProgressDialog createWaitDialog(Context context, CharSequence title, CharSequence message, 
			boolean indeterminate, boolean cancelable, OnCancelListener cancelListener,
			CharSequence buttonText, OnClickListener buttonListener)
	{
	    WsProgressDialog dlg = new WsProgressDialog(context);
	    dlg.setTitle(title);
	    dlg.setMessage(message);
	    dlg.setIndeterminate(indeterminate);
	    dlg.setCancelable(cancelable);
	    dlg.setOnCancelListener(cancelListener);
	    // The negative button is added only with a listener, so buttonText is ignored when
	    // buttonListener is null.
	    if (buttonListener != null)
	    {
	    	dlg.setButton(DialogInterface.BUTTON_NEGATIVE, buttonText, buttonListener);
	    }
	    // Set after the setup above, so the search key is blocked on every dialog built here.
	    dlg.setOnKeyListener(searchKeyBlocker);
	    return dlg;
	}

	/**
	 * Returning false makes the dialog not handle search requests.
	 */
	@Override
	public boolean onSearchRequested() {
		return false;
	}
  
}
