/*
 * Backs a list of accounts. setBaseAccounts wraps each account with a selection flag into an
 * array, and getView builds or reuses one row per position. selectedBaseAccount marks one wrapper
 * as selected and refreshes the list so the rows redraw. Every accessor indexes that single
 * wrapper array by position.
 */
package com.cyridor.app.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyridor.app.R;
import com.cyridor.devicetracker.datatypes.BaseAccount;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class AccountListAdapter extends BaseAdapter {

    /**
     * Starts empty, so getCount is 0 until setBaseAccounts is called. The array is swapped whole,
     * never resized.
     */
    private BaseAccountWrapper[] mBaseAccountWrappers;
    private Context mContext;

    public AccountListAdapter(Context context) {
        super();
        mBaseAccountWrappers = new BaseAccountWrapper[0];
        mContext = context;
    }

    /**
     * Position must be in 0..getCount()-1, otherwise ArrayIndexOutOfBoundsException is thrown.
     */
    public BaseAccount getBaseAccount(int position) {
        return mBaseAccountWrappers[position].mBaseAccount;
    }

    public ArrayList<BaseAccount> getBaseAccounts() {
        ArrayList<BaseAccount> l = new ArrayList<BaseAccount>();
        for (int i = 0; i < mBaseAccountWrappers.length; i++) {
            l.add(mBaseAccountWrappers[i].mBaseAccount);
        }
        return l;
    }

    @Override
    public int getCount() {
        return mBaseAccountWrappers.length;
    }

    @Override
    public Object getItem(int i) {
        // Returns the position boxed as an Integer, not the account; getBaseAccount gives the
        // data.
        return i;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        BaseAccountListItemView baseAccountListItemView = null;
        // A recycled view is cast to BaseAccountListItemView, which holds because getViewTypeCount
        // is 1 and only that type is ever created.
        if (view == null) {
            baseAccountListItemView = new BaseAccountListItemView(mContext, mBaseAccountWrappers[i]);
            view = baseAccountListItemView;
        } else {
            baseAccountListItemView = (BaseAccountListItemView) view;
            baseAccountListItemView.update(mBaseAccountWrappers[i], mContext);
        }
        return view;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public boolean isEnabled(int i) {
        return true;
    }

    public void selectedBaseAccount(BaseAccount baseAccountViewed) {
        for (BaseAccountWrapper baseAccountWrapper : mBaseAccountWrappers) {
            // Matching is by reference, so an equal but distinct account object selects nothing.
            // Every other row is cleared, and passing null clears all of them.
            if (baseAccountWrapper.mBaseAccount == baseAccountViewed) {
                baseAccountWrapper.mSelected = true;
            } else {
                baseAccountWrapper.mSelected = false;
            }
        }

        this.notifyDataSetChanged();
    }

    public void setBaseAccounts(List<BaseAccount> newBaseAccounts) {
        // A null list keeps the current rows, while an empty list clears them. Every new wrapper
        // starts unselected.
        if (newBaseAccounts != null) {
            List<BaseAccountWrapper> l = new ArrayList<BaseAccountWrapper>();
            for (BaseAccount baseAccount : newBaseAccounts) {
                l.add(new BaseAccountWrapper(baseAccount));
            }
            // compareTo always returns 0 and Collections.sort is stable, so the accounts keep
            // their input order.
            Collections.sort(l);
            mBaseAccountWrappers = new BaseAccountWrapper[l.size()];
            mBaseAccountWrappers = l.toArray(mBaseAccountWrappers);
            AccountListAdapter.this.notifyDataSetChanged();
        }
    }

    public class BaseAccountWrapper implements Comparable<BaseAccountWrapper> {
        public BaseAccount mBaseAccount;
        public boolean mSelected;

        public BaseAccountWrapper(BaseAccount baseAccount) {
            mBaseAccount = baseAccount;
        }

        public int compareTo(BaseAccountWrapper another) {
            return 0;
        }

    }

    private class BaseAccountListItemView extends LinearLayout {
        private TextView mClientName;

        private LinearLayout mBackground;

        public BaseAccountListItemView(Context context, BaseAccountWrapper baseAccountWrapper) {
            super(context);
            LinearLayout.inflate(context, R.layout.view_account_list_item, this);
            mClientName = (TextView) this.findViewById(R.id.account_client_name);

            mBackground = (LinearLayout) this.findViewById(R.id.account_background);

            this.setClickable(false);
            this.setFocusable(false);

            update(baseAccountWrapper, context);
        }

        public void update(BaseAccountWrapper baseAccountWrapper, Context context) {
            try {

                // Selected rows get opaque black; others get the same black with alpha 0x88, so
                // they are semi-transparent.
                if (baseAccountWrapper.mSelected) {
                    mBackground.setBackgroundColor(Color.parseColor("#000000"));
                } else {
                    mBackground.setBackgroundColor(Color.parseColor("#88000000"));
                }
                mClientName.setText(Integer.toString(baseAccountWrapper.mBaseAccount.mId));
                mClientName.setText(baseAccountWrapper.mBaseAccount.mCName.toUpperCase(Locale.US));

            } catch (NullPointerException e) {
                // A null account or client name lands here and is printed, leaving the row with
                // whatever the earlier steps already set.
                e.printStackTrace();
            }
        }

    }
}
