/*
 * Source that pushes values to the Observer given to subscribe.
 */
package app.rx2;

public interface ObservableSource<T> {
    void subscribe(Observer<? super T> observer);
}
