/*
 * Checks that a Contact survives a round trip: it is wrapped with Parceler, written to an Android
 * Parcel and read back. Each field set here, including a Location and androidToken, is compared on
 * the copy.
 */
package com.brivafen.chaskapp.dataModel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.parceler.InjectionUtil;
import org.parceler.Parcels;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ContactParcelTest {

    @Test
    public void wrappedContactRoundTripsEveryField() {
        Contact contact = new Contact();
        contact.setId(7);
        contact.setName("Ana");
        contact.setGender(Contact.Gender.FEMALE);
        contact.setBirthday(631152000000L);
        contact.setBlocked(true);
        contact.setProfileImagePath("content://images/ana.jpg");
        contact.setProfileUpdated(1700000000000L);
        contact.setServerId("server-7");
        contact.setProfileImageURL("file:///storage/ana.jpg");
        contact.setAndroidToken("token-7");
        Location location = new Location("network");
        location.setLatitude(40.4);
        location.setLongitude(-3.7);
        contact.setLocation(location);

        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(Parcels.wrap(contact), 0);
        // Writing leaves the position after the data, so the parcel is rewound or the read would
        // start past what was written.
        parcel.setDataPosition(0);
        // The generated Contact$$Parcelable wrapper's class loader lets the parcel find the
        // wrapper class. Parcels.unwrap then gives back the Contact inside it.
        Parcelable read = parcel.readParcelable(Contact$$Parcelable.class.getClassLoader());
        Contact copy = Parcels.unwrap(read);

        assertEquals(7, copy.getId());
        assertEquals("Ana", copy.getName());
        assertEquals(Contact.Gender.FEMALE, copy.getGender());
        assertEquals(631152000000L, copy.getBirthday());
        assertTrue(copy.isBlocked());
        // locked was never set, so it is expected to stay false after the round trip.
        assertFalse(copy.isLocked());
        assertEquals("content://images/ana.jpg", copy.getProfileImagePath());
        assertEquals(1700000000000L, copy.getProfileUpdated());
        assertEquals("server-7", copy.getServerId());
        assertEquals("file:///storage/ana.jpg", copy.getProfileImageURL());
        // androidToken is read through Parceler's InjectionUtil, by field name with reflection.
        assertEquals("token-7", InjectionUtil.getField(String.class, Contact.class, copy, "androidToken"));
        assertEquals(40.4, copy.getLocation().getLatitude(), 0);
        assertEquals(-3.7, copy.getLocation().getLongitude(), 0);
    }
}
