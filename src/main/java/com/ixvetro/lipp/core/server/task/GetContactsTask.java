/*
 * Queries the phone rows of the contacts provider off the main thread, in display-name order, and
 * folds them into one Contact per contact id. A LinkedHashMap keeps the contacts in first-seen
 * order. Each row with a number adds a Contact.Phone labelled with the system's localized type
 * label, unless the contact already holds an equal phone. The list, which is empty or partial if
 * the query fails, goes to the listener on the main thread.
 */
package com.ixvetro.lipp.core.server.task;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import com.ixvetro.lipp.core.model.Contact;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Reads the phone's contacts that have a phone number, sorted by name, each with all its numbers.
 */
public class GetContactsTask extends AsyncTask<Void, Void, ArrayList<Contact>> {

    /**
     * Order matters: doInBackground reads these columns by index, 0 to 5, in exactly this order.
     */
    private static final String[] PROJECTION = {
            Phone.CONTACT_ID,
            Phone.DISPLAY_NAME,
            Phone.PHOTO_THUMBNAIL_URI,
            Phone.NUMBER,
            Phone.TYPE,
            Phone.LABEL
    };

    private Context context;
    private GetContactsListener listener;

    public GetContactsTask(Context context, GetContactsListener listener) {
        this.context = context.getApplicationContext();
        this.listener = listener;
    }

    @Override
    protected ArrayList<Contact> doInBackground(Void... params) {
        LinkedHashMap<String, Contact> contacts = new LinkedHashMap<>();
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(Phone.CONTENT_URI, PROJECTION, null, null,
                    Phone.DISPLAY_NAME + " ASC");
            // The loop ends when the task is cancelled; AsyncTask then calls onCancelled instead
            // of onPostExecute, so the listener is not told.
            while (cursor != null && cursor.moveToNext() && !isCancelled()) {
                String number = cursor.getString(3);
                // Rows without a number are skipped, so a contact whose rows all lack one never
                // appears.
                if (number == null) {
                    continue;
                }
                String id = cursor.getString(0);
                // A contact with several numbers spans several rows: its first row creates the
                // Contact and later rows only add phones to it.
                Contact contact = contacts.get(id);
                if (contact == null) {
                    contact = new Contact();
                    contact.id = id;
                    contact.name = cursor.getString(1);
                    contact.picture = cursor.getString(2);
                    contacts.put(id, contact);
                }

                Contact.Phone phone = new Contact.Phone();
                phone.number = number;
                phone.type = cursor.getInt(4);
                // getTypeLabel returns the row's own label for a custom type and the localized
                // standard label otherwise.
                phone.label = Phone.getTypeLabel(context.getResources(), phone.type, cursor.getString(5)).toString();
                // Duplicate rows are dropped through contains, which depends on how Contact.Phone
                // defines equality.
                if (!contact.phones.contains(phone)) {
                    contact.phones.add(phone);
                }
            }
        } catch (Exception e) {
            // READ_CONTACTS refused
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // The values keep insertion order, which is the query's display-name order.
        return new ArrayList<>(contacts.values());
    }

    @Override
    protected void onPostExecute(ArrayList<Contact> contacts) {
        if (listener != null) {
            listener.onGetContactsEnd(contacts);
        }
    }

    public interface GetContactsListener {
        void onGetContactsEnd(ArrayList<Contact> contacts);
    }
}
