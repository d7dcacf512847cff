package com.pelvatia.plugin.proxy.mq.ext;

import com.pelvatia.plugin.proxy.mq.ProxyMessageProducer;

/**
 * The extention for ProxyMessageProducer
 */
public interface ProxyMessageProducerEx extends ProxyMessageProducer {
    /**
     * startup the ProxyMessageProducerEx
     */
    void startup();

    /**
     * shutdown the ProxyMessageProducerEx
     */
    void shutdown();
}
