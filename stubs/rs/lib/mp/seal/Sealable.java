// Stand-in for the maker's framework: an object that refuses writes once sealed.
package rs.lib.mp.seal;

public abstract class Sealable {
    private boolean sealed;

    public final void seal() {
        if (sealed) return;
        sealed = true;
        doSeal();
    }

    protected void doSeal() {
    }

    public final boolean isSealed() {
        return sealed;
    }

    public final void checkWrite() {
        if (sealed) throw new IllegalStateException("sealed");
    }

    /** Reads are allowed from any thread: manifests are read on loader threads and handed across. */
    public final void checkAccess() {
    }

    public void dispose() {
    }

}
