/*
 * Runs bookmark creation, listing, editing and deletion through BookmarkListActivity's views.
 * createBookmark starts the screen with the create extra and a time, fills the note dialog the
 * screen opens, and waits for the note to show. Later steps open a row's options popup, pick an
 * entry by position and answer the dialog that follows. Each change is awaited by polling the
 * list's texts, because the list refreshes off the test thread.
 */
package com.velnenor.lifelog.ui.places;

import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.velnenor.lifelog.R;
import com.velnenor.lifelog.ui.BookmarkListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

import static com.velnenor.lifelog.ui.places.PlacesTestSupport.layout;
import static com.velnenor.lifelog.ui.places.PlacesTestSupport.texts;
import static com.velnenor.lifelog.ui.places.PlacesTestSupport.viewWithText;
import static com.velnenor.lifelog.ui.places.PlacesTestSupport.waitFor;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A bookmark created with a comment is listed, edited and deleted. */
@RunWith(RobolectricTestRunner.class)
public class BookmarksTest {

    @Test
    public void bookmarkCreatedWithACommentIsListedEditedAndDeleted() throws Exception {
        // One hour ago, cut to a whole second: dividing by 1000 and multiplying back drops the
        // milliseconds, so 1234567 becomes 1234000.
        long time = (System.currentTimeMillis() - 3600_000L) / 1000 * 1000;
        // The note has leading and trailing spaces; the list is expected to show it trimmed, and
        // createBookmark waits for the trimmed text.
        createBookmark(time, "  Lunch by the lake ");
        // A second bookmark, created later from the timeline in the same way, is listed with it.
        final BookmarkListActivity activity = createBookmark(time + 1800_000L, "Coffee");
        final RecyclerView list = (RecyclerView) activity.findViewById(R.id.bookmarks_recyclerview);
        waitForText(list, "Lunch by the lake");

        // Edit through the row's options menu: its first entry.
        openOptionsAndPick(list, "Lunch by the lake", 0);
        answerLatestDialog("Picnic by the lake");
        waitForText(list, "Picnic by the lake");
        // The old text must be gone, which shows the edit replaced the note instead of adding a
        // second one.
        assertTrue(!texts(list).contains("Lunch by the lake"));

        // Delete: the second entry, confirmed.
        openOptionsAndPick(list, "Picnic by the lake", 1);
        answerLatestDialog(null);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !texts(list).contains("Picnic by the lake");
            }
        });
        // Deleting one bookmark leaves the other listed.
        assertTrue(texts(list).contains("Coffee"));
    }

    /** Opens the bookmarks screen as the timeline's bookmark action does and saves the note. */
    private static BookmarkListActivity createBookmark(long time, String note) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BookmarkListActivity.class)
                .putExtra(BookmarkListActivity.CREATE_EXTRA, true)
                .putExtra(BookmarkListActivity.TIME_EXTRA, time);
        BookmarkListActivity activity = Robolectric.buildActivity(BookmarkListActivity.class,
                intent).setup().get();
        answerLatestDialog(note);
        waitForText((RecyclerView) activity.findViewById(R.id.bookmarks_recyclerview), note.trim());
        return activity;
    }

    private static void answerLatestDialog(String note) {
        // Uses the most recent dialog. A null note means only confirm, as for the delete. button1
        // is the positive button.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (note != null) {
            ((EditText) dialog.findViewById(R.id.dialog_note)).setText(note);
        }
        dialog.findViewById(android.R.id.button1).performClick();
    }

    private static void waitForText(final RecyclerView list, final String text) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return texts(list).contains(text);
            }
        });
    }

    private static void openOptionsAndPick(RecyclerView list, String note, int option) {
        // The matching text view is found first, then the code climbs until the parent is the
        // RecyclerView; that gives the row the options button belongs to.
        android.view.View row = viewWithText(list, note);
        while (row.getParent() != list) {
            row = (android.view.View) row.getParent();
        }
        row.findViewById(R.id.item_options).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // The options list is looked up by android.R.id.list first, then by searching the popup's
        // views. layout() must run before the click, because getChildAt only returns rows that
        // have been laid out. The index is passed as both position and id.
        ListView options = (ListView) popup.getContentView().findViewById(android.R.id.list);
        if (options == null) {
            options = findList(popup.getContentView());
        }
        layout(options);
        options.performItemClick(options.getChildAt(option), option, option);
    }

    /**
     * Returns the first ListView found depth-first, or null if there is none.
     */
    private static ListView findList(android.view.View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                ListView found = findList(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
