/*
 * A callback that takes one value and returns nothing.
 */
package pl.pw.btool.lang;

public interface Consumer<T> {

	void accept(T val);
}
