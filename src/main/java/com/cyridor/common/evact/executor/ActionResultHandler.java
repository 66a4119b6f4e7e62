package com.cyridor.common.evact.executor;

/**
 * Receives the outcome of a triggered action.
 */
public interface ActionResultHandler {
}
