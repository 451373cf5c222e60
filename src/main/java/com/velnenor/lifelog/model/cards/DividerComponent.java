package com.velnenor.lifelog.model.cards;

/**
 *  A class used to draw a divider on the summary card.
 */
public class DividerComponent extends Component {

    /**
     * The type of the component. Cannot be changed!
     */
    public static final String TYPE = "divider";

}
