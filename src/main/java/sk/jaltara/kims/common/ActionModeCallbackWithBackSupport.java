/*
 * Declares a single back-press hook that returns a boolean result.
 */
package sk.jaltara.kims.common;

public interface ActionModeCallbackWithBackSupport {
    boolean onBackPressed();
}
