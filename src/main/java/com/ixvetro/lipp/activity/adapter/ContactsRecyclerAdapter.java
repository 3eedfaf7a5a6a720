/*
 * Shows Contact items in a RecyclerView, one item_contact row each, and binds each row through
 * ContactViewHolder. The list is empty until setContacts supplies one, and every call then redraws
 * all rows.
 */
package com.ixvetro.lipp.activity.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.ixvetro.lipp.R;
import com.ixvetro.lipp.activity.adapter.holder.ContactViewHolder;
import com.ixvetro.lipp.core.model.Contact;

import java.util.ArrayList;

public class ContactsRecyclerAdapter extends RecyclerView.Adapter<ContactViewHolder> {

    /**
     * The caller's list is kept by reference, not copied; null means no rows.
     */
    private ArrayList<Contact> contacts;

    @Override
    public ContactViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ContactViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_contact, parent, false));
    }

    @Override
    public void onBindViewHolder(ContactViewHolder holder, int position) {
        holder.bindContact(contacts.get(position));
    }

    @Override
    public int getItemCount() {
        // A null list gives zero rows, so onBindViewHolder is never asked for a position before a
        // list is set.
        return contacts != null ? contacts.size() : 0;
    }

    public void setContacts(ArrayList<Contact> contacts) {
        this.contacts = contacts;
        // Redraws every row, because nothing tracks which items changed.
        notifyDataSetChanged();
    }
}
