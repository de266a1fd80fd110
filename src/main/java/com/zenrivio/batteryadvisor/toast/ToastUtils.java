/*
 * Creates, but does not show, a toast with a custom layout carrying the given text and duration.
 * The caller must call show() on the returned Toast.
 */
package com.zenrivio.batteryadvisor.toast;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.zenrivio.resources.R;

public class ToastUtils
{
    /**
     * Resolves the resource as a CharSequence, keeping any styling, and delegates to the text
     * overload.
     */
    public static Toast makeText(Context context, int resId,int duration)
    {
       return makeText( context,context.getResources().getText( resId ),duration);
    }

    public static Toast makeText(Context context, CharSequence text,int duration)
    {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.layout_toast, null);
        TextView textView = (TextView) view.findViewById(R.id.tv_toast_test);
        textView.setText(text);

        Toast toast = new Toast(context);
        toast.setView(view);
        toast.setDuration(duration);

        return toast;
    }
}
