/*
 * Decides whether a phone number is blocked. shallBlock applies the rule mode chosen with
 * setFilterRules, together with the white list, black list and contacts services. The constructor
 * starts in black-list mode, with empty numbers denied and contacts permitted. The setters change
 * this state between calls. The factories here build the incoming-call strategy with mask 1 and
 * the outgoing-call one with mask 2.
 */
package com.zenrivio.csf.frame;

import android.util.Log;
import com.intel.android.log.Logger;
import com.zenrivio.csf.core.CallFilterStrategy;
import com.zenrivio.debug.DebugHelper;

class NumberFilterStrategy implements CallFilterStrategy {
  
  private String TAG = "NumberFilterStrategy";
  
  /**
   * Passed unchanged as the second argument to the white and black list match calls; only the
   * factories set it.
   */
  private final int mMask;
  
  /**
   * shallBlock handles modes 0, 2, 3 and 4 explicitly; 1, 5 and any other value reach the default
   * branch and let the number through.
   */
  public static final int FILTER_RULES_ALLOW_All = 0;
  
  public static final int FILTER_RULES_ALLOW_WHITELIST_CONTACTS  = 1;
  
  public static final int FILTER_RULES_ALLOW_WHITELIST = 2;
  
  public static final int FILTER_RULES_BLOCK_BLACKLIST = 3;
  
  public static final int FILTER_RULES_BLOCK_All = 4;
  
  public static final int FILTER_RULES_CUSTOM = 5;
  
  private int mFilterRules; 
  
  /**
   *  <pre>
   *      true: Annoymous numbers are blocked
   *      false: Annoymous numbers go through the filter rules
   *  </pre>
   */
  private boolean mDenyAnnoymousNumber;
  
  private boolean mPermitNumberInRoamList;
  
  private boolean mPermitNumberInWhiteList;
  
  private boolean mDenyNumberInBlackList;

  private final WhiteListService mWhiteList;
  
  private final BlackListService mBlackList;

  private final ContactsListService mContactsList;
  
  /**
   * Read only in white-list mode; when true, a number missing from the white list still passes if
   * the contacts list matches it.
   */
  private boolean mPermitNumberInContacts;
  
  private boolean mPermitNumberNotInContacts;

  protected NumberFilterStrategy(int mask, WhiteListService whiteList, BlackListService blackList,
      ContactsListService contactsList) {
    super();
    mFilterRules = FILTER_RULES_BLOCK_BLACKLIST;
    mDenyAnnoymousNumber = true;
    mPermitNumberInRoamList = true;
    mPermitNumberInWhiteList = true;
    mDenyNumberInBlackList = true;
    mPermitNumberInContacts = true;
    mPermitNumberNotInContacts = false;
    mMask = mask;
    mWhiteList = whiteList;
    mBlackList = blackList;
    mContactsList = contactsList;
  }
  
  public static NumberFilterStrategy getInCallFilterStrategy(FirewallFrame container) {
    WhiteListService whiteList = (WhiteListService)container.acquireService(FirewallFrame.Service.WhiteList);
    BlackListService blackList = (BlackListService)container.acquireService(FirewallFrame.Service.BlackList);
    ContactsListService contactsList = (ContactsListService)container.acquireService(FirewallFrame.Service.ContactsList);
    return new NumberFilterStrategy(1,
        whiteList, blackList, contactsList);
  }
  
  public static NumberFilterStrategy getOutCallFilterStrategy(FirewallFrame container) {
    WhiteListService whiteList = (WhiteListService)container.acquireService(FirewallFrame.Service.WhiteList);
    BlackListService blackList = (BlackListService)container.acquireService(FirewallFrame.Service.BlackList);
    ContactsListService contactsList = (ContactsListService)container.acquireService(FirewallFrame.Service.ContactsList);
    return new NumberFilterStrategy(2,
        whiteList, blackList, contactsList);
  }

  int getFilterRules() {
      return mFilterRules;
  }
  
  boolean isDenyNumberInBlackList() {
      return mDenyNumberInBlackList;
  }
  
  /**
   * Returns the deny flag: true means a null or empty number is blocked before any rule mode is
   * applied.
   */
  boolean isPermitAnnoymousNumber() {
      return mDenyAnnoymousNumber;
  }
  
  boolean isPermitNumberInContacts() {
      return mPermitNumberInContacts;
  }
  
  boolean isPermitNumberInRoamList() {
      return mPermitNumberInRoamList;
  }

  boolean isPermitNumberInWhiteList() {
      return mPermitNumberInWhiteList;
  }

  boolean isPermitNumberNotInContacts() {
      return mPermitNumberNotInContacts;
  }

  public void setDenyAnnoymousNumber(boolean deny) {
      mDenyAnnoymousNumber = deny;
  }

  public void setDenyNumberInBlackList(boolean deny) {
      mDenyNumberInBlackList = deny;
  }
  
  public void setFilterRules(int rules) {
      mFilterRules = rules;
  }
  
  public void setPermitNumberInContacts(boolean permit) {
      mPermitNumberInContacts = permit;
  }
  
  public void setPermitNumberInRoamList(boolean permit) {
      mPermitNumberInRoamList = permit;
  }
  
  public void setPermitNumberInWhiteList(boolean permit) {
      mPermitNumberInWhiteList = permit;
  }

  public void setPermitNumberNotInContacts(boolean permit) {
      mPermitNumberNotInContacts = permit;
  }

  @Override
  public boolean shallBlock(String number) {
    // Starts as blocked so that the anonymous-number branch returns true without assigning it.
    boolean block = true;

    // This check comes before the mode switch, so with the deny flag set an empty number is
    // blocked even in allow-all mode; a non-empty number in default black-list mode that the black
    // list does not match gives false.
    if(mDenyAnnoymousNumber && (null == number || 0 == number.length())) {
      Logger.debug(TAG, "Annoymous number blocked");
    } else {
      switch(mFilterRules) {
        case FILTER_RULES_ALLOW_All:
          block = false;
          break;
        case FILTER_RULES_BLOCK_All:
          block = true;
          if(Logger.isLoggable(TAG, Log.DEBUG)) {
              Logger.debug(TAG, "Black all:"
                      + "The number "+DebugHelper.maskString(number)+" blocked");
          }
          break;
        case FILTER_RULES_ALLOW_WHITELIST:
          block = true; // block the number not in white list
          // A white-list hit passes regardless of contacts; the contacts match takes no mask.
          if(mWhiteList.match(number, mMask)) {
            block = false;
          } else {
            if(mPermitNumberInContacts
                && mContactsList.match(number)) {
              block = false;
            } else {
              if(Logger.isLoggable(TAG, Log.DEBUG)) {
                  Logger.debug(TAG, "White list:"
                          + "The number "+DebugHelper.maskString(number)+"is not in white"
                                  + " list, blocked");
              }
            }
          }
          break;
          
        case FILTER_RULES_BLOCK_BLACKLIST:
          block = false; // pass the number not in black list
          // Only a black-list match under this strategy's mask blocks; every other number passes.
          if(mBlackList.match(number, mMask)) {
            block = true; // block the number in black list
            if(Logger.isLoggable(TAG, Log.DEBUG)) {
                Logger.debug(TAG, "Black list:"
                        + "The number "+DebugHelper.maskString(number)+"is in block"
                                + " list, blocked");
            }
          }
          break;
        default:
          block = false;
        }
      }
    
    return block;
  }
}
