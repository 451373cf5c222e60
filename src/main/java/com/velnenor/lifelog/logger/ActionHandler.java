package com.velnenor.lifelog.logger;

/**
 * The handler interface for running action.
 *
 * @param <T> - The generic type
 */
public interface ActionHandler<T> {
    /**
     * Handle the action.
     *
     * @param entity - The generic entity
     */

    void handleAction(T entity);
}
