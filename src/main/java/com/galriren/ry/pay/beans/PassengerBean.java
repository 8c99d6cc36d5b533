/*
 * Carries three strings that setters fill and that move between screens in a Parcel. Each getter
 * returns a field other than the one its name suggests. The Parcel moves the raw fields in a fixed
 * order, so the mapping survives the trip unchanged.
 */
package com.galriren.ry.pay.beans;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A passenger, stored by PassengerDao and handed back to the booking screen as a Parcelable.
 * Both passenger screens fill the setters crosswise (name into idNumber, ID number into phone,
 * phone into passengerType); the DAO's getters read them back the same way, so getName,
 * getIdno and getPhone give the name, ID number and phone.
 */
public class PassengerBean implements Parcelable {

    private String idNumber;
    private String phone;
    private String passengerType;

    public void setIdNumber(String idNumber) {
        this.idNumber = idNumber;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setPassengerType(String passengerType) {
        this.passengerType = passengerType;
    }

    public String getName() {
        return idNumber;
    }

    public String getIdno() {
        return phone;
    }

    public String getPhone() {
        return passengerType;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order must match createFromParcel: idNumber, then phone, then passengerType.
        // Swapping two writes would hand each value to the wrong field on the other side.
        dest.writeString(idNumber);
        dest.writeString(phone);
        dest.writeString(passengerType);
    }

    public static final Parcelable.Creator<PassengerBean> CREATOR = new Parcelable.Creator<PassengerBean>() {
        @Override
        public PassengerBean createFromParcel(Parcel source) {
            // Reads the fields back in the order writeToParcel wrote them. Fields are assigned
            // directly because the class has no setters that mirror the getters.
            PassengerBean bean = new PassengerBean();
            bean.idNumber = source.readString();
            bean.phone = source.readString();
            bean.passengerType = source.readString();
            return bean;
        }

        @Override
        public PassengerBean[] newArray(int size) {
            return new PassengerBean[size];
        }
    };
}
