/*
 * Binds bookmark rows. It claims positions whose item is a BookmarkItem, inflates the row layout,
 * and fills in the note, the full date and time, and the day of month from the item's
 * LifeBookmark. The row's options view opens a popup menu through BookmarkPopupHelper. Choosing
 * edit or delete there opens the matching dialog, and that dialog's result callback is forwarded
 * to the item's onEdit or onDelete. A tap on the row itself goes to the item's onClick.
 */
package com.velnenor.lifelog.ui.bookmarks;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velnenor.lifelog.R;
import com.velnenor.lifelog.model.LifeBookmark;
import com.velnenor.lifelog.ui.bookmarks.dialog.BookmarkPopupHelper;
import com.velnenor.lifelog.ui.recyclerview.base.AdapterViewHolder;
import com.velnenor.lifelog.ui.recyclerview.content.AdapterContent;
import com.velnenor.lifelog.ui.recyclerview.delegate.BaseAdapterDelegate;
import com.velnenor.lifelog.utils.CalendarCache;
import com.velnenor.lifelog.utils.TimeUtils;

import java.util.Calendar;

public class BookmarkDelegate extends BaseAdapterDelegate {
    private static class ViewHolder extends AdapterViewHolder {
        /**
         * Field initializers run after super(itemView) returns, so each view lookup happens once
         * per holder, when it is created.
         */
        private final TextView mIconText = (TextView) findView(R.id.item_icon_text);
        private final TextView mTextNote = (TextView) findView(R.id.item_text_note);
        private final TextView mTextDate = (TextView) findView(R.id.item_text_date);
        private final View mOptions = findView(R.id.item_options);

        public ViewHolder(final View itemView) {
            super(itemView);
        }
    }

    private static final int LAYOUT_RESOURCE_ID = R.layout.bookmark_list_item;

    /**
     * Fetched from CalendarCache under this class's simple name and reused on every bind to work
     * out the day of month.
     */
    private final Calendar mCalendar;

    public BookmarkDelegate(final int viewTypeId) {
        super(viewTypeId);
        mCalendar = CalendarCache.getCalendar(BookmarkDelegate.class.getSimpleName());
    }

    @Override
    public boolean isForViewType(final AdapterContent content, final int position) {
        return content.getItem(position) instanceof BookmarkItem;
    }

    @Override
    public AdapterViewHolder onCreateViewHolder(final ViewGroup parent) {
        return new ViewHolder(inflate(parent, LAYOUT_RESOURCE_ID));
    }

    @Override
    public void onBindViewHolder(final AdapterContent content, final int position,
                                 final AdapterViewHolder holder) {
        // These casts rely on isForViewType having matched this position to a BookmarkItem and on
        // onCreateViewHolder having built this holder; any other item type would throw
        // ClassCastException.
        final BookmarkItem bookmarkItem = (BookmarkItem) content.getItem(position);
        final LifeBookmark bookmark = bookmarkItem.getModel();
        final ViewHolder viewHolder = (ViewHolder) holder;

        String bookmarkNote = bookmark.getComment();
        // A null or empty comment shows the default bookmark label, the same text the dialogs
        // store when the note is left blank.
        if (TextUtils.isEmpty(bookmarkNote)) {
            viewHolder.mTextNote.setText(
                    R.string.actionbar_bookmark);
        } else {
            viewHolder.mTextNote.setText(
                    bookmarkNote);
        }

        final String bookmarkDate =
                TimeUtils.getDisplayDateAndTime(bookmark.getTimestampLong());
        viewHolder.mTextDate.setText(
                bookmarkDate);

        // The icon shows only the day of month of the bookmark's timestamp, computed with the
        // shared mCalendar.
        final String bookmarkDay =
                TimeUtils.getDateOfMonth(mCalendar, bookmark.getTimestampLong());
        viewHolder.mIconText.setText(bookmarkDay);
        // The listener is replaced on every bind, so a recycled holder always acts on the bookmark
        // and item captured in this bind, not on a previous one.
        viewHolder.mOptions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // showOptionsMenu disables the edit entry when this timestamp falls before the
                // start of the day 30 days ago.
                final long bookMarkTimeStamp = bookmark.getTimestampLong();
                BookmarkPopupHelper.showOptionsMenu(
                        bookMarkTimeStamp,
                        v,
                        new BookmarkPopupHelper.OptionsCallback() {

                            @Override
                            public void onEditClicked() {
                                BookmarkPopupHelper.launchEditBookmarkDialog(
                                        v.getContext(),
                                        bookmark,
                                        new BookmarkPopupHelper.EditResultCallback() {
                                            @Override
                                            public void onBookmarkEdited() {
                                                // Reached only after the edit dialog's save button
                                                // has written the new comment through DataRetriever.
                                                bookmarkItem.onEdit();

                                            }
                                        });

                            }

                            @Override
                            public void onDeleteClicked() {
                                BookmarkPopupHelper.launchDeleteDialog(
                                        v.getContext(),
                                        bookmark,
                                        new BookmarkPopupHelper.DeleteResultCallback() {
                                            @Override
                                            public void onBookmarkDeleted() {
                                                // Reached only after the delete dialog's confirm
                                                // button has removed the bookmark by its timestamp.
                                                bookmarkItem.onDelete();

                                            }
                                        });

                            }
                        });
            }
        });

        // A tap on the whole row, as opposed to the options view, is handed to the item together
        // with this holder.
        viewHolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                bookmarkItem.onClick(viewHolder);
            }
        });
    }

    @Override
    public int getColumnSpan(final int spanCount) {
        // Returns the span count unchanged, so with a span count of 3 this row is given all 3
        // columns.
        return spanCount;
    }
}
