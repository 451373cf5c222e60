package com.velnenor.lifelog.ui.challenges.content;

import com.velnenor.lifelog.R;
import com.velnenor.lifelog.model.challenges.Player;
import com.velnenor.lifelog.ui.challenges.items.ChallengeItem;
import com.velnenor.lifelog.ui.challenges.items.LabelItem;
import com.velnenor.lifelog.ui.challenges.items.PlayerItem;
import com.velnenor.lifelog.ui.recyclerview.base.AdapterItem;
import com.velnenor.lifelog.ui.recyclerview.content.AdapterContent;

import java.util.ArrayList;
import java.util.List;

/**
 * Content for the engagement screens.
 */
public class OngoingContent implements AdapterContent {

    // Holder for all items in the adapter
    private final ArrayList<AdapterItem> mAllItems = new ArrayList<AdapterItem>();

    // Holders for display in the different groups
    private final ArrayList<ChallengeItem> mOngoing = new ArrayList<ChallengeItem>();

    private final ArrayList<ChallengeItem> mAvailable = new ArrayList<ChallengeItem>();

    // LabelItems for showing separation between ongoing and available challenges
    private final LabelItem mOngoingLabelItem =
            new LabelItem(R.string.challenges_engage_subheader_ongoing);

    private final LabelItem mAvailableLabelItem =
            new LabelItem(R.string.challenges_engage_subheader_available);

    // The PlayerItem to display on top
    private final PlayerItem mPlayerItem;

    /**
     * Constructs the OngoingContent.
     *
     * @param player The player to display.
     * @param ongoing The list of ongoing challenges.
     * @param available The list of available challenges.
     */
    public OngoingContent(Player player,
            List<ChallengeItem> ongoing,
            List<ChallengeItem> available) {
        // The given lists are copied into this object's own lists, so later changes to the
        // caller's lists do not change this content.
        mPlayerItem = new PlayerItem(player);
        mOngoing.clear();
        mOngoing.addAll(ongoing);
        mAvailable.clear();
        mAvailable.addAll(available);
        // The flat item list is built only here, once per instance.
        dataChanged();
    }

    @Override
    public int getItemCount() {
        return mAllItems.size();
    }

    @Override
    public AdapterItem getItem(int position) {
        // Position 0 is always the player item.
        return mAllItems.get(position);
    }

    /**
     * Rebuilds the list of all items from the player and the challenge groups.
     */
    private void dataChanged() {
        // Order is: player, then the ongoing label and challenges, then the available label and
        // challenges. A label appears only when its group is non-empty. With 2 ongoing and 3
        // available there are 1+1+2+1+3 = 8 items; with no ongoing there are 1+1+3 = 5.
        mAllItems.clear();

        mAllItems.add(mPlayerItem);

        if (mOngoing.size() > 0) {
            mAllItems.add(mOngoingLabelItem);
            mAllItems.addAll(mOngoing);
        }

        if (mAvailable.size() > 0) {
            mAllItems.add(mAvailableLabelItem);
            mAllItems.addAll(mAvailable);
        }
    }

    /**
     * @return the index of the item among the available challenges, -1 if it is none of them.
     */
    public int getAvailableGridPosition(AdapterItem item) {
        return mAvailable.indexOf(item);
    }

    /**
     * @return the number of items available for acceptation.
     */
    public int getAvailableItemCount() {
        // Counts available challenges only, excluding the label and player items.
        return mAvailable.size();
    }

}
