// STAND-IN, not product code: the local MQ host (real RocketMQ name server and broker, plus a stand-in for
// Aliyun's ONS address server) that the RocketMQ and AliyunMQ strategies run against here.
package com.pelvatia.plugin.stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.rocketmq.broker.BrokerController;
import org.apache.rocketmq.common.BrokerConfig;
import org.apache.rocketmq.common.MQVersion;
import org.apache.rocketmq.common.TopicConfig;
import org.apache.rocketmq.common.constant.PermName;
import org.apache.rocketmq.common.namesrv.NamesrvConfig;
import org.apache.rocketmq.namesrv.NamesrvController;
import org.apache.rocketmq.remoting.netty.NettyClientConfig;
import org.apache.rocketmq.remoting.netty.NettyServerConfig;
import org.apache.rocketmq.remoting.protocol.RemotingCommand;
import org.apache.rocketmq.store.config.MessageStoreConfig;

/**
 * STAND-IN, not product code: the local MQ host for the "RocketMQ" and "AliyunMQ" strategies.
 * It starts the real Apache RocketMQ name server and broker in-process on 127.0.0.1, and a tiny HTTP
 * endpoint that stands in for Aliyun's ONS address server (which can't be had here): it answers any
 * path with the name server's address, so the real ons-client, given that endpoint as ONSAddr, talks
 * to the local broker.
 */
public class LocalMqHost {
    private final NamesrvController namesrv;
    private final BrokerController broker;
    private final HttpServer onsAddrServer;

    /**
     * Ports 0 pick free ones for the name server and the address endpoint; the broker also takes
     * brokerPort - 2 and brokerPort + 1.
     */
    public LocalMqHost(int namesrvPort, int brokerPort, int onsAddrPort, String... topics) throws Exception {
        System.setProperty(RemotingCommand.REMOTING_VERSION_KEY, Integer.toString(MQVersion.CURRENT_VERSION));
        File store = Files.createTempDirectory("local-mq-host").toFile();

        NamesrvConfig namesrvConfig = new NamesrvConfig();
        namesrvConfig.setKvConfigPath(new File(store, "kvConfig.json").getPath());
        NettyServerConfig namesrvNetty = new NettyServerConfig();
        namesrvNetty.setListenPort(namesrvPort);
        namesrv = new NamesrvController(namesrvConfig, namesrvNetty);
        namesrv.initialize();
        namesrv.start();

        BrokerConfig brokerConfig = new BrokerConfig();
        brokerConfig.setBrokerIP1("127.0.0.1");
        brokerConfig.setBrokerIP2("127.0.0.1");
        brokerConfig.setNamesrvAddr(getNamesrvAddr());
        brokerConfig.setAutoCreateTopicEnable(true);
        brokerConfig.setAutoCreateSubscriptionGroup(true);
        brokerConfig.setTransactionCheckInterval(2000);
        brokerConfig.setTransactionTimeOut(2000);
        NettyServerConfig brokerNetty = new NettyServerConfig();
        brokerNetty.setListenPort(brokerPort);
        MessageStoreConfig storeConfig = new MessageStoreConfig();
        storeConfig.setStorePathRootDir(store.getPath());
        storeConfig.setStorePathCommitLog(new File(store, "commitlog").getPath());
        storeConfig.setMappedFileSizeCommitLog(64 * 1024 * 1024);
        storeConfig.setHaListenPort(brokerPort + 1);
        broker = new BrokerController(brokerConfig, brokerNetty, new NettyClientConfig(), storeConfig);
        if (!broker.initialize()) {
            throw new IllegalStateException("broker initialize failed");
        }
        broker.start();
        createTopics(topics);

        onsAddrServer = HttpServer.create(new InetSocketAddress("127.0.0.1", onsAddrPort), 0);
        onsAddrServer.createContext("/", exchange -> {
            byte[] body = getNamesrvAddr().getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        onsAddrServer.start();
    }

    /** Topics must exist before consumers start, or their first route poll waits up to 30 s. */
    public void createTopics(String... topics) {
        for (String topic : topics) {
            broker.getTopicConfigManager().updateTopicConfig(new TopicConfig(topic, 4, 4, PermName.PERM_READ | PermName.PERM_WRITE));
        }
        broker.registerBrokerAll(true, false, true);
    }

    public String getNamesrvAddr() {
        return "127.0.0.1:" + namesrv.getRemotingServer().localListenPort();
    }

    public String getOnsAddr() {
        return "http://127.0.0.1:" + onsAddrServer.getAddress().getPort() + "/";
    }

    public void shutdown() {
        onsAddrServer.stop(0);
        broker.shutdown();
        namesrv.shutdown();
    }

    /** Arguments: name server port, broker port, ONS address port, then the topics to create. */
    public static void main(String[] args) throws Exception {
        int namesrvPort = args.length > 0 ? Integer.parseInt(args[0]) : 9876;
        int brokerPort = args.length > 1 ? Integer.parseInt(args[1]) : 10911;
        int onsAddrPort = args.length > 2 ? Integer.parseInt(args[2]) : 8081;
        String[] topics = args.length > 3 ? java.util.Arrays.copyOfRange(args, 3, args.length) : new String[] {"example"};
        LocalMqHost host = new LocalMqHost(namesrvPort, brokerPort, onsAddrPort, topics);
        Runtime.getRuntime().addShutdownHook(new Thread(host::shutdown));
        System.out.println("Local MQ host: name server " + host.getNamesrvAddr() + ", ONS address " + host.getOnsAddr()
                + ", topics " + java.util.Arrays.toString(topics));
        Thread.currentThread().join();
    }
}
