package com.lanvilio.bravlib;

import org.junit.Test;

/**
 * A plain JUnit test: it sees its own, fresh copy of the provider's static state.
 */
public class BravApiProviderTest {

    @Test(expected = RuntimeException.class)
    public void sharedBleApiBeforeInitThrows() {
        BravApiProvider.sharedBleApi();
    }
}
