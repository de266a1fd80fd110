/*
 * Keeps a lookup from command keywords, read from string-array resources, to a fixed command name.
 * The constructor fills the map once, through addKeywords, and getKeywordCommand then answers
 * queries from it. Instances come only from create, and a word with no match returns null.
 */
package com.ixsarix.commands;

import android.content.Context;
import android.content.ContextWrapper;

import com.zenrivio.resources.R;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class CommandKeywordMap
{
    private final Map<String,String> keywordMap = new HashMap<String,String>();

    private CommandKeywordMap(Context context)
    {
        ContextWrapper cw = new ContextWrapper(context);
  
        // The order of these calls matters when the same keyword appears in more than one array:
        // put overwrites, so the command from the later call wins.
        addKeywords(cw, R.array.ws_secureKeywordArray, "SECURE");
        addKeywords(cw, R.array.ws_lockCommandArray, "LOCK");
        addKeywords(cw, R.array.ws_unlockCommandArray, "UNLOCK");
        addKeywords(cw, R.array.ws_wipeCommandArray, "WIPE");
        addKeywords(cw, R.array.ws_locateCommandArray, "LOCATE");
        addKeywords(cw, R.array.ws_alarmTokenArray, "ALARM");
        addKeywords(cw, R.array.ws_resetCommandArray, "RESET");
        addKeywords(cw, R.array.ws_mugshotCommandArray, "MESSAGE"); 
    }
    
    public static CommandKeywordMap create(Context context)
    {
        return new CommandKeywordMap(context);
    }
    
    private void addKeywords(ContextWrapper cw, int keywordResId, String command)
    {
        // Each entry of the array is stored exactly as read, with no case change or trimming, and
        // the command name becomes its value.
        String[] keywords = cw.getResources().getStringArray(keywordResId);
        for (int i=0; i<keywords.length; i++) 
        {
            keywordMap.put(keywords[i], command);
        }
    }
   
    public String getKeywordCommand(String keyword)
    {
        if (keywordMap != null && keyword != null) 
        {
           // Only the lookup key is upper-cased with the US locale and trimmed, so " lock " is
           // searched as "LOCK"; stored entries in lower case or with spaces can never match.
           return keywordMap.get(keyword.toUpperCase(Locale.US).trim());
        }
        
        return null;
    }
}
