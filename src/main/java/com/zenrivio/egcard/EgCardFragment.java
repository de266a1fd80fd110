/*
 * Card fragment that inflates a shared card layout and routes its button click to the subclass's
 * onActionClicked. It fills the title, summary, image and button from the CardContent the subclass
 * returns from buildCardContent. ViewHolder groups the looked-up views so bindCard can fill them
 * in one place.
 */
package com.zenrivio.egcard;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenrivio.resources.R;

public abstract class EgCardFragment extends BaseEgCardFragment implements EgCardListener {

    /**
     * Holds the views found in onCreateView; its fields are final, so a holder is tied to one
     * inflated layout.
     */
    public static class ViewHolder {
        public final ViewGroup container;
        public final TextView titleView;
        public final TextView summaryView;
        public final ImageView imageView;
        public final Button button;
        public ViewHolder(ViewGroup container, TextView titleView
                , TextView summaryView, ImageView imageView, Button button) {
            this.container = container;
            this.titleView = titleView;
            this.summaryView = summaryView;
            this.imageView = imageView;
            this.button = button;
        }
    }
    
    public abstract CardContent buildCardContent(Context ctx);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework attaches the returned view to the
        // container itself.
        ViewGroup v = (ViewGroup) inflater.inflate(R.layout.common_eg_card, container, false);
        TextView title = (TextView) v.findViewById(R.id.eg_title);
        TextView summary = (TextView) v.findViewById(R.id.eg_summary);
        final ImageView image = (ImageView) v.findViewById(R.id.eg_image);
        Button action = (Button) v.findViewById(R.id.eg_button);
        // The click listener is attached only when the layout has a button.
        if (action != null) {
            action.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    onActionClicked();
                }
            });
        }
        ViewHolder holder = new ViewHolder(v, title, summary, image, action);
        // Content is built with the container's context and bound before the view is returned.
        bindCard(buildCardContent(container.getContext()), holder);
        return v;
    }
    protected void bindCard(CardContent content, ViewHolder holder) {
        // Null content leaves the layout's default views as inflated.
        if (content != null) {
            holder.button.setText(content.ctaText);
            holder.imageView.setImageResource(content.imageRes);
            holder.summaryView.setText(content.summary);
            holder.titleView.setText(content.title);
        }
    }
    
    /**
     * Immutable value passed from buildCardContent to bindCard. The text fields may be null, and
     * imageRes is a drawable resource id.
     */
    public static class CardContent {
        public final String title;
        public final String summary;
        public final int imageRes;
        public final String ctaText;

        public CardContent(String title, String summary, int imageRes, String ctaText) {
            this.title = title;
            this.summary = summary;
            this.imageRes = imageRes;
            this.ctaText = ctaText;
        }
    }
}
