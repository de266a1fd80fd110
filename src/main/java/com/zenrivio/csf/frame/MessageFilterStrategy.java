/*
 * Decides whether an incoming SMS or MMS is blocked. The sender address goes through the inherited
 * number rules. For SMS only, a message whose sender passes is also checked against the keyword
 * list. The factory takes the four list services from the container and uses mask 4.
 */
package com.zenrivio.csf.frame;

import android.telephony.SmsMessage;

import com.zenrivio.csf.core.SmsFilterStrategy;
import com.zenrivio.csf.ext.invoker.PhoneNumberStandardizerInvoker;
import com.zenrivio.utils.message.MMSMessage;

public class MessageFilterStrategy extends NumberFilterStrategy implements SmsFilterStrategy {
  private String TAG = "MessageFilterStrategy";
  
  private final KeywordListService mKeywordList;

  protected MessageFilterStrategy(int mask,
      WhiteListService whiteList, BlackListService blackList,
      ContactsListService contactsList,
      KeywordListService keywordList) {
    super(mask, whiteList, blackList, contactsList);
    mKeywordList = keywordList;
  }
  
  public static MessageFilterStrategy getInSmsFilterStrategy(FirewallFrame container) {
    WhiteListService whiteList = (WhiteListService)container.acquireService(FirewallFrame.Service.WhiteList);
    BlackListService blackList = (BlackListService)container.acquireService(FirewallFrame.Service.BlackList);
    ContactsListService contactsList = (ContactsListService)container.acquireService(FirewallFrame.Service.ContactsList);
    KeywordListService keywordList = (KeywordListService)container.acquireService(FirewallFrame.Service.KeywordList);
    return new MessageFilterStrategy(4,
        whiteList, blackList, contactsList, keywordList);
  }
  
  /**
   * A message with a null body is never blocked by content.
   */
  boolean contentsFilter(SmsMessage message) {
    boolean ret = false;
    
    String contents = message.getMessageBody();
    if(null != contents) {
      ret = mKeywordList.match(contents);
    }
    
    return ret;
  }

  @Override
  public boolean shallBlock(SmsMessage message) {
    boolean ret = false;
    String addr = message.getOriginatingAddress();
    // Addresses the standardizer flags are rewritten with markNDPhoneNumber before any list is
    // consulted, so list matching sees the marked form.
    if(PhoneNumberStandardizerInvoker.isNDPhoneNumber(addr)) {
      addr = PhoneNumberStandardizerInvoker.markNDPhoneNumber(addr);
    }
    
    ret = super.shallBlock(addr);
    // The keyword scan runs only when the number rules let the sender through; a sender that is
    // already blocked skips it.
    if(!ret) {
      ret = contentsFilter(message);
    }
    
    return ret;
  }
  
  /**
   * MMS messages are judged by sender number alone, with no content check.
   */
  @Override
  public boolean shallBlock(MMSMessage message) {
    String addr = message.getOriginatingAddress();
    if(PhoneNumberStandardizerInvoker.isNDPhoneNumber(addr)) {
      addr = PhoneNumberStandardizerInvoker.markNDPhoneNumber(addr);
    }
    return super.shallBlock(addr);
  }

}
