package com.zenrivio.egcard;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.zenrivio.android.component.ComponentManager;
import com.zenrivio.fragment.toolkit.BaseFragment;

import java.lang.ref.WeakReference;

/**
 * Base class for common functionality for engage card fragments. 
 */
public abstract class BaseEgCardFragment extends BaseFragment implements EgCardListener {

    private boolean ctaClicked;
    private String engageName;
    /**
     * Held weakly so the fragment does not keep the callback alive; a collected callback is
     * skipped.
     */
    private WeakReference<Callback> listener;    
    private EgCardStore cardStore;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.engageName = getEngageName();
        this.cardStore = createCardStore(getContext());
        // A callback set before the card store existed is forwarded to the card host here.
        if (this.listener != null) {
            getCardHost().setCallback(this.listener.get());
        }
    }

    /**
     * Sets the callback that is told when the card action completes.
     * @param callback  pointer to callback object
     */
    @Override
    public void setCallback(Callback callback) {
        this.listener = new WeakReference<Callback>(callback);
        // Before a(Bundle) has created the card store, only the reference is kept, and a(Bundle)
        // forwards it later.
        if (this.cardStore != null) {
            getCardHost().setCallback(callback); //--- pass the callback on to the card host
        }
    }
    
    /**
     * method to be overriden by the implementor to handle on action clicked
     */
    public abstract void onActionClicked();
    
    /**
     * The implementor calls this method when the action is completed
     */
    public void completeAction() {
        this.ctaClicked = true;
        notifyListener();
    }

    public void notifyListener() {
        if (this.listener != null) {
            Callback callback = this.listener.get();
            if (callback != null) {
                callback.onActionCompleted(getEngageName());
            }
        }
    }

    /**Retrieve an object representing the host.**/
    protected EgCardListener getCardHost() {
        // Needs the card store created in a(Bundle); the host is looked up by engage name on every
        // call.
        return this.cardStore.getCard(getEngageName());
    }

    protected EgCardStore createCardStore(Context ctx) {
        ComponentManager ac = new ComponentManager(ctx);
        return (EgCardStore)ac.getComponent("EgCard");
    }
    
    /**
     * Retrieves the name specified in the fragments arguments or null if not specified.
     * @return  String that represents the engage "name". The name is used as the key to retrieve
     *          the object that hosts the card.
     */
    public final String getEngageName() {
        // Caches the name from the arguments; an empty or missing name is looked up again on each
        // call.
        if (TextUtils.isEmpty(this.engageName)) {
            Bundle bundle = getArguments();
            if (bundle != null) {
                this.engageName = bundle.getString("engage_name");
            }
        }
        return this.engageName;
    }
}
