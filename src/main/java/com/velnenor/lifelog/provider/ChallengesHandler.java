/*
 * Declares the storage operations for challenge data: replacing the stored challenge list from a
 * sync, reading and writing the single player record, querying challenges by state, by mini-card
 * visibility or by conflict, and flagging a challenge's mini card as dismissed.
 */
package com.velnenor.lifelog.provider;

import com.velnenor.lifelog.model.challenges.Challenge;
import com.velnenor.lifelog.model.challenges.Player;

import java.util.List;

public interface ChallengesHandler extends ContentHandlerBase {
    void syncChallengesLocalState(List<Challenge> lastSyncChallengeList);

    Player getPlayer();

    void addPlayerData(Player player);

    List<Challenge> getChallenges();

    List<Challenge> getChallenges(String[] states);

    boolean isChallengeInProgress();

    List<Challenge> getChallengesForMiniCard();

    Challenge getConflictingChallenge(String type, String defId);

    boolean setChallengeMiniCardDismissed(Challenge challenge, boolean value);
}
