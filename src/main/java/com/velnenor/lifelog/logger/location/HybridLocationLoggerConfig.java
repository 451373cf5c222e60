package com.velnenor.lifelog.logger.location;

/**
 * Hybrid Location logger config.<br/>
 * This is for {@link HybridLocationLogger}.
 */
public class HybridLocationLoggerConfig extends LocationLoggerConfig<HybridLocationLoggerParams> {

    /**
     * Constructor.
     *
     * @param params the parameters.
     */
    public HybridLocationLoggerConfig(HybridLocationLoggerParams params) {
        super(params);
    }

    /**
     * Delegates to the params and throws if they are null.
     */
    @Override
    public String toString() {
        return mParams.toString();
    }
}
