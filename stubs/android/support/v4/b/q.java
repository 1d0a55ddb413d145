// Stand-in for the support library's FragmentManager under its obfuscated name; thin over (wraps) the real one.
package android.support.v4.b;

import android.support.v4.app.FragmentManager;

public class q {
    final FragmentManager manager;

    public q(FragmentManager manager) {
        this.manager = manager;
    }

    // beginTransaction
    public w a() {
        return new w(manager.beginTransaction());
    }
}
