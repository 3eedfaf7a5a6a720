/*
 * Lists the device contacts in a recycler list. The contacts are loaded once by a GetContactsTask,
 * started through the delayed refresh after the view is created, and the task returns them to
 * onGetContactsEnd, which fills the adapter. Swipe-to-refresh is switched off, and the task is
 * cancelled when the fragment detaches.
 */
package com.ixvetro.lipp.activity.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import com.ixvetro.lipp.activity.adapter.ContactsRecyclerAdapter;
import com.ixvetro.lipp.core.model.Contact;
import com.ixvetro.lipp.core.server.task.GetContactsTask;

import java.util.ArrayList;

public class ContactsFragment extends SwipeRefreshRecyclerSwitcherFragment implements GetContactsTask.GetContactsListener {

    // Data
    private ContactsRecyclerAdapter contactsRecyclerAdapter;
    /**
     * Kept so onDetach can cancel a load that is still running.
     */
    private GetContactsTask getContactsTask;

    public static ContactsFragment newInstance() {
        return new ContactsFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        contactsRecyclerAdapter = new ContactsRecyclerAdapter();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        recyclerView.setAdapter(contactsRecyclerAdapter);

        setRefreshingDelayed(new Runnable() {
            @Override
            public void run() {
                // The task is created inside the delayed runnable, with this fragment as its
                // listener.
                getContactsTask = new GetContactsTask(getContext(), ContactsFragment.this);
                getContactsTask.execute();
            }
        });

        // With swiping disabled, the only load is the one started above, once per view creation.
        swipeRefreshLayout.setEnabled(false);
    }

    @Override
    public void onGetContactsEnd(ArrayList<Contact> contacts) {
        // The indicator shown for the delayed start is stopped when the contacts arrive.
        swipeRefreshLayout.setRefreshing(false);

        contactsRecyclerAdapter.setContacts(contacts);
    }

    @Override
    public void onDetach() {
        // The task is null if the view was never created or the runnable has not run yet.
        if (getContactsTask != null)
            getContactsTask.cancel(true);

        super.onDetach();
    }
}
