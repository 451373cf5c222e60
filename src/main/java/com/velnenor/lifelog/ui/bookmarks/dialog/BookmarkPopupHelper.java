package com.velnenor.lifelog.ui.bookmarks.dialog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.ListPopupWindow;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.velnenor.lifelog.R;
import com.velnenor.lifelog.model.LifeBookmark;
import com.velnenor.lifelog.service.DataRetriever;
import com.velnenor.lifelog.utils.TimeUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Utility class for showing and handling popupmenus
 */
public class BookmarkPopupHelper {
    /** menu string array */
    private static final int[] OPTIONS_MENU_STRINGS = {
            R.string.options_menu_edit_bookmark,
            R.string.options_menu_delete_bookmark};

    /**
     * Must match the position of the edit label in OPTIONS_MENU_STRINGS; the popup row index is
     * compared against it.
     */
    private static final int OPTIONS_BUTTON_EDIT = 0;

    /**
     * Must match the position of the delete label in OPTIONS_MENU_STRINGS.
     */
    private static final int OPTIONS_BUTTON_DELETE = 1;

    /** private constructor */
    private BookmarkPopupHelper() {
    }


    /**
     * Show a dialog to create and add bookmarks to the
     * content provider.
     *
     * @param context the target context
     * @param timeStamp the time stamp to anchor the created bookmark
     * @param callback to alert the caller of result.
     */
    @SuppressLint("InflateParams")
    public static void launchCreateBookmarkDialog(final Context context,
            final long timeStamp, final CreateResultCallback callback) {
        // Inflated with no parent because the dialog supplies one later; this is why the
        // InflateParams lint warning is suppressed.
        final View view = LayoutInflater.from(context).inflate(R.layout.dialog_bookmarks, null,
                false);
        final TextView date = (TextView) view.findViewById(R.id.dialog_date);
        date.setText(TimeUtils.getDisplayDateAndTime(timeStamp));
        final EditText editText = (EditText) view.findViewById(R.id.dialog_note);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.bookmark_dialog_title_create);
        builder.setView(view);
        builder.setPositiveButton(R.string.dialog_button_create,
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                // Empty input stores the default bookmark label; other text is trimmed first.
                String comment = editText.getText().toString();
                if (TextUtils.isEmpty(comment)) {
                    comment = context.getResources().getString(R.string.actionbar_bookmark);
                } else {
                    comment = comment.trim();
                }
                // The callback runs before the bookmark is put, so it cannot count on reading the
                // new bookmark yet.
                if (callback != null) {
                    callback.onBookmarkCreated(timeStamp);
                }
                createOrEditBookmark(context, timeStamp, comment);
            }
        });
        builder.setNegativeButton(R.string.dialog_button_cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialogInterface, final int i) {
                        dialogInterface.dismiss();
                    }
                }
        );

        final AlertDialog dialog = builder.create();
        // getWindow() is used after create() and before show() so the keyboard opens with the
        // dialog.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.
                SOFT_INPUT_STATE_VISIBLE);
        dialog.show();
    }


    /**
     * Creates a bookmark or edits an existing bookmark with a specific time stamp.
     *
     * @param context The context
     * @param timeStamp the time stamp for creating a bookmark at a pos in time.
     * @param comment the comment to associate the bookmark with
     */
    private static void createOrEditBookmark(final Context context,
        final long timeStamp, final String comment) {
        // Application context, so the retriever holds no reference to the dialog's activity.
        final DataRetriever dr = new DataRetriever(context.getApplicationContext());
        // The timestamp string is the key: edit works by putting the same timestamp again with the
        // new comment.
        dr.putBookmark(String.valueOf(timeStamp), comment);
    }


    /**
     * Show a dialog to edit and manipulate a bookmark in the
     * content provider.
     *
     *
     * @param context : the target context
     * @param bookmark : the bookmark to edit/create
     * @param callback : to alert the caller of result.
     *
     */
    @SuppressLint("InflateParams")
    public static void launchEditBookmarkDialog(final Context context, final LifeBookmark bookmark, final EditResultCallback callback) {

        final View view = LayoutInflater.from(context).inflate(R.layout.dialog_bookmarks, null, false);
        final TextView date = (TextView) view.findViewById(R.id.dialog_date);
        date.setText(TimeUtils.getDisplayDateAndTime(bookmark.getTimestampLong()));
        final EditText editText = (EditText) view.findViewById(R.id.dialog_note);
        // Focus plus the selectAll below means typing replaces the prefilled comment at once.
        editText.requestFocus();

        // If the comment hasn't been defined we want to insert the default bookmark-string
        final String currentComment = bookmark.getComment();
        if (TextUtils.isEmpty(currentComment)) {
            editText.setText(R.string.actionbar_bookmark);
        } else {
            editText.setText(currentComment);
        }
        editText.selectAll();

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.bookmark_dialog_title_edit);
        builder.setView(view);
        builder.setPositiveButton(R.string.dialog_button_save,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        String newComment = editText.getText().toString();
                        if (TextUtils.isEmpty(newComment)) {
                            newComment = context.getResources().getString(R.string.actionbar_bookmark);
                        } else {
                            newComment = newComment.trim();
                        }
                        // Here the bookmark is put before the callback runs, the reverse of the
                        // create dialog.
                        createOrEditBookmark(context, bookmark.getTimestampLong(), newComment);
                        if (callback != null) {
                            callback.onBookmarkEdited();
                        }
                    }
                }
        );
        builder.setNegativeButton(R.string.dialog_button_cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialogInterface, final int i) {
                        dialogInterface.dismiss();
                    }
                }
        );

        final AlertDialog dialog = builder.create();
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dialog.show();

    }

    /**
     * Show a popup with the available options related to a bookmark.
     *
     * @param bookmarkTimeStamp timestamp of the selected bookmark
     * @param optionsButton the button anchor for the popup menu.
     * @param callback : to alert the caller of result.
     */

    public static void showOptionsMenu(final long bookmarkTimeStamp, final View optionsButton,
            final OptionsCallback callback) {
        // Use an adapter to inflate and populate the views
        final Resources resources = optionsButton.getResources();
        // Labels stay in OPTIONS_MENU_STRINGS order, so a list position equals an OPTIONS_BUTTON_*
        // index.
        final List<String> options = new ArrayList<>();
        for (final int stringResId : OPTIONS_MENU_STRINGS) {
            options.add(resources.getString(stringResId));
        }
        final ListPopupWindow popup = new ListPopupWindow(optionsButton.getContext());
        final ArrayAdapter<String> adapter = new ArrayAdapter<>(
                optionsButton.getContext(),
                android.R.layout.simple_list_item_1,
                options);
        popup.setAdapter(adapter);

        // Modal, so an outside tap dismisses the popup and does not reach the list below.
        popup.setModal(true);
        // Width is the widest measured option, so no label is clipped.
        popup.setWidth(measureContentWidth(adapter));
        final int pad =
                optionsButton.getResources().getDimensionPixelOffset(R.dimen.default_margin_medium);
        popup.setAnchorView(optionsButton);
        popup.setDropDownGravity(Gravity.END);
        // END gravity aligns the popup to the anchor's end edge. It then moves in by
        // default_margin_medium and up by the anchor height, so it covers the options button
        // rather than hanging below it.
        popup.setHorizontalOffset(-pad);
        popup.setVerticalOffset(-optionsButton.getHeight());

        // Make sure the popup gets dismissed when the anchor is hidden or removed
        final View.OnAttachStateChangeListener listener = new View.OnAttachStateChangeListener() {
            public void onViewAttachedToWindow(final View view) {
            }

            // The listener removes itself on detach, and the dismiss listener below removes it
            // too, so it never outlives the popup.
            public void onViewDetachedFromWindow(final View view) {
                popup.dismiss();
                view.removeOnAttachStateChangeListener(this);
            }
        };
        popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            public void onDismiss() {
                // Dismiss on any path drops the attach listener, so repeated openings do not pile
                // listeners onto the button.
                optionsButton.removeOnAttachStateChangeListener(listener);
            }
        });
        optionsButton.addOnAttachStateChangeListener(listener);

        // Register a callback for the options
        popup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(final AdapterView<?> parent, final View view, final int index,
                            final long id) {
                switch (index) {
                    case OPTIONS_BUTTON_EDIT:
                        // Edit fires only while its row is enabled; the layout listener below
                        // disables it for old bookmarks. Delete is always offered.
                        if (view.isEnabled()) {
                            callback.onEditClicked();
                        }
                        break;
                    case OPTIONS_BUTTON_DELETE:
                        // The callback is used without a null check, so callers must pass a
                        // non-null OptionsCallback.
                        callback.onDeleteClicked();
                        break;
                    default:
                        break;
                }
                // The popup closes after any row, including indices matched by no case.
                popup.dismiss();
            }
        });

        popup.show();
        // Rows exist only after show() lays out the list. The check waits for the first layout and
        // then removes itself, so it runs once.
        popup.getListView().addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(final View v, final int left, final int top, final int right,
                    final int bottom, final int oldLeft, final int oldTop, final int oldRight,
                    final int oldBottom) {
                // Bookmarks older than 30 days can't be edited
                final long timeDiff = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(30);
                // The cutoff is the start of the day 30 days back. If it is now the 31st at 09:00,
                // the cutoff is the 1st at 00:00, so a bookmark from 08:00 on the 1st stays
                // editable.
                final long firstDayForBookmark = TimeUtils.getStartOfDay(timeDiff);
                if (bookmarkTimeStamp < firstDayForBookmark) {
                    // Child 0 is the edit row, matching OPTIONS_BUTTON_EDIT.
                    popup.getListView().getChildAt(0).setEnabled(false);
                }
                popup.getListView().removeOnLayoutChangeListener(this);
            }
        });
    }

    /**
     * Compute the maximum width of the items in the dropdown
     *
     * @return The content width
     */
    private static int measureContentWidth(final ArrayAdapter adapter) {
        // Measures each option with unspecified size and keeps the largest width; an empty adapter
        // gives 0.
        ViewGroup mMeasureParent = null;
        int width = 0;
        View itemView = null;
        int itemType = 0;
        final int widthMeasureSpec =
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        final int heightMeasureSpec =
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        final int count = adapter.getCount();
        for (int i = 0; i < count; i++) {
            final int positionType = adapter.getItemViewType(i);
            // A view is reused only while consecutive items share a view type; a type change makes
            // getView build a new one.
            if (positionType != itemType) {
                itemType = positionType;
                itemView = null;
            }

            // A throwaway parent, created once, only so getView has a parent to inflate against.
            if (mMeasureParent == null) {
                mMeasureParent = new FrameLayout(adapter.getContext());
            }

            itemView = adapter.getView(i, itemView, mMeasureParent);
            itemView.measure(widthMeasureSpec, heightMeasureSpec);

            final int itemWidth = itemView.getMeasuredWidth();

            if (itemWidth > width) {
                width = itemWidth;
            }
        }

        return width;
    }



    /**
     * Asks for confirmation. On confirm it deletes by the bookmark's timestamp, then notifies. The
     * callback is not null-checked, so it must be non-null. Cancel only closes the dialog.
     */
    public static void launchDeleteDialog(final Context
            context,
            final LifeBookmark bookmark, final DeleteResultCallback callback) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(R.string.bookmark_delete_title)
                .setPositiveButton(R.string.bookmark_delete_button,
                        new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id) {
                                final Context appContext = context.getApplicationContext();
                                new DataRetriever(appContext).deleteBookmark(bookmark
                                        .getTimestamp());
                                // Call callback to notify that bookmark is deleted
                                callback.onBookmarkDeleted();

                            }
                        })
                .setNegativeButton(R.string.cancel_button, null);
        builder.show();
    }

    /**
     * Result callbacks for user interaction with the options menu.
     */
    public interface OptionsCallback {
        /**
         * Notify that the "edit" menu item has been selected.
         */
        void onEditClicked();

        /**
         * Notify that the "delete" menu item has been selected.
         */
        void onDeleteClicked();
    }

    /**
     * Result callback when editing a bookmark has finished.
     */
    public interface EditResultCallback {
        /**
         * Notify that a bookmark has been edited.
         */
        void onBookmarkEdited();
    }

    /**
     * Result callback when crating a bookmark has finished.
     */
    public interface CreateResultCallback {
        /**
         * Notify that a bookmark has been created.
         */
        void onBookmarkCreated(long timestamp);
    }

    /**
     * Result callback when deleting a bookmark has finished.
     */
    public interface DeleteResultCallback {

        /**
         * Notify that the bookmark deleted clicked dialog button has been selected.
         */
        void onBookmarkDeleted();
    }

}
