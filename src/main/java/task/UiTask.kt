/*
 * Two alias names for action.UiRunnable; both denote the same type.
 */
package task

typealias UiTask = action.UiRunnable

typealias UiAction = action.UiRunnable
