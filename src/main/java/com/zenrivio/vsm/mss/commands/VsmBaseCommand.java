package com.zenrivio.vsm.mss.commands;

import android.content.Context;

import com.zenrivio.command.Command;
import com.zenrivio.command.CommandManager;
import com.zenrivio.command.CommandResponseListener;
import com.zenrivio.wsstorage.StateManager;

/**
 * This abstract Command inherits the command API provided by the protocol wrapper. In addition
 * to provide implementation for the command API, this class also provides additional helper methods for
 * packaging and sending the command.
 */
public abstract class VsmBaseCommand extends Command
{
    private final Context
            mContext;

    public VsmBaseCommand(Context context, String command)
    {
        super(command);
        mContext = context.getApplicationContext();
    }

    /**
     * Add an acknowledgement field to the command.
     *
     * @param requestSucceeded
     *            true if the original request had been successfully processed, otherwise false.
     */
    public void addAckField(boolean requestSucceeded)
    {
        // An acknowledgement always sets "y" to "1" or "0" and "z" to the fixed value "2".
        putField("y", requestSucceeded? "1" : "0");
        putField("z", "2");
    }

    public void addField(Object fieldname, int value)
    {
        // The field name is the object's toString, so an enum constant sends its own name.
        putField(fieldname.toString(), String.valueOf(value));
    }

    public void addField(Object fieldname, long value)
    {
        putField(fieldname.toString(), String.valueOf(value));
    }

    public void addField(Object fieldname, String value)
    {
        putField(fieldname.toString(), value);
    }

    /**
     * Gets application context.
     * 
     * @return application context.
     */
    public Context getApplicationContext()
    {
        return mContext;
    }

    public int getField(Object fieldname, int defval)
    {
        return getField(fieldname.toString(), defval);
    }

    public int getField(String fieldname, int defval)
    {
        String value = getField(fieldname);
        // The default applies only when the field is absent. A present but non-numeric value
        // throws NumberFormatException.
        return value != null ? Integer.valueOf(value).intValue() : defval;
    }

    public long getField(Object fieldname, long defval)
    {
        return getField(fieldname.toString(), defval);
    }

    public long getField(String fieldname, long defval)
    {
        String value = getField(fieldname);
        // As with the int variant, a non-numeric value throws instead of falling back to the
        // default.
        return value != null ? Long.valueOf(value).longValue() : defval;
    }

    public String getField(Object fieldname, String defval)
    {
        String value = getField(fieldname.toString());
        return value != null ? value : defval;
    }

    /**
     * Send the command with the provided listener.
     *
     * @param listener
     *            command response listener with the callback to receive the command response.
     */
    public void send(CommandResponseListener listener)
    {
        CommandManager mgr = CommandManager.getInstance(mContext);
        // The command is handed to the manager first. The OAS command status is then set to true
        // regardless of any response.
        mgr.sendCommand(this, listener);
        StateManager stateMgr = StateManager.getInstance(mContext);
        stateMgr.setOASCommandStatus(true);
    }
}
