/*
 * View ids, all inherited from IdRes, with nothing added here.
 */
package res;

public abstract class ViewIds extends IdRes {}
