// Stand-in for the support library's FragmentTransaction under an obfuscated name (the code never names this
// type, only calls it through q.a()); thin over (wraps) the real one.
package android.support.v4.b;

import android.support.v4.app.FragmentTransaction;

public class w {
    private final FragmentTransaction transaction;

    w(FragmentTransaction transaction) {
        this.transaction = transaction;
    }

    // replace(containerId, fragment)
    public w b(int containerId, l fragment) {
        transaction.replace(containerId, fragment);
        return this;
    }

    // commit
    public int b() {
        return transaction.commit();
    }
}
