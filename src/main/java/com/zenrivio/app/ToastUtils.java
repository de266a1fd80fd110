/*
 * Builds toasts that use the app's own toast layout instead of the platform default view. The
 * resource-id overload resolves the text and delegates to the CharSequence overload, and the
 * caller still has to call show().
 */
package com.zenrivio.app;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.zenrivio.resources.R;

public class ToastUtils {

    public static Toast makeText(Context context, int resId, int duration) {
        return makeText(context, context.getResources().getText(resId), duration);
    }

    public static Toast makeText(Context context, CharSequence text, int duration) {
        LayoutInflater inflater = LayoutInflater.from(context);

        // Inflated with no parent, so the toast takes ownership of the view through setView.
        View view = inflater.inflate(R.layout.toast_layout, null);
        TextView tv = (TextView) view.findViewById(R.id.toast_text);
        tv.setText(text);

        Toast toast = new Toast(context);
        toast.setView(view);
        toast.setDuration(duration);
        return toast;
    }
}
