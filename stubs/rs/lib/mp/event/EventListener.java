// Stand-in for the maker's event framework: a listener of an EventSignal.
package rs.lib.mp.event;

public interface EventListener<T> {
    void onEvent(T event);
}
