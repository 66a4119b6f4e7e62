/*
 * Binds a list of registered payment cards to rows showing a masked number, a brand icon, an
 * optional processor group label and an optional merchant name, each with a delete button. The
 * list comes from the constructor and is replaced by reload, which pulls the registered cards from
 * the app object's payment manager and asks the list to redraw. A delete goes through a yes/no
 * dialog before the payment manager unregisters the card by id. The app object is only set through
 * setmApp, and both getView and reload read it, so it must be set before the list is shown or
 * reloaded.
 */
package com.cyridor.app.payment.listview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cyridor.app.R;
import com.cyridor.app.base.CyriDorAppBase;
import com.cyridor.app.components.fontawesome.ButtonAwesome;
import com.cyridor.app.components.fontawesome.TextAwesome;
import com.cyridor.common.cardpay.ClientCard;

import java.util.ArrayList;
import java.util.Locale;

public class CardListAdapter extends BaseAdapter implements View.OnClickListener {

    int count = 0;
    private Activity activity;
    private ArrayList<ClientCard> data;
    /**
     * Obtained from the activity passed to the constructor.
     */
    private LayoutInflater inflater = null;
    public Resources res;

    private CyriDorAppBase mApp;

	/* constructor */

    public CardListAdapter(Activity a, ArrayList<ClientCard> d, Resources resLocal) {

        activity = a;
        data = d;
        res = resLocal;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    }

    /**
     * Maps 1 to 26 onto the letters A to Z by adding 64 to reach the upper-case character codes,
     * so 3 gives "C"; any other value gives null.
     */
    private String getCharForNumber(int i) {
        return i > 0 && i < 27 ? String.valueOf((char) (i + 64)) : null;
    }


    /**
     * Keeps only the last four characters behind a fixed mask, so "****1234" becomes "XXXX XXXX
     * XXXX 1234"; a value shorter than four characters makes substring throw.
     */
    public String formatCardNumber(String maskedNumber) {

        maskedNumber = String.format("XXXX XXXX XXXX %s", maskedNumber.substring(maskedNumber.length() - 4, maskedNumber
                .length()));
        return maskedNumber;

    }

    public String formatMaskedNumber(String s) {
        return "";
    }

    @Override
    public int getCount() {

        // An empty list reports no rows, so getView is never called for it.
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Compares the brand in lower case under the US locale and falls back to the generic card icon
     * for any other brand; a null brand throws on toLowerCase. The result is a string resource id
     * that getView sets as the icon text.
     */
    public int getFontAwesomeIconForCardType(String cc_type) {

        int retval = R.string.fa_credit_card;
        cc_type = cc_type.toLowerCase(Locale.US);

        if (cc_type.equals("visa")) {
            retval = R.string.fa_cc_visa;
        } else if (cc_type.equals("mastercard")) {
            retval = R.string.fa_cc_mastercard;
        } else if (cc_type.equals("discover")) {
            retval = R.string.fa_cc_discover;
        } else if (cc_type.equals("amex")) {
            retval = R.string.fa_cc_amex;
        }
        return retval;

    }

    /**
     * Builds the label from the card_group string, a space and the processor's letter, so
     * processor 2 gives that string followed by " B"; a processor outside 1 to 26 yields null, and
     * getView then leaves the label hidden.
     */
    public String getGatewayGroupName(int processorId) {

        StringBuilder sb = new StringBuilder();
        String suffixName = getCharForNumber(processorId);
        if (suffixName != null) {
            return sb.append(mApp.getResources().getString(R.string.card_group)).append(" ").append(getCharForNumber(processorId).toUpperCase(Locale.US)).toString();
        }
        return null;

    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {


        View vi = convertView;

        if (this.data.size() > 0) {

            final Context context = parent.getContext();

            ViewHolder holder = null;

            // A fresh row is inflated once and its child views are cached in a ViewHolder stored
            // as the row's tag; a recycled row reuses that holder instead of looking the views up
            // again.
            if (convertView == null) {

                vi = inflater.inflate(R.layout.fragment_card_menu_simple_row, null);
                holder = new ViewHolder();

                holder.maskedNumber = (TextView) vi.findViewById(R.id.card_list_item_number);
                holder.unregisterCardButton = (ButtonAwesome) vi.findViewById(R.id.card_list_delete_button);
                holder.cardType = (TextAwesome) vi.findViewById(R.id.card_list_item_type);
                holder.groupName = (TextView) vi.findViewById(R.id.card_list_item_group_name);
                holder.companyName = (TextView) vi.findViewById(R.id.card_list_item_company_name);

                vi.setTag(holder);

            } else {

                holder = (ViewHolder) vi.getTag();


            }

            // Each visibility is reset on every bind because a recycled row keeps whatever state
            // the previous card left on it.
            holder.unregisterCardButton.setVisibility(View.VISIBLE);

            ClientCard currentCard = data.get(position);

            holder.maskedNumber.setText(formatCardNumber(currentCard.masked_number));

            holder.cardType.setText(getFontAwesomeIconForCardType(currentCard.brand));

            holder.groupName.setVisibility(View.INVISIBLE);

            // The label appears only when the manager reports cards on several processors and the
            // processor maps to a letter.
            if (this.mApp.getPaymentManager().hasCardsWithSeveralProcessors()) {
                String gatewayGroupName = getGatewayGroupName(currentCard.processor);
                if (gatewayGroupName != null) {
                    holder.groupName.setText(gatewayGroupName);
                    holder.groupName.setVisibility(View.VISIBLE);
                }
            }

            holder.companyName.setVisibility(View.INVISIBLE);
            // A null or empty merchant name leaves the company line hidden.
            if (currentCard.merchant_name != null && !currentCard.merchant_name.isEmpty()) {
                holder.companyName.setText(currentCard.merchant_name);
                holder.companyName.setVisibility(View.VISIBLE);
            }


            // A new listener is attached on each bind so the dialog acts on the card now shown in
            // this row, not the one the recycled row held before.
            holder.unregisterCardButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    new AlertDialog.Builder(context)
                            .setTitle(null)
                            .setMessage(R.string.card_unregister_confirmation)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setPositiveButton(
                                    android.R.string.yes,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog,
                                                            int which) {

                                            // Only the yes button unregisters; the no button has
                                            // no listener and just closes the dialog. This
                                            // adapter's list is not touched here; the rows change
                                            // after reload replaces it.
                                            mApp
                                                    .getPaymentManager()
                                                    .unregisterCard(
                                                            currentCard.id);
                                        }
                                    }).setNegativeButton(android.R.string.no, null).show();

                }
            });
        }

        return vi;
    }

    @Override
    public void onClick(View v) {
    }

    public static class ViewHolder {
        public TextView maskedNumber;
        public TextAwesome cardType;
        public ButtonAwesome unregisterCardButton;
        public TextView groupName;
        public TextView companyName;
    }

    /**
     * Replaces the list with the manager's registered cards and notifies observers, so the list
     * view calls getCount and getView again.
     */
    public void reload() {
        this.data = this.mApp.getPaymentManager().getRegisteredCards();
        this.notifyDataSetChanged();
    }


    public CyriDorAppBase getmApp() {
        return mApp;
    }


    public void setmApp(CyriDorAppBase mApp) {
        this.mApp = mApp;
    }


}
