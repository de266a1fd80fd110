package com.zenrivio.subscription;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The intents the subscription query passes around: an answer survives a parcel, and an intent
 * the receivers reject is described in their log.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SubscriptionIntentsTest {

    @Test
    public void aParcelledErrorKeepsItsStatusAndText() {
        Parcel parcel = Parcel.obtain();
        new SubscriptionContainer<Parcelable>(SubscriptionAccessStatus.ACCESS_ERROR, "no answer").writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        SubscriptionContainer<?> read = SubscriptionContainer.CREATOR.createFromParcel(parcel);
        assertEquals(SubscriptionAccessStatus.ACCESS_ERROR, read.getStatus());
        assertEquals("no answer", read.getError());
    }

    @Test
    public void anInvalidIntentIsDescribed() {
        IntentValidator validator = new IntentValidator(new Intent("x")).expectExtra("k");
        assertTrue(validator.getErrorMessage().contains("Extra Key k required but Not Found on intent."));
    }
}
