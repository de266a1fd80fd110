/*
 * Concrete card whose text, image and action all come from resource ids in the fragment arguments.
 */
package com.zenrivio.egcard;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

public class CommonEgCardFragment extends EgCardFragment implements EgCardListener {

    @Override
    public void onActionClicked() {
        Bundle bundle = getArguments();
        final int INVALID = -1;
        // Missing arguments or a missing ctaIntent key give -1. Only a positive id is resolved to
        // an action string, and the activity starts and the action completes only when that string
        // is non-empty.
        int ctaIntentId = bundle != null ? bundle.getInt("ctaIntent", INVALID) : INVALID;
        if (ctaIntentId > 0) {
            String action = getActivity().getString(ctaIntentId);
            if (!TextUtils.isEmpty(action)) {
                Intent intent = new Intent(action);
                startActivity(intent);
                completeAction();
            }
        }
    }
    @Override
    public CardContent buildCardContent(Context ctx) {
        CardContent content = null;
        Bundle bundle = getArguments();
        if (bundle != null) {
            // getInt returns 0 for an absent key, so each text is null unless a positive id was
            // given. The image id is passed on as is, and with no arguments the content is null.
            int title = bundle.getInt("title");
            int summary = bundle.getInt("summary");
            int image = bundle.getInt("image");
            int ctaText = bundle.getInt("ctaText");
            String titleText = title > 0 ? ctx.getString(title) : null;
            String summaryText = summary > 0 ? ctx.getString(summary) : null;
            String ctaButtonText = ctaText > 0 ? ctx.getString(ctaText) : null;
            content = new CardContent(titleText, summaryText, image, ctaButtonText);
        }
        return content;
    }
}
