/*
 * Stores and reads challenges and the player record through a ContentResolver, using two provider
 * URIs: one for player data and one for challenges. Writes flatten each Challenge into
 * ContentValues column by column, and every read maps cursor rows back through
 * extractChallengeData, so the column names on both sides must stay in step. A sync replaces the
 * whole challenge table in one batch, a delete followed by inserts, rather than merging with the
 * stored rows. Queries filter on state strings such as "inprogress", "completed", "failed" and
 * "done". The mini-card flag is the only challenge field updated in place.
 */
package com.velnenor.lifelog.provider;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.google.gson.Gson;
import com.velnenor.lifelog.model.challenges.Challenge;
import com.velnenor.lifelog.model.challenges.Player;

import java.util.ArrayList;
import java.util.List;

public class DefaultChallengesHandler implements ChallengesHandler {
    /**
     * Taken from the context at construction; every read and write goes through this resolver.
     */
    private final ContentResolver mContentResolver;

    /**
     * Package-private, so only code in this package can construct it.
     */
    DefaultChallengesHandler(Context context) {
        mContentResolver = context.getContentResolver();
    }

    /**
     * Every player row is deleted before the insert, which keeps a single stored row for getPlayer
     * to read; without the delete, each call would add another row.
     */
    @Override
    public void addPlayerData(Player player) {
        // We should only ever store a single player
        mContentResolver.delete(MoveProvider.URI_PLAYER_DATA, null, null);

        ContentValues values = new ContentValues();
        values.put("player_id", player.getId());
        values.put("level", player.getLevel());
        values.put("points", player.getPoints());
        values.put("next_level_at", player.getNextLevelAt());

        mContentResolver.insert(MoveProvider.URI_PLAYER_DATA, values);
    }

    /**
     * Flattens a Challenge into one row, with the requirements' type, steps and duration and the
     * theme's background colour as top-level columns that extractChallengeData must read back
     * under the same names. getRequirements and getTheme are dereferenced without checks, so both
     * must be non-null.
     */
    private ContentValues getChallengeContentValues(Challenge challenge) {
        ContentValues values = new ContentValues();
        values.put("challenge_id", challenge.getChallengeId());
        values.put("progress", challenge.getProgress());
        values.put("state", challenge.getState());
        values.put("def_id", challenge.getDefId());
        values.put("type", challenge.getRequirements().getType());
        values.put("steps", challenge.getRequirements().getSteps());
        values.put("duration", challenge.getRequirements().getDuration());
        values.put("start_time", challenge.getStartTime());
        values.put("end_time", challenge.getEndTime());
        values.put("finished_at_time", challenge.getFinishedAt());
        values.put("theme",
                challenge.getTheme().getBackgroundColour());
        values.put("title", challenge.getTitle());
        values.put("list_component", challenge.getListComponent());
        values.put("detail_component", challenge.getDetailComponent());
        // Written here from a boolean but read back as an int greater than zero, which matches the
        // 1 or 0 that setChallengeMiniCardDismissed writes.
        values.put("mini_card_dismissed", challenge.isMiniCardDismissed());
        // The action component is serialised to JSON with Gson; when it is null, the click_action
        // column is left out of the values altogether rather than set explicitly.
        if (challenge.getActionComponent() != null) {
            String clickAction = new Gson().toJson(challenge.getActionComponent());
            values.put("click_action", clickAction);
        }
        return values;
    }

    @Override
    public void syncChallengesLocalState(final List<Challenge> lastSyncList) {
        // Let's delete the old challenges, remember that we are not currently caring about
        // the previous state but only reflecting the current state when syncing
        final ArrayList<ContentProviderOperation> batches = new ArrayList<>();
        // The delete has no selection, so it clears every stored challenge. It comes first in the
        // batch so that the inserts after it are not removed; an empty list therefore just empties
        // the table.
        batches.add(ContentProviderOperation.newDelete(MoveProvider.URI_CHALLENGES_DATA)
                .withSelection(null, null)
                .build());

        // Each challenge becomes one insert operation; for two synced challenges the batch is
        // delete, insert, insert.
        ContentValues[] values = new ContentValues[lastSyncList.size()];
        final int N = lastSyncList.size();
        for (int x = 0; x < N; x++) {
            values[x] = getChallengeContentValues(lastSyncList.get(x));
            batches.add(ContentProviderOperation.newInsert(MoveProvider.URI_CHALLENGES_DATA)
                    .withValues(values[x])
                    .build());
        }

        // All operations go to ContentHelper.apply together instead of as one resolver call each.
        ContentHelper.apply(mContentResolver, batches);
    }

