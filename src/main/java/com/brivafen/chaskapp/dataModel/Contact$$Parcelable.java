/*
 * Wraps a Contact as an Android Parcelable by copying its private fields into and out of a Parcel
 * through InjectionUtil reflection. write and read must handle the same fields in the same order
 * with the same encodings, or every later field is read from the wrong bytes. An
 * IdentityCollection gives each contact an integer index, so a contact already written is emitted
 * only as its index and read hands back the instance already built. CREATOR starts each read with
 * an empty identity collection, as writeToParcel does for each write.
 */
package com.brivafen.chaskapp.dataModel;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.IdentityCollection;
import org.parceler.InjectionUtil;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

public class Contact$$Parcelable
    implements Parcelable, ParcelWrapper<Contact>
{

    /**
     * The wrapped contact, handed back unchanged by getParcel.
     */
    private Contact wrappedContact;

    public Contact$$Parcelable(Contact contact) {
        wrappedContact = contact;
    }

    public Contact getParcel() {
        return wrappedContact;
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel parcel, int flags) {
        write(wrappedContact, parcel, flags, new IdentityCollection());
    }

    public static void write(Contact contact, Parcel parcel, int flags, IdentityCollection identityMap) {
        // getKey gives -1 for a contact not yet written in this pass.
        int indexId = identityMap.getKey(contact);
        if (indexId != -1) {
            parcel.writeInt(indexId);
        } else {
            // put assigns a new index, which goes first so that read can register the instance
            // under it.
            parcel.writeInt(identityMap.put(contact));
            // Field order from here on must match read: birthday, gender, blocked, name,
            // profileImagePath, profileUpdated, location, id, locked, serverId, profileImageURL,
            // androidToken.
            parcel.writeLong(((Long) InjectionUtil.getField(Long.class, Contact.class, contact, "birthday")).longValue());
            Contact.Gender gender = (Contact.Gender) InjectionUtil.getField(Contact.Gender.class, Contact.class, contact, "gender");
            String str;
            // A gender is written as its enum constant name, and a null gender as a null string.
            if (gender == null)
                str = null;
            else
                str = gender.name();
            parcel.writeString(str);
            // Booleans travel as ints, 1 for true and 0 for false.
            parcel.writeInt((((Boolean) InjectionUtil.getField(Boolean.class, Contact.class, contact, "blocked")).booleanValue()) ? 1 : 0);
            parcel.writeString((String) InjectionUtil.getField(String.class, Contact.class, contact, "name"));
            parcel.writeString((String) InjectionUtil.getField(String.class, Contact.class, contact, "profileImagePath"));
            parcel.writeLong(((Long) InjectionUtil.getField(Long.class, Contact.class, contact, "profileUpdated")).longValue());
            parcel.writeParcelable((Location) InjectionUtil.getField(Location.class, Contact.class, contact, "location"), flags);
            parcel.writeInt(((Integer) InjectionUtil.getField(Integer.class, Contact.class, contact, "id")).intValue());
            parcel.writeInt((((Boolean) InjectionUtil.getField(Boolean.class, Contact.class, contact, "locked")).booleanValue()) ? 1 : 0);
            parcel.writeString((String) InjectionUtil.getField(String.class, Contact.class, contact, "serverId"));
            parcel.writeString((String) InjectionUtil.getField(String.class, Contact.class, contact, "profileImageURL"));
            parcel.writeString((String) InjectionUtil.getField(String.class, Contact.class, contact, "androidToken"));
        }
    }

    public static Contact read(Parcel parcel, IdentityCollection identityMap) {
        int identity = parcel.readInt();
        // A reserved index still in the map means a contact is being built while one of its own
        // fields refers back to it.
        if (identityMap.containsKey(identity) && identityMap.isReserved(identity))
            throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
        if (identityMap.containsKey(identity))
            return (Contact) identityMap.get(identity);
        // reserve a slot so that cyclic references can be detected while the contact is being built
        int reservation = identityMap.reserve();
        Contact contact = new Contact();
        // The empty contact is registered under the reservation before its fields are filled.
        identityMap.put(reservation, contact);
        InjectionUtil.setField(Contact.class, contact, "birthday", Long.valueOf(parcel.readLong()));
        String genderName = parcel.readString();
        // Enum.valueOf throws IllegalArgumentException if the stored name no longer matches a
        // Gender constant.
        InjectionUtil.setField(Contact.class, contact, "gender", genderName == null ? null : (Contact.Gender) Enum.valueOf(Contact.Gender.class, genderName));
        // Only the value 1 becomes true; every other int becomes false.
        InjectionUtil.setField(Contact.class, contact, "blocked", Boolean.valueOf(parcel.readInt()==1));
        InjectionUtil.setField(Contact.class, contact, "name", parcel.readString());
        InjectionUtil.setField(Contact.class, contact, "profileImagePath", parcel.readString());
        InjectionUtil.setField(Contact.class, contact, "profileUpdated", Long.valueOf(parcel.readLong()));
        // This class's loader is passed so the parcel can find the class of the stored Location.
        InjectionUtil.setField(Contact.class, contact, "location", (Location) parcel.readParcelable(Contact$$Parcelable.class.getClassLoader()));
        InjectionUtil.setField(Contact.class, contact, "id", Integer.valueOf(parcel.readInt()));
        InjectionUtil.setField(Contact.class, contact, "locked", Boolean.valueOf(parcel.readInt()==1));
        InjectionUtil.setField(Contact.class, contact, "serverId", parcel.readString());
        InjectionUtil.setField(Contact.class, contact, "profileImageURL", parcel.readString());
        InjectionUtil.setField(Contact.class, contact, "androidToken", parcel.readString());
        // Storing the contact under the index taken from the parcel lets later back-references
        // with that index return this same instance.
        identityMap.put(identity, contact);
        return contact;
    }

    public static final android.os.Parcelable.Creator<Contact$$Parcelable> CREATOR;

    static  {
        CREATOR = new android.os.Parcelable.Creator<Contact$$Parcelable>() {

            public Contact$$Parcelable createFromParcel(Parcel parcel) {
                // Each top-level read uses a new identity map, so indexes from earlier parcels
                // never apply.
                return new Contact$$Parcelable(Contact$$Parcelable.read(parcel, new IdentityCollection()));
            }

            public Contact$$Parcelable[] newArray(int size) {
                return new Contact$$Parcelable[size];
            }

        }
        ;
    }
}
