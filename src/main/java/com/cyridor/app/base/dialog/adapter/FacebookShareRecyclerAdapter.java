/*
 * Lists the posts offered by one SocialNetwork as cards. Tapping a card makes that post when the
 * network is logged in, or opens its login otherwise, and both pass the stored
 * SocialEventListener. setNetwork swaps the whole content and redraws it.
 */
package com.cyridor.app.base.dialog.adapter;

import android.content.Context;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyridor.app.R;
import com.cyridor.social.event.SocialEventListener;
import com.cyridor.social.handler.SocialNetwork;

public class FacebookShareRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private SocialEventListener mListener;
    private Context mContext;

    private SocialNetwork mNetwork;
    private SocialNetworkWrapper[] mNetworks = new SocialNetworkWrapper[0];

    public class SocialNetworkWrapper {
        public SocialNetwork mNetwork;

        public SocialNetworkWrapper(SocialNetwork pNetwork) {
            mNetwork = pNetwork;
        }
    }

    public FacebookShareRecyclerAdapter(SocialEventListener pListener, Context pContext) {
        mListener = pListener;
        mContext = pContext;
    }

    /**
     * The row count comes from the current network's post list and is zero until setNetwork is
     * given a network.
     */
    @Override
    public int getItemCount() {

        if (mNetwork != null) {
            return mNetwork.getSocialPosts().size();
        }

        return 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        SocialMessageViewHolder viewHolder = (SocialMessageViewHolder) holder;

        // The network and position are captured at bind time, so a tap acts on the network this
        // card was bound with, even if setNetwork has changed it since.
        final SocialNetwork network = mNetwork;
        viewHolder.mMessageTextView.setText(network.getSocialPosts().get(position).getName());

        viewHolder.mCardBackground.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The login state is checked at tap time, not at bind time, so a card bound before
                // login makes its post once the user is logged in.
                if (network.isLoggedIn()) {
                    network.makePost(mListener, network.getSocialPosts().get(position));
                } else {
                    network.openLogin(mListener);
                }

            }
        });
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new SocialMessageViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.view_facebook_share, parent, false));
    }

    /**
     * Replaces the network and rebinds every row, since all of the rows come from that one
     * network.
     */
    public void setNetwork(SocialNetwork pNetwork) {
        mNetwork = pNetwork;
        notifyDataSetChanged();
    }

    public class SocialMessageViewHolder extends RecyclerView.ViewHolder {
        protected TextView mMessageTextView;
        protected CardView mCardBackground;

        public SocialMessageViewHolder(View itemView) {
            super(itemView);

            mMessageTextView = (TextView) itemView.findViewById(R.id.view_social_network_share_frame_message);
            mCardBackground = (CardView) itemView.findViewById(R.id.view_social_network_share_card_background);
        }
    }
}
