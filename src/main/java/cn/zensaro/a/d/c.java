package cn.zensaro.a.d;

/**
 * Cancellation check
 */
public interface c {

	boolean isCancelled();
}
