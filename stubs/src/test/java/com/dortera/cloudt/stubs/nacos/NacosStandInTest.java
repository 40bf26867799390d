package com.dortera.cloudt.stubs.nacos;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.groups.Tuple.tuple;

import com.alibaba.nacos.api.naming.NamingFactory;
import com.alibaba.nacos.api.naming.NamingService;
import com.alibaba.nacos.api.naming.listener.NamingEvent;
import com.alibaba.nacos.api.naming.pojo.Instance;

import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/** The real nacos-client against the stand-in: register, query, subscribe with push, deregister. */
class NacosStandInTest {

    @Test
    void namingServiceRoundTrip() throws Exception {
        NacosStandIn.start(8848);
        NamingService a = NamingFactory.createNamingService("127.0.0.1:8848");
        NamingService b = NamingFactory.createNamingService("127.0.0.1:8848");
        String svc = "providers:stand-in-test-" + System.nanoTime();
        a.batchRegisterInstance(svc, "DEFAULT_GROUP", List.of(instance(20880, "app-a"), instance(20881, "app-a")));
        assertThat(a.getAllInstances(svc)).extracting(Instance::getPort, i -> i.getMetadata().get("application"))
                .containsExactlyInAnyOrder(tuple(20880, "app-a"), tuple(20881, "app-a"));

        BlockingQueue<Integer> pushed = new LinkedBlockingQueue<>();
        a.subscribe(svc, e -> pushed.add(((NamingEvent) e).getInstances().size()));
        b.registerInstance(svc, instance(20882, "app-b"));
        assertThat(awaitSize(pushed, 3)).isTrue();
        b.deregisterInstance(svc, instance(20882, "app-b"));
        assertThat(awaitSize(pushed, 2)).isTrue();
        assertThat(a.getAllInstances(svc, false)).extracting(Instance::getPort).containsExactlyInAnyOrder(20880, 20881);
        a.shutDown();
        b.shutDown();
    }

    private static Instance instance(int port, String application) {
        Instance i = new Instance();
        i.setIp("127.0.0.1");
        i.setPort(port);
        i.setMetadata(Map.of("application", application));
        return i;
    }

    private static boolean awaitSize(BlockingQueue<Integer> pushed, int size) throws InterruptedException {
        for (Integer n; (n = pushed.poll(10, TimeUnit.SECONDS)) != null; ) {
            if (n == size) {
                return true;
            }
        }
        return false;
    }
}
