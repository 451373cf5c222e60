package com.velnenor.lifelog.ui.challenges.delegates;

import com.velnenor.lifelog.model.challenges.Challenge;
import com.velnenor.lifelog.ui.recyclerview.base.AdapterItem;
import com.velnenor.lifelog.ui.recyclerview.content.AdapterContent;
import com.velnenor.lifelog.ui.recyclerview.delegate.BaseAdapterDelegate;

import java.util.Set;

/**
 * An abstract implementation of a challenge delegate, that differentiates challenges by their
 * states by providing supported states in the concrete implementation.
 */
public abstract class AbstractChallengeDelegate extends BaseAdapterDelegate {

    /**
     * Constructor which associates a viewtype to this delegate.
     *
     * @param viewType The view type.
     */
    public AbstractChallengeDelegate(int viewType) {
        super(viewType);
    }

    /**
     * @return The Set of String states that are supported for this delegate.
     */
    protected abstract Set<String> getSupportedStates();

    /**
     * Subclasses must choose their own span.
     */
    @Override
    public abstract int getColumnSpan(int spanCount);

    @Override
    public final boolean isForViewType(AdapterContent items, int position) {
        // Final, so subclasses select items only through getSupportedStates(). Non-Challenge
        // models and unlisted states are never claimed.
        AdapterItem<?> item = items.getItem(position);
        Object model = item.getModel();
        return model instanceof Challenge
                && getSupportedStates().contains(((Challenge)model).getState());
    }

}
