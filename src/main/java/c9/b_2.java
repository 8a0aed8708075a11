/*
 * Declares a() returning a String and b(item) returning a boolean, extending c_2.
 */
package c9;

public interface b_2 extends c_2 {
    String a();

    boolean b(Object item);

}
