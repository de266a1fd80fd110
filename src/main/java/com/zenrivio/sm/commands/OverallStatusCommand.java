/*
 * Builds an outgoing command under the "os" token that carries three integer status fields (oas,
 * wp, pp), plus either report info or a fixed ost value of 3. CREATOR yields bare instances that
 * hold only the context and token, and execute does nothing.
 */
package com.zenrivio.sm.commands;

import android.content.Context;

import com.zenrivio.command.Command;
import com.zenrivio.vsm.mss.commands.CommandCreator;
import com.zenrivio.vsm.mss.commands.VsmBaseCommandEx;

public class OverallStatusCommand extends VsmBaseCommandEx {
    private static final String TAG = OverallStatusCommand.class.getSimpleName();
    private static final String OS_TOKEN = "os";
    private Context mContext = null;
    public static final CommandCreator CREATOR =
        new CommandCreator()
        {
           @Override
           public Command newInstance(Context context) {
               return new OverallStatusCommand(context, OS_TOKEN);
           }   
        };
    
    public OverallStatusCommand(Context context, int wp, int oas, int pp, boolean hasUpgrade) {
        super(context, OS_TOKEN);
        addField(Keys.oas, oas);
        addField(Keys.wp, wp);
        addField(Keys.pp, pp);
        // With an upgrade, the report info is attached and ost is not set. Without one, ost is
        // fixed at 3 and no report info is added.
        if (hasUpgrade)
            addReportInfo(context);
        else 
            addField(VsmBaseCommandEx.Keys.ost, 3);
    }
    
    public OverallStatusCommand(Context context, String token) {
        super(context, token);
        mContext = context;
    }

    @Override
    public void execute() {
    }
    
    public static enum Keys {
        oas,
        wp,
        pp;
    }
    
}
