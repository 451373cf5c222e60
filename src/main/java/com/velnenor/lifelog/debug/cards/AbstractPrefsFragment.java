/*
 * Base for debug screens that list actions as rows, each with a title, a description and a click
 * handler. onCreateView builds a vertical RecyclerView with dividers, resets the item list and
 * calls the subclass's createItems, which is expected to call addSharedPref once for each row. The
 * collected items are wrapped in a SimpleAdapterContent and shown through an adapter with a single
 * delegate. A row click goes from the view holder's listener to the item's onClick and then to the
 * listener given to addSharedPref, which receives the row's item view.
 */
package com.velnenor.lifelog.debug.cards;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.velnenor.lifelog.R;
import com.velnenor.lifelog.ui.recyclerview.adapter.BaseAdapter;
import com.velnenor.lifelog.ui.recyclerview.base.AdapterItem;
import com.velnenor.lifelog.ui.recyclerview.base.AdapterViewHolder;
import com.velnenor.lifelog.ui.recyclerview.base.BaseAdapterItem;
import com.velnenor.lifelog.ui.recyclerview.content.AdapterContent;
import com.velnenor.lifelog.ui.recyclerview.content.SimpleAdapterContent;
import com.velnenor.lifelog.ui.recyclerview.delegate.AdapterDelegate;
import com.velnenor.lifelog.ui.recyclerview.delegate.BaseAdapterDelegate;
import com.velnenor.lifelog.ui.recyclerview.itemdecorations.SimpleDividerItemDecoration;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public abstract class AbstractPrefsFragment extends Fragment {

    /**
     * Filled only while createItems runs. It is null before the first onCreateView and replaced on
     * each later call, so addSharedPref is only usable from inside createItems.
     */
    private List<AdapterItem> mItems;

    @Override
    public View onCreateView(final LayoutInflater inflater,
            final ViewGroup container, final Bundle savedInstanceState) {

        RecyclerView recyclerView = null;

        // With no container there is nowhere to attach the list, so null is returned and
        // createItems is not called.
        if (container != null) {
            Context context = container.getContext();
            recyclerView = new RecyclerView(getActivity());
            // Declares that adapter changes do not alter the RecyclerView's own size, so it need
            // not re-measure itself when items change.
            recyclerView.setHasFixedSize(true);
            recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
            recyclerView.addItemDecoration(new SimpleDividerItemDecoration(context, null));

            // A fresh list for each view creation keeps rows from piling up when the view is built
            // again for the same fragment.
            mItems = new ArrayList<>();
            createItems(context);

            AdapterContent content = new SimpleAdapterContent(mItems);
            RecyclerView.Adapter adapter = new SharedPrefAdapter(content);

            recyclerView.setAdapter(adapter);
        }

        return recyclerView;
    }

    protected abstract void createItems(final Context context);

    protected void addSharedPref(final String description, final String buttonText,
                                 final View.OnClickListener onClickListener) {
        // The arguments are reordered here, because the SharedPref constructor takes the button
        // text first and then the description.
        SharedPref pref = new SharedPref(buttonText, description, onClickListener);
        mItems.add(new SharedPrefItem(pref));
    }

    protected static void showToast(final Context context, final String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    private static class SharedPref {

        private final String mButtonText;

        private final String mDescription;

        private final View.OnClickListener mAction;

        public SharedPref(String buttonText, String description,
                          final View.OnClickListener onClickListener) {
            mButtonText = buttonText;
            mDescription = description;
            mAction = onClickListener;
        }

        /**
         * Two entries are equal when their button text matches, whatever their description or
         * action.
         */
        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }

            if (obj == null || getClass() != obj.getClass()) {
                return false;
            }

            final SharedPref pref = (SharedPref) obj;
            return Objects.equals(mButtonText, pref.mButtonText);
        }

        @Override
        public int hashCode() {
            return Objects.hash(mButtonText);
        }

    }

    private static class SharedPrefItem extends BaseAdapterItem<SharedPref> {

        public SharedPrefItem(final SharedPref model) {
            super(model);
        }

        @Override
        public boolean isClickable() {
            return true;
        }

        @Override
        public void onClick(final AdapterViewHolder vh) {
            // Passes the whole row view to the caller's listener, not a child view inside it.
            getModel().mAction.onClick(vh.itemView);
        }

        @Override
        public boolean isLongClickable() {
            return false;
        }

        @Override
        public boolean onLongClick(final AdapterViewHolder vh) {
            return false;
        }

        @Override
        public boolean isSwipable() {
            return false;
        }

        @Override
        public void onSwipe(final AdapterViewHolder vh) {
        }

    }

    private static class SharedPrefAdapter extends BaseAdapter {

        private static final int VIEW_TYPE_SHARED_PREF = 0;

        /**
         * Shared by all adapter instances; it is filled once in the static initializer and not
         * changed afterwards.
         */
        private static final List<AdapterDelegate> DELEGATES = new ArrayList<>();
        static {
            DELEGATES.add(new SharedPrefDelegate(VIEW_TYPE_SHARED_PREF));
        }

        public SharedPrefAdapter(final AdapterContent content) {
            super(content, DELEGATES);
        }
    }

    private static class SharedPrefDelegate extends BaseAdapterDelegate {

        public SharedPrefDelegate(int delegateViewType) {
            super(delegateViewType);
        }

        @Override
        public boolean isForViewType(final AdapterContent items, final int position) {
            // Items reach the list only through addSharedPref, so every position holds a
            // SharedPrefItem and this delegate claims them all.
            return items.getItem(position) instanceof SharedPrefItem;
        }

        @Override
        public AdapterViewHolder onCreateViewHolder(final ViewGroup parent) {
            return new ViewHolder(inflate(parent, R.layout.debug_list_item));
        }

        @Override
        public void onBindViewHolder(final AdapterContent items, final int position,
                                     final AdapterViewHolder viewHolder) {
            final AdapterItem item = items.getItem(position);
            // The cast holds because isForViewType admits only SharedPrefItem, whose model is a
            // SharedPref.
            final SharedPref model = (SharedPref) item.getModel();
            final ViewHolder vh = (ViewHolder) viewHolder;
            vh.mTitle.setText(model.mButtonText);
            vh.mDescription.setText(model.mDescription);

            // A new listener is set on each bind, so a recycled holder always calls the item now
            // at this position.
            vh.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    item.onClick(vh);
                }
            });
        }

        @Override
        public int getColumnSpan(final int spanCount) {
            // Returning the full span count makes each row fill the whole width when a grid layout
            // is used.
            return spanCount;
        }

        private static class ViewHolder extends AdapterViewHolder {
            /**
             * Field initializers run after the super constructor returns, so the item view has
             * already been passed in when these lookups run.
             */
            private final TextView mTitle = (TextView) findView(R.id.debug_list_item_title);
            private final TextView mDescription  = (TextView)
                    findView(R.id.debug_list_item_description);

            public ViewHolder(final View itemView) {
                super(itemView);
            }

        }

    }

}
