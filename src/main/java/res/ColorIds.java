/*
 * Same colour ids as ColorRes, inherited without adding any.
 */
package res;

public abstract class ColorIds extends ColorRes {}