    @Override
    public Player getPlayer() {
        Cursor cursor = null;
        // The Player is created up front, so callers always get a non-null object, holding
        // Player's defaults when no row is stored.
        Player player = new Player();
        try {
            cursor = mContentResolver.query(MoveProvider.URI_PLAYER_DATA,
                    null, null, null, null);
            // A null cursor or zero rows skips population and returns the blank Player.
            if (cursor != null && cursor.getCount() > 0) {
                // There should be only one row
                cursor.moveToFirst();
                final int idIndex = cursor.getColumnIndexOrThrow("player_id");
                final int idLevel = cursor.getColumnIndexOrThrow(
                        "level");
                final int idPoints = cursor.getColumnIndexOrThrow(
                        "points");
                final int idNextLevelAt =
                        cursor.getColumnIndexOrThrow("next_level_at");

                player.setId(cursor.getString(idIndex));
                player.setLevel(cursor.getInt(idLevel));
                player.setPoints(cursor.getInt(idPoints));
                player.setNextLevelAt(cursor.getInt(idNextLevelAt));
            }
        } finally {
            // Closed in finally so that a getColumnIndexOrThrow failure on a missing column does
            // not leak the cursor.
            if (cursor != null) {
                cursor.close();
            }
        }
        return player;
    }

    /**
     * Maps the cursor's current row to a Challenge; the caller positions the cursor, and the
     * column indices are looked up by name on each call. The constructor arguments are positional,
     * so their order must match Challenge's constructor, and click_action comes back as the raw
     * JSON string.
     */
    private Challenge extractChallengeData(Cursor cursor) {
        // Get the column indices
        final int idChallenge =
                cursor.getColumnIndexOrThrow("challenge_id");
        final int idDefId =
                cursor.getColumnIndexOrThrow("def_id");
        final int idProgress =
                cursor.getColumnIndexOrThrow("progress");
        final int idState =
                cursor.getColumnIndexOrThrow("state");
        final int idType =
                cursor.getColumnIndex("type");
        final int idSteps =
                cursor.getColumnIndexOrThrow("steps");
        final int idDuration =
                cursor.getColumnIndexOrThrow("duration");
        final int idStartTime =
                cursor.getColumnIndexOrThrow("start_time");
        final int idEndTime =
                cursor.getColumnIndexOrThrow("end_time");
        final int idFinishedAtTime =
                cursor.getColumnIndexOrThrow("finished_at_time");
        final int idTitle =
                cursor.getColumnIndexOrThrow("title");
        final int idTheme =
                cursor.getColumnIndexOrThrow("theme");
        final int idListComponent =
                cursor.getColumnIndexOrThrow("list_component");
        final int idDetailComponent =
                cursor.getColumnIndexOrThrow("detail_component");
        final int idOnclick =
                cursor.getColumnIndexOrThrow("click_action");
        final int idMiniCardDismissed =
                cursor.getColumnIndexOrThrow("mini_card_dismissed");

        // Get values
        return new Challenge(
                cursor.getString(idChallenge),
                cursor.getString(idDefId),
                cursor.getInt(idProgress),
                cursor.getString(idState),
                cursor.getString(idType),
                cursor.getInt(idSteps),
                cursor.getString(idDuration),
                cursor.getLong(idStartTime),
                cursor.getLong(idEndTime),
                cursor.getLong(idFinishedAtTime),
                cursor.getString(idTitle),
                cursor.getString(idTheme),
                cursor.getString(idListComponent),
                cursor.getString(idDetailComponent),
                cursor.getString(idOnclick),
                cursor.getInt(idMiniCardDismissed) > 0);
    }

    @Override
    public List<Challenge> getChallenges() {
        // Sorts by state as text descending, then newest start_time, then title descending, so for
        // example "inprogress" rows come before "failed", "done", "completed" and "available".
        return ContentHelper.queryAllTemplate(mContentResolver, MoveProvider.URI_CHALLENGES_DATA,
                null, null, "state DESC,start_time DESC,title DESC",
                new ContentHelper.RowHandler<Challenge>() {
                    @Override
                    public Challenge extractRowData(Cursor cursor) {
                        return extractChallengeData(cursor);
                    }
                });
    }

