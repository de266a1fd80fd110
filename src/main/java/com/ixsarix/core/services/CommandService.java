/*
 * Turns wearable command codes, carried in the "wear_command_type" extra, into device commands,
 * one intent at a time on the IntentService worker thread. Codes 9 and 11 build an alarm or a lock
 * command and send an analytics report. Code 10 closes any open alarm screen and reports that. A
 * missing extra (-1) builds a lock and/or alarm command from the stored state flags. Any command
 * built is queued on CommandService2, and the request-handling service is started to process it;
 * other codes do nothing.
 */
package com.ixsarix.core.services;

import android.app.IntentService;
import android.content.Intent;

import com.zenrivio.command.Command;
import com.zenrivio.command.CommandManager;
import com.zenrivio.commands.Commands;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportManager;
import com.zenrivio.report.ReportManagerDelegate;
import com.zenrivio.report.builder.ReportBuilder;
import com.zenrivio.wsstorage.StateManager;
import com.ixsarix.activities.AlarmActivityHolder;
import com.ixsarix.commands.AlarmCommand;
import com.ixsarix.commands.LockCommand;
import com.ixsarix.utils.QuaveVexIntents;

public class CommandService extends IntentService {

    public CommandService() {
        super("CommandService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // -1 serves both as the default for a missing extra and as the code for the state-driven
        // path.
        int command = intent.getIntExtra("wear_command_type", -1);

        Command ccmd = null;
        if (command == 9) {
            ccmd = CommandManager.getInstance(getApplicationContext()).createCommand(Commands.AL.toString());

            // Fill in default values
            if(ccmd != null) {
                ccmd.putField(AlarmCommand.Keys.a.toString(), "1");
                ccmd.putField(AlarmCommand.Keys.st.toString(), "2"); // value for blast
            }

            ReportManager repMgr = new ReportManagerDelegate(getApplicationContext());
            // A report is sent only when the report manager is available; the command is queued
            // either way.
            if (repMgr.isAvailable()) {
                String category = "Find Device";
                String action = "Start Alarm";
                String event = "find_device_alarm_start";
                // Each report is built fresh as an "event" report; the stop report has no
                // "desired" field, unlike the other two.
                Report report = ReportBuilder.build("event");
                report.putField("event",event);
                report.putField("category", category);
                report.putField("action",action);
                report.putField("feature", "Security");
                report.putField("trigger", "Wearable");
                report.putField("interactive", "true");
                report.putField("userInitiated", "true");
                report.putField("desired", "true");
                repMgr.report(report);
            }
        } else if (command == 10) {
            // The holder's reference may be unset or may no longer hold an activity, so both are
            // checked before finishing it.
            if(AlarmActivityHolder.alarmActivity != null &&
                    AlarmActivityHolder.alarmActivity.get() != null) {
                // No command is built for code 10, so nothing is queued at the end.
                AlarmActivityHolder.alarmActivity.get().finish();
            }

            ReportManager repMgr = new ReportManagerDelegate(getApplicationContext());
            if (repMgr.isAvailable()) {
                String category = "Find Device";
                String action = "Stop Alarm";
                String event = "find_device_alarm_stop";
                Report report = ReportBuilder.build("event");
                report.putField("event",event);
                report.putField("category", category);
                report.putField("action",action);
                report.putField("feature", "Security");
                report.putField("trigger", "Wearable");
                report.putField("interactive", "true");
                report.putField("userInitiated", "true");
                repMgr.report(report);
            }
        } else if (command == 11) {
            // lr is "10" for a lock requested from the wearable, while the state-driven path below
            // uses "9".
            ccmd = CommandManager.getInstance(getApplicationContext()).createCommand(Commands.LK.toString());

            // Fill in default values
            ccmd.putField(LockCommand.Keys.lr.toString(), "10");

            ReportManager repMgr = new ReportManagerDelegate(getApplicationContext());
            if (repMgr.isAvailable()) {
                String category = "Find Device";
                String action = "Lock Device";
                String event = "find_device_lock";
                Report report = ReportBuilder.build("event");
                report.putField("event",event);
                report.putField("category", category);
                report.putField("action",action);
                report.putField("feature", "Security");
                report.putField("trigger", "Wearable");
                report.putField("interactive", "true");
                report.putField("userInitiated", "true");
                report.putField("desired", "true");
                report.putField("label", "Alarm Off");
                repMgr.report(report);
            }
        } else if (command == -1) {
            StateManager stateManager = StateManager.getInstance(this);

            // The lock flag takes priority: with both flags set, a single LK command also carries
            // the alarm fields instead of two commands being built.
            boolean isReached = stateManager.isLockDeviceEnabled();
            boolean isAlarm = stateManager.isAlarmEnabled();

            if (isReached) {
                ccmd = CommandManager.getInstance(getApplicationContext()).createCommand(Commands.LK.toString());
                if (ccmd != null) {
                    ccmd.putField(LockCommand.Keys.lr.toString(), "9");
                    if (isAlarm) {
                        ccmd.putField(LockCommand.Keys.a.toString(), "1");
                        ccmd.putField(LockCommand.Keys.st.toString(), "2"); // value for blast
                    }
                }
            } else {
                // With neither flag set, no command is built and no service is started.
                if (isAlarm) {
                    ccmd = CommandManager.getInstance(getApplicationContext()).createCommand(Commands.AL.toString());

                    // Fill in default values
                    if(ccmd != null) {
                        ccmd.putField(AlarmCommand.Keys.a.toString(), "1");
                        ccmd.putField(AlarmCommand.Keys.st.toString(), "2"); // value for blast
                    }
                }
            }
        }

        // The command is added before the service starts, so it is already queued when
        // HANDLE_NEW_REQ is handled with its count extra set to 1.
        if (ccmd != null) {
            CommandService2.addCommandToExecute(ccmd);

            getApplicationContext().startService(QuaveVexIntents.HANDLE_NEW_REQ.getIntent(getApplicationContext()).putExtra(QuaveVexIntents.HANDLE_NEW_REQ_EXTRA_NUM.toString(), 1));
        }
    }

}
