/*
 * Shows a clickable tile whose icon, title, background, tip icon and set-up subtext come from
 * layout attributes or from subclasses. onInflate reads the XML attributes into the protected
 * default fields. onCreateView then finds the tile's child views and applies those defaults
 * through the setters, which do nothing while their view is missing. A click, by touch or by
 * releasing the centre D-pad key, goes first to the registered listeners. If none handles it, the
 * activity may handle a pending back press, then handleClickPrerequisite runs and, when it returns
 * false, takeAction.
 */
package com.zenrivio.fragment.toolkit;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.intel.android.util.SnapshotList;
import com.zenrivio.app.navigation.BackPressHandler;
import com.zenrivio.fragment.FragmentHolder;
import com.zenrivio.resources.R;
import com.ixsarix.utils.CommonPhoneUtils;

import java.lang.ref.WeakReference;

public class TileFragment extends ActionFragment implements View.OnClickListener, View.OnKeyListener,
        TileClickSource {

    // defaults, may be overridden by the layout attributes
    protected boolean requiresPremium = false;
    protected int tileBackgroundRes = 0;
    protected int tileIconRes = 0;
    protected CharSequence tileTitle = null;
    protected CharSequence tileTip = null;
    protected int tipIconRes = 0;
    /**
     * Whether the set-up subtext starts visible; it is applied in applyTileDefaults.
     */
    protected boolean showSubtext;


    private View tileView = null;
    private ImageView tileIconView = null;
    private TextView tileTitleView = null;
    private ImageView tipIconView = null;
    private ImageView backgroundView = null;
    private View contentView = null;
    private TextView setUpTextView;

    /**
     * Listeners are held weakly, so the tile doesn't keep them alive. A collected listener yields
     * null and is skipped in onClick, and nothing here removes entries.
     */
    private final SnapshotList<WeakReference> clickListeners 
        = new SnapshotList<WeakReference>(1);

    @Override
    public View onCreateView(LayoutInflater inflatter, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflatter, container, savedInstanceState);
        // A layout with no element carrying the tile id is treated as the tile itself.
        tileView = rootView.findViewById(R.id.tile);
        if (tileView == null) {
            tileView = rootView;
        }
        tileIconView = (ImageView) tileView.findViewById(R.id.tile_icon);
        tileTitleView = (TextView) tileView.findViewById(R.id.tile_title);
        tipIconView = (ImageView) tileView.findViewById(R.id.tile_tip_icon);
        backgroundView = (ImageView) tileView.findViewById(R.id.click_bg_view);
        setUpTextView = (TextView) tileView.findViewById(R.id.tile_set_up_view);
        // Defaults must be applied after the views are found, because the setters do nothing
        // before that point.
        applyTileDefaults(tileView);

        
        tileView.setOnClickListener(this);
        tileView.setOnKeyListener(this);
        return rootView;
    }

    @Override
    public void addClickListener(TileClickSource.ClickListener listener) {
        clickListeners.add(new WeakReference(listener));
    }

    public void setTitle(CharSequence title) {
        if (tileTitleView != null) {
            if (!TextUtils.isEmpty(title)) {
                tileTitleView.setText(title);
                tileTitleView.setVisibility(View.VISIBLE);
            } else {
                // An empty title hides the text view but keeps its space (INVISIBLE rather than
                // GONE).
                tileTitleView.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Returning true tells onClick that the click was dealt with, so takeAction is skipped.
     */
    protected boolean handleClickPrerequisite() {
        // default is no prerequests
        return false;
    }

    @Override
    protected void onInitializeAttributes(Context ctx) {
        // initialize default layout
        if (mAttrLayout == 0) {
            // Set before super runs, so the layout id is already filled in when the base
            // initialisation uses it.
            mAttrLayout = R.layout.tile_fragment;
        }
        super.onInitializeAttributes(ctx);
    }

    @Override
    public void onInflate(Context ctx, AttributeSet attrs, Bundle args) {
        super.onInflate(ctx, attrs, args);

        // Attributes missing from the XML keep the field defaults; resource ids fall back to 0,
        // which the setters treat as none.
        TypedArray a = android.content.wrapper.TypedArrayWrapper.wrap(ctx.obtainStyledAttributes(attrs, R.styleable.TileFragment));
        final int N = a.getIndexCount();
        for (int i = 0; i < N; i++) {
            int index = a.getIndex(i);
            if (index == R.styleable.TileFragment_tileBg) {
                tileBackgroundRes = a.getResourceId(index, 0);
            } else if (index == R.styleable.TileFragment_tileIcon) {
                tileIconRes = a.getResourceId(index, 0);
            } else if (index == R.styleable.TileFragment_tileTitle) {
                tileTitle = a.getString(index);
            } else if (index == R.styleable.TileFragment_tileTip) {
                tileTip = a.getString(index);
            } else if (index == R.styleable.TileFragment_tileTipIcon) {
                tipIconRes = a.getResourceId(index, 0);
            }
        }
        a.recycle();
    }

    /**
     * Applies the current tile defaults to the tile views.
     */
    protected void applyTileDefaults(View rootView) {
        setBackgroundRes(tileBackgroundRes);
        setIconRes(tileIconRes);
        setTitle(tileTitle);
        setTipText(tileTip);
        setTipIconRes(tipIconRes);
        setSubtextVisible(showSubtext);
    }

    public void setTipText(CharSequence tip) {
        // the tip text is not shown by this tile
    }

    protected void setSubtextVisible(boolean visible) {
        if (setUpTextView != null) {
            setUpTextView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }


    public void setTileBackground(int backgroundRes) {
        // Stores the id only; it reaches the view on the next applyTileDefaults, which happens
        // when the view is created.
        this.tileBackgroundRes = backgroundRes;
    }

    @Override
    public void clickIfEnabled() {
        View tileView = getView();
        // A disabled or absent view ignores the request; onClick receives the fragment's root view
        // here rather than the tile view.
        if (tileView != null && tileView.isEnabled()) {
            onClick(tileView);
        }
    }

    @Override
    public boolean isTileActionable() {
        View tileView = getView();
        return isFeatureEnable() && tileView != null && tileView.isEnabled();
    }

    public void setBackgroundRes(int backgroundRes) {
        // Id 0 leaves the current image in place. In setIconRes, 0 hides the icon but keeps its
        // space, and in setTipIconRes it removes the view from the layout (GONE).
        if (backgroundView != null && backgroundRes != 0) {
            backgroundView.setImageResource(backgroundRes);
        }
    }

    public void setIconRes(int iconRes) {
        if (tileIconView != null) {
            if (iconRes != 0) {
                tileIconView.setImageResource(iconRes);
                tileIconView.setVisibility(View.VISIBLE);
            } else {
                tileIconView.setVisibility(View.INVISIBLE);
            }
        }
    }

    public void setTipIconRes(int iconRes) {
        if (tipIconView != null) {
            if (iconRes != 0) {
                tipIconView.setImageResource(iconRes);
                tipIconView.setVisibility(View.VISIBLE);
            } else {
                tipIconView.setVisibility(View.GONE);
            }
        }
    }

    public void setTipRemind(boolean remind) {
        // True puts the remind drawable on the title; false clears every compound drawable on it.
        if (tileTitleView != null) {
            if (remind) {
                CommonPhoneUtils.setCompoundDrawables(tileTitleView, 0, 0, 
                    R.drawable.tile_tip_icon_remind, 0);
            } else {
                CommonPhoneUtils.setCompoundDrawables(tileTitleView, 0, 0, 0, 0);
            }
        }
    }

    
    @Override
    public void onClick(View v) {
        boolean handled = false;
        
        // The first listener that returns true stops the loop and suppresses the default handling
        // below.
        for (WeakReference weakListener: clickListeners.getObservers()) {
            TileClickSource.ClickListener listener = 
                (TileClickSource.ClickListener) weakListener.get();
            
            if (listener != null && listener.onTileClick(new FragmentHolder(this))) {
                handled = true;
                break;
            }
        }

        if (!handled) {
            // The back press is handled before the prerequisite check, and it runs even when that
            // check then consumes the click.
            if (getActivity() instanceof BackPressHandler) {
                BackPressHandler bph = (BackPressHandler)getActivity();
                if (bph != null && bph.canHandleBack()) {
                    bph.handleBack();
                }
            }
            if (!handleClickPrerequisite()) {
                takeAction();
            }
        }
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Only the release of the centre key clicks and is consumed. Its press and all other keys
        // return false and pass on.
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
            if (KeyEvent.ACTION_UP == event.getAction()) {
                onClick(v);
                return true;
            }
        }
        return false;
    }
}
