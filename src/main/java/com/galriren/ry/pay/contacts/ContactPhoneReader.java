/*
 * Returns the mobile number of the contact at the cursor's current row. When `HAS_PHONE_NUMBER` is
 * above zero it queries the phone table by contact id and walks every row, keeping numbers of type
 * `TYPE_MOBILE`. It returns an empty string if the contact has no phone or no mobile number.
 */
package com.galriren.ry.pay.contacts;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;

public class ContactPhoneReader {

    /**
     * 得到联系人的手机号码
     */
    public static String getContactPhone(Cursor cursor,Context context) {
        int phoneColumn;
        // `HAS_PHONE_NUMBER` holds 1 when the contact has at least one number and 0 otherwise.
        int phoneNum = cursor.getInt(cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
        int phoneTypeColumn;
        String phoneName = "";
        if (phoneNum > 0) {
            String contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
            //获得联系人的电话号码的cursor;
            Cursor phones = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                      ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + contactId, null, null);
            if(phones.moveToFirst()){
                //遍历所有的电话号码
                while(!phones.isAfterLast()){
                    phoneColumn = phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                    phoneTypeColumn = phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE);
                    int phoneType = phones.getInt(phoneTypeColumn);
                    String phoneNumber = phones.getString(phoneColumn);
                    switch(phoneType) {
                        case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE://手机
                            // Each later mobile row overwrites the earlier one. For example, a
                            // contact with two mobile numbers returns the second.
                            phoneName = phoneNumber;
                            break;
                        default:
                            break;
                    }
                    phones.moveToNext();
                }
                if (!phones.isClosed()) {
                    phones.close();
                }
            }
        }
        return phoneName;
    }
}
