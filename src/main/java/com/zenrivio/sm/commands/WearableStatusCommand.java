/*
 * Builds an outgoing command under the "wr" token that carries wearable status: three integers and
 * the wst array serialized to a JSON string. The rss value decides whether report info or a fixed
 * ost of 3 is attached. CREATOR yields bare instances, and execute does nothing.
 */
package com.zenrivio.sm.commands;

import android.content.Context;

import com.zenrivio.command.Command;
import com.zenrivio.vsm.mss.commands.CommandCreator;
import com.zenrivio.vsm.mss.commands.VsmBaseCommandEx;

import org.json.JSONArray;

public class WearableStatusCommand extends VsmBaseCommandEx {
    private static final String TAG = WearableStatusCommand.class.getSimpleName();
    private static final String WR_TOKEN = "wr";
    private Context mContext = null;
    public static final CommandCreator CREATOR =
        new CommandCreator()
        {
           @Override
           public Command newInstance(Context context) {
               return new WearableStatusCommand(context);
           }   
        };
        
    public WearableStatusCommand(Context context) {
        super(context, WR_TOKEN);
        mContext = context;     
    }
    
    public WearableStatusCommand(Context context, JSONArray wstJsonArray, 
    		int wp, int rss, int pp) {
        super(context, WR_TOKEN);
        // rss is stored under the oas key, as there is no rss key.
        addField(Keys.oas, rss);
        addField(Keys.wp, wp);        
        addField(Keys.pp, pp);
        // wstJsonArray must not be null, because toString is called on it.
        addField(Keys.wst, wstJsonArray.toString());
        // Any rss below 2, for example 0 or 1, attaches report info. An rss of 2 or more sets ost
        // to 3 instead.
        if (rss < 2)
        	addReportInfo(context);
        else 
        	addField(VsmBaseCommandEx.Keys.ost, 3);
    }

    @Override
    public void execute() {
    }
    
    public static enum Keys {
        oas,
        wp,
        pp,
        wst;
    }

}
