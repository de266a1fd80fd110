/*
 * Carries an integer type code, one of the constants below, plus an optional feature number, so a
 * handler branches on getExceptionType and getDisabledFeature; no message is passed to Exception,
 * so getMessage returns null.
 */
package com.zenrivio.exceptions;

/**
 * This class handles Remote SMS commands exceptions Like disabled ,accepted and
 * others.
 * 
 *
 */
public class SMSCommandException extends Exception {

  private static final long serialVersionUID = -3670791675497835541L;
  public static final int TYPE_NOT_ACTIVATED = 0;
  public static final int TYPE_FORMAT_ERROR = 1;
  public static final int TYPE_WRONG_PIN = 2;
  public static final int TYPE_UNLOCK_SMS_PIN_NOT_ACCPETED = 3;
  public static final int NOT_WS_CMD = 4;
  public static final int FEATURE_UNAVAILBLE = 5;
  public static final int FEATURE_NOT_DISPLAYED = 6;
  public static final int TYPE_PT_CMD_DISABLE = 7;

  /**
   * The exception stores a plain int, so a Feature reaches it only through getFlag(); flags run
   * from 1 to 4.
   */
  public enum Feature {
    FEATURE_LOCK(1), FEATURE_WIPE(2), FEATURE_LOCATE(3), FEATURE_MUGSHOT(4);
    private int m_flag;

    private Feature(int flag) {
      m_flag = flag;
    }

    public int getFlag() {
      return m_flag;
    }
  }

  private int m_feature;
  private int m_ExceptionType;

  /**
   * Leaves m_feature at 0, which matches no Feature flag, so getDisabledFeature returns 0 here.
   */
  public SMSCommandException(int exceptionType) {
    m_ExceptionType = exceptionType;
  }

  public SMSCommandException(int exceptionType, int feature) {
    m_ExceptionType = exceptionType;
    m_feature = feature;
  }

  /**
   * 
   * @return feature
   */
  public int getDisabledFeature() {
    return m_feature;
  }

  /**
   * 
   * @return the exception type
   */
  public int getExceptionType() {
    return m_ExceptionType;
  }
}
