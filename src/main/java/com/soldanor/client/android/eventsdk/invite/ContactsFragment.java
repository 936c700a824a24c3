/*
 * Shows a list of contacts with a check state per row above a single Continue button, and hands
 * the checked contacts to a listener. A subclass supplies the adapter through createAdapter, which
 * is called once in onCreate. Row clicks flip the check state kept in the wrapped ContactsAdapter,
 * and the button calls select, which turns the checked positions into Contact objects for the
 * listener. Checked positions are written to the saved-state bundle as a set of integers and set
 * checked again in onActivityCreated. The instance is retained, so the adapter and its check state
 * outlive recreated views.
 */
package com.soldanor.client.android.eventsdk.invite;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

abstract class ContactsFragment extends Fragment {
    protected static final String INVITE_CONTROLLER = "InviteController";

    private static final String CLASS_TAG = ContactsFragment.class.getSimpleName();
    /**
     * Created once in onCreate and kept by the retained instance, so each new ListView from
     * onCreateView is bound to the same adapter and the same check state.
     */
    private ListAdapterWrapper<ContactsAdapter> m_adapter;
    private ContactSelectListener m_listener;

    {
        // Because this runs in the instance initializer, every subclass instance is retained
        // before any lifecycle call. onCreate, and with it createAdapter, is therefore not
        // repeated after a configuration change.
        setRetainInstance(true);
    }

    @Override
    public void onAttach(Activity activity) {
        Log.d(CLASS_TAG, "onAttach");
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(CLASS_TAG, "onCreate");
        super.onCreate(savedInstanceState);

        // Every other method dereferences m_adapter, so createAdapter must return a non-null
        // wrapper.
        m_adapter = createAdapter();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(CLASS_TAG, "onCreateView");
        Context context = inflater.getContext();

        ListView listView = new ListView(context);
        listView.setDividerHeight(0);
        listView.setAdapter(m_adapter);
        listView.setFastScrollEnabled(true);
        
        // The new state is read from the adapter rather than the view. It is written back to the
        // adapter and also to the row's checkbox, so the row updates without refreshing the list.
        // This relies on each row view carrying a ContactViewHolder as its tag.
        listView.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ContactViewHolder contactViewHolder = (ContactViewHolder) view.getTag();
                ContactsAdapter adapter = m_adapter.getWrappedAdapter();
                // Ends up as the negation of the current state: a checked row becomes unchecked
                // and an unchecked row becomes checked.
                boolean checkedState = false;
                if (!adapter.getChecked(position)) {
                    checkedState = true;
                }

                adapter.setChecked(position, checkedState);
                contactViewHolder.getCheckBox().setChecked(checkedState);
            }
        });

        Resources res = new Resources(context);
        // The 16 dp side padding goes through the same Resources helper as the other dp sizes in
        // this package, so it scales with screen density.
        int padding = res.dpToPx(16);
        listView.setPadding(padding, 0, padding, 0);

        // The list becomes the weighted body of the shared layout, and a button click runs select.
        return createLayout(context, listView, Resources.CONTINUE, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                select();
            }
        });
    }

    /**
     * The body, taking the height left, over a gray bottom panel with one button: Continue here,
     * and on the Twitter friends and direct-message screens too.
     */
    static LinearLayout createLayout(Context context, View body, String buttonText, View.OnClickListener listener) {
        Resources res = new Resources(context);
        LinearLayout root = new LinearLayout(context);
        root.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        root.setOrientation(LinearLayout.VERTICAL);

        // A height of 0 with weight 1 makes the body take whatever height the bottom panel leaves.
        // Without the weight, a body that fills its parent could push the button off screen.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0);
        params.weight = 1;
        body.setLayoutParams(params);
        root.addView(body);

        LinearLayout bottomPanel = new LinearLayout(context);
        bottomPanel.setBackgroundColor(Color.GRAY);

        Button continueButton = new Button(context);
        continueButton.setBackgroundColor(Color.rgb(27, 200, 80));
        continueButton.setTextColor(Color.WHITE);
        continueButton.setText(buttonText);
        continueButton.setOnClickListener(listener);

        // The 4 dp padding above and below the button sets the height of the gray panel around it.
        int actionBarVerticalPadding = res.dpToPx(4);
        bottomPanel.setPadding(0, actionBarVerticalPadding, 0, actionBarVerticalPadding);
        bottomPanel.addView(continueButton);
        bottomPanel.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

        root.addView(bottomPanel);

        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The bundle is null on first creation. Only the set saved under "checked" by
        // onSaveInstanceState is read, and each saved position is marked checked. Positions that
        // are absent from the set keep whatever the adapter already holds.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("checked")) {
                HashSet<Integer> set = (HashSet<Integer>)savedInstanceState.getSerializable("checked");
                for (Integer index : set) {
                    ContactsAdapter adapter = m_adapter.getWrappedAdapter();
                    adapter.setChecked(index, true);
                }
            }
        }
    }

    public void setOnContactSelectListener(ContactSelectListener listener) {
        m_listener = listener;
    }

    /**
     * Builds the list of chosen contacts from the adapter's check state and passes it to the
     * listener.
     */
    public void select() {
        ContactsAdapter adapter = m_adapter.getWrappedAdapter();
        SparseBooleanArray checkedItemPositions = adapter.getCheckedItemPositions();

        List<Contact> contacts = new ArrayList<Contact>();
        // The sparse array may also hold entries that are false, so each value is tested, and
        // keyAt gives the list position. For example, {2:true, 5:false, 7:true} yields the
        // contacts at positions 2 and 7, in ascending key order.
        for (int i = 0; i < checkedItemPositions.size(); ++i) {
            if (checkedItemPositions.valueAt(i)) {
                Contact contact = adapter.getContact(checkedItemPositions.keyAt(i));
                contacts.add(contact);
            }
        }

        // Nothing is reported when no row is checked or no listener has been set, so the button
        // then does nothing.
        if (contacts.size() > 0 && this.m_listener != null) {
            this.m_listener.onContactsSelect(contacts);
        }
    }

    /**
     * Called once, from onCreate. The wrapped adapter it returns must expose getChecked,
     * setChecked, getCheckedItemPositions and getContact by position.
     */
    protected abstract ListAdapterWrapper<ContactsAdapter> createAdapter();

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        ContactsAdapter adapter = m_adapter.getWrappedAdapter();
        SparseBooleanArray checkedItemPositions = adapter.getCheckedItemPositions();
        // Only checked positions are kept. The key must match the one read in onActivityCreated.
        HashSet<Integer> set = new HashSet<Integer>();
        for (int i = 0; i < checkedItemPositions.size(); ++i) {
            if (checkedItemPositions.valueAt(i)) {
                set.add(checkedItemPositions.keyAt(i));
            }
        }

        // HashSet is Serializable, so it fits putSerializable, and onActivityCreated casts it back
        // to HashSet<Integer>.
        outState.putSerializable("checked", set);
    }
}
