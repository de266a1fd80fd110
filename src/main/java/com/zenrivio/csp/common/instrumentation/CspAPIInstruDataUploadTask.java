/*
 * A scheduled task that turns locally recorded API timing samples into instru events. execute asks
 * CspAPIInstrumentationStore for the distinct API names. For each one it pulls the aggregated
 * statistics, builds an event with initializeEventInfoFields, hands the event to CspEventStore
 * and, on success, removes the rows those statistics came from. The task reports failure if the
 * name list cannot be read, or if any single API could not be read or stored, while the other APIs
 * are still processed.
 */
package com.zenrivio.csp.common.instrumentation;

import android.content.Context;

import com.zenrivio.csp.common.logging.Tracer;
import com.zenrivio.csp.common.scheduler.CspScheduledTask;
import com.zenrivio.csp.common.scheduler.ETaskStatus;
import com.zenrivio.csp.core.CspTokenKeyStore;
import com.zenrivio.csp.core.reportevent.CspEventDataSerializer;
import com.zenrivio.csp.core.reportevent.CspEventDetailSerializer;
import com.zenrivio.csp.core.reportevent.CspEventInfoSerializer;
import com.zenrivio.csp.core.reportevent.CspEventStore;
import com.zenrivio.csp.utils.DeviceUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Class to upload instru data to server periodically
 */
public class CspAPIInstruDataUploadTask extends CspScheduledTask
{

    private static final String TAG = "CspAPIInstruDataUploadTask";
    private Context mContext;

    public CspAPIInstruDataUploadTask(Context context)
    {
        mContext = context;
    }

    /**
     * Builds one instru event for a single API. The header carries the app id from the token key
     * store, the "instru" type and the current time. The data block carries the call count and the
     * min, max, average and percentile timings from instrumentationInfo, plus the task period
     * formatted as a time of day.
     */
    private CspEventInfoSerializer initializeEventInfoFields(Context context,
                                                             CspAPIInstrumentationInfo instrumentationInfo)
    {
        CspEventInfoSerializer eventInfo = new CspEventInfoSerializer();

        CspTokenKeyStore csptokenStore = CspTokenKeyStore.getTokenKeyStore(mContext, "YOUR_INSTRU_APP_ID");
        eventInfo.setApplicationId(csptokenStore.getAppId());
        eventInfo.setEventType("instru");
        //Set current time as timestamp
        eventInfo.setTimeStamp((String.valueOf(DeviceUtils.getCurrentTime())));

        long duration = getFrequency();

        // getFrequency is taken as seconds and turned into milliseconds, then formatted as
        // HH:mm:ss in GMT so the local zone does not shift it. For example, 3600 becomes 3600000
        // ms and formats to "01:00:00".
        TimeZone gmtTime = TimeZone.getTimeZone("GMT");
        Calendar gmtCalendar = Calendar.getInstance(gmtTime);
        gmtCalendar.setTimeInMillis(duration * 1000);

        SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss");
        format.setTimeZone(gmtTime);
        Date date = new Date(duration * 1000);
        String szTime = format.format(date);

        CspEventDataSerializer eventData = new CspEventDataSerializer();
        eventData.setComponent("CSPInstru");
        eventData.setRefreshTimerInterval(szTime);
        eventData.setMethodName(instrumentationInfo.getApiName());
        eventData.setCallCount(instrumentationInfo.getTotalCallsMade());
        eventData.setMinTime(instrumentationInfo.getMinTimeTaken());
        eventData.setMaxTime(instrumentationInfo.getMaxTimeTaken());
        eventData.setAverageTime(instrumentationInfo.getAvgTimeTaken());
        eventData.setPercent50Time(instrumentationInfo.getAvg50PercentileTime());
        eventData.setPercent80Time(instrumentationInfo.getAvg80PercentileTime());
        eventData.setPercent95Time(instrumentationInfo.getAvg95PercentileTime());

        eventInfo.setEventData(eventData);

        return eventInfo;
    }

    @Override
    public ETaskStatus execute()
    {
        boolean bAllTasksSucceeded = true;
        CspAPIInstrumentationStore store = new CspAPIInstrumentationStore(mContext);
        ArrayList<String> apiNamesList = store.getAPIs();
        // A null list means the store could not open the database, which differs from an empty
        // list.
        if( apiNamesList == null )
        {
            // The database could not be read, so nothing was uploaded
            return ETaskStatus.TaskFailed;
        }

        // An empty list skips the loop, and the task then reports success.
        for( String szApiName : apiNamesList )
        {
            Tracer.i(TAG, String.format("Fetching instrumentation data for %s from DB", szApiName));

            // Each API's statistics are read in a separate database session opened by the store.
            CspAPIInstrumentationInfo apiInstrumentationInfo = store.get(szApiName);
            if( apiInstrumentationInfo != null )
            {
                Tracer.i(TAG, String.format("Uploading instrumentation data for %s", szApiName));
                // A new serializer and event store are built on every pass. setUserParams runs
                // before the event info is taken from the serializer.
                CspEventDetailSerializer eventDetailSerializer = new CspEventDetailSerializer(initializeEventInfoFields(mContext, apiInstrumentationInfo));
                eventDetailSerializer.setUserParams();
                CspEventStore  eventstore = new CspEventStore( mContext );
                boolean bStored = eventstore.store( eventDetailSerializer.getEventInfo());
                // After a successful store, only as many rows as were counted for this API are
                // deleted, not every row for the name. This keeps the removed rows in line with
                // the count the uploaded statistics covered.
                if( bStored )
                {
                    Tracer.i(TAG, String.format("Event upload successful for API %s", szApiName));
                    //Event upload successful, reset the entry in the DB
                    store.delete(szApiName, apiInstrumentationInfo.getTotalCallsMade());
                }
                else
                {
                    // A single failure marks the whole run as failed, but the loop continues with
                    // the remaining APIs.
                    bAllTasksSucceeded = false;
                    Tracer.e(TAG, String.format("Event upload failed for API %s", szApiName));
                }
            }
            else
            {
                Tracer.e(TAG, String.format("Couldn't retrieve instrumentation data for %s", szApiName));
                bAllTasksSucceeded = false;
            }
        }

        // The run succeeds only if every listed API was both read and stored.
        return bAllTasksSucceeded ? ETaskStatus.TaskSucceeded : ETaskStatus.TaskFailed;
    }

    @Override
    public String getName()
    {
        return "InstrumentationDataUploadTask";
    }

    @Override
    public long getFrequency()
    {
        return InstruUtils.getInstruFrequency();
    }
}