    @Override
    public List<Challenge> getChallenges(String[] states) {
        // Null or empty states fall back to all challenges rather than building an empty IN()
        // clause.
        if (states == null || states.length == 0) {
            return getChallenges();
        }

        // Builds one placeholder per state, so three states give "state IN(?,?,?)", and the states
        // array itself is passed as the bound arguments.
        StringBuilder selectionBuilder = new StringBuilder();
        selectionBuilder.append("state IN(");
        final int size = states.length;
        for (int i = 0; i < size; ++i) {
            selectionBuilder.append("?");
            if (i != size - 1) {
                selectionBuilder.append(",");
            }
        }
        selectionBuilder.append(")");
        String selection = selectionBuilder.toString();

        return ContentHelper.queryAllTemplate(mContentResolver, MoveProvider.URI_CHALLENGES_DATA,
                selection, states, "state DESC,start_time DESC,title DESC",
                new ContentHelper.RowHandler<Challenge>() {
                    @Override
                    public Challenge extractRowData(Cursor cursor) {
                        return extractChallengeData(cursor);
                    }
                });
    }

    @Override
    public boolean isChallengeInProgress() {
        boolean isInProgress = false;
        String selection = "state=?";
        String[] selectionArgs = new String[] { "inprogress" };
        // Only needs to know whether any row has state "inprogress"; the mapped result is just
        // tested against null.
        Challenge inProgressChallenge = ContentHelper.queryOneTemplate(mContentResolver,
                MoveProvider.URI_CHALLENGES_DATA, selection, selectionArgs, null,
                new ContentHelper.RowHandler<Challenge>() {
                    @Override
                    public Challenge extractRowData(Cursor cursor) {
                        return extractChallengeData(cursor);
                    }
                });
        isInProgress = inProgressChallenge != null;
        return isInProgress;
    }

    @Override
    public List<Challenge> getChallengesForMiniCard() {
        // Selects challenges whose mini card is still showing: state completed, failed or
        // inprogress with mini_card_dismissed equal to 0, so available and done challenges never
        // appear. No sort order is passed, so row order is left to the provider.
        String selection = new StringBuilder()
                .append("state").append(" IN (?, ?, ?)")
                .append(" AND ").append("mini_card_dismissed").append("=0")
                .toString();
        String[] args = new String[] {
                "completed",
                "failed",
                "inprogress"
        };
        List<Challenge> allChallenges = ContentHelper.queryAllTemplate(mContentResolver,
                MoveProvider.URI_CHALLENGES_DATA, selection, args, null,
                new ContentHelper.RowHandler<Challenge>() {
                    @Override
                    public Challenge extractRowData(Cursor cursor) {
                        return extractChallengeData(cursor);
                    }
                });
        return allChallenges;
    }

    @Override
    public Challenge getConflictingChallenge(String type, String defId) {
        // Finds an in-progress challenge of the same type but a different definition; given type T
        // and defId A, an in-progress row with type T and def_id B matches, while one with def_id
        // A does not.
        String selection = new StringBuilder()
                .append("state").append("=?")
                .append(" AND ").append("type").append("=?")
                .append(" AND ").append("def_id").append("!=?")
                .toString();
        String[] args = new String[] {
                "inprogress",
                type,
                defId
        };
        Challenge conflictingChallenge = ContentHelper.queryOneTemplate(mContentResolver,
                MoveProvider.URI_CHALLENGES_DATA, selection, args, null,
                new ContentHelper.RowHandler<Challenge>() {
                    @Override
                    public Challenge extractRowData(Cursor cursor) {
                        return extractChallengeData(cursor);
                    }
                });
        return conflictingChallenge;
    }

    @Override
    public void clearAll() {
        // Both deletes have no selection and go through one apply call, emptying the player and
        // challenge data together.
        final ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        // Delete the player data
        ops.add(ContentProviderOperation.newDelete(MoveProvider.URI_PLAYER_DATA)
                .withSelection(null, null)
                .build());
        // Delete the stored challenges
        ops.add(ContentProviderOperation.newDelete(MoveProvider.URI_CHALLENGES_DATA)
                .withSelection(null, null)
                .build());

        ContentHelper.apply(mContentResolver, ops);
    }

    @Override
    public boolean setChallengeMiniCardDismissed(Challenge challenge, boolean value) {
        // Stored as 1 or 0, the form extractChallengeData reads back with getInt.
        ContentValues values = new ContentValues();
        values.put("mini_card_dismissed", value ? 1 : 0);
        // Rows are matched on challenge_id alone, so the other fields of the passed Challenge play
        // no part.
        int updated = mContentResolver.update(MoveProvider.URI_CHALLENGES_DATA, values,
                "challenge_id=?",
                new String[] { challenge.getChallengeId() });
        // True when at least one row matched; false when the id is not stored, for example after a
        // sync removed that challenge.
        if (updated > 0) {
            return true;
        } else {
            return false;
        }
    }
}
