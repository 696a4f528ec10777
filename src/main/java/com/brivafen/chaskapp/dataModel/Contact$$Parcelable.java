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
        int indexId = -1;
        for (int i = 0; i < identityMap.b.size(); i++) {
            if (identityMap.b.get(i) == contact) {
                indexId = i;
                break;
            }
        }
        if (indexId != -1) {
            parcel.writeInt(indexId);
        } else {
            parcel.writeInt(identityMap.a(contact));
            parcel.writeLong(((Long) InjectionUtil.a(Contact.class, contact, "birthday")).longValue());
            Contact.Gender gender = (Contact.Gender) InjectionUtil.a(Contact.class, contact, "gender");
            String str;
            if (gender == null)
                str = null;
            else
                str = gender.name();
            parcel.writeString(str);
            parcel.writeInt((((Boolean) InjectionUtil.a(Contact.class, contact, "blocked")).booleanValue()) ? 1 : 0);
            parcel.writeString((String) InjectionUtil.a(Contact.class, contact, "name"));
            parcel.writeString((String) InjectionUtil.a(Contact.class, contact, "profileImagePath"));
            parcel.writeLong(((Long) InjectionUtil.a(Contact.class, contact, "profileUpdated")).longValue());
            parcel.writeParcelable((Location) InjectionUtil.a(Contact.class, contact, "location"), flags);
            parcel.writeInt(((Integer) InjectionUtil.a(Contact.class, contact, "id")).intValue());
            parcel.writeInt((((Boolean) InjectionUtil.a(Contact.class, contact, "locked")).booleanValue()) ? 1 : 0);
            parcel.writeString((String) InjectionUtil.a(Contact.class, contact, "serverId"));
            parcel.writeString((String) InjectionUtil.a(Contact.class, contact, "profileImageURL"));
            parcel.writeString((String) InjectionUtil.a(Contact.class, contact, "androidToken"));
        }
    }

    public static Contact read(Parcel parcel, IdentityCollection identityMap) {
        int identity = parcel.readInt();
        if (identity < identityMap.b.size() && identityMap.b.get(identity) == IdentityCollection.a)
            throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
        if (identity < identityMap.b.size())
            return (Contact) identityMap.b.get(identity);
        // reserve a slot so that cyclic references can be detected while the contact is being built
        int reservation = identityMap.a(IdentityCollection.a);
        Contact contact = new Contact();
        identityMap.a(reservation, contact);
        InjectionUtil.a(Contact.class, contact, "birthday", Long.valueOf(parcel.readLong()));
        String genderName = parcel.readString();
        InjectionUtil.a(Contact.class, contact, "gender", genderName == null ? null : (Contact.Gender) Enum.valueOf(Contact.Gender.class, genderName));
        InjectionUtil.a(Contact.class, contact, "blocked", Boolean.valueOf(parcel.readInt()==1));
        InjectionUtil.a(Contact.class, contact, "name", parcel.readString());
        InjectionUtil.a(Contact.class, contact, "profileImagePath", parcel.readString());
        InjectionUtil.a(Contact.class, contact, "profileUpdated", Long.valueOf(parcel.readLong()));
        InjectionUtil.a(Contact.class, contact, "location", (Location) parcel.readParcelable(Contact$$Parcelable.class.getClassLoader()));
        InjectionUtil.a(Contact.class, contact, "id", Integer.valueOf(parcel.readInt()));
        InjectionUtil.a(Contact.class, contact, "locked", Boolean.valueOf(parcel.readInt()==1));
        InjectionUtil.a(Contact.class, contact, "serverId", parcel.readString());
        InjectionUtil.a(Contact.class, contact, "profileImageURL", parcel.readString());
        InjectionUtil.a(Contact.class, contact, "androidToken", parcel.readString());
        identityMap.a(identity, contact);
        return contact;
    }

    public static final android.os.Parcelable.Creator<Contact$$Parcelable> CREATOR;

    static  {
        CREATOR = new android.os.Parcelable.Creator<Contact$$Parcelable>() {

            public Contact$$Parcelable createFromParcel(Parcel parcel) {
                return new Contact$$Parcelable(Contact$$Parcelable.read(parcel, new IdentityCollection()));
            }

            public Contact$$Parcelable[] newArray(int size) {
                return new Contact$$Parcelable[size];
            }

        }
        ;
    }
}
