/*
 * A command created through CREATOR from raw command data. All its behaviour comes from
 * BaseDataPostCommand, except that it is marked not to be added to the command queue.
 */
package com.ixsarix.commands;

import android.content.Context;

import com.zenrivio.command.Command;
import com.zenrivio.command.CommandCreator;

public class PostDataCommand extends BaseDataPostCommand {

    /**
     * CREATOR is what command factories call to build an instance from a context and the command
     * data.
     */
    public static final CommandCreator CREATOR = new CommandCreator() {
        @Override
        public Command newInstance(Context context, String commandData) {
            return new PostDataCommand(commandData, context);
        }
    };

    protected PostDataCommand(String commandData, Context context) {
        super(commandData, context);
        setAddToCommandQueue(false);
    }

}
