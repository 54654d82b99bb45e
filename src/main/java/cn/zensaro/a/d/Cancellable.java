/*
 * Declares a single query that reports whether work has been cancelled.
 */
package cn.zensaro.a.d;

/**
 * Cancellation check
 */
public interface Cancellable {

	boolean isCancelled();
}
