/*
 * Placeholder test whose run does nothing and whose runTest always throws IllegalStateException.
 */
package com.mileren.framework;

import com.j_spaces.core.IJSpace;

public class DummyAbstractTest extends SimplicityAbstractTest implements ITest {
    @Override
    public void run(String[] args, IJSpace space) throws Exception {
    }

    @Override
    public void runTest() {
        throw new IllegalStateException();
    }
}
