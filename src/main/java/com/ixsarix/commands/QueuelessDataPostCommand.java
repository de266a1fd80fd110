/*
 * A data-post command that the constructor marks as not to be added to the command queue.
 */
package com.ixsarix.commands;

import android.content.Context;

import com.zenrivio.command.Command;
import com.zenrivio.command.CommandCreator;

/**
 * A BaseDataPostCommand that is not added to the command queue.
 */
public class QueuelessDataPostCommand extends BaseDataPostCommand {

    public static final CommandCreator creator = new CommandCreator() {

        @Override
        public Command newInstance(Context context, String commandString) {
            return new QueuelessDataPostCommand(commandString, context);
        }
    };

    /**
     * The queue flag is cleared in the constructor, so every instance made by creator skips the
     * queue.
     */
    protected QueuelessDataPostCommand(final String name, final Context context) {
        super(name, context);
        setAddToCommandQueue(false);
    }

}
