/*
 * Maps an input string to a resolved object through a single method.
 */
package limits;

public interface Resolver {

    Object resolve(String input);

}
