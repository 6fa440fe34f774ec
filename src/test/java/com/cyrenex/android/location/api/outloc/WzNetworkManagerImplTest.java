/*
 * Checks the network-change callback registry, which keeps registrations as an ordered list that
 * allows duplicates and removes one entry per unregister. It also checks that the underlying
 * NetworkManager singleton accepts an unregister for a callback that is no longer registered.
 */
package com.cyrenex.android.location.api.outloc;

import static org.junit.Assert.assertEquals;

import com.cyrenex.android.common.util.network.NetworkManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WzNetworkManagerImplTest {

    @Test
    public void changesReachEveryRegistrationInOrder() {
        final List<String> calls = new ArrayList<>();
        // Each callback records its name plus the flag it got, so the list shows who was called,
        // with what, and in which order.
        WzNetworkChangedCallback a = isNetConnect -> calls.add("a" + isNetConnect);
        WzNetworkChangedCallback b = isNetConnect -> calls.add("b" + isNetConnect);
        WzNetworkManager manager = new WzNetworkManagerImpl();
        manager.registerNetworkChangedCallback(a);
        manager.registerNetworkChangedCallback(b);
        // a is registered twice, so each change calls it twice.
        manager.registerNetworkChangedCallback(a);

        manager.notifyNetworkChange(true);
        // one unregister takes away one registration
        manager.unregisterNetworkChangedCallback(a);
        // The list was a, b, a; removing one a leaves b, a, hence "bfalse" and then "afalse".
        manager.notifyNetworkChange(false);

        assertEquals(Arrays.asList("atrue", "btrue", "atrue", "bfalse", "afalse"), calls);
    }

    @Test
    public void unregisteringTwiceFromTheNetworkManagerIsHarmless() {
        // The singleton is initialised with the application context before getIntance is used.
        NetworkManager.init(RuntimeEnvironment.getApplication());
        WzNetworkChangedCallback a = isNetConnect -> { };
        NetworkManager.getIntance().registerCallback(a);
        NetworkManager.getIntance().unregisterCallback(a);
        // e.g. a manager closed twice: no receiver is registered the second time
        NetworkManager.getIntance().unregisterCallback(a);
    }
}
