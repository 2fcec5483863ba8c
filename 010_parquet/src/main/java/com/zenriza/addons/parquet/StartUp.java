package com.zenriza.addons.parquet;

import org.eclipse.ui.IStartup;

/**
 * StartUp
 *
 * Hook invoked when the platform is started.
 */
public class StartUp implements IStartup {

    /**
     * Nothing runs at startup; the hook is kept empty.
     */
    @Override
    public void earlyStartup() {

        //nothing to do when platform is started
    }
}
