// Stand-in for a colour picker dialog library that no registry serves: the listener that receives
// the colour picked in the dialog, under the name the app calls.
package d.a.b.i;

public interface c<T> {
    void e(T dialog, int colour);
}
