/*
 * Copies read flags from a previously held card list onto a newly fetched one and counts the cards
 * that stay unread. It also rebuilds templated image URIs by filling path placeholders and
 * overriding size and density query values.
 */
package com.velnenor.lifelog.utils;

import android.net.Uri;

import com.velnenor.lifelog.model.cards.Card;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CardUtils {
    private static final String FILE_TYPE = "{file_type}";
    private static final String PNG = "png";
    private static final String DENSITY = "{density}";

    private CardUtils(){
        //utility class
    }

    /**
     * Returns -1 for an empty newCards list, which tells no data apart from zero unread. A new
     * card keeps its old read flag only when an old card with its server id has an equal
     * updated-at value, and that value must not be null; otherwise the new card is unread.
     * Example: old A is read at t1; a new list [A at t1] counts 0, while [A at t2, B] counts 2.
     */
    public static int updateReadState(List<Card> oldCards, List<Card> newCards) {
        int unreadCount = -1;
        if (!newCards.isEmpty()) {
            unreadCount = 0;

            Map<String, Card> ids = new HashMap<>();

            // When two old cards share a server id, the later one in the list wins the map entry.
            for (Card card : oldCards) {
                ids.put(card.getServerId(), card);
            }

            for (Card newCard : newCards) {
                Card oldCard = ids.get(newCard.getServerId());

                if (oldCard != null) {
                    if (oldCard.getUpdatedAt().equals(newCard.getUpdatedAt())) {
                        newCard.setReadState(oldCard.isRead());
                    } else {
                        newCard.setReadState(false);
                    }
                } else {
                    newCard.setReadState(false);
                }

                if (!newCard.isRead()) {
                    unreadCount++;
                }
            }
        }

        return unreadCount;
    }

    public static Uri rebuildImageUri(Uri url, int density, int width, int height) {
        Uri.Builder builder = new Uri.Builder();
        // The path is decoded so that encoded braces match the tokens, and Builder.path encodes it
        // again. Example: "/i/{density}/a.{file_type}" at density 2 becomes "/i/2/a.png".
        String path = Uri.decode(url.getPath());

        path = path.replace(FILE_TYPE, PNG);
        path = path.replace(DENSITY, String.valueOf(density));

        builder = builder.scheme(url.getScheme()).authority(url.getAuthority()).path(path);
        // Only parameters already present in the URI are rewritten; a missing width or height is
        // not added.
        Set<String> queryParameterNames = url.getQueryParameterNames();
        for (String parameterName : queryParameterNames) {
            switch (parameterName) {
                case "width":
                    builder = builder.appendQueryParameter(parameterName, String.valueOf(width));
                    break;
                case "height":
                    builder = builder.appendQueryParameter(parameterName, String.valueOf(height));
                    break;
                case "density":
                    // the density query parameter is capped at 3
                    builder = builder.appendQueryParameter(parameterName, String.valueOf(Math.
                            min(3,
                                    density)));
                    break;
                default:
                    builder = builder.
                            appendQueryParameter(parameterName, url.getQueryParameter(parameterName));
                    break;
            }
        }
        return builder.build();
    }
}
