/*
 * Decides whether debug logging is on by reading a marker file in the app's files directory,
 * falling back to the build-time flag when the file is absent or unreadable. init writes that file
 * only if it is missing, seeding it from BuildConfig.LOG_FLAG. It then reads the file back,
 * installs a DebugLogger on Tracer when logging is enabled, and rewrites BuildConfig.LOG_FLAG to
 * match the file. getLoggingFlag turns the same decision into a bitmask of the LOG, WARNING and
 * ERROR bits.
 */
package com.zenrivio.csp.common.logging;

import android.content.Context;

import com.zenrivio.csp.common.BuildConfig;
import com.zenrivio.csp.utils.CoreUtils;
import com.zenrivio.csp.utils.FileUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;

public class LogUtils {

    static final String TAG = "LogUtils";

    public static final int LOG = 1;
    /**
     * The levels are single bits: LOG is 1, WARNING is 2 and ERROR is 4, so LOG_FLAG_ALL is 7.
     */
    public static final int WARNING = LOG << 1;
    public static final int ERROR = LOG << 2;

    public static final int LOG_FLAG_ALL = LOG | WARNING | ERROR;

    public static final String LOG_FLAG_FILE = "log.cfg";

    /**
     * A flag file enables logging only when its trimmed content equals this marker exactly; any
     * other content, including the "false" that setLoggingFlag writes, disables it.
     */
    public static final String LOG_FLAG_TRUE = "C2CL0GG1NG";

    /**
     * Returns the log max size.
     * @return
     */
    public static final int getLogMaxSize() {
        // 1024 * 1024 is 1048576 bytes, one mebibyte.
        return 1024 * 1024;
    }

    public static final  String getLogFilePath(Context context) {
        // With a context, the path is DebugLogger's log directory, a separator, then csp.log.
        if( context == null ) return null;

        StringBuilder builder = new StringBuilder();
        builder.append(DebugLogger.getLogDir(context));
        builder.append(File.separatorChar);
        builder.append("csp.log");

        return builder.toString();
    }

    /**
     * @param context
     * @return 0 on failure or appropriate flag based on configuration
     */
    public static int getLoggingFlag(Context context) {
        if( context == null ) return 0;

        int logFlag = 0;

        // When the file disables logging, the result is the current BuildConfig.LOG_FLAG, which is
        // only 0 once init has synced it.
        if( isLogEnabled( context ) )
            logFlag = LOG_FLAG_ALL;
        else
            logFlag = BuildConfig.LOG_FLAG;

        return logFlag;
    }

    /**
     * Writes the default log flag file if missing and applies the resulting logging state.
     * @param context
     */
    public static void init(Context context) {
        if( context == null ) return;

        // Passing false for force keeps an existing file, so only a missing file gets the build
        // default written.
        setLoggingFlag( context, (BuildConfig.LOG_FLAG != 0), false );

        boolean enable = isLogEnabled( context );

        if( enable == true ) {
            if( Tracer.getLogger() == null )
                Tracer.setLogger( new DebugLogger(context) );
        }

        DebugLogger.setDebuggable( context, enable );

        boolean old = (BuildConfig.LOG_FLAG != 0);
        // If the file overrides the build flag, CoreUtils.initialized is cleared and LOG_FLAG is
        // rewritten; for example, a build flag of 0 plus the marker file gives a LOG_FLAG of 7.
        if( old != enable ) {
            CoreUtils.initialized = false;

            //Set according to new enable flag
            BuildConfig.LOG_FLAG = (enable == true ? LOG_FLAG_ALL : 0);
        }
    }

    public static boolean isLogEnabled(Context context) {
        if( context == null ) return false;

        boolean isLogFlag = false;
        StringBuilder result = new StringBuilder();
        String file_dir = context.getFilesDir().toString();
        File dir = new File( file_dir );

        if( dir.exists() ) {
            File file = new File( dir, LOG_FLAG_FILE );

            if( FileUtils.isFileExist( context, file ) )
            {
                BufferedReader br = null;
                try {
                    br = new BufferedReader(new FileReader(file));

                    String s;

                    while ((s = br.readLine()) != null)
                    {
                        // Lines are trimmed and joined with no separator, so a marker split across
                        // lines still matches.
                        result.append(s.trim());
                    }
                    br.close();

                    String logFlagStr = result.toString().trim();
                    if( logFlagStr != null && logFlagStr.contentEquals(LOG_FLAG_TRUE) )
                        isLogFlag = true;

                    // A readable flag file decides on its own
                    return isLogFlag;

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // This is reached only when the files directory or flag file is missing, or reading threw
        // an IOException.
        if( isLogFlag == false ) {
            isLogFlag = (BuildConfig.LOG_FLAG != 0);
        }

        return isLogFlag;
    }
    
    public static void setLoggingFlag(Context context, boolean logFlag, boolean force) {
        if( context == null ) return;

        // Enabled writes the marker; disabled writes the text "false".
        String string = "";
        if( logFlag )
            string = LOG_FLAG_TRUE;
        else
            string = String.valueOf(logFlag);

        String file_dir = context.getFilesDir().toString();
        File dir = new File( file_dir );

        if( dir.exists() == false ) {
            dir.mkdirs();
        }

        File file = new File( dir, LOG_FLAG_FILE );
        // The file is rewritten only when it is absent or force is true.
        if( FileUtils.isFileExist( context, file ) == false || force == true ) {

            try {
                // The stream opens with append false, so earlier content is truncated before the
                // UTF-8 text is written.
                Writer writer = new OutputStreamWriter(new FileOutputStream(file_dir + File.separator + LOG_FLAG_FILE, false), "UTF-8");
                try {
                    writer.write(string);
                    writer.flush();
                } finally {
                    writer.close();
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }
}
