/*
 * Holds one license-check outcome as a SubscriptionQueryResult constant plus a signup URL, and
 * derives the subscription state and flow from that constant. Only the two codes and the URL are
 * parceled. Reading them back runs fromResult, which finds the same constant because no two
 * constants share a code pair. Factory methods supply an empty instance (DEFAULT, empty URL) and a
 * default instance chosen by whether a valid EULA exists.
 */
package com.zenrivio.subscription.sbm;

import android.os.Parcel;
import android.os.Parcelable;

import com.zenrivio.subscription.SubscriptionBase;

public class SbmSubscription extends SubscriptionBase<SbmSubscription, SbmSubscription.Flow> {
  public static final Parcelable.Creator<SbmSubscription> CREATOR = new Parcelable.Creator<SbmSubscription>() {

    @Override
    public SbmSubscription createFromParcel(final Parcel source) {
      return new SbmSubscription(source);
    }

    @Override
    public SbmSubscription[] newArray(final int size) {
      return new SbmSubscription[size];
    }
  };

  /*
   * Maps the partner library's result and detail codes to a subscription
   * state and flow.
   */
  public enum SubscriptionQueryResult {
    /**
     * Every constant with result code 0 maps to VALID state and VALID flow. Those with -1 map to
     * INVALID and split into flows INVALID1, INVALID2 and INVALID3 by detail code.
     */
    OK(0, 0, State.VALID, Flow.VALID), SYSTEMERR(0, 7, State.VALID, Flow.VALID), MAINTENANCE(
        0, 8, State.VALID, Flow.VALID), NORESPONSE(0, -1073741822, State.VALID,
        Flow.VALID), INVALIDRESPONSE(0, -1073741821, State.VALID, Flow.VALID), PARAMETER(
        0, -16, State.VALID, Flow.VALID),

    EXPIRED(-1, 2, State.INVALID, Flow.INVALID1), OUTOFSERVICE(-1, 5,
        State.INVALID, Flow.INVALID1), DUPLICATELICENSE(-1, 11, State.INVALID,
        Flow.INVALID1), INVALIDVERSION(-1, 13, State.INVALID, Flow.INVALID1),

    NOLICENSE(-1, 4, State.INVALID, Flow.INVALID2),

    INVALIDPARAM(-1, 6, State.INVALID, Flow.INVALID3), NONETWORK(-1,
        -1073741568, State.INVALID, Flow.INVALID3), NO3GPPRECEPTION(-1,
        -1073741567, State.INVALID, Flow.INVALID3), NOSIMCARD(-1,
        -1073741566, State.INVALID, Flow.INVALID3),

    /**
     * Fallback for unmatched codes, with EMPTY state and NA flow.
     */
    DEFAULT(Integer.MAX_VALUE, Integer.MAX_VALUE, State.EMPTY, Flow.NA);

    private int mResultCode;
    private int mDetailCode;
    private Flow mFlow;
    private State mState;

    SubscriptionQueryResult(final int resultCode, final int detailCode,
        final State state, final Flow flow) {
      mResultCode = resultCode;
      mDetailCode = detailCode;
      mFlow = flow;
      mState = state;
    }

    /**
     * Linear scan in declaration order for an exact match of both codes; any pair not listed gives
     * DEFAULT. For example, (-1, 4) yields NOLICENSE, while (0, 5) yields DEFAULT because 5 is
     * listed only with result code -1.
     */
    public static SubscriptionQueryResult fromResult(final int resultCode,
        final int detailCode) {
      SubscriptionQueryResult result = SubscriptionQueryResult.DEFAULT;
      SubscriptionQueryResult[] possibleResults = SubscriptionQueryResult
          .values();
      for (SubscriptionQueryResult possibleResult : possibleResults) {
        if (possibleResult.mResultCode == resultCode
            && possibleResult.mDetailCode == detailCode) {
          result = possibleResult;
          break;
        }
      }

      return result;
    }

    @Override
    public String toString() {
      // For example, NOLICENSE prints as NOLICENSE(10), Result Code(-1), Detail Code(4),
      // INVALID2(3), followed by its state name and ordinal.
      return "" + name() + "(" + ordinal() + "), " + "Result Code("
          + mResultCode + "), " + "Detail Code(" + mDetailCode + "), "
          + mFlow.name() + "(" + mFlow.ordinal() + "), " + mState.name() + "("
          + mState.ordinal() + ")";
    }
  }

  private SubscriptionQueryResult mSubscriptionQueryDetailStatus;
  private String mSignupUrl;

  @SuppressWarnings("unused")
  public SbmSubscription() {
    setSignupUrl("");
    mSubscriptionQueryDetailStatus = SubscriptionQueryResult.DEFAULT;
  }

  /**
   * Reads the result code before the detail code, matching the write order in writeToParcel,
   * because Java evaluates the two readInt arguments left to right.
   */
  public SbmSubscription(final Parcel in) {
    mSubscriptionQueryDetailStatus = SubscriptionQueryResult.fromResult(
        in.readInt(), in.readInt());
    setSignupUrl(in.readString());
  }

  public SbmSubscription(final int resultCode, final int detailCode,
      final String signupUrl) {
    setSignupUrl(signupUrl);
    mSubscriptionQueryDetailStatus = SubscriptionQueryResult.fromResult(
        resultCode, detailCode);
  }

  /**
   * Ignores the receiver's own state. With a valid EULA it returns MAINTENANCE (VALID state and
   * flow); otherwise it returns OUTOFSERVICE (INVALID state, flow INVALID1). Both come with an
   * empty URL.
   */
  @Override
  public SbmSubscription getDefaultInstance(boolean hasValidEula) {
    // Used in case the EULA has not been accepted
    int resultCode = SubscriptionQueryResult.OUTOFSERVICE.mResultCode;
    int detailCode = SubscriptionQueryResult.OUTOFSERVICE.mDetailCode;
    if (hasValidEula == true) {
      resultCode = SubscriptionQueryResult.MAINTENANCE.mResultCode;
      detailCode = SubscriptionQueryResult.MAINTENANCE.mDetailCode;
    }
    return new SbmSubscription(resultCode, detailCode, "");
  }

  @Override
  public SbmSubscription getEmptyInstance() {
    return new SbmSubscription();
  }

  @Override
  public State getSubscriptionState() {
    return mSubscriptionQueryDetailStatus.mState;
  }

  @Override
  public Flow getSubscriptionFlow() {
    return mSubscriptionQueryDetailStatus.mFlow;
  }

  /**
   * Checks only the state, so both OK and MAINTENANCE match VALID.
   */
  @Override
  public boolean hasSameState(final State sbmQueryState) {
    return (mSubscriptionQueryDetailStatus.mState == sbmQueryState);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  public String getSignupUrl() {
    return mSignupUrl;
  }

  public void setSignupUrl(final String signupUrl) {
    mSignupUrl = signupUrl;
  }

  @Override
  public String toString() {
    return "" + mSubscriptionQueryDetailStatus + ", " + "URL:" + mSignupUrl;
  }

  /**
   * Writes the codes rather than the enum, so the receiving side rebuilds the constant through
   * fromResult.
   */
  @Override
  public void writeToParcel(final Parcel dest, final int flags) {
    dest.writeInt(mSubscriptionQueryDetailStatus.mResultCode);
    dest.writeInt(mSubscriptionQueryDetailStatus.mDetailCode);
    dest.writeString(mSignupUrl);
  }

  public enum Flow {
    NA,
    VALID,
    INVALID1,
    INVALID2,
    INVALID3
  }

}
